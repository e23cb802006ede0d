/*
 * Gates an upgrade step on a flag row in t_itc_dataupgrade, found by batch key and the table name
 * "isNeedUpgrade". A positive fdataid lets the step run, zero skips it with a message and a
 * negative value fails it with KDBizException. The same check runs before and after the upgrade
 * SQL. After the SQL, a positive flag hands off to doAfterExecuteSqlWithResult, which subclasses
 * can override. Each hook opens a new transaction, marks it for rollback on any exception and
 * closes it in finally.
 */
package kd.sit.itc.mservice.update;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.sit.sitbp.common.constants.SITBaseConstants;

/**
 * 升级数据过滤：根据 2022-11-28 批次的升级标记决定是否执行升级
 *
 */
public class UpgradeDataFilter1128Service implements IUpgradeService {
    /**
     * 查询数据升级表 t_itc_dataupgrade 中 20221128 批次的升级标记：大于0需要升级，等于0跳过，小于0表示异常
     */
    private long isNeedUpgrade(){
        //判断是否需要升级
        String jdgNeedUpgradeSql = "select fdataid from t_itc_dataupgrade where fbatchkey = ? and ftablename = ?";
        DataSet ds = null;
        // Defaults to 0, so a missing flag row is treated as "skip" by both hooks.
        long isNeedUpgrade = 0L;
        try{
            ds =
                    HRDBUtil.queryDataSet("UpgradeDataFilter1128Service.beforeExecuteSqlWithResult", SITBaseConstants.DB_ROUTE_SIT, jdgNeedUpgradeSql, new Object[]{"20221128", "isNeedUpgrade"});
            // Only the first matching row is read; any further rows with the same batch key are
            // ignored.
            if (ds.hasNext()) {
                Row row = ds.next();
                isNeedUpgrade = row.getLong("fdataid");
            }
        }finally {
            if(ds != null){
                ds.close();
            }
        }
        return isNeedUpgrade;
    }
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // Here the flag is read before the new transaction opens, while the after hook reads it
        // inside its transaction.
        long isNeedUpgrade = isNeedUpgrade();

        TXHandle txHandle = TX.requiresNew();
        try {
            UpgradeResult result = new UpgradeResult();
            // A negative flag throws inside the try, so the catch marks the transaction for
            // rollback before the exception propagates.
            if (isNeedUpgrade < 0) {
                String log = String.format("Error for isNeedUpgrade is %s", isNeedUpgrade);
                throw new KDBizException(log);
            }
            // On skip, the same message goes into both error info and log. A positive flag falls
            // through to the plain result, letting the upgrade SQL run.
            if (isNeedUpgrade == 0){
                String log = String.format("Skip for isNeedUpgrade is %s", isNeedUpgrade);
                result.setErrorInfo(log);
                result.setLog(log);
                return result;
            }
            return result;
        } catch (Exception e) {
            txHandle.markRollback();
            throw e;
        } finally {
            txHandle.close();
        }
    }



    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        final TXHandle txHandle = TX.requiresNew();
        try {
            long isNeedUpgrade = isNeedUpgrade();
            // Only a positive flag reaches the subclass hook; zero returns a skip result and a
            // negative value throws.
            if(isNeedUpgrade > 0){
                return doAfterExecuteSqlWithResult(ver, iteration, dbKey, sqlFileName);
            }else if(isNeedUpgrade == 0){
                UpgradeResult result = new UpgradeResult();
                String log = String.format("Skip for isNeedUpgrade is %s", isNeedUpgrade);
                result.setErrorInfo(log);
                result.setLog(log);
                return result;
            }else{
                throw new KDBizException(String.format("Error for isNeedUpgrade is %s", isNeedUpgrade));
            }

        } catch (Exception e) {
            txHandle.markRollback();
            throw e;
        } finally {
            txHandle.close();
        }
    }

    /**
     * Extension point for the real post-SQL work; this base version returns an empty result.
     */
    protected UpgradeResult doAfterExecuteSqlWithResult(String ver, String iteration, String dbKey,
                                                        String sqlFileName) {
        return new UpgradeResult();
    }
}
