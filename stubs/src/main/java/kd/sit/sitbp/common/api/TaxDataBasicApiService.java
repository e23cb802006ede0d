package kd.sit.sitbp.common.api;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbp.common.entity.TaxTaskEntity;

/**
 * Stand-in for the salary-tax base module's tax data basic API, implemented by the module.
 */
public interface TaxDataBasicApiService {

    List<DynamicObject> createNewTaxDataBasic(TaxTaskEntity taskEntity, Collection<Long> taxFileIds);

    List<DynamicObject> updateAssignTaxDataBasicDys(TaxTaskEntity taskEntity, List<DynamicObject> unLockTaxDataBasicData);
}
