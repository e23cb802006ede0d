/*
 * Forwards tax-file ids to TaxFileServiceHelper.calEffectingTaxFileCertByTaxFileId and returns
 * nothing.
 */
package kd.sit.itc.mservice;

import java.util.List;

import kd.sit.itc.business.taxfile.TaxFileServiceHelper;
import kd.sit.itc.mservice.api.ITaxFileCertService;

public class TaxFileCertService implements ITaxFileCertService {
    @Override
    public void calTaxFileCertByTaxFileId(List<Long> taxFileIdList) {
        TaxFileServiceHelper.calEffectingTaxFileCertByTaxFileId(taxFileIdList);
    }
}
