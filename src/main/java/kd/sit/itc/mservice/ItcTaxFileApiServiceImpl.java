/*
 * Implements the tax-file API by delegating each call to the ItcTaxFileService resolved in the
 * constructor, returning its result unchanged with no extra checks or conversion. The one
 * exception is queryTaxFileBoByEmp, which goes to a static query helper instead. The class holds
 * no state beyond the looked-up service, so it adds no call-order rules of its own.
 */
package kd.sit.itc.mservice;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.itc.business.api.ItcTaxFileService;
import kd.sit.itc.business.taxfile.TaxFileQueryServiceHelper;
import kd.sit.sitbp.common.api.TaxFileApiService;
import kd.sit.sitbp.common.entity.TaxPeriodEntity;
import kd.sit.sitbp.common.util.BizServiceFactory;

/**
 * @Description 税务云接口服务
 */
public class ItcTaxFileApiServiceImpl implements TaxFileApiService {

    private final ItcTaxFileService itcTaxFileService;

    /**
     * Lookup happens at construction, so the factory must be able to supply ItcTaxFileService
     * before this class is created.
     */
    public ItcTaxFileApiServiceImpl() {
        this.itcTaxFileService = BizServiceFactory.lookup(ItcTaxFileService.class);
    }

    @Override
    public Map<String, Object> saveTaxFile(Map<String, Object> dataInfo) {
        return itcTaxFileService.saveTaxFile(dataInfo);
    }

    @Override
    public Map<String, Object> synTaxFileData(Map<String, Object> params) {
        return itcTaxFileService.synTaxFileData(params);
    }

    /**
     * The id list and both flags pass through unchanged; how stopped or historical files are
     * filtered is decided by the delegate.
     */
    @Override
    public Map<String, Object> findTaxFiles(final List<Long> taxFileIds, final Set<String> props,
                                            final boolean isIncludeStop, final boolean useHis) {
        return itcTaxFileService.findTaxFiles(taxFileIds, props, isIncludeStop, useHis);
    }

    @Override
    public Map<String, Object> findPropOfTaxFile(Map<String, Object> params) {
        return itcTaxFileService.findPropOfTaxFile(params);
    }

    @Override
    public Map<String, Object> findTaxFilesOfPerson(long personId, Set<String> props, boolean includeStop, Set<Long> excludeFiles) {
        return itcTaxFileService.findTaxFilesOfPerson(personId, props, includeStop, excludeFiles);
    }

    @Override
    public Map<String, Object> validateSalaryTaxFileRel(Map<String, Object> params) {
        return itcTaxFileService.validateSalaryTaxFileRel(params);
    }
    public Map<String, Object> loadTaxFileKeyInfo(Map<String, Object> sourceIdNumberMap,DynamicObject sourceObj,int type){
        return itcTaxFileService.loadTaxFileKeyInfo(sourceIdNumberMap, sourceObj, type);
    }

    @Override
    public Map<String, Object> matchCalTaxFiles(List<Long> taxFileIds, TaxPeriodEntity taxPeriodEntity, Set<String> otherDataProps) {
        return itcTaxFileService.matchCalTaxFiles(taxFileIds, taxPeriodEntity, otherDataProps);
    }

    /**
     * Overload of findPropOfTaxFile that takes id sets and property sets, each keyed by string,
     * and returns a nested map keyed by string and then by Long id.
     */
    @Override
    public Map<String, Map<Long, Map<String, Object>>> findPropOfTaxFile(Map<String, Set<Long>> taxFileIdGroup, Map<String, Set<String>> propGroup) {
        return itcTaxFileService.findPropOfTaxFile(taxFileIdGroup,propGroup);
    }

    @Override
    public Map<String, Object> loadTaxFileKeyInfoByVid(Map<String, Object> sourceIdNumberMap, DynamicObject sourceObj, int type) {
        return itcTaxFileService.loadTaxFileKeyInfoByVid(sourceIdNumberMap,sourceObj,type);
    }

    @Override
    public Map<String, Object> findTaxFile(long taxFileId, Set<String> props, boolean isIncludeStop) {
        return itcTaxFileService.findTaxFile(taxFileId,props,isIncludeStop);
    }

    /**
     * Goes to the static TaxFileQueryServiceHelper, not to itcTaxFileService.
     */
    @Override
    public Map<String, Object> queryTaxFileBoByEmp(Map<String, Object> params) {
        return TaxFileQueryServiceHelper.queryTaxFileBoByEmp(params);
    }


}
