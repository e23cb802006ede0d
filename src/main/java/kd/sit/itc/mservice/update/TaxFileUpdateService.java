/*
 * Gives every tax-file row that has no business id (FBOID zero or null) a versioned form, working
 * in batches of at most 10000 rows and querying again until no such row remains. For each batch,
 * getTaxFileMainDoMap turns the rows into TaxFileMainUpdateDO objects keyed by FID.
 * getTaxFileADOMap then builds one TaxFileAUpdateDO per row from HR lookups by person. Rows whose
 * status is not "A" get one or two history copies with freshly generated ids. In one new
 * transaction per batch, the current rows are updated, their companion rows and all history copies
 * are inserted, and FBOID is set to each row's own FID, which keeps the row out of the next query.
 */
package kd.sit.itc.mservice.update;

import com.google.common.base.Joiner;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.UpgradeResult;
import kd.sit.itc.common.update.TaxFileAUpdateDO;
import kd.sit.itc.common.update.TaxFileMainUpdateDO;
import kd.sit.sitbp.common.constants.SITConstants;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.history.model.SITHisBaseConstants;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SITDbUtil;
import kd.sit.sitbp.common.util.SitDateUtil;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/**
 * Upgrade step that runs after the upgrade SQL. All work starts in doAfterExecuteSqlWithResult,
 * which calls the private helpers in a fixed order: main objects first, then companion objects and
 * the HR lookups, then the history copies and the batched writes.
 */
public class TaxFileUpdateService extends UpgradeDataFilter1128Service {

    private static final Log logger = LogFactory.getLog(TaxFileUpdateService.class);

    /**
     * Processes batches until the query comes back empty, then returns an empty UpgradeResult. A
     * failure while writing rolls back only the batch in progress and surfaces as KDBizException.
     * Earlier batches ran in their own transactions, so the rollback does not touch them.
     */
    @Override
    public UpgradeResult doAfterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        logger.info("TaxFileUpdateService begin.");
        // Selects only rows still lacking FBOID, and TOP caps a batch at 10000 rows. The column
        // list covers the columns read in getTaxFileMainDoMap, which stores FEMPPOSINFOID in the
        // employment field.
        String queryTaxFileSQL = "SELECT TOP 10000 FID,FNUMBER,FCREATORID,FCREATETIME,FMODIFIERID,FMODIFYTIME,FENABLE,FINDEX,FSTATUS,FDISABLERID,FDISABLEDATE,FISSYSPRESET,FMASTERID,FBSED,FBSLED,FNAME,FSIMPLENAME,FDESCRIPTION,FPERSONID,FORGID,FTAXREGIONID,FDEPCYTYPEID,FADMINORGID,FATTACHADMINORGID,FEMPGROUPID,FTAXUNITID,FADMINDIVISIONID,FSTARTTAXDATE,FISESCROWSTAFF,FTAXPERSONID,FPOSITIONID,FCOMPANYID,FDEPARTMENTID,FEMPLOYMENTID,FEMPPOSINFOENTID,FTMPID,FDECLARESTATUS,FDECLAREWAY,FDECLAREMONTH,FREPORTSTATUS,FLOCKSTATUS,FTAXFILEMODIFYTIME,FCHANGETYPE,FJOBID,FEMPPOSINFOID,FTAXSTATUS,FBOID,FISCURRENTVERSION,FDATASTATUS FROM T_ITC_TAXFILE WHERE FBOID = 0 OR FBOID IS NULL";
        DataSet dataSet = null;
        // Holds the most recent query result so that the outer finally block can close it however
        // the loop ends.
        try {
            // 每批处理后重新查询，直到没有未处理的数据
            for (dataSet = SITDbUtil.queryDataSet("queryTaxFileSQL", SITConstants.SIT_ROUTE, queryTaxFileSQL); dataSet.hasNext();
                    dataSet = SITDbUtil.queryDataSet("queryTaxFileSQL", SITConstants.SIT_ROUTE, queryTaxFileSQL)) {
                // A new map and new builders for each batch keep objects from one batch out of the
                // next. The keys are row FIDs, and the same values later become FBOID and
                // FMASTERID of the current rows.
                Map<Long, TaxFileMainUpdateDO> taxFileMainDoMap = Maps.newHashMapWithExpectedSize(100000);
                // The builders are reused for every row of the batch; each build() call receives
                // the full chain of setters shown in the helper methods.
                TaxFileMainUpdateDO.Builder taxFileMainBuilder = new TaxFileMainUpdateDO.Builder();
                TaxFileAUpdateDO.Builder taxFileABuilder = new TaxFileAUpdateDO.Builder();
                // Reads dataSet to the end and closes it. The loop then continues only because the
                // for statement's update clause runs the query again, not because this set has
                // more rows.
                getTaxFileMainDoMap(dataSet, taxFileMainDoMap, taxFileMainBuilder);
                UpgradeResult result = new UpgradeResult();
                // Reached only if the query reported a row but none was read. In that case the
                // method returns without writing anything.
                if (taxFileMainDoMap.size() == 0) {
                    return result;
                }
                // One companion object per main object, keyed by the same FID, so a lookup by
                // taxFileBoid in the loop below always finds one.
                Map<Long, TaxFileAUpdateDO> taxFileADOMap = Maps.newHashMapWithExpectedSize(taxFileMainDoMap.size());
                // Must run before the history loop. Besides building the companion objects, it
                // overwrites FEMPLOYMENTID on every main object, and the history copies made below
                // take the main object's values as they are at copy time.
                getTaxFileADOMap(taxFileMainDoMap, taxFileABuilder, taxFileADOMap);
                // History maps are keyed by the new history ids rather than the original FID, so
                // version 1 and version 2 of the same file never overwrite each other.
                Map<Long, TaxFileMainUpdateDO> taxFileMainDoHisVersionMap = Maps.newHashMapWithExpectedSize(taxFileMainDoMap.size());
                Map<Long, TaxFileAUpdateDO> taxFileADoHisVersionMap = Maps.newHashMapWithExpectedSize(taxFileMainDoMap.size());
                logger.info("begin to generate hisversion");
                // 自动生成id
                Map<Long, Long> taxFileHisVersionId1Maps = Maps.newHashMapWithExpectedSize(taxFileMainDoMap.size());
                // Both id maps get an entry for every key in taxFileMainDoMap, "A" rows included,
                // so both lookups by taxFileBoid in the loop below always succeed.
                fullIdsToMap(taxFileMainDoMap, taxFileHisVersionId1Maps);
                Map<Long, Long> taxFileHisVersionId2Maps = Maps.newHashMapWithExpectedSize(taxFileMainDoMap.size());
                fullIdsToMap(taxFileMainDoMap, taxFileHisVersionId2Maps);
                for (Map.Entry<Long, TaxFileMainUpdateDO> entry : taxFileMainDoMap.entrySet()) {
                    Long taxFileBoid = entry.getKey();
                    TaxFileMainUpdateDO taxFileMainUpdateDO = entry.getValue();
                    TaxFileAUpdateDO taxFileAUpdateDO = taxFileADOMap.get(taxFileBoid);
                    // Skipped rows still receive the update and the companion insert further down;
                    // only their history copies are left out.
                    if ("A".equals(taxFileMainUpdateDO.getFSTATUS())) {// A状态不生成历史版本
                        continue;
                    }
                    //  历史版本1
                    long taxFileHisVersionId1 = taxFileHisVersionId1Maps.get(taxFileBoid);
                    // Both copies are taken before this loop changes the current object's dates
                    // and statuses. The copies then receive their own ids, flags and version tags.
                    TaxFileMainUpdateDO taxFileMainHisVersion1 = taxFileMainUpdateDO.copy();
                    TaxFileAUpdateDO taxFileAHisVersion1 = taxFileAUpdateDO.copy();
                    // By default the current companion row points at version 1 as its source. This
                    // link is moved to version 2 further down when version 2 is already in effect.
                    taxFileAUpdateDO.setFSOURCEVID(taxFileHisVersionId1);
                    // 主表
                    taxFileMainHisVersion1.setFID(taxFileHisVersionId1);
                    // For the copy, FMASTERID equals its FID, the same pattern as the current row,
                    // whose master id was set to its own FID when it was built.
                    taxFileMainHisVersion1.setFMASTERID(taxFileHisVersionId1);
                    // 管理表
                    taxFileAHisVersion1.setFID(taxFileHisVersionId1);
                    //  历史版本1，非生效
                    taxFileMainHisVersion1.setFISCURRENTVERSION(YesOrNoEnum.NO.getCode());
                    // Version 1 is the root of the version chain, so it has no source version and
                    // no first start date.
                    taxFileAHisVersion1.setFSOURCEVID(0L);
                    taxFileAHisVersion1.setFFIRSTBSED(null);
                    taxFileAHisVersion1.setFHISVERSION("V0001");
                    // Never null here, because getTaxFileMainDoMap replaces a missing FBSLED with
                    // NEW_BSLED.
                    Date fbsled = taxFileMainUpdateDO.getFBSLED();
                    Instant fbsledInstant = fbsled.toInstant();
                    // Comparing Instants avoids the asymmetric equals between java.util.Date and
                    // java.sql.Timestamp, since the loaded end date and the constants may be of
                    // different types.
                    Instant oldBsledInstant = SITHisBaseConstants.OLD_BSLED.toInstant();
                    Instant newBsledInstant = SITHisBaseConstants.NEW_BSLED.toInstant();
                    // A file that ends on one of the two open-ended default dates keeps only
                    // version 1. Any other end date splits the file at the end of that month.
                    if (!fbsledInstant.equals(oldBsledInstant) && !fbsledInstant.equals(newBsledInstant)) { //若不等于旧或新的默认截止日期，则需要生成2个历史版本
                        // Version 2 is copied from version 1 after version 1's current-version
                        // flag, source id, first start date and version tag were set. So it starts
                        // with those values and then has its ids, source link and tag replaced.
                        TaxFileMainUpdateDO taxFileMainHisVersion2 = taxFileMainHisVersion1.copy();
                        TaxFileAUpdateDO taxFileAHisVersion2 = taxFileAHisVersion1.copy();
                        //  历史版本2
                        long taxFileHisVersionId2 = taxFileHisVersionId2Maps.get(taxFileBoid);
                        taxFileMainHisVersion2.setFID(taxFileHisVersionId2);
                        taxFileMainHisVersion2.setFMASTERID(taxFileHisVersionId2);
                        taxFileAHisVersion2.setFID(taxFileHisVersionId2);
                        // Version 2 links back to version 1 through FSOURCEVID, which forms the
                        // chain V0001 to V0002.
                        taxFileAHisVersion2.setFSOURCEVID(taxFileHisVersionId1);
                        taxFileAHisVersion2.setFHISVERSION("V0002");

                        // The end date is pushed out to whatever SitDateUtil.lastDateOfMonth
                        // returns for it, and version 2 starts exactly one day after that.
                        Date lastDateOfMonth = SitDateUtil.lastDateOfMonth(fbsled);
                        //  开始停薪日期=历史原始1停薪日期的加1。
                        Date beginStopTaxDate = SITDateTimeUtils.addDay(lastDateOfMonth, 1L);
                        //历史1截止停薪日期
                        taxFileMainUpdateDO.setFBSLED(new Timestamp(lastDateOfMonth.getTime()));
                        // The current row and version 1 now share the pushed-out end date. Version
                        // 2 covers the rest of the period, up to NEW_BSLED.
                        taxFileMainHisVersion1.setFBSLED(new Timestamp(lastDateOfMonth.getTime()));
                        // The data status follows the new end date, which covers the whole last day
                        // of the month.
                        String dataStatus = getDataStatus(taxFileMainUpdateDO.getFSTATUS(), taxFileMainUpdateDO.getFBSED(), SitDateUtil.ceil(lastDateOfMonth));
                        // Recomputed because the end date changed. With a start date that has
                        // passed, the result is "2" when the new end date is already past and "1"
                        // when it is not; a missing or future start date gives "0".
                        taxFileMainUpdateDO.setFDATASTATUS(dataStatus);
                        taxFileMainHisVersion1.setFDATASTATUS(dataStatus);
                        // For example, if the month-end date is the 31st, version 2 starts on the
                        // 1st of the following month.
                        taxFileMainHisVersion2.setFBSED(new Timestamp(beginStopTaxDate.getTime()));
                        // Version 2 runs up to the new open-ended default, whatever end date the
                        // row had before.
                        taxFileMainHisVersion2.setFBSLED(new Timestamp(SITHisBaseConstants.NEW_BSLED.getTime()));
                        //  是否生效 = 否;
                        taxFileMainHisVersion2.setFTAXSTATUS(YesOrNoEnum.NO.getCode());
                        //  数据状态 = 0，待生效数据；
                        taxFileMainHisVersion2.setFDATASTATUS("0");
                        // The current time is passed through SitDateUtil.ceil, the same rounding
                        // applied to the end date above, before the comparison. When the branch is
                        // taken, the current row takes over version 2's period and tax status, and
                        // version 1 becomes past data with status "2". Otherwise the current row
                        // keeps version 1's period, and version 2 stays pending with status "0".
                        if (!beginStopTaxDate.after(SitDateUtil.ceil(new Date()))) {//开始停薪日期 不晚于 当前日期，则 历史2为生效数据
                            taxFileMainUpdateDO.setFTAXSTATUS(taxFileMainHisVersion2.getFTAXSTATUS());
                            taxFileMainUpdateDO.setFBSED(taxFileMainHisVersion2.getFBSED());
                            taxFileMainUpdateDO.setFBSLED(taxFileMainHisVersion2.getFBSLED());
                            // Moves the current companion row's source link from version 1 to
                            // version 2, the version whose period the current row now mirrors.
                            taxFileAUpdateDO.setFSOURCEVID(taxFileMainHisVersion2.getFID());
                            //  数据状态 = 1，当前生效数据；
                            taxFileMainUpdateDO.setFDATASTATUS("1");
                            taxFileMainHisVersion2.setFDATASTATUS("1");
                            taxFileMainHisVersion1.setFDATASTATUS("2");
                        }
                        // Version 2 is stored only in this branch; version 1 is stored below for
                        // every row that is not "A".
                        taxFileMainDoHisVersionMap.put(taxFileHisVersionId2, taxFileMainHisVersion2);
                        taxFileADoHisVersionMap.put(taxFileHisVersionId2, taxFileAHisVersion2);
                    }
                    taxFileMainDoHisVersionMap.put(taxFileHisVersionId1, taxFileMainHisVersion1);
                    taxFileADoHisVersionMap.put(taxFileHisVersionId1, taxFileAHisVersion1);
                }
                logger.info("taxFileMainDoHisVersionMap size is {}", taxFileMainDoHisVersionMap.size());
                logger.info("taxFileADoHisVersionMap size is {}", taxFileADoHisVersionMap.size());
                // Lists 47 SET columns followed by the FID of the WHERE clause. The parameter
                // arrays built for this statement must keep exactly this order, with FID last.
                String updateTaxFileMainSql = "UPDATE T_ITC_TAXFILE SET "
                        + "FNUMBER  = ? ,"
                        + "FCREATORID = ? ,"
                        + "FCREATETIME = ? ,"
                        + "FMODIFIERID = ? ,"
                        + "FMODIFYTIME = ? ,"
                        + "FENABLE = ? ,"
                        + "FINDEX = ? ,"
                        + "FSTATUS = ? ,"
                        + "FDISABLERID = ? ,"
                        + "FDISABLEDATE = ? ,"
                        + "FISSYSPRESET = ? ,"
                        + "FMASTERID = ? ,"
                        + "FBSED = ? ,"
                        + "FBSLED = ? ,"
                        + "FNAME = ? ,"
                        + "FSIMPLENAME = ? ,"
                        + "FDESCRIPTION = ? ,"
                        + "FPERSONID = ? ,"
                        + "FORGID = ? ,"
                        + "FTAXREGIONID = ? ,"
                        + "FDEPCYTYPEID = ? ,"
                        + "FADMINORGID = ? ,"
                        + "FATTACHADMINORGID = ? ,"
                        + "FEMPGROUPID = ? ,"
                        + "FTAXUNITID = ? ,"
                        + "FADMINDIVISIONID = ? ,"
                        + "FSTARTTAXDATE = ? ,"
                        + "FISESCROWSTAFF = ? ,"
                        + "FTAXPERSONID = ? ,"
                        + "FPOSITIONID = ? ,"
                        + "FCOMPANYID = ? ,"
                        + "FDEPARTMENTID = ? ,"
                        + "FEMPLOYMENTID = ? ,"
                        + "FTMPID = ? ,"
                        + "FDECLARESTATUS = ? ,"
                        + "FDECLAREWAY = ? ,"
                        + "FDECLAREMONTH = ? ,"
                        + "FREPORTSTATUS = ? ,"
                        + "FLOCKSTATUS = ? ,"
                        + "FTAXFILEMODIFYTIME = ? ,"
                        + "FCHANGETYPE = ? ,"
                        + "FJOBID = ? ,"
                        + "FEMPPOSINFOID = ? ,"
                        + "FTAXSTATUS = ? ,"
                        + "FBOID = ? ,"
                        + "FISCURRENTVERSION = ? ,"
                        + "FDATASTATUS = ? "
                        + "WHERE FID = ?";
                // Has 48 columns and 48 placeholders (nine groups of five plus three). The history
                // parameter arrays start with FID and otherwise follow the order of the update
                // statement.
                String insertTaxFileMainSql = "INSERT INTO T_ITC_TAXFILE("
                        + "FID,"
                        + "FNUMBER,"
                        + "FCREATORID,"
                        + "FCREATETIME,"
                        + "FMODIFIERID,"
                        + "FMODIFYTIME,"
                        + "FENABLE,"
                        + "FINDEX,"
                        + "FSTATUS,"
                        + "FDISABLERID,"
                        + "FDISABLEDATE,"
                        + "FISSYSPRESET,"
                        + "FMASTERID,"
                        + "FBSED,"
                        + "FBSLED,"
                        + "FNAME,"
                        + "FSIMPLENAME,"
                        + "FDESCRIPTION,"
                        + "FPERSONID,"
                        + "FORGID,"
                        + "FTAXREGIONID,"
                        + "FDEPCYTYPEID,"
                        + "FADMINORGID,"
                        + "FATTACHADMINORGID,"
                        + "FEMPGROUPID,"
                        + "FTAXUNITID,"
                        + "FADMINDIVISIONID,"
                        + "FSTARTTAXDATE,"
                        + "FISESCROWSTAFF,"
                        + "FTAXPERSONID,"
                        + "FPOSITIONID,"
                        + "FCOMPANYID,"
                        + "FDEPARTMENTID,"
                        + "FEMPLOYMENTID,"
                        + "FTMPID,"
                        + "FDECLARESTATUS,"
                        + "FDECLAREWAY,"
                        + "FDECLAREMONTH,"
                        + "FREPORTSTATUS,"
                        + "FLOCKSTATUS,"
                        + "FTAXFILEMODIFYTIME,"
                        + "FCHANGETYPE,"
                        + "FJOBID,"
                        + "FEMPPOSINFOID,"
                        + "FTAXSTATUS,"
                        + "FBOID,"
                        + "FISCURRENTVERSION,"
                        + "FDATASTATUS"
                        + ") VALUES("
                        + "?,?,?,?,?,"
                        + "?,?,?,?,?,"
                        + "?,?,?,?,?,"
                        + "?,?,?,?,?,"
                        + "?,?,?,?,?,"
                        + "?,?,?,?,?,"
                        + "?,?,?,?,?,"
                        + "?,?,?,?,?,"
                        + "?,?,?,?,?,"
                        + "?,?,?"
                        + ")";
                // Has 15 columns and 15 placeholders. It is used for both the current companion
                // rows and the history companion rows, so every file processed here gets its
                // companion row inserted, never updated.
                String insertTaxFileASql = "INSERT INTO T_ITC_TAXFILE_A("
                        + "FID,"
                        + "FSOURCEVID,"
                        + "FFIRSTBSED,"
                        + "FCHANGEBSED,"
                        + "FBRED,"
                        + "FBRLED,"
                        + "FBRFD,"
                        + "FHISVERSION,"
                        + "FISMODIFY,"
                        + "FPERCREID,"
                        + "FPEREDUEXPID,"
                        + "FPERTSPROPID,"
                        + "FPERNONTSPROPID,"
                        + "FEMPPOSORGRELID,"
                        + "FPERSONVID"
                        + ") VALUES("
                        + "?,?,?,?,?,"
                        + "?,?,?,?,?,"
                        + "?,?,?,?,?"
                        + ")";
                // Each list is sized from the map it is built from. An empty list makes the
                // transaction below skip that statement.
                List<Object[]> taxFileMainUpdateParamList = Lists.newArrayListWithExpectedSize(taxFileMainDoMap.size());
                List<Object[]> taxFileAUpdateParamList = Lists.newArrayListWithExpectedSize(taxFileADOMap.size());
                List<Object[]> insertTaxFileMainHisParamList = Lists.newArrayListWithExpectedSize(taxFileMainDoHisVersionMap.size());
                List<Object[]> insertTaxFileAHisParamList = Lists.newArrayListWithExpectedSize(taxFileADoHisVersionMap.size());
                for (Map.Entry<Long, TaxFileMainUpdateDO> entry : taxFileMainDoMap.entrySet()) {
                    TaxFileMainUpdateDO taxFileMainUpdateDO = entry.getValue();
                    // FID comes last, to bind the WHERE clause. FBOID, whose value is the row's
                    // own FID, is what keeps this row out of the next batch query.
                    taxFileMainUpdateParamList.add(new Object[]{
                            taxFileMainUpdateDO.getFNUMBER(),
                            taxFileMainUpdateDO.getFCREATORID(),
                            taxFileMainUpdateDO.getFCREATETIME(),
                            taxFileMainUpdateDO.getFMODIFIERID(),
                            taxFileMainUpdateDO.getFMODIFYTIME(),
                            taxFileMainUpdateDO.getFENABLE(),
                            taxFileMainUpdateDO.getFINDEX(),
                            taxFileMainUpdateDO.getFSTATUS(),
                            taxFileMainUpdateDO.getFDISABLERID(),
                            taxFileMainUpdateDO.getFDISABLEDATE(),
                            taxFileMainUpdateDO.getFISSYSPRESET(),
                            taxFileMainUpdateDO.getFMASTERID(),
                            taxFileMainUpdateDO.getFBSED(),
                            taxFileMainUpdateDO.getFBSLED(),
                            taxFileMainUpdateDO.getFNAME(),
                            taxFileMainUpdateDO.getFSIMPLENAME(),
                            taxFileMainUpdateDO.getFDESCRIPTION(),
                            taxFileMainUpdateDO.getFPERSONID(),
                            taxFileMainUpdateDO.getFORGID(),
                            taxFileMainUpdateDO.getFTAXREGIONID(),
                            taxFileMainUpdateDO.getFDEPCYTYPEID(),
                            taxFileMainUpdateDO.getFADMINORGID(),
                            taxFileMainUpdateDO.getFATTACHADMINORGID(),
                            taxFileMainUpdateDO.getFEMPGROUPID(),
                            taxFileMainUpdateDO.getFTAXUNITID(),
                            taxFileMainUpdateDO.getFADMINDIVISIONID(),
                            taxFileMainUpdateDO.getFSTARTTAXDATE(),
                            taxFileMainUpdateDO.getFISESCROWSTAFF(),
                            taxFileMainUpdateDO.getFTAXPERSONID(),
                            taxFileMainUpdateDO.getFPOSITIONID(),
                            taxFileMainUpdateDO.getFCOMPANYID(),
                            taxFileMainUpdateDO.getFDEPARTMENTID(),
                            taxFileMainUpdateDO.getFEMPLOYMENTID(),
                            taxFileMainUpdateDO.getFTMPID(),
                            taxFileMainUpdateDO.getFDECLARESTATUS(),
                            taxFileMainUpdateDO.getFDECLAREWAY(),
                            taxFileMainUpdateDO.getFDECLAREMONTH(),
                            taxFileMainUpdateDO.getFREPORTSTATUS(),
                            taxFileMainUpdateDO.getFLOCKSTATUS(),
                            taxFileMainUpdateDO.getFTAXFILEMODIFYTIME(),
                            taxFileMainUpdateDO.getFCHANGETYPE(),
                            taxFileMainUpdateDO.getFJOBID(),
                            taxFileMainUpdateDO.getFEMPPOSINFOID(),
                            taxFileMainUpdateDO.getFTAXSTATUS(),
                            taxFileMainUpdateDO.getFBOID(),
                            taxFileMainUpdateDO.getFISCURRENTVERSION(),
                            taxFileMainUpdateDO.getFDATASTATUS(),
                            taxFileMainUpdateDO.getFID()
                    });
                }
                // These objects are inserted through insertTaxFileASql rather than updated, so
                // each array follows that statement's column order, with FID first.
                for (Map.Entry<Long, TaxFileAUpdateDO> entry : taxFileADOMap.entrySet()) {
                    TaxFileAUpdateDO taxFileAUpdateDO = entry.getValue();
                    taxFileAUpdateParamList.add(new Object[]{
                            taxFileAUpdateDO.getFID(),
                            taxFileAUpdateDO.getFSOURCEVID(),
                            taxFileAUpdateDO.getFFIRSTBSED(),
                            taxFileAUpdateDO.getFCHANGEBSED(),
                            taxFileAUpdateDO.getFBRED(),
                            taxFileAUpdateDO.getFBRLED(),
                            taxFileAUpdateDO.getFBRFD(),
                            taxFileAUpdateDO.getFHISVERSION(),
                            taxFileAUpdateDO.getFISMODIFY(),
                            taxFileAUpdateDO.getFPERCREID(),
                            taxFileAUpdateDO.getFPEREDUEXPID(),
                            taxFileAUpdateDO.getFPERTSPROPID(),
                            taxFileAUpdateDO.getFPERNONTSPROPID(),
                            taxFileAUpdateDO.getFEMPPOSORGRELID(),
                            taxFileAUpdateDO.getFPERSONVID()
                    });
                }
                // FID comes first here because it is the first column of the INSERT, unlike in the
                // update arrays above.
                for (Map.Entry<Long, TaxFileMainUpdateDO> entry : taxFileMainDoHisVersionMap.entrySet()) {
                    TaxFileMainUpdateDO taxFileMainUpdateHisDO = entry.getValue();
                    insertTaxFileMainHisParamList.add(new Object[]{
                            taxFileMainUpdateHisDO.getFID(),
                            taxFileMainUpdateHisDO.getFNUMBER(),
                            taxFileMainUpdateHisDO.getFCREATORID(),
                            taxFileMainUpdateHisDO.getFCREATETIME(),
                            taxFileMainUpdateHisDO.getFMODIFIERID(),
                            taxFileMainUpdateHisDO.getFMODIFYTIME(),
                            taxFileMainUpdateHisDO.getFENABLE(),
                            taxFileMainUpdateHisDO.getFINDEX(),
                            taxFileMainUpdateHisDO.getFSTATUS(),
                            taxFileMainUpdateHisDO.getFDISABLERID(),
                            taxFileMainUpdateHisDO.getFDISABLEDATE(),
                            taxFileMainUpdateHisDO.getFISSYSPRESET(),
                            taxFileMainUpdateHisDO.getFMASTERID(),
                            taxFileMainUpdateHisDO.getFBSED(),
                            taxFileMainUpdateHisDO.getFBSLED(),
                            taxFileMainUpdateHisDO.getFNAME(),
                            taxFileMainUpdateHisDO.getFSIMPLENAME(),
                            taxFileMainUpdateHisDO.getFDESCRIPTION(),
                            taxFileMainUpdateHisDO.getFPERSONID(),
                            taxFileMainUpdateHisDO.getFORGID(),
                            taxFileMainUpdateHisDO.getFTAXREGIONID(),
                            taxFileMainUpdateHisDO.getFDEPCYTYPEID(),
                            taxFileMainUpdateHisDO.getFADMINORGID(),
                            taxFileMainUpdateHisDO.getFATTACHADMINORGID(),
                            taxFileMainUpdateHisDO.getFEMPGROUPID(),
                            taxFileMainUpdateHisDO.getFTAXUNITID(),
                            taxFileMainUpdateHisDO.getFADMINDIVISIONID(),
                            taxFileMainUpdateHisDO.getFSTARTTAXDATE(),
                            taxFileMainUpdateHisDO.getFISESCROWSTAFF(),
                            taxFileMainUpdateHisDO.getFTAXPERSONID(),
                            taxFileMainUpdateHisDO.getFPOSITIONID(),
                            taxFileMainUpdateHisDO.getFCOMPANYID(),
                            taxFileMainUpdateHisDO.getFDEPARTMENTID(),
                            taxFileMainUpdateHisDO.getFEMPLOYMENTID(),
                            taxFileMainUpdateHisDO.getFTMPID(),
                            taxFileMainUpdateHisDO.getFDECLARESTATUS(),
                            taxFileMainUpdateHisDO.getFDECLAREWAY(),
                            taxFileMainUpdateHisDO.getFDECLAREMONTH(),
                            taxFileMainUpdateHisDO.getFREPORTSTATUS(),
                            taxFileMainUpdateHisDO.getFLOCKSTATUS(),
                            taxFileMainUpdateHisDO.getFTAXFILEMODIFYTIME(),
                            taxFileMainUpdateHisDO.getFCHANGETYPE(),
                            taxFileMainUpdateHisDO.getFJOBID(),
                            taxFileMainUpdateHisDO.getFEMPPOSINFOID(),
                            taxFileMainUpdateHisDO.getFTAXSTATUS(),
                            taxFileMainUpdateHisDO.getFBOID(),
                            taxFileMainUpdateHisDO.getFISCURRENTVERSION(),
                            taxFileMainUpdateHisDO.getFDATASTATUS()
                    });
                }
                // Same 15-value layout as the current companion arrays; history companion rows
                // carry the history ids as their FID.
                for (Map.Entry<Long, TaxFileAUpdateDO> entry : taxFileADoHisVersionMap.entrySet()) {
                    TaxFileAUpdateDO taxFileAUpdateHisDO = entry.getValue();
                    insertTaxFileAHisParamList.add(new Object[]{
                            taxFileAUpdateHisDO.getFID(),
                            taxFileAUpdateHisDO.getFSOURCEVID(),
                            taxFileAUpdateHisDO.getFFIRSTBSED(),
                            taxFileAUpdateHisDO.getFCHANGEBSED(),
                            taxFileAUpdateHisDO.getFBRED(),
                            taxFileAUpdateHisDO.getFBRLED(),
                            taxFileAUpdateHisDO.getFBRFD(),
                            taxFileAUpdateHisDO.getFHISVERSION(),
                            taxFileAUpdateHisDO.getFISMODIFY(),
                            taxFileAUpdateHisDO.getFPERCREID(),
                            taxFileAUpdateHisDO.getFPEREDUEXPID(),
                            taxFileAUpdateHisDO.getFPERTSPROPID(),
                            taxFileAUpdateHisDO.getFPERNONTSPROPID(),
                            taxFileAUpdateHisDO.getFEMPPOSORGRELID(),
                            taxFileAUpdateHisDO.getFPERSONVID()
                    });
                }
                // Each batch gets a new transaction, so the update of the current rows and all
                // three inserts take effect or are undone together. A failed batch leaves its rows
                // with FBOID unset, so the next query would still select them.
                TXHandle txHandle = TX.requiresNew();
                try {
                    //执行操作
                    if (!CollectionUtils.isEmpty(taxFileMainUpdateParamList)) {
                        // The update of the existing rows runs first. The inserts that follow
                        // write new history FIDs into the same table and companion rows keyed by
                        // FIDs.
                        SITDbUtil.executeBatch(SITConstants.SIT_ROUTE, updateTaxFileMainSql, taxFileMainUpdateParamList);
                    }
                    if (!CollectionUtils.isEmpty(taxFileAUpdateParamList)) {
                        // Inserts one companion row per processed file, keyed by that file's own
                        // FID, "A" rows included.
                        SITDbUtil.executeBatch(SITConstants.SIT_ROUTE, insertTaxFileASql, taxFileAUpdateParamList);
                    }
                    if (!CollectionUtils.isEmpty(insertTaxFileMainHisParamList)) {
                        // Inserts the history main rows, with FISCURRENTVERSION set to NO on each
                        // of them.
                        SITDbUtil.executeBatch(SITConstants.SIT_ROUTE, insertTaxFileMainSql, insertTaxFileMainHisParamList);
                    }
                    if (!CollectionUtils.isEmpty(insertTaxFileAHisParamList)) {
                        // Inserts the history companion rows, whose FID values match the history
                        // main rows just inserted.
                        SITDbUtil.executeBatch(SITConstants.SIT_ROUTE, insertTaxFileASql, insertTaxFileAHisParamList);
                    }
                    logger.info("TaxFileUpdateService end");
                } catch (Exception e) {
                    logger.error("TaxFileUpdateService error,", e);
                    // The rollback is marked here so that closing the handle in the finally block
                    // ends the transaction without keeping the batch's writes. The original
                    // exception is then wrapped and rethrown.
                    txHandle.markRollback();
                    throw new KDBizException(e, new ErrorCode("", "Exception was occured when upgrading tax file of 2022-11-28"));
                } finally {
                    //释放事务资源
                    txHandle.close();
                }
            }
        } finally {
            // Closes the last result set queried, whether the loop ended normally, returned early
            // or was left by an exception.
            if (dataSet != null) {
                dataSet.close();
            }
        }
        // Reached once a query returns no rows, meaning every row now has FBOID set.
        return new UpgradeResult();
    }

    /**
     * Reserves one id per map entry with DB.genLongIds and assigns them in the map's iteration
     * order. The array length equals the map size, so the index never runs past the end of the
     * array.
     */
    private void fullIdsToMap(Map<Long, TaxFileMainUpdateDO> taxFileMainDoMap, Map<Long, Long> taxFileHisVersionIdMap) {
        long[] taxFileHisVersionIds = DB.genLongIds("T_ITC_TAXFILE", taxFileMainDoMap.size());
        int num = 0;
        for (Map.Entry<Long, TaxFileMainUpdateDO> entry : taxFileMainDoMap.entrySet()) {
            taxFileHisVersionIdMap.put(entry.getKey(), taxFileHisVersionIds[num++]);
        }
    }

    /**
     * Builds one companion object per main object, keyed by the same FID, from five per-person
     * lookups and one primary-assignment lookup on the "hr" route. It also replaces FEMPLOYMENTID
     * on each main object. Any lookup that finds nothing falls back to defId.
     */
    private void getTaxFileADOMap(Map<Long, TaxFileMainUpdateDO> taxFileMainDoMap, TaxFileAUpdateDO.Builder taxFileABuilder, Map<Long, TaxFileAUpdateDO> taxFileADOMap) {
        // Person ids repeat when several files belong to the same person; the repeats only
        // lengthen the IN lists of the lookups.
        List<Long> personIds = taxFileMainDoMap.values().stream().map(TaxFileMainUpdateDO::getFPERSONID).collect(Collectors.toList());
        Map<Long, Long> personVidMap = getHrpiPersonVidMap(personIds);
        Map<Long, Long> percreVidMap = getHrpiPercreVidMap(personIds);
        Map<Long, Long> pernontspropVidMap = getHrpiPernontspropVidMap(personIds);
        Map<Long, Long> pereduexpVidMap = getHrpiPereduexpVidMap(personIds);
        Map<Long, Long> pertspropVidMap = getHrpiPertspropVidMap(personIds);
        // For each person, the "vid" column holds the assignment's FSOURCEVID and the "boid"
        // column holds its FBOID.
        Table<Long, String, Long> empposorgrelIdMap = getHrpiEmpposorgrelIdMap(personIds);
        logger.info("personVidMap is {}", personVidMap);
        logger.info("percreVidMap is {}", percreVidMap);
        logger.info("pernontspropVidMap is {}", pernontspropVidMap);
        logger.info("pereduexpVidMap is {}", pereduexpVidMap);
        logger.info("pertspropVidMap is {}", pertspropVidMap);
        logger.info("empposorgrelIdMap is {}", empposorgrelIdMap);
        for (Map.Entry<Long, TaxFileMainUpdateDO> entry : taxFileMainDoMap.entrySet()) {
            Long taxFileBoid = entry.getKey();
            TaxFileMainUpdateDO taxFileMainUpdateDO = entry.getValue();
            Long personBoid = taxFileMainUpdateDO.getFPERSONID();
            // Fallback value for every missing lookup: whatever BaseDataConverter returns for "0".
            Long defId = BaseDataConverter.convert("0", Long.class);
            // Every setter is called again on the shared builder for each row. ffirstbsed stays
            // null for "A" rows, in line with the history loop, which gives those rows no
            // versions. fhisversion is a single space here, while the history copies get V0001 or
            // V0002.
            taxFileADOMap.put(taxFileBoid, taxFileABuilder
                    .fid(taxFileMainUpdateDO.getFID())
                    .fsourcevid(0L)
                    .ffirstbsed("A".equals(taxFileMainUpdateDO.getFSTATUS()) ? null : taxFileMainUpdateDO.getFBSED())
                    .fchangebsed(null)
                    .fbred(null)
                    .fbrled(null)
                    .fbrfd(null)
                    .fchangedescription(null)
                    .fhisversion(" ")
                    .fismodify("0")
                    .fpercreid(percreVidMap.get(personBoid) == null ? defId : percreVidMap.get(personBoid))
                    .fpereduexpid(pereduexpVidMap.get(personBoid) == null ? defId : pereduexpVidMap.get(personBoid))
                    .fpertspropid(pertspropVidMap.get(personBoid) == null ? defId : pertspropVidMap.get(personBoid))
                    .fpernontspropid(pernontspropVidMap.get(personBoid) == null ? defId : pernontspropVidMap.get(personBoid))
                    .fempposorgrelid(empposorgrelIdMap.get(personBoid, "vid") == null ? defId : empposorgrelIdMap.get(personBoid, "vid"))
                    .fpersonvid(personVidMap.get(personBoid) == null ? defId : personVidMap.get(personBoid))
                    .build());
            // 任职记录ID，即FEMPLOYMENTID
            taxFileMainUpdateDO.setFEMPLOYMENTID(empposorgrelIdMap.get(personBoid, "boid") == null ? defId : empposorgrelIdMap.get(personBoid, "boid"));
        }
        // Logged size should equal that of taxFileMainDoMap, since one companion object is put for
        // each of its entries.
        logger.info("taxFileAUpdateDOMap size is {}", taxFileADOMap.size());
    }

    /**
     * Reads every row of dataSet into the map keyed by FID and closes the set even if reading
     * fails. Fields with no source column get fixed values, and FID, FMASTERID and FBOID all take
     * the row's FID.
     */
    private void getTaxFileMainDoMap(DataSet dataSet, Map<Long, TaxFileMainUpdateDO> taxFileMainDoMap, TaxFileMainUpdateDO.Builder taxFileMainBuilder) {
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // A repeated FID would replace the earlier entry. fstatus passes through
                // getStatus, but fdatastatus is computed from the raw FSTATUS and the raw,
                // possibly null, FBSLED. getDataStatus applies the same NEW_BSLED fallback for a
                // null end date that fbsled applies here.
                taxFileMainDoMap.put(row.getLong("FID"), taxFileMainBuilder
                        .fid(row.getLong("FID"))
                        .fnumber(row.getString("FNUMBER"))
                        .fcreatorid(row.getLong("FCREATORID"))
                        .fcreatetime(row.getDate("FCREATETIME"))
                        .fmodifierid(row.getLong("FMODIFIERID"))
                        .fmodifytime(row.getDate("FMODIFYTIME"))
                        .fenable(row.getString("FENABLE"))
                        .findex(row.getInteger("FINDEX"))
                        .fstatus(getStatus(row.getString("FSTATUS")))
                        .fdisablerid(row.getLong("FDISABLERID"))
                        .fdisabledate(row.getDate("FDISABLEDATE"))
                        .fissyspreset("0")
                        .fmasterid(row.getLong("FID"))
                        .fbsed(row.getDate("FBSED"))
                        .fbsled(row.getDate("FBSLED") != null ? row.getDate("FBSLED") : new Timestamp(SITHisBaseConstants.NEW_BSLED.getTime()))
                        // 名称
                        .fname(row.getString("FNAME"))
                        .fsimplename(row.getString("FSIMPLENAME"))
                        .fdescription(row.getString("FDESCRIPTION"))
                        .fpersonid(row.getLong("FPERSONID"))
                        .forgid(row.getLong("FORGID"))
                        .ftaxregionid(row.getLong("FTAXREGIONID"))
                        .fdepcytypeid(row.getLong("FDEPCYTYPEID"))
                        // 管理组织
                        .fadminorgid(0L)
                        // 关联管理组织
                        .fattachadminorgid(0L)
                        .fempgroupid(row.getLong("FEMPGROUPID"))
                        // 申报单位
                        .ftaxunitid(row.getLong("FTAXUNITID"))
                        .fadmindivisionid(row.getLong("FADMINDIVISIONID"))
                        // 开始计税日期
                        .fstarttaxdate(null)
                        .fisescrowstaff(row.getString("FISESCROWSTAFF"))
                        .ftaxpersonid(0L)
                        // 任职记录职位
                        .fpositionid(0L)
                        // 任职记录公司
                        .fcompanyid(0L)
                        // 任职记录部门
                        .fdepartmentid(0L)
                        // 任职记录id
                        .femploymentid(row.getLong("FEMPPOSINFOID"))
                        .ftmpid(row.getLong("FTMPID"))
                        .fdeclarestatus(row.getString("FDECLARESTATUS"))
                        // 申报至月份
                        .fdeclaremonth(row.getDate("FDECLAREMONTH"))
                        // 申报方式
                        .fdeclareway("0")
                        .freportstatus(row.getString("FREPORTSTATUS"))
                        .flockstatus(row.getString("FLOCKSTATUS"))
                        .ftaxfilemodifytime(null)
                        .fchangetype("1")
                        .fjobid(0L)
                        .fempposinfoid(0L)
                        .ftaxstatus(YesOrNoEnum.YES.getCode())
                        .fboid(row.getLong("FID"))
                        .fiscurrentversion(YesOrNoEnum.YES.getCode())
                        .fdatastatus(getDataStatus(row.getString("FSTATUS"), row.getDate("FBSED"), row.getDate("FBSLED")))
                        .build());
            }
        } finally {
            // Closing here keeps the set from staying open if building a row throws.
            dataSet.close();
        }
        logger.info("taxFileMainDoMap size is {}", taxFileMainDoMap.size());
    }

    /**
     * Maps each person to their current primary assignment, where FISCURRENTVERSION, FDATASTATUS,
     * FBUSINESSSTATUS and FISPRIMARY are all '1'. An empty id list returns an empty table without
     * running a query. If several rows match one person, the last row read fills both cells.
     */
    private Table<Long, String, Long> getHrpiEmpposorgrelIdMap(List<Long> personIds) {
        Table<Long, String, Long> empposorgrelIdMap = HashBasedTable.create();
        if (CollectionUtils.isEmpty(personIds)) {
            return empposorgrelIdMap;
        }
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("SELECT FID,FSOURCEVID,FPERSONID,FBOID FROM T_HRPI_EMPPOSORGREL WHERE FISCURRENTVERSION = '1' AND FDATASTATUS = '1' AND FBUSINESSSTATUS = '1' AND FISPRIMARY = '1' AND FPERSONID IN (");
        // The Long ids are joined with commas into the IN list; for example, ids 11 and 12 produce
        // IN (11,12).
        sqlBuilder.append(Joiner.on(",").join(personIds)).append(')');
        try (DataSet dataSet = SITDbUtil.queryDataSet("queryEmpposorgrelVid", new DBRoute("hr"), sqlBuilder.toString())) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long personBoid = row.getLong("FPERSONID");
                Long empposorgrelVid = row.getLong("FSOURCEVID");
                Long empposorgrelBoid = row.getLong("FBOID");
                // Both cells are written from the same row, so the "vid" and "boid" values for a
                // person always come from one assignment.
                empposorgrelIdMap.put(personBoid, "vid", empposorgrelVid);
                empposorgrelIdMap.put(personBoid, "boid", empposorgrelBoid);
            }
        }
        return empposorgrelIdMap;
    }

    /**
     * Maps FPERSONID to FSOURCEVID for current rows of T_HRPI_PERTSPROP. An empty list returns an
     * empty map, and a person with several matching rows keeps the last one read.
     */
    private Map<Long, Long> getHrpiPertspropVidMap(List<Long> personIds) {
        Map<Long, Long> pertspropVidMap = Maps.newHashMapWithExpectedSize(personIds.size());
        if (CollectionUtils.isEmpty(personIds)) {
            return pertspropVidMap;
        }
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("SELECT FID,FSOURCEVID,FPERSONID FROM T_HRPI_PERTSPROP WHERE FISCURRENTVERSION = '1' AND FDATASTATUS = '1' AND FPERSONID IN (");
        sqlBuilder.append(Joiner.on(",").join(personIds)).append(')');
        try (DataSet dataSet = SITDbUtil.queryDataSet("queryPertspropVid", new DBRoute("hr"), sqlBuilder.toString())) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long personBoid = row.getLong("FPERSONID");
                Long pertspropVid = row.getLong("FSOURCEVID");
                pertspropVidMap.put(personBoid, pertspropVid);
            }
        }
        return pertspropVidMap;
    }

    /**
     * Same pattern for education records, limited to rows with FISHIGHESTDEGREE = '1' on top of
     * the current-version and data-status filters.
     */
    private Map<Long, Long> getHrpiPereduexpVidMap(List<Long> personIds) {
        Map<Long, Long> pereduexpVidMap = Maps.newHashMapWithExpectedSize(personIds.size());
        if (CollectionUtils.isEmpty(personIds)) {
            return pereduexpVidMap;
        }
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("SELECT FID,FSOURCEVID,FPERSONID FROM T_HRPI_PEREDUEXP WHERE FISCURRENTVERSION = '1' AND FISHIGHESTDEGREE = '1' AND FDATASTATUS = '1' AND FPERSONID IN (");
        sqlBuilder.append(Joiner.on(",").join(personIds)).append(')');
        try (DataSet dataSet = SITDbUtil.queryDataSet("queryPereduexpVid", new DBRoute("hr"), sqlBuilder.toString())) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long personBoid = row.getLong("FPERSONID");
                Long pereduexpVid = row.getLong("FSOURCEVID");
                pereduexpVidMap.put(personBoid, pereduexpVid);
            }
        }
        return pereduexpVidMap;
    }

    /**
     * Same pattern for the current rows of T_HRPI_PERNONTSPROP, keyed by FPERSONID.
     */
    private Map<Long, Long> getHrpiPernontspropVidMap(List<Long> personIds) {
        Map<Long, Long> pernontspropVidMap = Maps.newHashMapWithExpectedSize(personIds.size());
        if (CollectionUtils.isEmpty(personIds)) {
            return pernontspropVidMap;
        }
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("SELECT FID,FSOURCEVID,FPERSONID FROM T_HRPI_PERNONTSPROP WHERE FISCURRENTVERSION = '1' AND FDATASTATUS = '1' AND FPERSONID IN (");
        sqlBuilder.append(Joiner.on(",").join(personIds)).append(')');
        try (DataSet dataSet = SITDbUtil.queryDataSet("queryPernontspropVid", new DBRoute("hr"), sqlBuilder.toString())) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long personBoid = row.getLong("FPERSONID");
                Long pernontspropVid = row.getLong("FSOURCEVID");
                pernontspropVidMap.put(personBoid, pernontspropVid);
            }
        }
        return pernontspropVidMap;
    }

    /**
     * Same pattern for credential rows, limited to FISMAJOR = '1'.
     */
    private Map<Long, Long> getHrpiPercreVidMap(List<Long> personIds) {
        Map<Long, Long> percreVidMap = Maps.newHashMapWithExpectedSize(personIds.size());
        if (CollectionUtils.isEmpty(personIds)) {
            return percreVidMap;
        }
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("SELECT FID,FSOURCEVID,FPERSONID FROM T_HRPI_PERCRE WHERE FISCURRENTVERSION = '1' AND FDATASTATUS = '1' AND FISMAJOR = '1' AND FPERSONID IN (");
        sqlBuilder.append(Joiner.on(",").join(personIds)).append(')');
        try (DataSet dataSet = SITDbUtil.queryDataSet("queryPercreVid", new DBRoute("hr"), sqlBuilder.toString())) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long personBoid = row.getLong("FPERSONID");
                Long percreVid = row.getLong("FSOURCEVID");
                percreVidMap.put(personBoid, percreVid);
            }
        }
        return percreVidMap;
    }

    /**
     * Unlike the other lookups, this one matches the tax files' person ids against FBOID of
     * T_HRPI_PERSON and keys the result by FBOID rather than by a person column.
     */
    private Map<Long, Long> getHrpiPersonVidMap(List<Long> personIds) {
        Map<Long, Long> personVidMap = Maps.newHashMapWithExpectedSize(personIds.size());
        if (CollectionUtils.isEmpty(personIds)) {
            return personVidMap;
        }
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("SELECT FID,FSOURCEVID,FBOID FROM T_HRPI_PERSON WHERE FISCURRENTVERSION = '1' AND FDATASTATUS = '1' AND FBOID IN (");
        sqlBuilder.append(Joiner.on(",").join(personIds)).append(')');
        try (DataSet dataSet = SITDbUtil.queryDataSet("queryPersonVid", new DBRoute("hr"), sqlBuilder.toString())) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long personBoid = row.getLong("FBOID");
                Long personVid = row.getLong("FSOURCEVID");
                personVidMap.put(personBoid, personVid);
            }
        }
        return personVidMap;
    }

    /**
     * Keeps "E" and "A" unchanged and maps every other value, including null, to "C"; for example,
     * "B" becomes "C".
     */
    private String getStatus(String fstatus) {
        if ("E".equals(fstatus)) {
            return "E";
        } else if ("A".equals(fstatus)) {
            return "A";
        } else {
            return "C";
        }
    }

    /**
     * Returns "-3" for status "A". Otherwise it places the current time within the period from
     * bsed to the end date, using NEW_BSLED when the end date is null: "0" when bsed is null or
     * still ahead, "2" when the end date has passed, and "1" when now lies within both bounds.
     */
    private String getDataStatus(String fstatus, Date bsed, Date rowBsled) {
        if ("A".equals(fstatus)) {
            return "-3";
        } else {
            Date now = new Date();
            Date bsled = rowBsled == null ? SITHisBaseConstants.NEW_BSLED : rowBsled;
            // Inside this branch, now is at or after bsed, so the result depends only on whether
            // now is past bsled.
            if (bsed != null && !now.before(bsed)) {
                if (now.before(bsed) || now.after(bsled)) {
                    return "2";
                }
            } else {
                // For example, a start date in the next month, or no start date at all, gives "0".
                return "0";
            }
            // For example, a start date in an earlier month with the open-ended default end date
            // gives "1".
            return "1";
        }
    }
}
