package kd.sit.sitbp.common.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbp.common.entity.TaxPeriodEntity;

/**
 * Stand-in for the salary-tax base module's tax file API, implemented by the module.
 */
public interface TaxFileApiService {

    Map<String, Object> saveTaxFile(Map<String, Object> dataInfo);

    Map<String, Object> synTaxFileData(Map<String, Object> params);

    Map<String, Object> findTaxFiles(List<Long> taxFileIds, Set<String> props, boolean isIncludeStop, boolean useHis);

    Map<String, Object> findPropOfTaxFile(Map<String, Object> params);

    Map<String, Object> findTaxFilesOfPerson(long personId, Set<String> props, boolean includeStop, Set<Long> excludeFiles);

    Map<String, Object> validateSalaryTaxFileRel(Map<String, Object> params);

    Map<String, Object> matchCalTaxFiles(List<Long> taxFileIds, TaxPeriodEntity taxPeriodEntity, Set<String> otherDataProps);

    Map<String, Map<Long, Map<String, Object>>> findPropOfTaxFile(Map<String, Set<Long>> taxFileIdGroup, Map<String, Set<String>> propGroup);

    Map<String, Object> loadTaxFileKeyInfoByVid(Map<String, Object> sourceIdNumberMap, DynamicObject sourceObj, int type);

    Map<String, Object> findTaxFile(long taxFileId, Set<String> props, boolean isIncludeStop);

    Map<String, Object> queryTaxFileBoByEmp(Map<String, Object> params);
}
