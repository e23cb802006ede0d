/*
 * Runs a cloud collaboration task by passing the parameter map to the shared
 * CommonBizAppCloudCollaExecuteHelper instance and returning its result map, which is keyed by
 * Long.
 */
package kd.sit.itc.mservice.cloudcolla;

import java.util.Map;

import kd.sit.itc.mservice.api.IITCCloudCollaService;
import kd.sit.sitbp.business.cloudcolla.CommonBizAppCloudCollaExecuteHelper;

public class ITCCloudCollaServiceImpl implements IITCCloudCollaService {

    @Override
    public Map<Long, Map<String, Object>> executeCloudCollaTask(Map<String, Object> collaParams) {
        return CommonBizAppCloudCollaExecuteHelper.getInstance().executeCloudCollaTask(collaParams);
    }
}
