/*
 * Backfills t_itc_taxdatabasic rows for tax file and tax task pairs that lack one, in rounds of at
 * most 10000 rows. Each round runs querySql and turns every returned row into two rows: one
 * taxdatabasic insert and one t_itc_dataupgrade row that records the new id. It writes both
 * batches and then queries again. Pairs that already have a taxdatabasic row are skipped by the
 * query, so rows written in one round drop out of the next. The loop ends when a query returns
 * nothing or after 100 rounds.
 */
package kd.sit.itc.mservice.update;

import com.google.common.collect.Lists;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.service.upgrade.UpgradeResult;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.util.SITDbUtil;
import kd.sit.sitbp.common.util.SitDateUtil;

public class TaxDataBasicUpdateService extends UpgradeDataFilter1128Service {

    /**
     * Picks pairs where the file's fbsled is not before the period start, its fbsed is not after
     * the period end, and its tax unit is one of the task's unit entries. The left join with the
     * null check and the not exists clause drop pairs that already have a row, matched by file id
     * or by file boid. Both exists clauses keep only files and tasks that are recorded under the
     * upgrade batch.
     */
    private static final String querySql = "select TOP 10000 tit.fid as ftaxfileid, tit.fboid as ftaxfileboid,tit.fpersonid," +
            " tit2.fid as ftaxtaskid, tst.fperioddate, tit.ftaxunitid, tit.fdeclarestatus ,tit.forgid" +
            " from t_itc_taxfile tit join t_sitbs_taxperiod tst on tit.fbsled >= tst.fstartdate and tit.fbsed <= tst.fenddate" +
            " join t_sitbs_taxperiodprg tst2 on tst.fid = tst2.fid and tst2.fcountryid = 1000001" +
            " join t_itc_taxtask tit2 on tst.fentryid = tit2.ftaxperiodid" +
            " join t_itc_taxtaskunitentry tit3 on tit2.fid = tit3.fid and tit.ftaxunitid = tit3.ftaxunitid" +
            " left join t_itc_taxdatabasic titd on tit.fid = titd.ftaxfileid and tit2.fid = titd.ftaxtaskid" +
            " where tit.ftaxstatus = '1' and tit.fiscurrentversion = '0'" +
            " and tit.fstatus != 'E' and tst.fstatus != 'E' and tit2.fstatus != 'E'" +
            " and titd.fid is null " +
            "    and exists (select 1 from t_itc_dataupgrade du where du.fbatchkey = '20221128' and du.ftablename = 't_itc_taxfile' and du.fdataid = tit.fboid) " +
            "    and exists (select 1 from t_itc_dataupgrade du where du.fbatchkey = '20221128' and du.ftablename = 't_itc_taxtask' and du.fdataid = tit2.fid)" +
            "    and not exists (select 1 from t_itc_taxdatabasic tdb2 where tdb2.ftaxfileboid = tit.fboid and tdb2.ftaxtaskid = tit2.fid)";

    /**
     * The nineteen placeholders are filled, in this order, from the obj array built for each row.
     */
    private static final String insertSql = "insert into t_itc_taxdatabasic ( fid, fcreatorid, fmodifierid, fcreatetime" +
            ", fmodifytime, fyearmonth, ftaxfileid, fstatus, ftaxtaskid, ftaxunitid" +
            ", fbizstatus, ftaxpersonid, fdeclarestatus, fchangetype, fpreparestatus" +
            ", ftaxfileboid, fpersonstatus, frefoprecordid ,forgid ) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * Records each new taxdatabasic id under the same batch key that querySql's exists checks use.
     */
    private static final String insertRangeSql = "insert into t_itc_dataupgrade (fid, fbatchkey, ftablename, fdataid) values (?, '20221128', 't_itc_taxdatabasic', ?)";

    @Override
    public UpgradeResult doAfterExecuteSqlWithResult(String clientVersion, String upgradeScriptName, String busRuleClassName, String sqlScriptFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        DataSet dataSet = SITDbUtil.queryDataSet("TaxDataBasicUpdateService", SITBaseConstants.DB_ROUTE_SIT, querySql);
        DataSet copy = dataSet.copy();
        // The count is taken on a copy, which leaves dataSet itself unread for the row loop below.
        int rowCount = copy.count("ftaxfileid", false);
        Timestamp nowDate = new Timestamp(System.currentTimeMillis());
        // Caps the run at 100 rounds, so one call writes at most 100 × 10000 taxdatabasic rows.
        int countTime = 100;
        while (rowCount > 0 && countTime > 0) {
            // Exactly rowCount ids are generated. The inner loop uses one id per row, so it relies on
            // the row count matching the count taken from the copy.
            long[] ids = generateIds(rowCount);
            int idsPoint = 0;
            List<Object[]> insertBatchData = Lists.newArrayListWithCapacity(ids.length);
            List<Object[]> rangeData = Lists.newArrayListWithCapacity(ids.length);
            try {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Date fperioddate = row.getDate("fperioddate");
                    Object[] obj = new Object[19];
                    insertBatchData.add(obj);
                    obj[0] = ids[idsPoint];
                    obj[1] = 1L;
                    obj[2] = 1L;
                    obj[3] = nowDate;
                    obj[4] = nowDate;
                    // fyearmonth is taken from the period date of the matched tax period.
                    obj[5] = SitDateUtil.toYearMonth(fperioddate);
                    obj[6] = row.getLong("ftaxfileid");
                    obj[7] = "C";
                    obj[8] = row.getLong("ftaxtaskid");
                    obj[9] = row.getLong("ftaxunitid");
                    obj[10] = "0";
                    obj[11] = row.getLong("fpersonid");
                    obj[12] = row.getString("fdeclarestatus");
                    obj[13] = " ";
                    obj[14] = " ";
                    obj[15] = row.getLong("ftaxfileboid");
                    obj[16] = "1";
                    obj[17] = 1012L;
                    obj[18] = row.getLong("forgid");
                    Object[] rObj = new Object[2];
                    rangeData.add(rObj);
                    // The dataupgrade row's own id is the new id minus a fixed offset, while
                    // fdataid holds the new id itself.
                    rObj[0] = ids[idsPoint] - 1100000000000000000L;
                    rObj[1] = ids[idsPoint];
                    idsPoint++;
                }
                // Both lists hold one entry per row, in the same order, and the taxdatabasic batch
                // is written first.
                SITDbUtil.executeBatch(SITBaseConstants.DB_ROUTE_SIT, insertSql, insertBatchData);
                SITDbUtil.executeBatch(SITBaseConstants.DB_ROUTE_SIT, insertRangeSql, rangeData);
            } finally {
                dataSet.close();
                copy.close();
            }
            // Re-queries after the writes: rows just inserted now fail the left join and not
            // exists checks, so only pairs still missing a row come back.
            dataSet = SITDbUtil.queryDataSet("TaxDataBasicUpdateService", SITBaseConstants.DB_ROUTE_SIT, querySql);
            copy = dataSet.copy();
            rowCount = copy.count("ftaxfileid", false);
            countTime--;
        }
        // Closes the pair opened by the last query, which is either the first query (when it
        // returned no rows) or the one at the end of the final round.
        dataSet.close();
        copy.close();
        return upgradeResult;
    }

    private long[] generateIds(int count) {
        return DB.genLongIds("t_itc_taxdatabasic", count);
    }

}
