/*
 * Brings tax contact records up to date with tax person records during an upgrade, in two
 * transactions. The first copies each person row whose fid is not yet in t_itc_taxcontact, and it
 * commits before the second starts. The second finds contact rows that share an fid with a person
 * row and have fboid null or 0. Those rows include the ones just copied, because the copy leaves
 * fboid out. SubCardUpdateServiceHelper splits them into update and insert parameter lists, which
 * are then run as batches.
 */
package kd.sit.itc.mservice.update;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.UpgradeResult;
import kd.sit.itc.common.update.SubCardUpdateServiceHelper;
import kd.sit.sitbp.common.constants.SITConstants;
import kd.sit.sitbp.common.util.SITDbUtil;

public class ContactUpdateService extends UpgradeDataFilter1128Service {

    private static final Log LOGGER = LogFactory.getLog(ContactUpdateService.class);

    /**
     * Prefixed with t1 because the query joins two tables that share column names.
     */
    private String allColumns = "t1.fid,t1.fnumber,t1.fname,t1.fstatus,t1.fcreatorid,t1.fmodifierid,t1.fenable,t1.fcreatetime,"
            + "t1.fmodifytime,t1.fmasterid,t1.fsimplename,t1.fdescription,t1.findex,t1.fissyspreset,t1.fdisablerid,"
            + "t1.fdisabledate,t1.fboid,t1.fiscurrentversion,t1.fdatastatus,t1.fsourcevid,t1.fchangedescription,"
            + "t1.fhisversion,t1.fismodify,t1.ftaxpayernum,t1.fphone,t1.femail,t1.fregpermresid,t1.fregpermrescityid,"
            + "t1.fregpermrescountyid,t1.fregpermresinfo,t1.fhabitresid,t1.fhabitrescityid,t1.fhabitrescountyid,"
            + "t1.fhabitresinfo,t1.ftaxfileid";

    /**
     * Passed to the helper and placed at the start of the insert column list, so its order must
     * match the order in which the helper fills each insert row.
     */
    private String columns = "fnumber,fname,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,"
            + "fsimplename,fregpermrescityid,fdescription,findex,fissyspreset,fdisablerid,fdisabledate,"
            + "ftaxpayernum,fphone,femail,fregpermresid,fregpermrescountyid,fregpermresinfo,fhabitresid,"
            + "fhabitrescityid,fhabitrescountyid,fhabitresinfo,ftaxfileid";

    @Override
    public UpgradeResult doAfterExecuteSqlWithResult(String ver, String iteration, String dbKey,
        String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        updateTaxContactInfo();
        return result;
    }

    /**
     * Any exception in either step is rethrown, so the upgrade call fails instead of returning its
     * empty result.
     */
    private void updateTaxContactInfo() {
        long startTime = System.currentTimeMillis();


        // 开启独立事务，先将纳税人员信息复制到纳税联系信息表，然后再处理升级。
        TXHandle txCopy = TX.requiresNew();
        try {
            String copySQL = copyTaxPersonToContract();
            DB.execute(SITConstants.SIT_ROUTE, copySQL);
        } catch (Exception ex) {
            // Rolls back only the copy; the second step has not started yet.
            txCopy.markRollback();
            throw ex;
        } finally {
            txCopy.close();
        }

        LOGGER.info("ContactUpdateService execute copyTaxPersonToContract use time {}",
            System.currentTimeMillis() - startTime);


        startTime = System.currentTimeMillis();

        TXHandle tx = null;
        DataSet dataSet = null;
        try {
            tx = TX.requiresNew();
            // A null result means no matching rows, and the whole update and insert block is
            // skipped.
            dataSet = queryTaxContactInfo();

            if (dataSet != null) {
                List<Object[]> updateParams = new ArrayList<>(100);
                List<Object[]> insertparams = new ArrayList<>(100);
                // Fills both lists from the rows; the two batches below depend on the parameter
                // order it produces.
                SubCardUpdateServiceHelper.geneInsertParams(dataSet, updateParams, insertparams,
                    "t_itc_taxcontact", columns);

                if (!CollectionUtils.isEmpty(updateParams)) {
                    StringBuilder updateSql = new StringBuilder();
                    updateSql.append("UPDATE t_itc_taxcontact ");
                    // Each update row must hold nine values in this order, with fid last for the
                    // WHERE clause.
                    updateSql.append(
                        " SET fboid = ? ,fiscurrentversion = ?, fdatastatus = ?,fsourcevid = ?,fhisversion = ?,"
                            + "fismodify = ?,fchangedescription = ?,fstatus = ? ");
                    updateSql.append(" WHERE fid = ? ");

                    SITDbUtil.executeBatch(SITConstants.SIT_ROUTE, updateSql.toString(), updateParams);

                    LOGGER.info("ContactUpdateService update data size {}", updateParams.size());
                }

                if (!CollectionUtils.isEmpty(insertparams)) {
                    StringBuilder insertSql = new StringBuilder();
                    insertSql.append(" insert into t_itc_taxcontact ");
                    // The 25 names from columns plus the 10 fixed names give 35 columns, and there
                    // must be one placeholder per column.
                    insertSql.append(" ( ").append(columns);
                    insertSql.append(
                        "  ,fid,fstatus,fmasterid,fboid,fiscurrentversion,fdatastatus,fsourcevid,fchangedescription,fhisversion,fismodify "
                            + ") ");
                    insertSql.append(
                        " values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ");
                    SITDbUtil.executeBatch(SITConstants.SIT_ROUTE, insertSql.toString(), insertparams);

                    LOGGER.info("ContactUpdateService insert data size {}", insertparams.size());
                }

                LOGGER.info("ContactUpdateService execute updateTaxContact use time {}",
                    System.currentTimeMillis() - startTime);
            }
        } catch (Exception ex) {

            if (tx != null) {
                tx.markRollback();
            }

            throw ex;
        } finally {

            // The handle is closed before the data set; a rollback marked above takes effect here.
            if (tx != null) {
                tx.close();
            }

            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    /**
     * Returns null when nothing matches; otherwise the caller owns the returned data set and must
     * close it.
     */
    private DataSet queryTaxContactInfo() {
        StringBuilder querySql = new StringBuilder();
        querySql.append(" select distinct ").append(allColumns);
        querySql.append(" from t_itc_taxcontact t1,t_itc_taxperson t2");
        // Covers both null and 0 so that rows copied without fboid are found whichever way the
        // column is left empty.
        querySql.append(" where  t1.fid = t2.fid and (t1.fboid is null or t1.fboid = 0) ");

        DataSet dataSet = SITDbUtil.queryDataSet("ItcTaxContact", SITConstants.SIT_ROUTE, querySql.toString(), null);

        DataSet copySet = null;
        try {
            // Counting reads through the rows, so the count runs on a copy and the original is
            // returned unread.
            copySet = dataSet.copy();
            // Counts distinct fid values; any count above zero returns the original set.
            if (copySet.count("fid", true) > 0) {
                return dataSet;
            } else {
                dataSet.close();
                return null;
            }
        } finally {
            if (copySet != null) {
                copySet.close();
            }
        }
    }

    private String copyTaxPersonToContract() {

        StringBuilder sb = new StringBuilder();
        sb.append(
            " INSERT into t_itc_taxcontact (fid,fnumber,fname,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,ftaxfileid, ");
        sb.append(
            "        fsimplename,fdescription,findex,fissyspreset,fdisablerid,fdisabledate,ftaxpayernum,fphone,fhabitresinfo,");
        sb.append(
            "        femail,fregpermresid,fregpermrescityid,fregpermrescountyid,fregpermresinfo,fhabitresid,fhabitrescityid,fhabitrescountyid) ");
        sb.append(
            " select fid,fnumber,fname,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,ftaxfileid, ");
        sb.append(
            "        fsimplename,fdescription,findex,fissyspreset,fdisablerid,fdisabledate,ftaxpayernum,fphone,fhabitresinfo, ");
        sb.append(
            "        femail,fregpermresid,fregpermrescityid,fregpermrescountyid,fregpermresinfo,fhabitresid,fhabitrescityid,fhabitrescountyid ");
        sb.append(" from t_itc_taxperson  ");
        // Copying only fids that are not already present means a rerun adds no duplicate rows and
        // does not overwrite existing contacts.
        sb.append(" where fid not in (select fid from t_itc_taxcontact) ");

        return sb.toString();
    }
}
