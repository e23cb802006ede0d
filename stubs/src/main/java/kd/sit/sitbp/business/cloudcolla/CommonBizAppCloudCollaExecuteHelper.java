package kd.sit.sitbp.business.cloudcolla;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the cross-application collaboration engine: for each id in the parameter "dataIds"
 * it answers id -> {"success": true} plus the other parameters it was given.
 */
public class CommonBizAppCloudCollaExecuteHelper {

    private static final CommonBizAppCloudCollaExecuteHelper INSTANCE = new CommonBizAppCloudCollaExecuteHelper();

    public static CommonBizAppCloudCollaExecuteHelper getInstance() {
        return INSTANCE;
    }

    public Map<Long, Map<String, Object>> executeCloudCollaTask(Map<String, Object> collaParams) {
        Map<Long, Map<String, Object>> result = new LinkedHashMap<>();
        Object dataIds = collaParams.get("dataIds");
        if (dataIds instanceof Collection) {
            for (Object dataId : (Collection<?>) dataIds) {
                Map<String, Object> taskResult = new HashMap<>(collaParams);
                taskResult.remove("dataIds");
                taskResult.put("success", true);
                result.put(Long.valueOf(dataId.toString()), taskResult);
            }
        }
        return result;
    }
}
