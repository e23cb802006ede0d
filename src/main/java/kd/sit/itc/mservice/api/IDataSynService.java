/*
 * Declares tax file data sync, taking either a data object with common and task maps, or an app id
 * with parameters.
 */
package kd.sit.itc.mservice.api;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 个税档案数据同步微服务接口
 */
public interface IDataSynService {

    Map<String, Object> taxFileDataSync(DynamicObject data, Map<String, Object> commonDataMap, Map<String, Object> taskDataMap);

    Map<String, Object> taxFileDataSync(String appId, Map<String, Object> params);
}
