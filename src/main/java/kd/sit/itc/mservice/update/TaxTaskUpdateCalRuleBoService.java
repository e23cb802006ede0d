/*
 * Fills fcalruleboid on tax task category entries with the fboid of the calculation rule that each
 * entry's fcalruleid points to. It counts the entries first and skips the update when the table is
 * empty.
 */
package kd.sit.itc.mservice.update;

import kd.bos.algo.DataSet;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.sit.sitbp.common.constants.SITConstants;
import kd.sit.sitbp.common.util.SITDbUtil;

public class TaxTaskUpdateCalRuleBoService implements IUpgradeService {

    private static final Log LOGGER = LogFactory.getLog(TaxTaskUpdateCalRuleBoService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String clientVersion, String upgradeScriptName, String busRuleClassName, String sqlScriptFileName) {
        LOGGER.info("TaxTaskUpdateCalRuleBoTask execute ");
        String selectSql = "SELECT fentryid FROM t_itc_taxtaskcatgentry";
        // Touches only entries whose rule still exists and whose fcalruleboid is null or 0, so a
        // repeat run leaves filled entries unchanged.
        String sql = "UPDATE t_itc_taxtaskcatgentry t1 set fcalruleboid = (SELECT t2.fboid FROM t_sitbs_calrule t2 WHERE t2.fid = t1.fcalruleid) WHERE (fcalruleid in (SELECT t3.fid FROM t_sitbs_calrule t3)) and (fcalruleboid IS NULL OR fcalruleboid = 0)";
        // try-with-resources closes the data set on every exit, including the early return.
        try(DataSet dataSet = SITDbUtil.queryDataSet("TaxTaskUpdateCalRuleBoService1", SITConstants.SIT_ROUTE, selectSql)){
            int count = dataSet.count("fentryid", false);
            if (count == 0) {
                return new UpgradeResult();
            }
            SITDbUtil.execute(SITConstants.SIT_ROUTE, sql, null);
            LOGGER.info("TaxTaskUpdateCalRuleBoTask end ");
        } catch (Exception e) {
            // Logs and rethrows so the failure reaches the upgrade run.
            LOGGER.error("TaxTaskUpdateCalRuleBoTask error", e);
            throw e;
        }
        return new UpgradeResult();
    }
}
