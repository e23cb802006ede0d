/*
 * Declares one collaboration task call whose result map is keyed by long id.
 */
package kd.sit.itc.mservice.api;

import java.util.Map;

/**
 * 跨应用协同微服务接口
 */
public interface IITCCloudCollaService {

    Map<Long, Map<String, Object>> executeCloudCollaTask(Map<String, Object> collaParams);
}
