/*
 * Rewrites the import templates of the itc_taxfilebill business object in the sys database. Every
 * entry with field key person is renamed to personnumber, and a new personname entry is added
 * directly after it. One pass over the person entries collects the renames, the inserts and, for
 * each template, the person entry's sequence. getUpdateEntityE then uses those sequences to move
 * later entries down one place. All three batches are written in one new transaction, which is
 * rolled back and rethrown on any error; nothing is written when no template has a person entry.
 */
package kd.sit.itc.mservice.update;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.sit.sitbp.common.util.SITDbUtil;

public class TaxFileImportTplUpgrade1230Service implements IUpgradeService {

    private static final Log LOGGER = LogFactory.getLog(TaxFileImportTplUpgrade1230Service.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String clientVersion, String upgradeScriptName, String busRuleClassName, String sqlScriptFileName) {
        DataSet dataSet = null;
        try {
            // Reads only entries whose ffieldkey is person, across every template bound to
            // itc_taxfilebill.
            String sql = " select fid, fentryid, fparententryid, fseq, ffieldkey, fimportprop, fexportprop, fisimport from t_bas_importtemplateentry where fid  in (select fid from t_bas_importtemplate where fbizobject = 'itc_taxfilebill') " +
                    " and ffieldkey = 'person' ";
            dataSet = DB.queryDataSet("TaxFileImportTplUpgrade1230Service", new DBRoute("sys"), sql, new Object[0]);
            List<Object[]> insertList = Lists.newArrayListWithExpectedSize(10);
            List<Object[]> update1List = Lists.newArrayListWithExpectedSize(10);
            // Maps each template fid to its person entry's fseq; if a template has more than one
            // person entry, the last row read wins.
            HashMap<Long, Integer> entryIdSeq = Maps.newHashMapWithExpectedSize(16);
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                getInsertAndUpdateList(row, insertList, update1List, entryIdSeq);
            }
            // An empty map would leave getUpdateEntityE with an IN list holding one placeholder
            // but no value, so the method returns here instead.
            if (CollectionUtils.isEmpty(entryIdSeq)) {
                return new UpgradeResult();
            }
            List<Object[]> updateE = Lists.newArrayListWithExpectedSize(100);
            // Runs before the insert, so only existing entries are shifted and the new personname
            // row keeps seq + 1.
            getUpdateEntityE(entryIdSeq, updateE);
            TXHandle txHandle = TX.requiresNew();
            try {
                LOGGER.info("afterExecuteSqlWithResult {}", entryIdSeq.keySet().toString());
                if (!CollectionUtils.isEmpty(insertList)) {
                    DB.executeBatch(new DBRoute("sys"), "insert into t_bas_importtemplateentry (fid, fentryid, fparententryid, fseq, ffieldkey,fisimport,fisfield,fimportprop,fexportprop,fmustinput) values (?,?,?,?,?,?,?,?,?,?)", insertList);
                }
                if (!CollectionUtils.isEmpty(update1List)) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("update t_bas_importtemplateentry ");
                    sb.append(" set ffieldkey = ? , fimportprop = ?, fexportprop = ? ");
                    sb.append(" where fentryid = ? ");
                    SITDbUtil.executeBatch(new DBRoute("sys"), sb.toString(), update1List);
                }
                if (!CollectionUtils.isEmpty(updateE)) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("update t_bas_importtemplateentry ");
                    sb.append(" set fseq = ? ");
                    sb.append(" where fentryid = ? ");
                    SITDbUtil.executeBatch(new DBRoute("sys"), sb.toString(), updateE);
                }
            } catch (Exception e) {
                // Marking rollback means none of the three batches stays when one of them fails;
                // the finally block then ends the transaction.
                txHandle.markRollback();
                throw e;
            } finally {
                txHandle.close();
            }
        } catch (Exception e) {
            // Logs and rethrows so the upgrade run sees the failure; the finally block still
            // closes dataSet, including on the early return.
            LOGGER.error("afterExecuteSqlWithResult error,", e);
            throw e;
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return new UpgradeResult();
    }

    /**
     * Collects the fseq updates that make room for the inserted personname entry. It queries all
     * entries of the templates in entryIdSeq, using one placeholder per template fid. For each
     * entry whose fseq is greater than its template's person sequence, it adds the pair fseq + 1
     * and fentryid. Example: with person at 3 and entries at 4 and 5, the updates give 5 and 6,
     * which frees 4 for personname; the person entry itself does not move.
     */
    private void getUpdateEntityE(HashMap<Long, Integer> entryIdSeq, List<Object[]> updateE) {
        StringBuilder querySql = new StringBuilder();
        querySql.append(" select fid, fentryid, fseq from t_bas_importtemplateentry where ");
        querySql.append(" fid in (?");
        for (int i = 1; i < entryIdSeq.keySet().size(); i++) {
            querySql.append(", ?");
        }
        querySql.append(" ) ");
        Set<Long> fids = entryIdSeq.keySet();
        DataSet dataSet = null;
        try {
            dataSet = DB.queryDataSet("TaxFileImportTplUpgrade1230Service", new DBRoute("sys"), querySql.toString(), fids.toArray(new Long[0]));
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Integer seq = row.getInteger("fseq");
                Long fid = row.getLong("fid");
                if (entryIdSeq.get(fid) < seq) {
                    Object[] obj = new Object[]{seq + 1, row.getLong("fentryid")};
                    updateE.add(obj);
                }
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    /**
     * 收集需要insert和update的导入模板分录数据
     */
    private void getInsertAndUpdateList(Row row, List<Object[]> insertList, List<Object[]> updateList, HashMap<Long, Integer> entryIdSeq) {
        Integer seq = row.getInteger("fseq");
        Long entryId = row.getLong("fentryid");
        Long fid = row.getLong("fid");
        Long fparentid = row.getLong("fparententryid");
        String fisimport = row.getString("fisimport");
        // Stores the person entry's sequence for its template, which getUpdateEntityE reads later.
        entryIdSeq.put(fid, seq);
        // person字段改为personnumber
        Object[] ulist = new Object[]{"personnumber", " ", " ", entryId};
        updateList.add(ulist);
        // --- add row
        Object[] insertObj = new Object[10];
        insertObj[0] = fid;
        // The new entry gets a fresh global id, shares the person entry's template fid and parent
        // entry, sits at seq + 1 and copies its fisimport value.
        insertObj[1] = DB.genGlobalLongId();
        insertObj[2] = fparentid;
        insertObj[3] = seq + 1;
        insertObj[4] = "personname";
        insertObj[5] = fisimport;
        insertObj[6] = "1";
        insertObj[7] = " ";
        insertObj[8] = " ";
        insertObj[9] = "0";
        insertList.add(insertObj);
    }
}
