/*
 * Saves a batch of tax files sent by a sync task by merging each task entry over the shared common
 * data and passing it to the tax file service's saveTaxFile. Failures do not stop the loop: ids of
 * saved files and messages of failed ones are collected side by side and reported together in the
 * code/errorMsg/data map.
 */
package kd.sit.itc.business.datasync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.sit.itc.business.api.DataSync;
import kd.sit.itc.business.api.ItcTaxFileService;
import kd.sit.sitbp.common.util.BizServiceFactory;

/**
 * 个税档案数据同步: each map of the task's "taxFiles", over the defaults of the common data, is
 * saved as a tax file.
 */
public class ItcTaxFileDataSyncImpl implements DataSync {

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> handleData(Map<String, Object> commonDataMap, Map<String, Object> taskDataMap) {
        ItcTaxFileService taxFileService = BizServiceFactory.lookup(ItcTaxFileService.class);
        List<Object> savedIds = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        Object taxFiles = taskDataMap == null ? null : taskDataMap.get("taxFiles");
        // A missing task map or missing "taxFiles" list gives zero iterations and so a 200 result
        // with empty data.
        for (Map<String, Object> taxFile : taxFiles == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>) taxFiles) {
            // A fresh copy per entry keeps one file's keys from leaking into the next, and putAll
            // lets task values override the common defaults.
            Map<String, Object> dataInfo = commonDataMap == null ? new HashMap<>() : new HashMap<>(commonDataMap);
            dataInfo.putAll(taxFile);
            Map<String, Object> saved = taxFileService.saveTaxFile(dataInfo);
            if (Boolean.TRUE.equals(saved.get("success"))) {
                savedIds.add(saved.get("data"));
            } else {
                errors.add(String.valueOf(saved.get("message")));
            }
        }
        Map<String, Object> result = new HashMap<>(4);
        // One failed save makes the code 500, yet data still lists the ids that were saved.
        result.put("code", errors.isEmpty() ? 200 : 500);
        result.put("errorMsg", String.join("; ", errors));
        result.put("data", savedIds);
        return result;
    }
}
