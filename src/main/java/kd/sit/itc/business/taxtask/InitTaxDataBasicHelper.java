/*
 * Builds and refreshes t_itc_taxdatabasic rows, one per tax file and tax task, from the current
 * versions in t_itc_taxfile. createNewTaxDataBasic skips files the task already has, builds the
 * remaining rows in memory and inserts them in one batch. updateAssignTaxDataBasicDys moves
 * existing rows to a task and copies version id, tax unit, declare status and org from the file.
 * Both read files through queryCurrentTaxFiles, keyed by FBOID, and both stamp each row with the
 * year-month of the task's tax period.
 */
package kd.sit.itc.business.taxtask;

import static kd.sit.itc.business.taxfile.TaxFileQueryServiceHelper.placeholders;
import static kd.sit.itc.business.taxfile.TaxFileQueryServiceHelper.queryRows;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.sit.sitbp.common.constants.SITConstants;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.SitDateUtil;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/**
 * 初始化个税数据基础表: rows of t_itc_taxdatabasic for a tax task, filled from the tax files'
 * current versions.
 */
public class InitTaxDataBasicHelper {

    /**
     * These 19 columns must stay in the same order as the 19 entries of the values array in
     * createNewTaxDataBasic, because one array feeds both the insert and the in-memory row.
     */
    private static final String[] INSERT_COLUMNS = {"fid", "fcreatorid", "fmodifierid", "fcreatetime", "fmodifytime", "fyearmonth",
        "ftaxfileid", "fstatus", "ftaxtaskid", "ftaxunitid", "fbizstatus", "ftaxpersonid", "fdeclarestatus", "fchangetype",
        "fpreparestatus", "ftaxfileboid", "fpersonstatus", "frefoprecordid", "forgid"};

    /**
     * One new row for each tax file that the task has no row for yet, inserted in one batch.
     */
    public static List<DynamicObject> createNewTaxDataBasic(TaxTaskEntity taskEntity, List<Long> taxFileIds) {
        List<DynamicObject> created = new ArrayList<>();
        // An empty list returns without any query.
        if (taxFileIds.isEmpty()) {
            return created;
        }
        Set<Long> existing = new HashSet<>();
        String existingSql = "select ftaxfileboid from t_itc_taxdatabasic where ftaxtaskid = ? and ftaxfileboid in ("
                + placeholders(taxFileIds.size()) + ")";
        List<Object> params = new ArrayList<>(taxFileIds.size() + 1);
        params.add(taskEntity.getId());
        params.addAll(taxFileIds);
        // The task id is the first parameter, followed by the file ids, matching the order of the
        // placeholders.
        try (DataSet dataSet = DB.queryDataSet("createNewTaxDataBasic", SITConstants.SIT_ROUTE, existingSql, params.toArray())) {
            while (dataSet.hasNext()) {
                existing.add(dataSet.next().getLong("ftaxfileboid"));
            }
        }
        long userId = RequestContext.get().getCurrUserId();
        Timestamp now = new Timestamp(System.currentTimeMillis());
        Date yearMonth = SitDateUtil.toYearMonth(taskEntity.getTaxPeriod().getPeriodDate());
        List<Object[]> insertParams = new ArrayList<>();
        // Iterating the FBOID-keyed map means an id listed twice yields one row and an id with no
        // current version yields none; created follows the map's order, not the input order.
        for (DynamicObject taxFile : queryCurrentTaxFiles(taxFileIds).values()) {
            if (existing.contains(BaseDataConverter.convert(taxFile.get("fboid"), Long.class))) {
                continue;
            }
            // ftaxfileid takes the version FID, ftaxfileboid the FBOID and ftaxpersonid the
            // person; the remaining literals are fixed starting values.
            Object[] values = {DB.genLongId("t_itc_taxdatabasic"), userId, userId, now, now, yearMonth, taxFile.get("fid"), "C",
                taskEntity.getId(), taxFile.get("ftaxunitid"), "0", taxFile.get("fpersonid"), taxFile.get("fdeclarestatus"), " ", " ",
                taxFile.get("fboid"), "1", 1012L, taxFile.get("forgid")};
            // The returned row holds the same values that were inserted; it is not read back from
            // the database.
            DynamicObject row = new DynamicObject();
            for (int i = 0; i < INSERT_COLUMNS.length; i++) {
                row.set(INSERT_COLUMNS[i], values[i]);
            }
            insertParams.add(values);
            created.add(row);
        }
        if (!insertParams.isEmpty()) {
            DB.executeBatch(SITConstants.SIT_ROUTE, "insert into t_itc_taxdatabasic (" + String.join(",", INSERT_COLUMNS)
                    + ") values (" + placeholders(INSERT_COLUMNS.length) + ")", insertParams);
        }
        return created;
    }

    /**
     * Assigns each row to the task and refreshes it from its tax file's current version; taxFiles
     * by tax file id, read from the database when null.
     */
    public static List<DynamicObject> updateAssignTaxDataBasicDys(Map<Long, DynamicObject> taxFiles, TaxTaskEntity taskEntity,
                                                                  List<DynamicObject> taxDataBasics) {
        // When null, files are read by the rows' ftaxfileboid, so a map passed in must also be
        // keyed by FBOID.
        if (taxFiles == null) {
            List<Long> taxFileIds = new ArrayList<>(taxDataBasics.size());
            for (DynamicObject taxDataBasic : taxDataBasics) {
                taxFileIds.add(BaseDataConverter.convert(taxDataBasic.get("ftaxfileboid"), Long.class));
            }
            taxFiles = queryCurrentTaxFiles(taxFileIds);
        }
        Date yearMonth = SitDateUtil.toYearMonth(taskEntity.getTaxPeriod().getPeriodDate());
        List<Object[]> updateParams = new ArrayList<>(taxDataBasics.size());
        for (DynamicObject taxDataBasic : taxDataBasics) {
            DynamicObject taxFile = taxFiles.get(BaseDataConverter.convert(taxDataBasic.get("ftaxfileboid"), Long.class));
            taxDataBasic.set("ftaxtaskid", taskEntity.getId());
            taxDataBasic.set("fyearmonth", yearMonth);
            // A row whose file has no current version keeps its old version, unit, status and org,
            // but still receives the new task and year-month.
            if (taxFile != null) {
                taxDataBasic.set("ftaxfileid", taxFile.get("fid"));
                taxDataBasic.set("ftaxunitid", taxFile.get("ftaxunitid"));
                taxDataBasic.set("fdeclarestatus", taxFile.get("fdeclarestatus"));
                taxDataBasic.set("forgid", taxFile.get("forgid"));
            }
            // Values are read back from the row, so unmatched rows write their existing values;
            // the row's fid comes last for the where clause.
            updateParams.add(new Object[]{taxDataBasic.get("ftaxtaskid"), yearMonth, taxDataBasic.get("ftaxfileid"),
                taxDataBasic.get("ftaxunitid"), taxDataBasic.get("fdeclarestatus"), taxDataBasic.get("forgid"), taxDataBasic.get("fid")});
        }
        if (!updateParams.isEmpty()) {
            DB.executeBatch(SITConstants.SIT_ROUTE, "update t_itc_taxdatabasic set ftaxtaskid = ?, fyearmonth = ?, ftaxfileid = ?,"
                    + " ftaxunitid = ?, fdeclarestatus = ?, forgid = ? where fid = ?", updateParams);
        }
        // Rows are changed in place, and the same list is returned.
        return taxDataBasics;
    }

    private static Map<Long, DynamicObject> queryCurrentTaxFiles(List<Long> taxFileIds) {
        Map<Long, DynamicObject> taxFiles = new HashMap<>(taxFileIds.size());
        if (taxFileIds.isEmpty()) {
            return taxFiles;
        }
        for (DynamicObject taxFile : queryRows("InitTaxDataBasicHelper", SITConstants.SIT_ROUTE,
                "select * from t_itc_taxfile where fiscurrentversion = '1' and fboid in (" + placeholders(taxFileIds.size()) + ")",
                taxFileIds.toArray())) {
            // Keyed by FBOID, the key both callers look up by.
            taxFiles.put(BaseDataConverter.convert(taxFile.get("fboid"), Long.class), taxFile);
        }
        return taxFiles;
    }
}
