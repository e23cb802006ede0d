/*
 * Collects shared plumbing for the tax file services. queryRows turns a query into DynamicObject
 * rows that stay usable after the DataSet is closed, result builds the success/message/data map,
 * toLongList normalises id collections and placeholders builds the "?" list for IN clauses.
 * queryTaxFileBoByEmp combines these to group the FBOIDs of current tax files by employment.
 */
package kd.sit.itc.business.taxfile;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.sit.sitbp.common.constants.SITConstants;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/**
 * 个税档案查询服务
 */
public class TaxFileQueryServiceHelper {

    /**
     * params "employmentIds"; data = employment id -> ids of the tax files whose current version
     * has that FEMPLOYMENTID.
     */
    public static Map<String, Object> queryTaxFileBoByEmp(Map<String, Object> params) {
        List<Long> employmentIds = toLongList(params.get("employmentIds"));
        Map<Long, List<Long>> data = new LinkedHashMap<>(employmentIds.size());
        // An empty id list skips the query, so no "in ()" is built, and data is empty.
        if (!employmentIds.isEmpty()) {
            String sql = "select fboid, femploymentid from t_itc_taxfile where fiscurrentversion = '1' and femploymentid in ("
                    + placeholders(employmentIds.size()) + ")";
            try (DataSet dataSet = DB.queryDataSet("queryTaxFileBoByEmp", SITConstants.SIT_ROUTE, sql, employmentIds.toArray())) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    // Employments without a tax file get no key; key order follows the first row
                    // seen for each.
                    data.computeIfAbsent(row.getLong("femploymentid"), k -> new ArrayList<>()).add(row.getLong("fboid"));
                }
            }
        }
        return result(true, "", data);
    }

    /**
     * Every row of the query as a DynamicObject, column -> value.
     */
    public static List<DynamicObject> queryRows(String algoKey, DBRoute route, String sql, Object... params) {
        List<DynamicObject> rows = new ArrayList<>();
        // try-with-resources closes the DataSet even when reading fails; copying each field into a
        // new object is what keeps rows usable afterwards.
        try (DataSet dataSet = DB.queryDataSet(algoKey, route, sql, params)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                DynamicObject values = new DynamicObject();
                for (String field : dataSet.getFieldNames()) {
                    values.set(field, row.get(field));
                }
                rows.add(values);
            }
        }
        return rows;
    }

    /**
     * The result map of the tax file services: "success", "message" and "data".
     */
    public static Map<String, Object> result(boolean success, String message, Object data) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", success);
        result.put("message", message);
        result.put("data", data);
        return result;
    }

    public static List<Long> toLongList(Object ids) {
        List<Long> list = new ArrayList<>();
        // Null or any non-collection input gives an empty list, which callers treat as "nothing to
        // do".
        if (ids instanceof Collection) {
            for (Object id : (Collection<?>) ids) {
                list.add(BaseDataConverter.convert(id, Long.class));
            }
        }
        return list;
    }

    public static String placeholders(int count) {
        // Example: 3 gives "?,?,?" and 0 gives an empty string, so callers check for an empty list
        // before building an IN clause.
        return Joiner.on(",").join(Collections.nCopies(count, "?"));
    }
}
