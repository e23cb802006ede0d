/*
 * Returns the set of Long ids that TaxTaskServiceHelper.getAllTaxItemSnapShot produces, without
 * processing it.
 */
package kd.sit.itc.mservice;

import java.util.Set;

import kd.sit.itc.business.taxtask.TaxTaskServiceHelper;
import kd.sit.itc.mservice.api.ITaxTaskSnapShotService;

public class TaxTaskSnapShotService implements ITaxTaskSnapShotService {
    @Override
    public Set<Long> getAllTaxItemSnapShot() {
       return TaxTaskServiceHelper.getAllTaxItemSnapShot();
    }
}
