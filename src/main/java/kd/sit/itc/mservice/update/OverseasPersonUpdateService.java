/*
 * Converts rows of T_ITC_OVERSEASPERSON that have no business key (FBOID 0 or null) into the
 * timeline history model, at most 10000 rows per batch. The upgrade hook reads a batch into a map
 * keyed by FID and then splits the rows by FSTATUS. Status A rows are only updated in place. Other
 * rows get one or two new history-version rows, plus an update that turns the original row into
 * the current version. Each batch is written in a fresh transaction, and every written row gets
 * FBOID set to the original FID, so processed rows with a non-zero FID no longer match the
 * re-query. Parameter arrays are built by position, so the order of queryField must match the
 * column order in insertSql and updateSql.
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
 * SIT数据升级服务类
 */
public class OverseasPersonUpdateService extends UpgradeDataFilter1128Service {


    private static final Log LOGGER = LogFactory.getLog(OverseasPersonUpdateService.class);

    /**
     * Table name passed to DB.genLongIds and DB.genLongId, so new history-row IDs are allocated
     * for this table.
     */
    private static final String tableName = "t_itc_overseasperson";

    /**
     * Selects only rows not yet converted (FBOID 0 or null), at most 10000 per query; the column
     * order matches queryField and the first 30 columns of insertSql.
     */
    private static final String querySql =  "SELECT TOP 10000 "
            + "FID,FNUMBER,FCREATORID,FCREATETIME,FMODIFIERID,FMODIFYTIME,FENABLE,FINDEX,FSTATUS,FDISABLERID,FDISABLEDATE,FISSYSPRESET,FMASTERID,FBSED,FBSLED,FNAME,FCHINESENAME,"
            + "FSIMPLENAME,FDESCRIPTION,FTAXREASONID,FOTHERIDTYPEID,FOTHERIDNUMBER,FBIRTHPLACEID,FFIRSTENTRYDATE,FDEPARTDATE,FADDRESSID,FADDRESSINFO,FTAXFILEID,FADDRESSCITYID,FADDRESSCOUNTYID "
            + "FROM T_ITC_OVERSEASPERSON WHERE FBOID = 0 OR FBOID IS NULL";

    /**
     * The iteration order drives positional parameters. For inserts, each field yields one value
     * in this order; for updates, only FSTATUS, FBSED and FBSLED yield values, in that order, so
     * reordering breaks both statements. FID must stay before FBSLED because the split branch
     * reads the generated IDs when it reaches FBSLED.
     */
    private static final String[] queryField = {"FID","FNUMBER","FCREATORID","FCREATETIME","FMODIFIERID","FMODIFYTIME","FENABLE","FINDEX","FSTATUS","FDISABLERID","FDISABLEDATE",
            "FISSYSPRESET","FMASTERID","FBSED","FBSLED","FNAME","FCHINESENAME", "FSIMPLENAME","FDESCRIPTION","FTAXREASONID","FOTHERIDTYPEID","FOTHERIDNUMBER","FBIRTHPLACEID","FFIRSTENTRYDATE",
            "FDEPARTDATE","FADDRESSID","FADDRESSINFO","FTAXFILEID","FADDRESSCITYID","FADDRESSCOUNTYID"};

    /**
     * 37 placeholders: the 30 copied columns in queryField order, then the seven timeline columns
     * FBOID to FISMODIFY appended by setInsertTempListTimeSqeInfo.
     */
    private static final String insertSql = "INSERT INTO T_ITC_OVERSEASPERSON (FID,FNUMBER,FCREATORID,FCREATETIME,FMODIFIERID,FMODIFYTIME,FENABLE,FINDEX,FSTATUS,FDISABLERID,FDISABLEDATE,FISSYSPRESET,FMASTERID,FBSED,FBSLED,FNAME,FCHINESENAME,"
            + "FSIMPLENAME,FDESCRIPTION,FTAXREASONID,FOTHERIDTYPEID,FOTHERIDNUMBER,FBIRTHPLACEID,FFIRSTENTRYDATE,FDEPARTDATE,FADDRESSID,FADDRESSINFO,FTAXFILEID,FADDRESSCITYID,FADDRESSCOUNTYID,FBOID,"
            + "FISCURRENTVERSION,FDATASTATUS,FSOURCEVID,FFIRSTBSED,FHISVERSION,FISMODIFY) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * 11 placeholders: FSTATUS, FBSED and FBSLED from the field loop or getUpdateObject, then
     * FBOID through FISMODIFY and the FID key, appended in that order.
     */
    private static final String updateSql = "UPDATE T_ITC_OVERSEASPERSON SET FSTATUS = ?,FBSED = ?,FBSLED = ?,FBOID = ?,FISCURRENTVERSION = ?,FDATASTATUS = ?,"
            + "FSOURCEVID = ?,FFIRSTBSED = ?,FHISVERSION = ?,FISMODIFY = ? WHERE FID = ?";
    /**
     * Runs after the upgrade SQL script and repeats read, convert and write until the query
     * returns no unconverted rows. The returned UpgradeResult is the fresh instance created here.
     * A failure rolls back only that batch's transaction and is rethrown as KDBizException, so
     * batches committed earlier stay in place.
     */
    @Override
    public UpgradeResult doAfterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        DataSet dataSet = null;
        try {
            // 查询数据   <FID,基础数据快照<>>，用于下一步的时态化 更新、新增逻辑
            dataSet = SITDbUtil.queryDataSet("employmentUpdateService", SITBaseConstants.DB_ROUTE_SIT, querySql);

            // hasNext is true only when the latest query returned rows; getEmploymentBaseData
            // drains the data set, so each pass handles exactly one query's rows.
            while (dataSet.hasNext()) {
                // A new map per batch keeps rows of an earlier batch from being written again.
                Map<Long,Map<String,Object>> empBaseMap = Maps.newHashMapWithExpectedSize(16);

                getEmploymentBaseData(empBaseMap,dataSet);
                // Returns early on an empty batch; the finally block below still closes the data
                // set.
                if (CollectionUtils.isEmpty(empBaseMap)) {
                    return result;
                }

                // Sized by row count, although in the split case the insert list receives two
                // arrays per row.
                List<Object[]> updateList = new ArrayList<>(empBaseMap.size());
                List<Object[]> insertList = new ArrayList<>(empBaseMap.size());
                // 生成时间轴任职信息
                createTimSqeEmploymentInfo(empBaseMap,updateList,insertList);

                // 保存数据
                TXHandle txHandle = TX.requiresNew();
                // Updates run before inserts, and both batches share the transaction opened above,
                // so a failure in either undoes the whole batch.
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
                    // Marking rollback before close makes closing the handle discard this batch's
                    // writes instead of committing them.
                    txHandle.markRollback();
                    throw new KDBizException(e, new ErrorCode("", "Exception was occured when upgrading EmploymentUpdateService of 2022-11-28"));
                } finally {
                    // Runs after both success and the rethrow, so the transaction handle is always
                    // released.
                    txHandle.close();
                }

                // 查询下一批未处理的数据
                dataSet.close();
                // Re-runs the same SELECT. Rows written above now carry FBOID equal to the
                // original FID, so they drop out, and the next pass starts with untouched rows.
                dataSet = SITDbUtil.queryDataSet("queryTaxFileSQL", SITConstants.SIT_ROUTE, querySql);
            }
        } finally {
            // Closes the last data set whether the loop ended normally, returned early or threw.
            if (dataSet != null) {
                 dataSet.close();
            }
        }
        return result;
    }

    /**
     * Reads every remaining row of the data set into empBaseMap, one 30-entry column map per row
     * keyed by FID; a repeated FID overwrites the earlier entry. The dates stored here are later
     * cast to Date by the timeline logic.
     */
    private void getEmploymentBaseData(Map<Long, Map<String, Object>> empBaseMap, DataSet dataSet) {
        // 获取数据库数据信息
        while(dataSet.hasNext()){
            Row row = dataSet.next();
            Map<String,Object> tempMap = new HashMap<>(16);
            tempMap.put("FID",row.getLong("FID"));
            tempMap.put("FNUMBER",row.getString("FNUMBER"));
            tempMap.put("FCREATORID",row.getLong("FCREATORID"));
            tempMap.put("FCREATETIME",row.getDate("FCREATETIME"));
            tempMap.put("FMODIFIERID",row.getLong("FMODIFIERID"));
            tempMap.put("FMODIFYTIME",row.getDate("FMODIFYTIME"));
            tempMap.put("FENABLE",row.getString("FENABLE"));
            tempMap.put("FINDEX",row.getInteger("FINDEX"));
            tempMap.put("FSTATUS",row.getString("FSTATUS"));
            tempMap.put("FDISABLERID",row.getLong("FDISABLERID"));
            tempMap.put("FDISABLEDATE",row.getDate("FDISABLEDATE"));
            tempMap.put("FISSYSPRESET",row.getString("FISSYSPRESET"));
            tempMap.put("FMASTERID",row.getLong("FMASTERID"));
            tempMap.put("FBSED",row.getDate("FBSED"));
            tempMap.put("FBSLED",row.getDate("FBSLED"));
            tempMap.put("FNAME",row.getString("FNAME"));
            tempMap.put("FCHINESENAME",row.getString("FCHINESENAME"));
            tempMap.put("FSIMPLENAME",row.getString("FSIMPLENAME"));
            tempMap.put("FDESCRIPTION",row.getString("FDESCRIPTION"));
            tempMap.put("FTAXREASONID",row.getLong("FTAXREASONID"));
            tempMap.put("FOTHERIDTYPEID",row.getLong("FOTHERIDTYPEID"));
            tempMap.put("FOTHERIDNUMBER",row.getString("FOTHERIDNUMBER"));
            tempMap.put("FBIRTHPLACEID",row.getLong("FBIRTHPLACEID"));
            tempMap.put("FFIRSTENTRYDATE",row.getDate("FFIRSTENTRYDATE"));
            tempMap.put("FDEPARTDATE",row.getDate("FDEPARTDATE"));
            tempMap.put("FADDRESSID",row.getLong("FADDRESSID"));
            tempMap.put("FADDRESSINFO",row.getString("FADDRESSINFO"));
            tempMap.put("FTAXFILEID",row.getLong("FTAXFILEID"));
            tempMap.put("FADDRESSCITYID",row.getLong("FADDRESSCITYID"));
            tempMap.put("FADDRESSCOUNTYID",row.getLong("FADDRESSCOUNTYID"));

            empBaseMap.put(row.getLong("FID"),tempMap);
        }
    }

    /**
     * 生成时间轴任职信息
     * @param empBaseMap 原始数据
     * @param updateList 更新后数据
     * @param insertList 新插入的数据
     */
    private void createTimSqeEmploymentInfo(Map<Long, Map<String, Object>> empBaseMap, List<Object[]> updateList, List<Object[]> insertList) {
        // Each row adds one update array; rows not in status A also add one or two insert arrays.
        for (Map.Entry<Long, Map<String, Object>> entry : empBaseMap.entrySet()) {
            Map<String, Object> value = entry.getValue();
            // Status A rows get no history rows and are only re-marked in place as a draft current
            // version.
            if ("A".equals(value.get("FSTATUS"))) {
                // 原始状态A
                getUpdateObject(value,updateList);
            } else {
                getInsertAndUpdateObject(value,updateList,insertList);
            }
        }
    }

    /**
     * 生成需要被更新的数据
     */
    private void getUpdateObject(Map<String, Object> value, List<Object[]> updateList) {
        // Builds the 11 updateSql parameters for a status A row: dates kept, FBOID set to the
        // row's own FID, current version "1", draft data status, source version 0, no first
        // effective date, blank version and not-modified.
        List<Object> updateTempList = new ArrayList<>(queryField.length);

        // 状态
        updateTempList.add(value.get("FSTATUS"));
        // 生效日期
        updateTempList.add(value.get("FBSED"));
        // 失效日期 为空时，生成失效日期
        if (null == value.get("FBSLED")) {
            // For example, a status A row with FBSLED null is stored with the NEW_BSLED end date,
            // so its validity period becomes open-ended.
            updateTempList.add(getNewTimestamp(SITHisBaseConstants.NEW_BSLED));
        } else {
            updateTempList.add(value.get("FBSLED"));
        }
        // 业务主键
        updateTempList.add(value.get("FID"));
        // 是否最新版本
        updateTempList.add("1");
        // 数据状态 草稿
        updateTempList.add(DataStatusEnum.DRAFT.getCode());
        // 源数据ID
        updateTempList.add(0L);
        // 首次生效日期
        updateTempList.add(null);
        // 版本号
        updateTempList.add(" ");
        // 是否编辑状态
        updateTempList.add("0");
        // 根据ID更新
        updateTempList.add(value.get("FID"));

        // The array order must match updateSql's placeholders.
        updateList.add(updateTempList.toArray());
    }


    /**
     * 生成需要新增和更新的时态数据
     */
    private void getInsertAndUpdateObject(Map<String, Object> value, List<Object[]> updateList, List<Object[]> insertList) {
        // A row is split only when it has a real end date, meaning FBSLED is non-null and falls on
        // a different day from both OLD_BSLED and NEW_BSLED; otherwise it goes to the
        // single-version branch below.
        Object fbsled = value.get("FBSLED");
        // 失效日期非空且不是最大日期时，拆分为两段数据
        if (null != fbsled
                && !SITDateTimeUtils.dayEquals(SITHisBaseConstants.OLD_BSLED, (Date) fbsled)
                && !SITDateTimeUtils.dayEquals(SITHisBaseConstants.NEW_BSLED, (Date) fbsled)) {
            List<Object> updateTempList = new ArrayList<>(value.size());
            List<Object> insertTempList1 = new ArrayList<>(value.size());
            List<Object> insertTempList2 = new ArrayList<>(value.size());

            // 事前生成ID
            long[] ids = DB.genLongIds(tableName,2);
            // Set in the FBSLED branch and written as the original row's FSOURCEVID, pointing at
            // the history row that covers the same period.
            long fsourceVid = 0L;
            long insertTemp1Fid = 0L;
            long insertTemp2Fid = 0L;

            // Worked example, with the current date after the end date: FBSED 2020-01-01 and
            // FBSLED 2021-06-30 give segment one from 2020-01-01 to 2021-06-30 (ids[0]) and
            // segment two from 2021-07-01 to NEW_BSLED (ids[1]). The original row is updated to
            // 2021-07-01 to NEW_BSLED with FSOURCEVID ids[1]. If the end date has not passed, the
            // original row keeps its dates and points at ids[0].
            for (String field : queryField) {
                if ("FID".equals(field)) {
                    insertTempList1.add(ids[0]);
                    insertTemp1Fid = ids[0];
                    insertTempList2.add(ids[1]);
                    insertTemp2Fid = ids[1];
                } else if ("FSTATUS".equals(field)) {
                    // D becomes C on all three rows; any other status is copied unchanged.
                    if ("D".equals(value.get("FSTATUS"))) {
                        // 状态 D 改为 C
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
                    // 第二段从原失效日期的次日开始生效
                    Date date = SITDateTimeUtils.addDay((Date) fbsled, 1L);
                    insertTempList2.add(getNewTimestamp(date));
                    // 原失效日期早于今天时，当前版本从原失效日期的次日开始生效
                    if (SITDateTimeUtils.dayBefore((Date) fbsled, SitDateUtil.ceil(new Date()))) {
                        updateTempList.add(getNewTimestamp(SITDateTimeUtils.addDay((Date) fbsled, 1L)));
                    } else {
                        updateTempList.add(value.get(field));
                    }
                } else if ("FBSLED".equals(field)) {
                    insertTempList1.add(value.get(field));
                    insertTempList2.add(getNewTimestamp(SITHisBaseConstants.NEW_BSLED));
                    // 原失效日期早于今天时，当前版本指向第二段，失效日期取最大日期
                    if (SITDateTimeUtils.dayBefore((Date) fbsled, SitDateUtil.ceil(new Date()))) {
                        // Relies on FID coming earlier in queryField, so insertTemp1Fid and
                        // insertTemp2Fid already hold ids[0] and ids[1] here.
                        fsourceVid = insertTemp2Fid;
                        updateTempList.add(getNewTimestamp(SITHisBaseConstants.NEW_BSLED));
                    } else {
                        fsourceVid = insertTemp1Fid;
                        updateTempList.add(value.get(field));
                    }
                } else {
                    // Every other column is copied to both history rows but not to the update,
                    // which takes only FSTATUS, FBSED and FBSLED from this loop.
                    insertTempList1.add(value.get(field));
                    insertTempList2.add(value.get(field));
                }
            }
            // 补充 业务主键 是否最新版本 数据状态 源数据ID 首次生效日期 版本号 是否编辑状态 信息
            setInsertTempListTimeSqeInfo(value,insertTempList1,insertTempList2);
            // The original row becomes the current version (FISCURRENTVERSION "1") and keeps its
            // FID; the history rows get FBOID equal to that FID.
            setUpdateTempListTimeSqeInfo(value,updateTempList,fsourceVid);
            updateList.add(updateTempList.toArray());
            insertList.add(insertTempList1.toArray());
            insertList.add(insertTempList2.toArray());
        } else {
            // Covers a null FBSLED or one equal to OLD_BSLED or NEW_BSLED: a single history row is
            // inserted, and both it and the original row get the open-ended NEW_BSLED end date.
            List<Object> updateTempList = new ArrayList<>(value.size());
            List<Object> insertTempList = new ArrayList<>(value.size());
            // Left empty; setInsertTempListTimeSqeInfo treats an empty second list as the
            // single-version case, so it fills only the first list and never marks it EXPIRED.
            List<Object> insertTempList2 = new ArrayList<>(value.size());
            // 事前生成ID
            long fid = DB.genLongId(tableName);

            for (String field : queryField) {
                if ("FID".equals(field)) {
                    insertTempList.add(fid);
                } else if ("FSTATUS".equals(field)) {
                    if ("D".equals(value.get("FSTATUS"))) {
                        // 状态 D 改为 C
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
            // 补充 业务主键 是否最新版本 数据状态 源数据ID 首次生效日期 版本号 是否编辑状态 信息
            setUpdateTempListTimeSqeInfo(value,updateTempList,fid);
            // The history row's FSOURCEVID is 0, while the original row's FSOURCEVID is the new
            // fid.
            setInsertTempListTimeSqeInfo(value,insertTempList,insertTempList2);
            updateList.add(updateTempList.toArray());
            insertList.add(insertTempList.toArray());
        }
    }

    /**
     * 为更新数据补充 业务主键 是否最新版本 数据状态 源数据ID 首次生效日期 版本号 是否编辑状态 信息
     */
    private void setUpdateTempListTimeSqeInfo(Map<String, Object> value, List<Object> updateTempList, Long sourceVid) {
        // 业务主键
        updateTempList.add(value.get("FID"));
        // 是否最新版本
        updateTempList.add("1");

        // The data status comes from the original dates: EFFECTING when FBSLED is non-null and
        // before the ceiled current date, or when FBSED is before it; otherwise TO_EFFECT.
        // FFIRSTBSED takes the original FBSED even when the split moved the current row's FBSED
        // forward.
        if (null != value.get("FBSLED") && SITDateTimeUtils.dayBefore((Date) value.get("FBSLED"), SitDateUtil.ceil(new Date()))) {
            updateTempList.add(DataStatusEnum.EFFECTING.getCode());
        } else if(SITDateTimeUtils.dayBefore((Date) value.get("FBSED"), SitDateUtil.ceil(new Date()))){
            updateTempList.add(DataStatusEnum.EFFECTING.getCode());
        } else {
            updateTempList.add(DataStatusEnum.TO_EFFECT.getCode());
        }

        // 源数据ID
        updateTempList.add(sourceVid);
        // 首次生效日期
        updateTempList.add(value.get("FBSED"));
        // 版本号
        updateTempList.add(" ");
        // 是否编辑状态
        updateTempList.add("0");
        // 根据ID更新
        updateTempList.add(value.get("FID"));
    }

    /**
     * 为新增数据补充 业务主键 是否最新版本 数据状态 源数据ID 首次生效日期 版本号 是否编辑状态 信息
     */
    private void setInsertTempListTimeSqeInfo(Map<String, Object> value, List<Object> insertTempList1, List<Object> insertTempList2) {
        // 业务主键
        insertTempList1.add(value.get("FID"));
        // 是否最新版本
        insertTempList1.add("0");

        // Segment one is EXPIRED only in the split case with an end date already passed.
        // Otherwise, including every single-version row, it is EFFECTING or TO_EFFECT depending on
        // whether FBSED is before the ceiled current date. Both history rows get FISCURRENTVERSION
        // "0".
        if (null != value.get("FBSLED")
                && SITDateTimeUtils.dayBefore((Date) value.get("FBSLED"), SitDateUtil.ceil(new Date()))
                && !CollectionUtils.isEmpty(insertTempList2)) {
            insertTempList1.add(DataStatusEnum.EXPIRED.getCode());
        } else if(SITDateTimeUtils.dayBefore((Date) value.get("FBSED"), SitDateUtil.ceil(new Date()))){
            insertTempList1.add(DataStatusEnum.EFFECTING.getCode());
        } else {
            insertTempList1.add(DataStatusEnum.TO_EFFECT.getCode());
        }

        // 源数据ID
        insertTempList1.add(0L);
        // 首次生效日期
        insertTempList1.add(value.get("FBSED"));
        // 版本号
        insertTempList1.add("V0001");
        // 是否编辑状态
        insertTempList1.add("0");


        // The single-version case ends here, with 37 values in the first list.
        if (CollectionUtils.isEmpty(insertTempList2)) {
            return ;
        }

        // 业务主键
        insertTempList2.add(value.get("FID"));
        // 是否最新版本
        insertTempList2.add("0");

        // Reached only in the split case, so FBSLED is non-null here. Segment two, which starts
        // the day after FBSLED, is EFFECTING when FBSLED is before the ceiled current date and
        // TO_EFFECT otherwise. Its source ID is read from index 0, where the field loop placed
        // ids[0].
        if (SITDateTimeUtils.dayBefore((Date) value.get("FBSLED"), SitDateUtil.ceil(new Date()))
                && !CollectionUtils.isEmpty(insertTempList2)) {
            insertTempList2.add(DataStatusEnum.EFFECTING.getCode());
        } else {
            insertTempList2.add(DataStatusEnum.TO_EFFECT.getCode());
        }

        // 源数据ID 取第一段数据的ID
        insertTempList2.add(insertTempList1.get(0));
        // 首次生效日期
        insertTempList2.add(value.get("FBSED"));
        // 版本号
        insertTempList2.add("V0002");
        // 是否编辑状态
        insertTempList2.add("0");

    }


    /**
     * Converts to java.sql.Timestamp with the same millisecond value for JDBC binding; it is used
     * for computed dates, while copied dates are passed through as read.
     */
    private Timestamp getNewTimestamp (Date date) {
        return new Timestamp(date.getTime());
    }
}
