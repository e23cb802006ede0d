/*
 * Fills version fields on investor rows that have no fboid, as a step run after an upgrade SQL
 * file. It reads every such row from t_itc_investor and hands it to SubCardUpdateServiceHelper,
 * which fills one list of update parameters and one of insert parameters. Both lists are then
 * written as batches inside one new transaction, and any runtime failure rolls that transaction
 * back and is rethrown.
 */
package kd.sit.itc.mservice.update;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.UpgradeResult;
import kd.sit.itc.common.update.SubCardUpdateServiceHelper;
import kd.sit.sitbp.common.constants.SITConstants;
import kd.sit.sitbp.common.util.SITDbUtil;

public class InvestorUpdateService extends UpgradeDataFilter1128Service {

    private static final Log LOGGER = LogFactory.getLog(InvestorUpdateService.class);
    /**
     * Every column the query reads, including fid, fstatus and the version columns, so the helper
     * gets whole rows.
     */
    private String allColumns = "fid,fnumber,fcreatorid,fcreatetime,fmodifierid,fmodifytime,fenable,findex,fstatus,"
        + "fdisablerid,fdisabledate,fissyspreset,fmasterid,fbsed,fbsled,fname,fsimplename,fdescription,"
        + "finvesttotal,fdutyid,finvestratio,ftaxfileid,fboid,fiscurrentversion,fdatastatus,fsourcevid,fhisversion,"
        + "fismodify,fchangedescription";
    /**
     * Columns that are copied as they are; they also open the insert column list, so their order
     * must match the insert arrays the helper builds.
     */
    private String columns ="fnumber,fcreatorid,fcreatetime,fmodifierid,fmodifytime,fenable,findex,fdisablerid,fdisabledate,fissyspreset,fbsed,fbsled,fname,fsimplename,fdescription,"
    + "finvesttotal,fdutyid,finvestratio,ftaxfileid";

    @Override
    public UpgradeResult doAfterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // Gives the batches their own transaction, apart from any transaction the caller holds.
        TXHandle tx = TX.requiresNew();
        try {
            updataInvestorInfo();
        } catch (RuntimeException ex) {
            // Marks rollback before rethrowing so earlier batch writes are undone; the finally
            // block closes the handle on both paths.
            tx.markRollback();
            throw ex;
        } finally {
            tx.close();
        }
        return result;
    }

    private void updataInvestorInfo() {
        DataSet dataSet = null;
        try {
            dataSet = queryData();
            if (dataSet != null) {
                List<Object[]> updateParams = new ArrayList<>(100);
                List<Object[]> insertparams = new ArrayList<>(100);
                // The helper fills both lists from the data set; either may stay empty.
                SubCardUpdateServiceHelper.geneInsertParams(dataSet, updateParams, insertparams, "t_itc_investor", columns);
                if (!CollectionUtils.isEmpty(updateParams)) {
                    StringBuilder updateSql = new StringBuilder();
                    updateSql.append("UPDATE t_itc_investor ");
                    // Each update array holds the eight SET values in this order, then fid for the
                    // WHERE clause.
                    updateSql.append(" SET fboid = ? ,fiscurrentversion = ?, fdatastatus = ?,fsourcevid = ?,fhisversion = ?,fismodify = ?,fchangedescription = ?,fstatus = ? ");
                    updateSql.append(" WHERE fid = ? ");
                    SITDbUtil.executeBatch(SITConstants.SIT_ROUTE, updateSql.toString(), updateParams);
                    LOGGER.info("InvestorUpdateService update data size {}", updateParams.size());
                }
                if (!CollectionUtils.isEmpty(insertparams)) {
                    StringBuilder insertSql = new StringBuilder();
                    insertSql.append(" insert into t_itc_investor ");
                    insertSql.append(" ( ").append(columns);
                    // 19 columns from columns, then these 10, so each insert array needs 29 values
                    // in this order.
                    insertSql.append("  ,fid,fstatus,fmasterid,fboid,fiscurrentversion,fdatastatus,fsourcevid,fchangedescription,fhisversion,fismodify ) ");
                    insertSql.append(" values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ");

                    SITDbUtil.executeBatch(SITConstants.SIT_ROUTE, insertSql.toString(), insertparams);
                    LOGGER.info("InvestorUpdateService insert data size {}", insertparams.size());
                }
            }
        } finally {
            // Closes the data set even when a batch throws.
            if(dataSet != null) {
                dataSet.close();
            }
        }
    }

    private DataSet queryData() {
        StringBuilder querySql = new StringBuilder();
        querySql.append(" select distinct ").append(allColumns);
        querySql.append(" from t_itc_investor where fboid is null or fboid = 0 ");

        // A null result means no rows matched, and updataInvestorInfo then skips all writes.
        DataSet dataSet = SITDbUtil.queryDataSet("ItcInvestor", SITConstants.SIT_ROUTE, querySql.toString(), null);

        DataSet copySet = null;
        try {
            // count on a copy so the returned data set stays unconsumed
            copySet = dataSet.copy();

            // Counts distinct fid values rather than raw rows.
            int count = copySet.count("fid", true);
            LOGGER.info("InvestorUpdateService select data {}", count);

            if(count > 0) {
                return dataSet;
            }

            // With no rows, the unused set is closed here because the caller only closes what it
            // receives.
            dataSet.close();
            return null;
        } finally {
            if(copySet != null) {
                copySet.close();
            }
        }
    }

}
