/*
 * Decides, before the upgrade SQL, whether this batch's data needs upgrading, and stores the
 * answer as the t_itc_dataupgrade flag row that the filter service reads. Three probe queries
 * check in turn for tax files with an empty fboid, basic tax data whose ftaxfileboid is empty or
 * equals ftaxfileid, and raw basic data joined to a tax file through fboid. The first probe that
 * finds a row skips the rest. When an upgrade is needed, encrypted key fields abort the step. In
 * every case the finally block rewrites the flag row with the value collected in errorParams.
 */
package kd.sit.itc.mservice.update;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.sit.sitbp.business.upgrade.TaxDataUpgradeHelper;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.util.BaseResult;

/**
 * 升级数据范围：判断 2022-11-28 批次数据是否需要升级，并记录升级标记
 *
 */
public class UpgradeDataRange1128Service implements IUpgradeService {

    /**
     * Runs one query in its own new transaction and returns the named column of the first row, or
     * null when there is no row. It closes both the transaction and the dataset on every path.
     */
    private Long queryOneId(String sql, Object[] params, String colName){
        TXHandle txHandle = null;
        DataSet ds = null;
        try{
            txHandle = TX.requiresNew();
            ds = HRDBUtil.queryDataSet("UpgradeDataRange1128Service.beforeExecuteSqlWithResult", SITBaseConstants.DB_ROUTE_SIT, sql, params);
            Long id = null;
            if(ds.hasNext()){
                Row row = ds.next();
                id = row.getLong(colName);
            }
            return id;
        }finally {
            if(txHandle != null){
                txHandle.close();
            }
            if(ds != null){
                ds.close();
            }
        }
    }

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        String errorMsgSql = "insert into t_itc_dataupgrade(fid,fbatchkey,ftablename,fdataid)values(?,?,?,?)";
        // Doubles as the flag row to insert, with a fixed fid and index 3 as fdataid. It starts at
        // 0, meaning no upgrade, and the code below raises it to 1 or lowers it to -1 before the
        // finally block writes it.
        Object[] errorParams = new Object[]{20221128L, "20221128", "isNeedUpgrade", 0L};
        TXHandle txHandle = TX.requiresNew();
        try {
            UpgradeResult result = new UpgradeResult();
            boolean isNeedUpgrade = false;
            // 判断 t_itc_taxfile 是否需要升级
            {
                String jdgTaxFileNeedUpgradeSql = "select top 1 fid from t_itc_taxfile where fboid is null or fboid = 0";
                Long id = queryOneId(jdgTaxFileNeedUpgradeSql, new Object[0], "fid");
                // A null or zero id counts as "no row needing upgrade"; only a real id sets the
                // flag.
                if(id == null || id == 0){

                }else{
                    isNeedUpgrade = true;
                }
            }
            // 判断 t_itc_taxdatabasic 是否需要升级
            if(!isNeedUpgrade){
                String jdgTaxDataBasicNeedUpgradeSql = "select top 1 a.fid from t_itc_taxdatabasic a where a.ftaxfileboid is null or a.ftaxfileboid = 0 or a.ftaxfileid = a.ftaxfileboid";
                Long id = queryOneId(jdgTaxDataBasicNeedUpgradeSql, new Object[0], "fid");
                if(id == null || id == 0){

                }else{
                    isNeedUpgrade = true;
                }
            }
            // 判断 t_itc_taxrawdatabasic 是否需要升级
            if(!isNeedUpgrade){
                String jdgTaxRawDataBasicNeedUpgradeSql = "select top 1 a.fid from t_itc_taxrawdatabasic a join t_itc_taxfile b on a.ftaxfileid = b.fboid";
                Long id = queryOneId(jdgTaxRawDataBasicNeedUpgradeSql, new Object[0], "fid");
                if(id == null || id == 0){

                }else{
                    isNeedUpgrade = true;
                }
            }
            // No probe matched. The flag stays 0 and the result reports success, so the filter
            // service later skips.
            if(!isNeedUpgrade){
                result.setLog("isNeedUpgrade = false");
                result.setSuccess(true);
                return result;
            }

            // Set before the encryption check so that a normal return records 1 and lets the
            // filter service run the upgrade.
            errorParams[3] = 1L;
            //  查询有关键信息字段是否被加密了
            BaseResult<Set<String>> encryptedKeyFields = TaxDataUpgradeHelper.checkEncryptFields();
            // A successful check result is the blocking case: key fields are encrypted. The flag
            // becomes -1 before the throw, so the finally block records it and the filter service
            // then fails too.
            if (encryptedKeyFields.isSuccess()) {
                errorParams[3] = -1L;
                throw new KDBizException(
                        "Key Field was encrypted when data upgrade of 2022-11-28 " + encryptedKeyFields.getMessage() + ":" + encryptedKeyFields.getData());
            }
            return result;
        } catch (Exception e) {
            txHandle.markRollback();
            throw e;
        } finally {
            txHandle.close();
            // This runs on every path, including exceptions, after the transaction is closed, so
            // a rollback does not undo it and the flag row always reflects this run. The delete
            // comes before the insert because the fixed id would otherwise collide.
            HRDBUtil.execute(SITBaseConstants.DB_ROUTE_SIT, "delete from t_itc_dataupgrade where fid = ?", new Object[]{20221128L});
            HRDBUtil.execute(SITBaseConstants.DB_ROUTE_SIT, errorMsgSql, errorParams);
        }
    }
}
