/*
 * Exposes tax-file data synchronisation as a microservice by finding the DataSync handler
 * registered under a fixed key and passing it the common and task data maps. The handler's result
 * map is returned as is. When no handler is found, or a call throws, a preset failure map with
 * code 500 is returned instead. Each stage is logged, including the handler's elapsed time in
 * milliseconds.
 */
package kd.sit.itc.mservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.itc.business.api.DataSync;
import kd.sit.itc.business.datasync.BaseDataSync;
import kd.sit.itc.mservice.api.IDataSynService;

/**
 * @Description: 个税档案数据同步服务
 */
public class DataSynService implements IDataSynService {

    private static final Log logger = LogFactory.getLog(DataSynService.class);

    @Override
    public Map<String, Object> taxFileDataSync(DynamicObject data, Map<String, Object> commonDataMap, Map<String, Object> taskDataMap) {
        Map<String, Object> resultMap = new HashMap<>(8);

        // Failure values are preset so that the no-handler and exception paths, which skip the
        // early return, report code 500 with no further setup.
        resultMap.put("code", 500);
        resultMap.put("errorMsg", "invoke microservice itc DataSynService fail. " );
        try {
            DataSync baseDataSync = BaseDataSync.getService("ITC_TAXFILE_DATASYNC");
            if (baseDataSync != null) {
                logger.info("invoke microservice itc DataSynService success ");

                long beginTime = System.currentTimeMillis();
                logger.info("invoke ItcTaxFileDataSyncImpl begin");
                // The handler's map replaces the preset one, so its code and errorMsg are what the
                // caller receives.
                resultMap = baseDataSync.handleData(commonDataMap, taskDataMap);
                logger.info("invoke ItcTaxFileDataSyncImpl end");
                long endTime = System.currentTimeMillis();
                logger.info("invoke ItcTaxFileDataSyncImpl userTime:{}", endTime - beginTime);

                logger.info("invoke microservice DataSynService return resultMap code is:{}, errorMsg is:{},resultMap:{}", resultMap.get("code"), resultMap.get("errorMsg"), resultMap);
                return resultMap;
            } else {
                logger.info("BaseDataSync.getService is null ");
            }
        } catch (Exception ex) {
            logger.error("invoke DataSynService error:{} ", ex.getMessage());
            // When handleData itself throws, resultMap is still the preset map, so code stays 500
            // and only errorMsg changes to the exception message.
            resultMap.put("errorMsg",ex.getMessage());
        }
        logger.info("invoke microservice itc DataSynService fail. " );
        return resultMap;
    }

    @Override
    public Map<String, Object> taxFileDataSync(String appId, Map<String, Object> params) {
        return null;
    }
}
