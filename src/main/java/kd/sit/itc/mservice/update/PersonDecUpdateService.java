/*
 * Backfills missing personal declaration records during an upgrade step, after the upgrade SQL has
 * run. doAfterExecuteSqlWithResult opens a new transaction and calls updataPersonDecInfo. That
 * method has selectData read the qualifying tax-basic rows into DOs, has getInsertParam turn each
 * DO into one parameter array with a freshly generated id, and sends them all in a single batch
 * through insertSQL. The parameter order built in getInsertParam must stay aligned with the column
 * list in insertSQL.
 */
package kd.sit.itc.mservice.update;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.UpgradeResult;
import kd.sit.itc.common.update.PersonDecUpdateDO;
import kd.sit.sitbp.common.constants.SITConstants;
import kd.sit.sitbp.common.util.SITDbUtil;

/**
 * 补全【个人报送记录表】数据：
 * 查询【自然人个税数据基础表】中申报状态为 '1'、变更类型为 '1','2','3' 且在【个人报送记录表】中尚无记录的数据，
 * 所属月取关联【个税任务表】的税款所属期（起），逐条插入【个人报送记录表】。
 */
public class PersonDecUpdateService extends UpgradeDataFilter1128Service {
    private static final Log LOGGER = LogFactory.getLog(PersonDecUpdateService.class);

    @Override
    public UpgradeResult doAfterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // requiresNew runs the backfill in its own transaction, so a failure part-way through the
        // batch is rolled back without touching any surrounding transaction.
        TXHandle tx = TX.requiresNew();
        try {
            updataPersonDecInfo();
        } catch (Exception ex) {
            // Marks the rollback before rethrowing; the finally block then closes the handle on
            // both the success and failure paths.
            tx.markRollback();
            throw ex;
        } finally {
            tx.close();
        }
        // The result is returned exactly as constructed, since nothing above sets any field on it.
        return result;
    }

    private void updataPersonDecInfo() {
        List<PersonDecUpdateDO> list = selectData();
        LOGGER.info("PersonDecUpdateService select data size:{}", list.size());
        // An empty query result skips id generation and the insert entirely.
        if (!CollectionUtils.isEmpty(list)) {
            List<Object[]> params = new ArrayList<>(list.size());
            getInsertParam(params, list);
            if (!CollectionUtils.isEmpty(params)) {
                SITDbUtil.executeBatch(SITConstants.SIT_ROUTE, insertSQL(), params);
            }
        }
    }

    private List<PersonDecUpdateDO> selectData() {
        List<PersonDecUpdateDO> result = new ArrayList<>(8);
        StringBuilder querySql = new StringBuilder();
        querySql.append(" select t1.fcreatorid,t1.fcreatetime,t1.fmodifierid,t1.fmodifytime, ");
        querySql.append("        t1.fchangetype,t2.ftaxstartdate,t1.fdeclarestatus, ");
        querySql.append("        t1.fpersonstatus,t1.ftaxfileid,t1.fid  ");
        querySql.append(" from t_itc_taxdatabasic t1 ");
        // Because this is a left join, a basic row whose task is missing still qualifies, and its
        // declare month is then taken from a null ftaxstartdate.
        querySql.append(" left join t_itc_taxtask t2  on t2.fid = t1.ftaxtaskid ");
        // Anti-join: the null check on t3 keeps only basic rows that have no record yet, so
        // running this again inserts nothing for rows already backfilled.
        querySql.append(" left join t_itc_perdeclrecord t3 on t3.ftaxdatabasicid = t1.fid ");
        querySql.append(" where t1.fdeclarestatus = '1' and t1.fchangetype in ('1','2','3') and t3.ftaxdatabasicid is null ");

        // try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet dataSet = SITDbUtil.queryDataSet("ItcTaxPerson", SITConstants.SIT_ROUTE, querySql.toString(), null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                PersonDecUpdateDO bean = new PersonDecUpdateDO();
                bean.setFcreatorid(row.getLong("fcreatorid"));
                bean.setFcreatetime(row.getDate("fcreatetime"));
                bean.setFmodifierid(row.getLong("fmodifierid"));
                bean.setFmodifytime(row.getDate("fmodifytime"));
                bean.setFchangetype(row.getString("fchangetype"));
                bean.setFdeclaremonth(row.getDate("ftaxstartdate"));
                bean.setFdeclarestatus(row.getString("fdeclarestatus"));
                bean.setFpersonstatus(row.getString("fpersonstatus"));
                bean.setFtaxfileid(row.getLong("ftaxfileid"));
                bean.setFtaxdatabasicid(row.getLong("fid"));
                result.add(bean);
            }
        }
        return result;
    }

    private String insertSQL() {
        StringBuilder insertSql = new StringBuilder();
        insertSql.append("insert into t_itc_perdeclrecord ");
        insertSql.append(" (fid,fcreatorid,fcreatetime,fmodifierid,fmodifytime, ");
        insertSql.append("  fdescription,fchangetype,fdeclaremonth,fdeclarestatus,fdeclareway,");
        insertSql.append("  fpersonstatus,ftaxfileid,ftaxdatabasicid) ");
        // Thirteen placeholders, filled positionally by the arrays from getInsertParam.
        insertSql.append("  values (?,?,?,?,?,?,?,?,?,?,?,?,?)");
        return insertSql.toString();
    }

    private void getInsertParam(List<Object[]> params, List<PersonDecUpdateDO> list) {
        // Allocates every id in one call, one per DO, and index walks them in list order; for
        // example, three DOs use ids[0], ids[1] and ids[2].
        long[] ids = DB.genLongIds("t_itc_perdeclrecord", list.size());
        int index = 0;
        for (PersonDecUpdateDO obj : list) {
            Object[] param = new Object[]{
                    ids[index],
                    obj.getFcreatorid(),
                    obj.getFcreatetime(),
                    obj.getFmodifierid(),
                    obj.getFmodifytime(),
                    " ",
                    obj.getFchangetype(),
                    obj.getFdeclaremonth(),
                    obj.getFdeclarestatus(),
                    "0",
                    obj.getFpersonstatus(),
                    obj.getFtaxfileid(),
                    obj.getFtaxdatabasicid()
            };
            index++;
            params.add(param);
        }
    }
}
