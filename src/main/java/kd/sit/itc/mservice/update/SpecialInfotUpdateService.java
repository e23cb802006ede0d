/*
 * Moves t_itc_specialinfo rows that have no FBOID onto a versioned timeline, in batches of up to
 * 10000 rows. doAfterExecuteSqlWithResult reads a batch, getEmploymentBaseData copies each row
 * into a field map keyed by FID, and createTimSqeEmploymentInfo turns each map into positional
 * parameter arrays for updateSql and insertSql. Both statement batches then run in one new
 * transaction per batch. Rows with status A are only updated in place; other rows stay as the
 * current version and get one or two inserted history copies whose FBOID points back to them.
 * Values are added by position, so the order of every add must match the column order of updateSql
 * and insertSql.
 */
package kd.sit.itc.mservice.update;

import com.google.common.collect.Maps;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.UpgradeResult;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.constants.SITConstants;
import kd.sit.sitbp.common.enums.DataStatusEnum;
import kd.sit.sitbp.common.history.model.SITHisBaseConstants;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SITDbUtil;
import kd.sit.sitbp.common.util.SitDateUtil;

public class SpecialInfotUpdateService extends UpgradeDataFilter1128Service {

    /**
     * 日志类
     */
    private static final Log LOGGER = LogFactory.getLog(SpecialInfotUpdateService.class);

    private static final String tableName = "t_itc_specialinfo";

    /**
     * Selects only rows not yet moved. Each processed row gets FBOID set to an FID, and each
     * inserted copy carries its source FID, so rerunning this query walks through the table batch
     * by batch.
     */
    private static final String querySql = "SELECT TOP 10000 FID,FNUMBER,FCREATORID,FCREATETIME,FMODIFIERID,FMODIFYTIME,FENABLE,FINDEX,FSTATUS," +
            "FDISABLERID,FDISABLEDATE,FISSYSPRESET,FMASTERID,FBSED,FBSLED,FNAME,FSIMPLENAME,FDESCRIPTION,FDISABILITY,FMARTYRSFAMILY," +
            "FOLDANDLONEY,FDISABILITYNUM,FMARTYRSFAMILYNUM,FTAXFILEID FROM t_itc_specialinfo WHERE FBOID = 0 OR FBOID IS NULL";

    /**
     * Column names in the order the maps are filled and the insert values are built; the first 24
     * columns of insertSql follow the same order.
     */
    private static final String[] queryField = {"FID","FNUMBER","FCREATORID","FCREATETIME","FMODIFIERID","FMODIFYTIME",
            "FENABLE","FINDEX","FSTATUS","FDISABLERID","FDISABLEDATE","FISSYSPRESET","FMASTERID","FBSED","FBSLED","FNAME",
            "FSIMPLENAME","FDESCRIPTION","FDISABILITY","FMARTYRSFAMILY","FOLDANDLONEY","FDISABILITYNUM","FMARTYRSFAMILYNUM",
            "FTAXFILEID"};

    /**
     * 31 placeholders: the 24 copied columns in queryField order, then the 7 timeline columns from
     * FBOID to FISMODIFY that setInsertTempListTimeSqeInfo appends.
     */
    private static final String insertSql = "INSERT INTO T_ITC_SPECIALINFO (FID,FNUMBER,FCREATORID,FCREATETIME,FMODIFIERID,FMODIFYTIME,FENABLE,FINDEX,FSTATUS," +
            "FDISABLERID,FDISABLEDATE,FISSYSPRESET,FMASTERID,FBSED,FBSLED,FNAME,FSIMPLENAME,FDESCRIPTION,FDISABILITY,FMARTYRSFAMILY," +
            "FOLDANDLONEY,FDISABILITYNUM,FMARTYRSFAMILYNUM,FTAXFILEID,FBOID,FISCURRENTVERSION,FDATASTATUS,FSOURCEVID,FFIRSTBSED,FHISVERSION," +
            "FISMODIFY) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * 11 placeholders: FSTATUS, FBSED and FBSLED, then seven timeline columns and the FID key, in
     * the order getUpdateObject and setUpdateTempListTimeSqeInfo add values.
     */
    private static final String updateSql = "UPDATE T_ITC_SPECIALINFO  SET FSTATUS = ?," +
            "FBSED = ?," +
            "FBSLED = ?," +
            "FBOID = ?," +
            "FISCURRENTVERSION = ?," +
            "FDATASTATUS = ?," +
            "FSOURCEVID = ?," +
            "FFIRSTBSED = ?," +
            "FHISVERSION = ?," +
            "FISMODIFY = ? " +
            "WHERE FID = ?";

    /**
     * Repeats query, convert and write until the query returns no rows. Each batch commits in its
     * own new transaction, so a failure rolls back only the current batch while earlier batches
     * stay written.
     */
    @Override
    public UpgradeResult doAfterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // 成功失败标识
        UpgradeResult result = new UpgradeResult();
        DataSet dataSet = null;
        try {
            // 每批处理完后重新查询尚未处理的数据
            for (dataSet = SITDbUtil.queryDataSet("employmentUpdateService", SITBaseConstants.DB_ROUTE_SIT, querySql);
                 dataSet.hasNext();
                 dataSet.close(), dataSet = SITDbUtil.queryDataSet("queryTaxFileSQL", SITConstants.SIT_ROUTE, querySql)) {
                Map<Long, Map<String, Object>> empBaseMap = Maps.newHashMapWithExpectedSize(16);

                // Drains the whole data set, so the loop condition only ever tests the freshly
                // rerun query.
                getEmploymentBaseData(empBaseMap, dataSet);

                if (CollectionUtils.isEmpty(empBaseMap)) {
                    // Reached only if a batch yields no rows; it ends the upgrade with the default
                    // result.
                    return result;
                }

                List<Object[]> updateList = new ArrayList<>(empBaseMap.size());
                List<Object[]> insertList = new ArrayList<>(empBaseMap.size());

                // Fills both lists: a row with status A adds one update, and any other row adds
                // one update plus one or two inserts.
                createTimSqeEmploymentInfo(empBaseMap, updateList, insertList);

                TXHandle txHandle = TX.requiresNew();
                try {

                    // Both batches share txHandle, so the updated current rows and their inserted
                    // history rows commit or roll back together.
                    if (!CollectionUtils.isEmpty(updateList)) {
                        SITDbUtil.executeBatch(SITBaseConstants.DB_ROUTE_SIT, updateSql, updateList);
                    }

                    if (!CollectionUtils.isEmpty(insertList)) {
                        SITDbUtil.executeBatch(SITBaseConstants.DB_ROUTE_SIT, insertSql, insertList);
                    }

                    LOGGER.info("SpecialInfotUpdateService end");
                } catch (Exception e) {
                    LOGGER.error("SpecialInfotUpdateService error,", e);
                    // The rollback mark takes effect when the handle is closed in finally, so this
                    // batch's writes are discarded and the rethrown exception stops the loop.
                    txHandle.markRollback();
                    throw new KDBizException(e, new ErrorCode("","Exception was occured when upgrading EmploymentUpdateService of 2022-11-28"));
                }
                finally {
                    txHandle.close();
                }
            }
        }finally {
            // Only the last data set is closed here; each earlier one is closed before the next
            // query.
            if(dataSet != null) {
                dataSet.close();
            }
        }
        return result;
    }

    /**
     * Reads ids as Long, dates as Date, FINDEX as Integer and flags and texts as String, and
     * stores each row under its FID; a duplicate FID replaces the earlier map.
     */
    private void getEmploymentBaseData(Map<Long, Map<String, Object>> empBaseMap, DataSet dataSet) {
        while(dataSet.hasNext()){
            Row row = dataSet.next();

            Map<String, Object> tempMap = new HashMap<>(16);
            tempMap.put(queryField[0], row.getLong(queryField[0]));
            tempMap.put(queryField[1], row.getString(queryField[1]));
            tempMap.put(queryField[2], row.getLong(queryField[2]));
            tempMap.put(queryField[3], row.getDate(queryField[3]));
            tempMap.put(queryField[4], row.getLong(queryField[4]));
            tempMap.put(queryField[5], row.getDate(queryField[5]));
            tempMap.put(queryField[6], row.getString(queryField[6]));
            tempMap.put(queryField[7], row.getInteger(queryField[7]));
            tempMap.put(queryField[8], row.getString(queryField[8]));
            tempMap.put(queryField[9], row.getLong(queryField[9]));
            tempMap.put(queryField[10], row.getDate(queryField[10]));
            tempMap.put(queryField[11], row.getString(queryField[11]));
            tempMap.put(queryField[12], row.getLong(queryField[12]));
            tempMap.put(queryField[13], row.getDate(queryField[13]));
            tempMap.put(queryField[14], row.getDate(queryField[14]));
            tempMap.put(queryField[15], row.getString(queryField[15]));
            tempMap.put(queryField[16], row.getString(queryField[16]));
            tempMap.put(queryField[17], row.getString(queryField[17]));
            tempMap.put(queryField[18], row.getString(queryField[18]));
            tempMap.put(queryField[19], row.getString(queryField[19]));
            tempMap.put(queryField[20], row.getString(queryField[20]));
            tempMap.put(queryField[21], row.getString(queryField[21]));
            tempMap.put(queryField[22], row.getString(queryField[22]));
            tempMap.put(queryField[23], row.getLong(queryField[23]));

            empBaseMap.put(row.getLong("FID"), tempMap);
        }
    }

    /**
     * Routes each row by FSTATUS: A goes to getUpdateObject, and anything else, including null,
     * goes to getInsertAndUpdateObject.
     */
    private void createTimSqeEmploymentInfo(Map<Long, Map<String, Object>> empBaseMap, List<Object[]> updateList, List<Object[]> insertList) {
        //经过处理后的时间轴分割后的数据
        for (Map.Entry<Long, Map<String, Object>> entry : empBaseMap.entrySet()) {
            Map<String, Object> value = entry.getValue();

            if ("A".equals(value.get("FSTATUS"))) {
                // 只更新本身
                getUpdateObject(value, updateList);
            } else {
                // 次新数据
                getInsertAndUpdateObject(value, updateList, insertList);
            }
        }
    }

    /** 获取修改本身的对象 */
    private void getUpdateObject(Map<String, Object> value, List<Object[]> updateList) {
        // Builds one updateSql array that keeps the row as its own only version: FBOID is its own
        // FID, FISCURRENTVERSION is 1, the data status is draft, FSOURCEVID is 0 and FFIRSTBSED is
        // null.
        List<Object> updateTempList = new ArrayList<>(queryField.length);
        updateTempList.add(value.get("FSTATUS"));
        updateTempList.add(value.get("FBSED"));
        // A missing end date is filled with SITHisBaseConstants.NEW_BSLED.
        if (null == value.get("FBSLED")) {
            updateTempList.add(getNewTimestamp(SITHisBaseConstants.NEW_BSLED));
        } else {
            updateTempList.add(value.get("FBSLED"));
        }

        updateTempList.add(value.get("FID"));
        updateTempList.add("1");
        updateTempList.add(DataStatusEnum.DRAFT.getCode());
        updateTempList.add(0L);
        updateTempList.add(null);
        updateTempList.add(" ");
        updateTempList.add("0");
        updateTempList.add(value.get("FID"));
        updateList.add(updateTempList.toArray());
    }

    /** 插入并更新原来数据 */
    private void getInsertAndUpdateObject(Map<String, Object> value, List<Object[]> updateList, List<Object[]> insertList) {

        // Keeps the original row as the current version and adds history copies. If FBSLED is set
        // and is not the same day as OLD_BSLED or NEW_BSLED, the row is split into two inserted
        // versions plus the update. Otherwise one copy is inserted and the end date is opened to
        // NEW_BSLED. Example: FBSED S and FBSLED E, with E before today. Copy V0001 keeps S to E
        // and is expired. Copy V0002 runs from E+1 to NEW_BSLED and is effecting. The original row
        // becomes E+1 to NEW_BSLED, with FSOURCEVID pointing at V0002.
        Object fbsled = value.get("FBSLED");

        // 结束日期不是默认值的次新数据，拆分成3条数据
        if (null != fbsled && !SITDateTimeUtils.dayEquals(SITHisBaseConstants.OLD_BSLED, (Date) fbsled)
                && !SITDateTimeUtils.dayEquals(SITHisBaseConstants.NEW_BSLED, (Date) fbsled)){
            List<Object> updateTempList = new ArrayList<>(value.size());
            List<Object> insertTempList1 = new ArrayList<>(value.size());
            List<Object> insertTempList2 = new ArrayList<>(value.size());

            // ids[0] is for the copy that ends at the old FBSLED, and ids[1] is for the copy that
            // starts the day after it.
            long[] ids = DB.genLongIds(tableName, 2);
            long fsourceVid = 0L,insertTemp1Fid = 0,insertTemp2Fid = 0;
            // The update list collects only FSTATUS, FBSED and FBSLED here. Because FID comes
            // first in queryField, both new ids are known before the FBSLED branch picks
            // fsourceVid.
            for (String field : queryField) {
                if ("FID".equals(field)) {
                    insertTempList1.add(ids[0]);
                    insertTemp1Fid = ids[0];
                    insertTempList2.add(ids[1]);
                    insertTemp2Fid = ids[1];
                } else if ("FSTATUS".equals(field)) {
                    // Status D becomes C in all three rows; other statuses are copied.
                    if ("D".equals(value.get("FSTATUS"))) {
                        insertTempList1.add("C");
                        insertTempList2.add("C");
                        updateTempList.add("C");
                    } else {
                        insertTempList1.add(value.get(field));
                        insertTempList2.add(value.get(field));
                        updateTempList.add(value.get(field));
                    }
                } else if ("FBSED".equals(field)) {
                    insertTempList1.add(value.get(field));
                    Date date = SITDateTimeUtils.addDay((Date) fbsled, 1L);
                    insertTempList2.add(getNewTimestamp(date));

                    // If the old end date is already past, the current row moves to start after
                    // it; otherwise it keeps its start.
                    if (SITDateTimeUtils.dayBefore((Date) fbsled, SitDateUtil.ceil(new Date()))) {
                        updateTempList.add(getNewTimestamp(SITDateTimeUtils.addDay((Date) fbsled, 1L)));
                    } else {
                        updateTempList.add(value.get(field));
                    }
                } else if ("FBSLED".equals(field)) {
                    insertTempList1.add(value.get(field));
                    insertTempList2.add(getNewTimestamp(SITHisBaseConstants.NEW_BSLED));

                    // If the end date is past, the current row continues as the open-ended second
                    // copy and takes that copy's id as its source. Otherwise it keeps the same
                    // dates as the first copy and points to that copy.
                    if (SITDateTimeUtils.dayBefore((Date) fbsled, SitDateUtil.ceil(new Date()))) {
                        fsourceVid = insertTemp2Fid;
                        updateTempList.add(getNewTimestamp(SITHisBaseConstants.NEW_BSLED));
                    } else {
                        fsourceVid = insertTemp1Fid;
                        updateTempList.add(value.get(field));
                    }
                } else {
                    // Other columns go only into the inserts, because updateSql does not touch
                    // them.
                    insertTempList1.add(value.get(field));
                    insertTempList2.add(value.get(field));
                }
            }

            //设置时间轴信息
            setInsertTempListTimeSqeInfo(value, insertTempList1, insertTempList2);
            setUpdateTempListTimeSqeInfo(value, updateTempList, fsourceVid);
            updateList.add(updateTempList.toArray());
            insertList.add(insertTempList1.toArray());
            insertList.add(insertTempList2.toArray());
        }
        else {
            // Single copy: insertTempList2 stays empty, so only the first copy is completed. The
            // copy and the current row both get NEW_BSLED in place of a default or missing end
            // date.
            List<Object> updateTempList = new ArrayList<>(value.size());
            List<Object> insertTempList = new ArrayList<>(value.size());
            List<Object> insertTempList2 = new ArrayList<>(value.size());

            // The current row's FSOURCEVID points to this one copy.
            long fid = DB.genLongId(tableName);
            for (String field : queryField) {
                if ("FID".equals(field)) {
                    insertTempList.add(fid);
                } else if ("FSTATUS".equals(field)) {
                    if ("D".equals(value.get("FSTATUS"))) {
                        insertTempList.add("C");
                        updateTempList.add("C");
                    } else {
                        insertTempList.add(value.get(field));
                        updateTempList.add(value.get(field));
                    }
                } else if ("FBSLED".equals(field)) {
                    updateTempList.add(getNewTimestamp(SITHisBaseConstants.NEW_BSLED));
                    insertTempList.add(getNewTimestamp(SITHisBaseConstants.NEW_BSLED));
                } else if ("FBSED".equals(field)) {
                    insertTempList.add(value.get(field));
                    updateTempList.add(value.get(field));
                } else {
                    insertTempList.add(value.get(field));
                }
            }

            setUpdateTempListTimeSqeInfo(value, updateTempList, fid);
            setInsertTempListTimeSqeInfo(value, insertTempList, insertTempList2);
            updateList.add(updateTempList.toArray());
            insertList.add(insertTempList.toArray());
        }
    }

    /** 更新数据的时间轴信息 */
    private void setUpdateTempListTimeSqeInfo(Map<String, Object> value, List<Object> updateTempList, Long sourceVid) {
        //更新数据
        updateTempList.add(value.get("FID"));
        // Appends the trailing updateSql values: FBOID as the row's own FID, current flag 1, the
        // data status, the given source id, FFIRSTBSED as the original FBSED, a blank FHISVERSION,
        // FISMODIFY 0, and the FID for the WHERE clause.
        updateTempList.add("1");
        // The status is EFFECTING if the original end date, or failing that the start date, is
        // before SitDateUtil.ceil of the current time; otherwise it is TO_EFFECT.
        if(null != value.get("FBSLED") && SITDateTimeUtils.dayBefore((Date) value.get("FBSLED"),
                SitDateUtil.ceil(new Date()))){
            updateTempList.add(DataStatusEnum.EFFECTING.getCode());
        }else if (SITDateTimeUtils.dayBefore((Date) value.get("FBSED"),
                SitDateUtil.ceil(new Date()))) {
            updateTempList.add(DataStatusEnum.EFFECTING.getCode());
        } else {
            updateTempList.add(DataStatusEnum.TO_EFFECT.getCode());
        }
        updateTempList.add(sourceVid);
        updateTempList.add(value.get("FBSED"));
        updateTempList.add(" ");
        updateTempList.add("0");
        updateTempList.add(value.get("FID"));
    }

    /** 插入数据的时间轴信息 */
    private void setInsertTempListTimeSqeInfo(Map<String, Object> value, List<Object> insertTempList1,
                                              List<Object> insertTempList2) {
        //插入数据
        insertTempList1.add(value.get("FID"));
        // Appends the seven trailing insertSql values to each copy: FBOID as the original FID,
        // current flag 0, the data status, the source id, FFIRSTBSED, version V0001 or V0002, and
        // FISMODIFY 0.
        insertTempList1.add("0");
        // EXPIRED applies only to the first copy of a split whose end date has passed; a single
        // copy takes its status from FBSED.
        if(null != value.get("FBSLED") && SITDateTimeUtils.dayBefore((Date) value.get("FBSLED"),
                SitDateUtil.ceil(new Date())) && !CollectionUtils.isEmpty(insertTempList2)){
            insertTempList1.add(DataStatusEnum.EXPIRED.getCode());
        }else if (SITDateTimeUtils.dayBefore((Date) value.get("FBSED"),
                SitDateUtil.ceil(new Date()))) {
            insertTempList1.add(DataStatusEnum.EFFECTING.getCode());
        } else {
            insertTempList1.add(DataStatusEnum.TO_EFFECT.getCode());
        }
        insertTempList1.add(0L);
        insertTempList1.add(value.get("FBSED"));
        insertTempList1.add("V0001");
        insertTempList1.add("0");

        if (CollectionUtils.isEmpty(insertTempList2)) {
            return;
        }

        insertTempList2.add(value.get("FID"));
        insertTempList2.add("0");
        // Reached only from the split branch, where FBSLED is non-null.
        if(SITDateTimeUtils.dayBefore((Date) value.get("FBSLED"),
                SitDateUtil.ceil(new Date())) && !CollectionUtils.isEmpty(insertTempList2)){
            insertTempList2.add(DataStatusEnum.EFFECTING.getCode());
        }else {
            insertTempList2.add(DataStatusEnum.TO_EFFECT.getCode());
        }
        // The first element of insertTempList1 is the first copy's new FID, because FID is the
        // first queryField, so V0002 names V0001 as its source.
        insertTempList2.add(insertTempList1.get(0));
        insertTempList2.add(value.get("FBSED"));
        insertTempList2.add("V0002");
        insertTempList2.add("0");
    }

    /**
     * Converts a Date to a java.sql.Timestamp with the same millisecond value, for use as an SQL
     * parameter.
     */
    private Timestamp getNewTimestamp(Date date) {
        return new Timestamp(date.getTime());
    }
}
