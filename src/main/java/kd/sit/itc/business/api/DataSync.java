package kd.sit.itc.business.api;

import java.util.Map;

/**
 * 数据同步处理器: the result map carries "code", "errorMsg" and "data".
 */
public interface DataSync {

    /**
     * Handlers are registered by key and found through BaseDataSync.getService.
     */
    Map<String, Object> handleData(Map<String, Object> commonDataMap, Map<String, Object> taskDataMap);
}
