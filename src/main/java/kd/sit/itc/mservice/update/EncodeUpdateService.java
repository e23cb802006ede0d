/*
 * Updates the listed columns of a table after the upgrade SQL file registered for it has run, by
 * looking the file name up in a static map and delegating to EncodeUpdateServiceHelper.updateData.
 */
package kd.sit.itc.mservice.update;

import java.util.List;
import java.util.Map;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.sit.sitbp.business.servicehelper.EncodeUpdateServiceHelper;

public class EncodeUpdateService implements IUpgradeService {

    /**
     * Built once at class load from paramStr and keyed by SQL file name; each entry must supply
     * primaryKey, tableName and fieldList, since those keys are read below.
     */
    private static Map<String, Map<String, Object>> tableInfoMap;

    static {
        String paramStr = "kd_1.5.163.8_itc_taxdataentry.sql:t_itc_taxdataentry:fentryid:foriginalvalue,fitemvalue,fcalvalue,fdiffvalue;kd_1.5.163.8_itc_taxrawdataentry.sql:t_itc_taxrawdataentry:fentryid:foriginalvalue,fitemvalue,fcalvalue,fdiffvalue";
        tableInfoMap = EncodeUpdateServiceHelper.createTableInfoMap(paramStr);
    }

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // Only file names registered in tableInfoMap are handled; any other name gives a null
        // tableInfo.
        Map<String, Object> tableInfo = tableInfoMap.get(sqlFileName);
        EncodeUpdateServiceHelper encodeUpdateServiceHelper =
            new EncodeUpdateServiceHelper((String)tableInfo.get("primaryKey"), (String)tableInfo.get("tableName"), (List<String>)tableInfo.get("fieldList"));
        // 更新表中对应字段的数据
        encodeUpdateServiceHelper.updateData();
        return new UpgradeResult();
    }
}
