package kd.sit.sitbp.business.servicehelper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.sit.sitbp.common.constants.SITConstants;

/**
 * Stand-in for the salary-tax base module's re-encoding helper: rewrites every non-null value of
 * the given columns on route sit as its Base64 encoding (UTF-8), keyed by the primary key.
 */
public class EncodeUpdateServiceHelper {

    private final String primaryKey;

    private final String tableName;

    private final List<String> fieldList;

    public EncodeUpdateServiceHelper(String primaryKey, String tableName, List<String> fieldList) {
        this.primaryKey = primaryKey;
        this.tableName = tableName;
        this.fieldList = fieldList;
    }

    /**
     * Parses "file:table:primaryKey:col1,col2;..." into file -> tableName, primaryKey, fieldList.
     */
    public static Map<String, Map<String, Object>> createTableInfoMap(String paramStr) {
        Map<String, Map<String, Object>> tableInfoMap = new HashMap<>();
        for (String entry : paramStr.split(";")) {
            String[] parts = entry.split(":");
            Map<String, Object> tableInfo = new HashMap<>();
            tableInfo.put("tableName", parts[1]);
            tableInfo.put("primaryKey", parts[2]);
            tableInfo.put("fieldList", new ArrayList<>(Arrays.asList(parts[3].split(","))));
            tableInfoMap.put(parts[0], tableInfo);
        }
        return tableInfoMap;
    }

    public void updateData() {
        String fields = String.join(",", fieldList);
        List<Object[]> params = new ArrayList<>();
        try (DataSet dataSet = DB.queryDataSet("EncodeUpdateServiceHelper", SITConstants.SIT_ROUTE,
                "select " + primaryKey + "," + fields + " from " + tableName, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Object[] param = new Object[fieldList.size() + 1];
                for (int i = 0; i < fieldList.size(); i++) {
                    String value = row.getString(fieldList.get(i));
                    param[i] = value == null ? null : Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
                }
                param[fieldList.size()] = row.get(primaryKey);
                params.add(param);
            }
        }
        if (!params.isEmpty()) {
            DB.executeBatch(SITConstants.SIT_ROUTE, "update " + tableName + " set " + String.join(" = ?,", fieldList)
                    + " = ? where " + primaryKey + " = ?", params);
        }
    }
}
