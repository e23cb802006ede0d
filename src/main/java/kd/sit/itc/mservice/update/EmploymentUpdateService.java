/*
 * Upgrades employment records in t_itc_employment that have no FBOID yet into time-sequenced
 * versions, in batches of up to 10000 rows. doAfterExecuteSqlWithResult queries a batch,
 * getEmploymentBaseData copies each row into a map keyed by column name, and
 * createTimSqeEmploymentInfo turns each map into parameter arrays for updateSql and insertSql.
 * Rows with status A only get their own time-sequence columns filled. Other rows are updated as
 * the current version and get one or two history rows inserted. Each batch is written under its
 * own new transaction, and the loop stops once the query returns no rows.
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

/**
 * @description 任职受雇信息时间序升级服务
 */
public class EmploymentUpdateService extends UpgradeDataFilter1128Service {

    private static final Log LOGGER = LogFactory.getLog(EmploymentUpdateService.class);
    private static final String tableName = "t_itc_employment";
    /**
     * Every row this service updates gets FBOID set to its own FID, so it drops out of this filter
     * and each new query returns rows not yet handled.
     */
    private static final String querySql = "SELECT TOP 10000 FID,FNUMBER,FCREATORID,FCREATETIME,FMODIFIERID,FMODIFYTIME,FENABLE,FINDEX,FSTATUS,FDISABLERID,FDISABLEDATE,"
            + "FISSYSPRESET,FMASTERID,FBSED,FBSLED,FNAME,FSIMPLENAME,FDESCRIPTION,FTAXPAYERTYPEID,FEMPTYPEID,FEMPDATE,FQUITDATE,FISDEDUCTEXPS,FAUTHSTATUS,FTAXFILEID,FEMPSITUATION FROM "
        + tableName + " WHERE FBOID = 0 OR FBOID IS NULL";
    /**
     * Column order matters: insert arrays are built by walking this array, so it must match the
     * first 26 columns of insertSql, and FSTATUS, FBSED and FBSLED must keep the relative order
     * they have in updateSql.
     */
    private static final String[] queryField = new String[]{"FID", "FNUMBER", "FCREATORID", "FCREATETIME", "FMODIFIERID", "FMODIFYTIME", "FENABLE",
        "FINDEX", "FSTATUS", "FDISABLERID", "FDISABLEDATE", "FISSYSPRESET", "FMASTERID", "FBSED", "FBSLED", "FNAME", "FSIMPLENAME", "FDESCRIPTION",
        "FTAXPAYERTYPEID", "FEMPTYPEID", "FEMPDATE", "FQUITDATE", "FISDEDUCTEXPS", "FAUTHSTATUS", "FTAXFILEID", "FEMPSITUATION"};
    /**
     * 33 placeholders: the 26 queryField columns, then the seven time-sequence columns in the
     * order setInsertTempListTimeSqeInfo appends them, from FBOID to FISMODIFY.
     */
    private static final String insertSql = "INSERT INTO T_ITC_EMPLOYMENT (FID,FNUMBER,FCREATORID,FCREATETIME,FMODIFIERID,FMODIFYTIME,FENABLE,FINDEX,FSTATUS,FDISABLERID,FDISABLEDATE,"
        + "FISSYSPRESET,FMASTERID,FBSED,FBSLED,FNAME,FSIMPLENAME,FDESCRIPTION,FTAXPAYERTYPEID,FEMPTYPEID,FEMPDATE,FQUITDATE,FISDEDUCTEXPS,FAUTHSTATUS,FTAXFILEID,FEMPSITUATION,"
        + "FBOID,FISCURRENTVERSION,FDATASTATUS,FSOURCEVID,FFIRSTBSED,FHISVERSION,FISMODIFY) "
        + "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    /**
     * 11 placeholders; every update array is FSTATUS, FBSED, FBSLED, then FBOID through FISMODIFY,
     * then FID as the WHERE key, which is the order getUpdateObject and
     * setUpdateTempListTimeSqeInfo produce.
     */
    private static final String updateSql =
        "UPDATE T_ITC_EMPLOYMENT  SET FSTATUS = ?,FBSED = ?,FBSLED = ?,FBOID = ?,FISCURRENTVERSION = ?,FDATASTATUS = ?,FSOURCEVID = ?,FFIRSTBSED = ?,FHISVERSION = ?,FISMODIFY = ? WHERE FID = ?";

    @Override
    public UpgradeResult doAfterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        // Nothing is ever set on this result, so the same empty UpgradeResult is returned whether
        // or not rows were upgraded.
        UpgradeResult result = new UpgradeResult();

        // Each batch's data set is closed before the next query replaces it; the last one is
        // closed in the finally block.
        DataSet dataSet = null;
        // The loop ends only because step 3 sets FBOID on the rows it reads, so the next query
        // leaves them out.
        try {
            // 分批查询尚未设置FBOID的数据, 直到没有需要升级的数据
            for (dataSet = SITDbUtil.queryDataSet("employmentUpdateService", SITBaseConstants.DB_ROUTE_SIT, querySql);
                dataSet.hasNext();
                dataSet.close(), dataSet = SITDbUtil.queryDataSet("queryTaxFileSQL", SITConstants.SIT_ROUTE, querySql)) {
                // 1.读取需要升级的数据
                Map<Long, Map<String, Object>> empBaseMap = Maps.newHashMapWithExpectedSize(16);
                // Consumes every row of the data set, so hasNext is false afterwards and the
                // loop's update step closes it and queries again.
                getEmploymentBaseData(empBaseMap, dataSet);
                // Returns the empty result at once if the batch yielded no entries; the outer
                // finally block still closes the data set.
                if (CollectionUtils.isEmpty(empBaseMap)) {
                    return result;
                }
                // Sized for one update per source row; insertList can reach two rows per source
                // row.
                List<Object[]> updateList = new ArrayList<>(empBaseMap.size());
                List<Object[]> insertList = new ArrayList<>(empBaseMap.size());
                // 2.生成时间序维信息
                createTimSqeEmploymentInfo(empBaseMap, updateList, insertList);

                // 3.执行升级
                TXHandle txHandle = TX.requiresNew();
                // Each batch gets a new transaction handle from TX.requiresNew that is opened and
                // closed within this pass.
                try {
                    if (!CollectionUtils.isEmpty(updateList)) {
                        SITDbUtil.executeBatch(SITBaseConstants.DB_ROUTE_SIT, updateSql, updateList);
                    }
                    if (!CollectionUtils.isEmpty(insertList)) {
                        SITDbUtil.executeBatch(SITBaseConstants.DB_ROUTE_SIT, insertSql, insertList);
                    }
                    LOGGER.info("EmploymentUpdateService end");
                } catch (Exception e) {
                    LOGGER.error("EmploymentUpdateService error,", e);
                    // The rollback mark covers only this batch's handle; the error is rethrown as
                    // KDBizException, which ends the loop and the upgrade call.
                    txHandle.markRollback();
                    throw new KDBizException(e, new ErrorCode("", "Exception was occured when upgrading EmploymentUpdateService of 2022-11-28"));
                } finally {
                    txHandle.close();
                }
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }

        // 4.返回结果
        return result;
    }

    /**
     * Copies each remaining row into a map keyed by column name, reading each column as Long,
     * String, Date or Integer, and stores it in empBaseMap under its FID. Keys must match
     * queryField, because later code looks values up by those names.
     */
    private void getEmploymentBaseData(Map<Long, Map<String, Object>> empBaseMap, DataSet dataSet) {
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Map<String, Object> tempMap = new HashMap<>(16);

            tempMap.put("FID", row.getLong("FID"));
            tempMap.put("FNUMBER", row.getString("FNUMBER"));
            tempMap.put("FCREATORID", row.getLong("FCREATORID"));
            tempMap.put("FCREATETIME", row.getDate("FCREATETIME"));
            tempMap.put("FMODIFIERID", row.getLong("FMODIFIERID"));
            tempMap.put("FMODIFYTIME", row.getDate("FMODIFYTIME"));
            tempMap.put("FENABLE", row.getString("FENABLE"));
            tempMap.put("FINDEX", row.getInteger("FINDEX"));
            tempMap.put("FSTATUS", row.getString("FSTATUS"));
            tempMap.put("FDISABLERID", row.getLong("FDISABLERID"));
            tempMap.put("FDISABLEDATE", row.getDate("FDISABLEDATE"));
            tempMap.put("FISSYSPRESET", row.getString("FISSYSPRESET"));
            tempMap.put("FMASTERID", row.getLong("FMASTERID"));
            tempMap.put("FBSED", row.getDate("FBSED"));
            tempMap.put("FBSLED", row.getDate("FBSLED"));
            tempMap.put("FNAME", row.getString("FNAME"));
            tempMap.put("FSIMPLENAME", row.getString("FSIMPLENAME"));
            tempMap.put("FDESCRIPTION", row.getString("FDESCRIPTION"));
            tempMap.put("FTAXPAYERTYPEID", row.getLong("FTAXPAYERTYPEID"));
            tempMap.put("FEMPTYPEID", row.getLong("FEMPTYPEID"));
            tempMap.put("FEMPDATE", row.getDate("FEMPDATE"));
            tempMap.put("FQUITDATE", row.getDate("FQUITDATE"));
            tempMap.put("FISDEDUCTEXPS", row.getString("FISDEDUCTEXPS"));
            tempMap.put("FAUTHSTATUS", row.getString("FAUTHSTATUS"));
            tempMap.put("FTAXFILEID", row.getLong("FTAXFILEID"));
            tempMap.put("FEMPSITUATION", row.getString("FEMPSITUATION"));
            // A repeated FID would replace the earlier map, so each FID yields at most one entry.
            empBaseMap.put(row.getLong("FID"), tempMap);
        }
    }

    /**
     * Sends each row to one of two builders by status; both append to the shared updateList, and
     * only the non-A path adds to insertList.
     */
    private void createTimSqeEmploymentInfo(Map<Long, Map<String, Object>> empBaseMap, List<Object[]> updateList,
        List<Object[]> insertList) {
        for (Map.Entry<Long, Map<String, Object>> entry : empBaseMap.entrySet()) {
            Map<String, Object> value = entry.getValue();
            if ("A".equals(value.get("FSTATUS"))) {
                // 状态为A的数据只更新当前记录的时间序维信息
                getUpdateObject(value, updateList);
                continue;
            }
            // 其他数据更新当前记录并生成历史版本记录
            getInsertAndUpdateObject(value, updateList, insertList);
        }
    }

    /**
     * Builds the 11-value update array for a status A row: status and FBSED are kept, a null
     * FBSLED becomes NEW_BSLED, and the row becomes its own FBOID and current version, marked
     * DRAFT with no source version, no FFIRSTBSED and no history rows.
     */
    private void getUpdateObject(Map<String, Object> value, List<Object[]> updateList) {
        List<Object> updateTempList = new ArrayList<>(queryField.length);
        updateTempList.add(value.get("FSTATUS"));
        updateTempList.add(value.get("FBSED"));
        if (null == value.get("FBSLED")) {
            updateTempList.add(getNewTimestamp(SITHisBaseConstants.NEW_BSLED));
        } else {
            updateTempList.add(value.get("FBSLED"));
        }
        // 设置时间序维字段基础值
        //写入FBOID
        updateTempList.add(value.get("FID"));
        //写入FISCURRENTVERSION
        updateTempList.add("1");
        //写入FDATASTATUS
        updateTempList.add(DataStatusEnum.DRAFT.getCode());
        //写入FSOURCEVID
        updateTempList.add(0L);
        //写入FFIRSTBSED
        updateTempList.add(null);
        //写入FHISVERSION
        updateTempList.add(" ");
        //写入FISMODIFY
        updateTempList.add("0");
        //写入Fid
        updateTempList.add(value.get("FID"));
        updateList.add(updateTempList.toArray());
    }

    /**
     * Builds the current-version update and the history inserts for a non-A row. While walking
     * queryField, the update array collects only FSTATUS, FBSED and FBSLED and the inserts take
     * every queried column, so both line up with their SQL once the helpers append the
     * time-sequence columns. Status D is written as C in every array.
     */
    private void getInsertAndUpdateObject(Map<String, Object> value, List<Object[]> updateList, List<Object[]> insertList) {
        Object fbsled = value.get("FBSLED");
        // Two history rows are made only when FBSLED is set and falls, by day, on neither
        // OLD_BSLED nor NEW_BSLED; a null or placeholder end date takes the single-row branch.
        if (null != fbsled && !SITDateTimeUtils.dayEquals(SITHisBaseConstants.OLD_BSLED, (Date)fbsled) && !SITDateTimeUtils.dayEquals(
            SITHisBaseConstants.NEW_BSLED, (Date)fbsled)) {
            List<Object> updateTempList = new ArrayList<>(value.size());
            List<Object> insertTempList1 = new ArrayList<>(value.size());
            List<Object> insertTempList2 = new ArrayList<>(value.size());
            // ids[0] becomes history version V0001 and ids[1] version V0002.
            long[] ids = DB.genLongIds(tableName, 2);
            // 结束日期有实际值时生成两条历史版本记录
            long fsourceVid = 0;
            long insertTemp1Fid = 0;
            long insertTemp2Fid = 0;
            for (String field : queryField) {
                // FID is first in queryField, so both ids are stored before the FBSLED case reads
                // insertTemp1Fid or insertTemp2Fid.
                if ("FID".equals(field)) {
                    insertTempList1.add(ids[0]);
                    insertTemp1Fid = ids[0];
                    insertTempList2.add(ids[1]);
                    insertTemp2Fid = ids[1];
                } else if ("FSTATUS".equals(field)) {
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
                    // 第一条记录: 开始日期为原开始日期
                    insertTempList1.add(value.get(field));
                    // 第二条记录: 开始日期为fbsled+1
                    Date date = SITDateTimeUtils.addDay((Date)fbsled, 1);
                    insertTempList2.add(getNewTimestamp(date));
                    // Worked case: FBSLED is day D and D is before the ceiling of today. History
                    // row 1 spans FBSED to D, and row 2 spans D+1 to NEW_BSLED. The current row
                    // moves to D+1 through NEW_BSLED with row 2 as its source. If D is not yet
                    // past, the current row keeps FBSED to D and points at row 1.
                    if (SITDateTimeUtils.dayBefore((Date)fbsled, SitDateUtil.ceil(new Date()))) {
                        // 结束日期已过, 当前版本开始日期更新为fbsled+1
                        updateTempList.add(getNewTimestamp(SITDateTimeUtils.addDay((Date)fbsled, 1)));
                    } else {
                        updateTempList.add(value.get(field));
                    }
                } else if ("FBSLED".equals(field)) {
                    // 第一条记录: 结束日期为fbsled
                    insertTempList1.add(value.get(field));
                    // 第二条记录: 结束日期为NEW_BSLED
                    insertTempList2.add(getNewTimestamp(SITHisBaseConstants.NEW_BSLED));
                    if (SITDateTimeUtils.dayBefore((Date)fbsled, SitDateUtil.ceil(new Date()))) {
                        // 结束日期已过, 当前版本来源于第二条记录, 结束日期为NEW_BSLED
                        fsourceVid = insertTemp2Fid;
                        updateTempList.add(getNewTimestamp(SITHisBaseConstants.NEW_BSLED));
                    } else {
                        // 结束日期未过, 当前版本来源于第一条记录
                        fsourceVid = insertTemp1Fid;
                        updateTempList.add(value.get(field));
                    }
                } else {
                    // Other columns go only to the two inserts; updateSql leaves the rest of the
                    // current row unchanged.
                    insertTempList1.add(value.get(field));
                    insertTempList2.add(value.get(field));
                }
            }
            // 设置两条历史记录的时间序维信息
            setInsertTempListTimeSqeInfo(value, insertTempList1, insertTempList2);
            // 设置当前版本时间序维信息
            setUpdateTempListTimeSqeInfo(value, updateTempList, fsourceVid);
            // This branch yields one update and two inserts per source row.
            updateList.add(updateTempList.toArray());
            insertList.add(insertTempList1.toArray());
            insertList.add(insertTempList2.toArray());
        } else {
            // Single-history branch: FBSLED is null or a placeholder, so the current row and the
            // history row both end at NEW_BSLED and both keep the original FBSED.
            List<Object> updateTempList = new ArrayList<>(value.size());
            List<Object> insertTempList = new ArrayList<>(value.size());
            // Stays empty on purpose: an empty list makes setInsertTempListTimeSqeInfo stop after
            // the first record and keeps that record from being marked EXPIRED.
            List<Object> insertTempList2 = new ArrayList<>(value.size());
            long fid = DB.genLongId(tableName);
            // 只生成一条历史版本记录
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
                    // 当前版本结束日期为NEW_BSLED
                    updateTempList.add(getNewTimestamp(SITHisBaseConstants.NEW_BSLED));
                    // 历史记录结束日期为NEW_BSLED
                    insertTempList.add(getNewTimestamp(SITHisBaseConstants.NEW_BSLED));
                } else if ("FBSED".equals(field)) {
                    insertTempList.add(value.get(field));
                    updateTempList.add(value.get(field));
                } else {
                    insertTempList.add(value.get(field));
                }
            }
            // 更新当前版本时间序维信息, 此处fid为sourceVid
            setUpdateTempListTimeSqeInfo(value, updateTempList, fid);
            // 设置历史记录时间序维信息
            setInsertTempListTimeSqeInfo(value, insertTempList, insertTempList2);
            updateList.add(updateTempList.toArray());
            insertList.add(insertTempList.toArray());
        }
    }

    /**
     * Appends the seven time-sequence values and the FID key to an update array that already holds
     * FSTATUS, FBSED and FBSLED. FDATASTATUS is EFFECTING when the original FBSLED, or else FBSED,
     * is before the ceiling of today, and TO_EFFECT otherwise. It reads the original FBSLED, not
     * any NEW_BSLED written into the array, and FFIRSTBSED is the original FBSED.
     */
    private void setUpdateTempListTimeSqeInfo(Map<String, Object> value, List<Object> updateTempList, Long sourceVid) {
        // FBOID
        updateTempList.add(value.get("FID"));
        // FISCURRENTVERSION
        updateTempList.add("1");
        // FDATASTATUS
        if (null != value.get("FBSLED")
            && SITDateTimeUtils.dayBefore((Date)value.get("FBSLED"), SitDateUtil.ceil(new Date()))) {
            updateTempList.add(DataStatusEnum.EFFECTING.getCode());
        } else if (SITDateTimeUtils.dayBefore((Date)value.get("FBSED"), SitDateUtil.ceil(new Date()))) {
            updateTempList.add(DataStatusEnum.EFFECTING.getCode());
        } else {
            updateTempList.add(DataStatusEnum.TO_EFFECT.getCode());
        }
        // FSOURCEVID
        updateTempList.add(sourceVid);
        // FFIRSTBSED
        updateTempList.add(value.get("FBSED"));
        // FHISVERSION
        updateTempList.add(" ");
        // FISMODIFY
        updateTempList.add("0");
        // FID
        updateTempList.add(value.get("FID"));
    }

    /**
     * Fills the time-sequence columns of the history rows, none of them marked current. The first
     * is version V0001 with no source version. The second is filled only when insertTempList2
     * already holds the queried columns; it is V0002 and takes the first record's element 0, its
     * FID, as FSOURCEVID.
     */
    private void setInsertTempListTimeSqeInfo(Map<String, Object> value, List<Object> insertTempList1, List<Object> insertTempList2) {
        // 第一条记录时间序维信息
        // BoId
        insertTempList1.add(value.get("FID"));
        // FISCURRENTVERSION
        insertTempList1.add("0");
        // FDATASTATUS
        if (null != value.get("FBSLED")
            && SITDateTimeUtils.dayBefore((Date)value.get("FBSLED"), SitDateUtil.ceil(new Date()))
            && !CollectionUtils.isEmpty(insertTempList2)) {
            // 数据已过期
            insertTempList1.add(DataStatusEnum.EXPIRED.getCode());
        } else if (SITDateTimeUtils.dayBefore((Date)value.get("FBSED"), SitDateUtil.ceil(new Date()))) {
            // Reached in the single-history branch and when a two-row case's FBSLED is not past:
            // EFFECTING if FBSED is before the ceiling of today, else TO_EFFECT.
            insertTempList1.add(DataStatusEnum.EFFECTING.getCode());
        } else {
            insertTempList1.add(DataStatusEnum.TO_EFFECT.getCode());
        }
        // FSOURCEVID
        //首版的数据，无sourceVid
        insertTempList1.add(0L);
        // FFIRSTBSED
        insertTempList1.add(value.get("FBSED"));
        // FHISVERSION
        insertTempList1.add("V0001");
        // FISMODIFY
        insertTempList1.add("0");
        // An empty second list marks the single-history branch, so nothing more is appended.
        if (CollectionUtils.isEmpty(insertTempList2)) {
            return;
        }
        // 第二条记录时间序维信息
        // BoId
        insertTempList2.add(value.get("FID"));
        // FISCURRENTVERSION
        insertTempList2.add("0");
        // FDATASTATUS: fbsled早于今天, 数据生效
        if (SITDateTimeUtils.dayBefore((Date)value.get("FBSLED"), SitDateUtil.ceil(new Date())) && !CollectionUtils.isEmpty(insertTempList2)) {
            // Row 2 starts the day after FBSLED, so it is EFFECTING once FBSLED is past and
            // TO_EFFECT otherwise; FBSLED is non-null here because only the two-row branch fills
            // insertTempList2.
            insertTempList2.add(DataStatusEnum.EFFECTING.getCode());
        } else {
            insertTempList2.add(DataStatusEnum.TO_EFFECT.getCode());
        }
        // FSOURCEVID
        insertTempList2.add(insertTempList1.get(0));
        // FFIRSTBSED
        insertTempList2.add(value.get("FBSED"));
        // FHISVERSION
        insertTempList2.add("V0002");
        // FISMODIFY
        insertTempList2.add("0");
    }

    /**
     * Keeps the same millisecond value; a null date throws NullPointerException.
     */
    private Timestamp getNewTimestamp(Date date) {
        return new Timestamp(date.getTime());
    }

}
