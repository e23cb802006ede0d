/*
 * Runs before the upgrade's SQL, once the superclass check succeeds, and rewrites the earliest
 * period of each upgraded tax file. querySql takes t_itc_taxdatabasic rows logged in
 * t_itc_dataupgrade for this upgrade batch and not in status E. For each FTAXFILEBOID it finds the
 * earliest FYEARMONTH, then returns every row of that tax file in that month, whatever its status.
 * beforeExecuteSqlWithResult streams those ids in groups, and update applies updateSql to each
 * group in its own new transaction.
 */
package kd.sit.itc.mservice.update;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.UpgradeResult;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.sit.sitbp.common.constants.SITBaseConstants;

public class TaxDataBasicOther2UpdateService extends UpgradeDataFilter1128Service{


    private static final Log LOG = LogFactory.getLog(TaxDataBasicOther2UpdateService.class);

    private static final String querySql = "select fid from t_itc_taxdatabasic t2 join ( select t3.ftaxfileboid, min(t3.fyearmonth) fyearmonth "
            + "from t_itc_taxdatabasic t3  where exists (select 1 from t_itc_dataupgrade du where du.fbatchkey = '20221128' "
            + "and du.ftablename = 't_itc_taxdatabasic' and du.fdataid = t3.fid)  and t3.fstatus != 'E' group by ftaxfileboid) tit "
            + " on t2.ftaxfileboid = tit.ftaxfileboid and t2.fyearmonth = tit.fyearmonth";

    /**
     * Sets change type and person status to 1 and copies the declare status from the tax file. It
     * touches only rows whose change type is 0, 3, blank or null and whose tax file has FTAXSTATUS
     * 1. The IN list opens with 0, so update only appends one ",?" per id and the closing bracket.
     */
    private static final String updateSql = "update t_itc_taxdatabasic t2 set fchangetype = '1', fpersonstatus = '1', fdeclarestatus = ( select fdeclarestatus "
            + "from t_itc_taxfile tit where t2.ftaxfileid = tit.fid ) where "
            + "(fchangetype = '0' or fchangetype = '3' or fchangetype = ' ' or fchangetype is null) and "
            + "exists (select 1 from t_itc_taxfile tit where tit.ftaxstatus = '1' and t2.ftaxfileid = tit.fid) "
            + "and fid in (0";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // 成功失败标识
        UpgradeResult result = super.beforeExecuteSqlWithResult(ver, iteration, dbKey, sqlFileName);
        TXHandle txHandle = TX.requiresNew();
        try{
            // A failed superclass result is returned unchanged, before any query runs.
            if (!result.isSuccess()) {
                return result;
            }

            // With the leading 0 of updateSql, a full batch binds 999 ids and the IN list holds
            // 1000 items, the most some databases allow.
            final int batchSize = 999;
            DataSet rows = HRDBUtil.queryDataSet("TaxDataBasicOther2UpdateService.beforeExecuteSqlWithResult",
                    SITBaseConstants.DB_ROUTE_SIT, querySql, new Object[0]);
            try {
                List<Long> ids = Lists.newArrayListWithExpectedSize(batchSize);
                while (rows.hasNext()) {
                    ids.add(rows.next().getLong("fid"));
                    // The list is cleared inside update() after it runs, so batches stay at 999 ids.
                    if (ids.size() >= batchSize) {
                        update(ids);
                    }
                }
                // Flushes the remainder. If the count was a multiple of 999, the list is empty and
                // update returns at once.
                update(ids);
            } finally {
                rows.close();
            }
        }catch (Exception e){
            txHandle.markRollback();
            throw e;
        }finally {
            txHandle.close();
        }

        return result;
    }

    /**
     * Logs the group, binds each id to one appended placeholder, runs the statement in a new
     * transaction, and clears the list so the caller can refill it. An empty list writes nothing,
     * and a failure marks the rollback and rethrows.
     */
    public void update(List<Long> ids) {
        TXHandle txHandle = TX.requiresNew();
        try {
            LOG.info("TaxDataBasicOther2UpdateService {}", ids);
            if (CollectionUtils.isEmpty(ids)) {
                return;
            }
            StringBuilder query = new StringBuilder(updateSql);
            for (Long ignored : ids) {
                query.append(",?");
            }
            query.append(')');
            HRDBUtil.execute(SITBaseConstants.DB_ROUTE_SIT, query.toString(), ids.toArray(new Long[0]));
            ids.clear();
        }catch (Exception e){
            txHandle.markRollback();
            throw e;
        }finally {
            txHandle.close();
        }
    }
}
