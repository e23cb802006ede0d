/*
 * Internal tax-basic-data API that hands task and tax-file data to InitTaxDataBasicHelper, either
 * to create new records or to update assigned ones, and returns the DynamicObject lists it
 * produces.
 */
package kd.sit.itc.mservice;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.itc.business.taxtask.InitTaxDataBasicHelper;
import kd.sit.sitbp.common.api.TaxDataBasicApiService;
import kd.sit.sitbp.common.entity.TaxTaskEntity;

/**
 * @Description taxbasic云内部实现
 */
public class TaxDataBasicApiServiceImpl implements TaxDataBasicApiService {
    @Override
    public List<DynamicObject> createNewTaxDataBasic(TaxTaskEntity taskEntity, Collection<Long> taxFileIds) {
        // Guava's Lists.newArrayList copies the collection into a new ArrayList, because the
        // helper takes a List.
        return InitTaxDataBasicHelper.createNewTaxDataBasic(taskEntity, Lists.newArrayList(taxFileIds));
    }

    @Override
    public List<DynamicObject> updateAssignTaxDataBasicDys(TaxTaskEntity taskEntity,
                                                      List<DynamicObject> unLockTaxDataBasicData) {
        // Passes null as the helper's first argument.
        return InitTaxDataBasicHelper.updateAssignTaxDataBasicDys(null, taskEntity, unLockTaxDataBasicData);
    }
}
