/*
 * Runs after the upgrade SQL. It collects the fentryid values of tax periods from a filtered
 * period query and loads the t_itc_taxtask rows that belong to those periods. It then moves each
 * task's ftaxenddate and fdeclareenddate to the last second of their own day through
 * SitDateUtil.toLastSecond, in a single batch update. The task query runs inside the period
 * query's try block and is built from that query's results. Any exception is logged and rethrown
 * so the upgrade framework sees the failure.
 */
package kd.sit.itc.mservice.update;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.sit.sitbp.common.constants.SITConstants;
import kd.sit.sitbp.common.util.SITDbUtil;
import kd.sit.sitbp.common.util.SitDateUtil;

/**
 * 升级,将指定税款所属期下申报任务的税款所属期结束日和申报截止日更新为当天最后一秒
 */
public class TaxTaskUpgradeForPeriodService implements IUpgradeService {

    private static final Log LOGGER = LogFactory.getLog(TaxTaskUpgradeForPeriodService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        String taxPeriodSql = "select a.fentryid from t_sitbs_taxperiod a join t_sitbs_taxperiodprg b on a.fid = b.fid where b.fcountryid = 1000001 and b.fid != 1463640374944791552";
        // The IN list starts with 0 so the clause is valid SQL before any ids are appended, and
        // the loop below adds ", id" per period: periods 5 and 7 give "in (0, 5, 7)".
        StringBuilder taxTaskSql = new StringBuilder("select a.fid, a.ftaxenddate, a.fdeclareenddate from t_itc_taxtask a where ftaxperiodid in (0");

        String updateSql = "update t_itc_taxtask set ftaxenddate = ?, fdeclareenddate = ? where fid = ?";
        try (DataSet taxPeriodSet = SITDbUtil.queryDataSet("TaxTaskUpgradeForPeriodService1",
                SITConstants.SIT_ROUTE, taxPeriodSql)) {
            List<Long> taxPeriodList = Lists.newArrayListWithExpectedSize(100);
            while (taxPeriodSet.hasNext()) {
                Row row = taxPeriodSet.next();
                taxPeriodList.add(row.getLong("fentryid"));
            }
            // With no matching period there are no tasks to touch, so the method returns a default
            // result without running the task query.
            if (CollectionUtils.isEmpty(taxPeriodList)) {
                return new UpgradeResult();
            }
            for (Long taxPeriod : taxPeriodList) {
                taxTaskSql.append(", ").append(taxPeriod);
            }
            taxTaskSql.append(")");

            try (DataSet taxTaskSet = SITDbUtil.queryDataSet("TaxTaskUpgradeForPeriodService2",
                    SITConstants.SIT_ROUTE, taxTaskSql.toString())) {
                List<Object[]> param = Lists.newArrayListWithExpectedSize(100);
                while (taxTaskSet.hasNext()) {
                    // The array is added to the batch list before it is filled, which works
                    // because the list holds the reference. Its slot order must match updateSql's
                    // placeholders: tax end date, declare end date, then fid.
                    Object[] objects = new Object[3];
                    param.add(objects);
                    Row taxTask = taxTaskSet.next();
                    objects[0] = SitDateUtil.toLastSecond(taxTask.getDate("ftaxenddate"));
                    objects[1] = SitDateUtil.toLastSecond(taxTask.getDate("fdeclareenddate"));
                    objects[2] = taxTask.getLong("fid");
                }
                // The batch update is skipped when no task row was found.
                if (!CollectionUtils.isEmpty(param)) {
                    SITDbUtil.executeBatch(SITConstants.SIT_ROUTE, updateSql, param);
                }
            }
        } catch (Exception e) {
            LOGGER.error("TaxTaskUpgradeForPeriodService error", e);
            throw e;
        }
        return new UpgradeResult();
    }

}
