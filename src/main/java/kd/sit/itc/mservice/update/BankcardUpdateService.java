/*
 * A data-upgrade step that links rows of t_itc_bankcard to employee bank cards in
 * t_hrpi_perbankcard on the hr route, then versions the t_itc_bankcard rows whose fboid is unset.
 * doAfterExecuteSqlWithResult calls updataBankcardInfo, which first runs upDateBankCardField to
 * fill fperbankcardid and fperbankcardboid by matching current hr cards on person, bank and card
 * number. Cards with no match go to geneHrpiDataAndUpdateBank, which inserts a new current row and
 * history row in t_hrpi_perbankcard and links the card to that pair. Only after that are the rows
 * with unset fboid read and handed to SubCardUpdateServiceHelper, whose update and insert rows are
 * written back in a batch. Each write phase runs under its own TX.requiresNew handle, which is
 * marked for rollback when an exception occurs, and the exception is rethrown.
 */
package kd.sit.itc.mservice.update;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.UpgradeResult;
import kd.sit.itc.common.update.BankcardDO;
import kd.sit.itc.common.update.SubCardUpdateServiceHelper;
import kd.sit.sitbp.common.constants.SITConstants;
import kd.sit.sitbp.common.util.SITDbUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 更新subcard, 升级子卡与升级完的附表数据关联
 */
@SuppressWarnings({"squid:S2276", "squid:S1192"})
public class BankcardUpdateService extends UpgradeDataFilter1128Service {

    private static final Log LOGGER = LogFactory.getLog(BankcardUpdateService.class);

    // Holds the same 31 columns as columns plus the ten id and version fields (fid, fstatus,
    // fmasterid, fboid, fiscurrentversion, fdatastatus, fsourcevid, fhisversion,
    // fchangedescription, fismodify), all with the t1 alias used by the select in
    // updataBankcardInfo.
    private String allColumns = "t1.fid,t1.fnumber,t1.fcreatorid,t1.fcreatetime"
            + ",t1.fmodifierid,t1.fmodifytime,t1.fenable,t1.findex"
            + ",t1.fstatus,t1.fdisablerid,t1.fbankcardstatus,t1.fdisabledate"
            + ",t1.fissyspreset,t1.fmasterid,t1.fbsed,t1.fbsled"
            + ",t1.fname,t1.fsimplename,t1.fdescription,t1.fbebankid"
            + ",t1.fprovinceid,t1.ftaxfileid,t1.fboid,t1.fiscurrentversion"
            + ",t1.fdatastatus,t1.fsourcevid,t1.fhisversion,t1.fchangedescription"
            + ",t1.fperbankcardid,t1.fperbankcardboid,t1.fismodify";

    // Shared by the helper call and by the insert in updataBankcardInfo, which appends the ten
    // version columns after these 21. The values in each insert row must follow this order
    // followed by those ten.
    private String columns = "fnumber,fcreatorid,fcreatetime"
            + ",fmodifierid,fmodifytime,fenable,findex"
            + ",fdisablerid,fdisabledate,fissyspreset,fbsed,fbsled"
            + ",fname,fsimplename,fdescription,fbebankid"
            + ",fprovinceid,fbankcardstatus,ftaxfileid,fperbankcardid,fperbankcardboid";


    /**
     * @description: 重写此方法，返回结果。
     */
    @Override
    public UpgradeResult doAfterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // The result is returned without being filled in. A failure in either update step surfaces
        // as a thrown exception and not through this object.
        UpgradeResult result = new UpgradeResult();
        updataBankcardInfo();
        return result;
    }

    private void updataBankcardInfo() {

        // This runs and closes its own transaction before the select below, so that select already
        // reads the fperbankcardid and fperbankcardboid values set here, which columns carries
        // into the inserted rows.
        upDateBankCardField();

        StringBuilder selectSql = new StringBuilder();
        selectSql.append(" select distinct ").append(allColumns);
        // Only rows whose fboid is null or 0 are picked up, so rows that already have a fboid are
        // left alone.
        selectSql.append(" from t_itc_bankcard t1 where t1.fboid is null or t1.fboid = 0 ");

        // A null data set means the query found no rows, and nothing is written.
        try (DataSet dataSet = queryData(SITConstants.SIT_ROUTE, selectSql.toString(), null);) {
            if (dataSet != null) {
                List<Object[]> updateParams = new ArrayList<>(100);
                List<Object[]> insertparams = new ArrayList<>(100);
                // The helper fills both lists from the data set. Each update row must bind the
                // nine placeholders of the update below, and each insert row must bind the 31
                // insert columns in their listed order.
                SubCardUpdateServiceHelper.geneInsertParams(dataSet, updateParams, insertparams, "t_itc_bankcard", columns);
                // Both batches share this one transaction, so a failed insert also rolls back the
                // updates made before it.
                TXHandle tx = TX.requiresNew();
                try {
                    if (!CollectionUtils.isEmpty(updateParams)) {
                        LOGGER.info("BankcardUpdateService update t_itc_bankcard old not histime size {}", updateParams.size());

                        StringBuilder updateSql = new StringBuilder();
                        updateSql.append("UPDATE t_itc_bankcard ");
                        // The parameter order is fboid, fiscurrentversion, fdatastatus,
                        // fsourcevid, fhisversion, fismodify, fchangedescription and fstatus, with
                        // fid last for the WHERE clause.
                        updateSql.append(" SET fboid = ? ,fiscurrentversion = ?, fdatastatus = ?,fsourcevid = ?,fhisversion = ?,fismodify = ?,fchangedescription = ?,fstatus = ? ");
                        updateSql.append(" WHERE fid = ? ");
                        SITDbUtil.executeBatch(SITConstants.SIT_ROUTE, updateSql.toString(), updateParams);
                    }

                    if (!CollectionUtils.isEmpty(insertparams)) {
                        LOGGER.info("BankcardUpdateService insert t_itc_bankcard new not histime  size {}", insertparams.size());

                        StringBuilder insertSql = new StringBuilder();
                        insertSql.append(" insert into t_itc_bankcard ");
                        insertSql.append(" ( ").append(columns);
                        insertSql.append("  ,fid,fstatus,fmasterid,fboid,fiscurrentversion,fdatastatus,fsourcevid,fchangedescription,fhisversion,fismodify ) ");
                        insertSql.append(" values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ");
                        SITDbUtil.executeBatch(SITConstants.SIT_ROUTE, insertSql.toString(), insertparams);
                    }
                } catch (Exception ex) {
                    tx.markRollback();
                    throw ex;
                } finally {
                    tx.close();
                }
            }
        }

    }

    /**
     * 本次, 更新下fperbankcardboid, fperbankcardid
     */
    private void upDateBankCardField() {
        // All of this method's reads and its direct update run in this handle. The inserts and
        // updates made through geneHrpiDataAndUpdateBank open handles of their own.
        TXHandle tx = TX.requiresNew();
        try {
            // 获取薪酬银行卡基础数据
            StringBuilder selectSql = new StringBuilder();
            selectSql.append("  select distinct t2.fpersonid,t3.fname,t1.fid,t1.fnumber,t1.fbebankid ");
            selectSql.append("     from t_itc_bankcard t1,t_itc_taxfile t2,t_itc_bankcard_l t3");
            // The person comes from the joined tax file and the name from the zh_CN row of
            // t_itc_bankcard_l, so a card that lacks either one is not selected.
            selectSql.append("  where t1.ftaxfileid = t2.fid and t1.fid = t3.fid and t3.flocaleid = 'zh_CN'   ");
            // Only cards that have no perbankcard link yet but do have a bank are candidates.
            selectSql.append("     and (t1.fperbankcardboid is null or t1.fperbankcardboid = 0 ) and (t1.fperbankcardid is null or t1.fperbankcardid = 0) ");
            selectSql.append("     and t1.fbebankid is not null and t1.fbebankid <> 0 ");

            List<BankcardDO> itcList = null;
            try (DataSet itcDataSet = SITDbUtil.queryDataSet("ItcBankcard", SITConstants.SIT_ROUTE, selectSql.toString(), null);) {
                while (itcDataSet.hasNext()) {
                    Row row = itcDataSet.next();
                    long fpersonid = row.getLong("fpersonid");
                    String fnumber = row.getString("fnumber");
                    long fbebankid = row.getLong("fbebankid");
                    // Rows with no person, no bank or a blank number are dropped here, so they
                    // stay unlinked.
                    if (fpersonid != 0 && fbebankid != 0 && StringUtils.isNotBlank(fnumber)) {
                        BankcardDO bean = new BankcardDO();
                        bean.setFid(row.getLong("fid"));
                        bean.setFname(row.getString("fname"));
                        bean.setFpersonid(fpersonid);
                        // The trimmed number is used both as a bound query parameter and as the
                        // equality key in getUpdataParams, so hr numbers must match it after
                        // trimming.
                        bean.setFnumber(fnumber.trim());
                        bean.setFbebankid(fbebankid);
                        if (itcList == null) {
                            itcList = new ArrayList<>(32);
                        }
                        itcList.add(bean);
                    }
                }
            }

            // itcList is created only when a row is added, so a non-null list is never empty and
            // the IN lists below never come out as an empty "in()".
            if (itcList != null) {
                List<String> fnumbers = new ArrayList<>(itcList.size());
                List<Long> fpersonids = new ArrayList<>(itcList.size());
                List<Long> fbebankid = new ArrayList<>(itcList.size());
                itcList.stream().forEach(obj -> {
                    fnumbers.add(obj.getFnumber());
                    fpersonids.add(obj.getFpersonid());
                    fbebankid.add(obj.getFbebankid());
                });

                // 获取人员信息采集--员工薪酬银行卡数据
                StringBuilder hrpiSql = new StringBuilder();
                hrpiSql.append(" select distinct fboid,fid,fsourcevid,fpersonid,fbankdepositid,fbankcardnum ");
                hrpiSql.append("   from t_hrpi_perbankcard ");
                hrpiSql.append(" where fpersonid in( ");
                // The ids are longs and are joined straight into the SQL. Duplicates from several
                // cards of one person only repeat values in the list.
                hrpiSql.append(Joiner.on(",").join(fpersonids)).append(')');
                hrpiSql.append("   and fbankdepositid in( ");
                hrpiSql.append(Joiner.on(",").join(fbebankid)).append(')');
                hrpiSql.append("   and fbankcardnum in( ");
                // Card numbers are bound: one placeholder per entry of fnumbers, filled in the
                // same order by fnumbers.toArray(). For example, three cards give "in(?,?,?)".
                hrpiSql.append(Joiner.on(",").join(Collections.nCopies(fnumbers.size(), "?"))).append(")");
                // The three IN filters are independent, so a returned row may combine one card's
                // person with another card's number. The exact triple is checked afterwards in
                // getUpdataParams.
                hrpiSql.append("   and fiscurrentversion = '1' ");
                List<BankcardDO> hrpiList = null;
                try (DataSet hrpiDataSet = SITDbUtil.queryDataSet("ItcBankcard", new DBRoute("hr"), hrpiSql.toString(), fnumbers.toArray())) {
                    while (hrpiDataSet.hasNext()) {
                        Row row = hrpiDataSet.next();
                        BankcardDO bean = new BankcardDO();
                        bean.setFid(row.getLong("fid"));
                        bean.setFsourcevid(row.getLong("fsourcevid"));
                        bean.setFpersonid(row.getLong("fpersonid"));
                        bean.setFbankdepositid(row.getLong("fbankdepositid"));
                        bean.setFbankcardnum(row.getString("fbankcardnum"));
                        if (hrpiList == null) {
                            hrpiList = new ArrayList<>(32);
                        }
                        hrpiList.add(bean);
                    }
                }

                // When the hr query returns no row at all, every candidate goes straight to
                // generation. Otherwise getUpdataParams sends only the unmatched ones there.
                if (hrpiList != null) {
                    List<Object[]> updateParams = new ArrayList<>(hrpiList.size());
                    // Any unmatched cards are generated and linked inside this call, before the
                    // batch below runs. The two sets of fids do not overlap because a card is
                    // either matched or not.
                    getUpdataParams(itcList, hrpiList, updateParams);
                    if (!CollectionUtils.isEmpty(updateParams)) {
                        StringBuilder updateSql = new StringBuilder();
                        updateSql.append("UPDATE t_itc_bankcard ");
                        updateSql.append(" SET fperbankcardid = ? ,fperbankcardboid = ? ");
                        updateSql.append(" WHERE fid = ? ");
                        SITDbUtil.executeBatch(SITConstants.SIT_ROUTE, updateSql.toString(), updateParams);
                    }
                } else {
                    // --根据map对不上的, 更新人员信息采集表, 同时更新所得税银行卡数据
                    geneHrpiDataAndUpdateBank(itcList);
                }
            }

        } catch (Exception e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.close();
        }
    }

    // This is a nested scan of every candidate against every hr row. A candidate matches only when
    // person, bank and non-blank card number are all equal.
    private void getUpdataParams(List<BankcardDO> itcList, List<BankcardDO> hrpiList, List<Object[]> updateParams) {
        List<BankcardDO> needGeneList = null;
        for (BankcardDO upObj : itcList) {
            long ufpersonid = upObj.getFpersonid();
            long fbebankid = upObj.getFbebankid();
            String fnumber = upObj.getFnumber();
            Boolean idMatch = Boolean.FALSE;
            for (BankcardDO hrpiObj : hrpiList) {
                long fpersonid = hrpiObj.getFpersonid();
                long fbankdepositid = hrpiObj.getFbankdepositid();
                String fbankcardnum = hrpiObj.getFbankcardnum();
                if (fpersonid == ufpersonid && fbankdepositid == fbebankid
                        && StringUtils.isNotBlank(fnumber)
                        && StringUtils.isNotBlank(fbankcardnum)
                        && fnumber.equals(fbankcardnum)) {
                    // fperbankcardid takes the hr row's fid and fperbankcardboid takes its
                    // fsourcevid. If several hr rows match, several updates for the same card fid
                    // are queued.
                    Object[] param = {hrpiObj.getFid(), hrpiObj.getFsourcevid(), upObj.getFid()};
                    updateParams.add(param);
                    idMatch = Boolean.TRUE;
                }
            }
            // A card with no matching hr row is collected so that a new hr card pair can be
            // created for it.
            if (!idMatch) {
                if (needGeneList == null) {
                    needGeneList = new ArrayList<>(8);
                }
                needGeneList.add(upObj);
            }
        }
        if (needGeneList != null) {
            geneHrpiDataAndUpdateBank(needGeneList);
        }
    }

    // Cards are grouped by person, bank and number, so all t_itc_bankcard rows sharing that triple
    // end up linked to one generated pair of hr rows.
    private void geneHrpiDataAndUpdateBank(List<BankcardDO> selList) {
        HashMap<String, List<BankcardDO>> groupMap = Maps.newHashMapWithExpectedSize(selList.size());
        List<Long> personids = new ArrayList<>(selList.size());
        selList.stream().forEach(obj1 -> {
            StringBuilder sb = new StringBuilder();
            // The grouping key joins person, bank and card number with '$', and the loop over
            // groupMap below splits it back into three parts. The split only yields the card
            // number as keys[2] if the number itself has no '$'.
            sb.append(obj1.getFpersonid()).append('$').append(obj1.getFbebankid()).append('$').append(obj1.getFnumber());
            String key = sb.toString();
            // For example, two cards of person 7 at bank 3 with number 622 both land under key
            // "7$3$622" and get one pair of hr rows.
            if (groupMap.get(key) != null) {
                List<BankcardDO> list = groupMap.get(key);
                list.add(obj1);
            } else {
                List<BankcardDO> list = new ArrayList<>(8);
                list.add(obj1);
                groupMap.put(key, list);
            }
            personids.add(obj1.getFpersonid());
        });

        // 获取人员信息采集--员工数据
        StringBuilder sql = new StringBuilder();
        sql.append(" select distinct fid,fpersonid ");
        sql.append("   from t_hrpi_employee ");
        sql.append(" where fpersonid in( ");
        sql.append(Joiner.on(",").join(personids)).append(')');

        HashMap<Long, Long> perMap = Maps.newHashMapWithExpectedSize(8);
        try (DataSet empDataSet = SITDbUtil.queryDataSet("ItcBankcard", new DBRoute("hr"), sql.toString(), null)) {
            while (empDataSet.hasNext()) {
                Row row = empDataSet.next();
                // If a person has more than one employee row, the one read last overwrites the
                // earlier ones in perMap.
                perMap.put(row.getLong("fpersonid"), row.getLong("fid"));
            }
        }

        // --需要更新的数据, hrpi的插数据, itc更新字段
        if (perMap.isEmpty()) {
            // When no candidate has an employee, the method returns before any id is reserved or
            // any row is written.
            return;
        }
        // The current user is recorded as both creator and modifier of the inserted hr rows.
        long userid = RequestContext.get().getCurrUserId();
        Date timeDate = new Date();
        List<Object[]> updateParams = new ArrayList<>(selList.size());
        List<Object[]> insertParams = new ArrayList<>(groupMap.size() * 2);
        // table, count
        long[] ids = DB.genLongIds("t_hrpi_perbankcard", groupMap.size() * 2);
        // Two ids are reserved per group: ids[index] becomes the current row's fid and fboid, and
        // ids[index + 1] becomes the history row's fid. With 3 groups, 6 ids are reserved. If the
        // second group is skipped, the third uses ids[2] and ids[3], and ids[4] and ids[5] stay
        // unused.
        int index = 0;
        for (Map.Entry<String, List<BankcardDO>> entry : groupMap.entrySet()) {
            String[] keys = entry.getKey().split("[$]");
            List<BankcardDO> upList = entry.getValue();
            Long fpersonid = Long.parseLong(keys[0]);
            Long femployeeid = perMap.get(fpersonid);
            LOGGER.info("femployeeid is {}", femployeeid);
            // A group whose person has no employee, or an employee id of 0, gets no hr rows and no
            // link, and it does not consume ids.
            if (Objects.isNull(femployeeid) || femployeeid == 0) {
                continue;
            }
            Long fbebankid = Long.parseLong(keys[1]);
            String fnumber = keys[2];
            // The name is taken from the group's first card, and a blank name is replaced by a
            // single space.
            String fname = StringUtils.isBlank(upList.get(0).getFname()) ? " " : upList.get(0).getFname();
            // The values follow the column order of the t_hrpi_perbankcard insert below, which has
            // 28 columns. A value added or moved here must be added or moved there as well.
            Object[] insertParam = {femployeeid, "1128-" + ids[index],
                    ids[index],
                    "1",
                    "1",
                    ids[index + 1],
                    " ",
                    ids[index],
                    ids[index],
                    " ",
                    userid,
                    timeDate,
                    userid,
                    timeDate,
                    fpersonid,
                    fbebankid,
                    fnumber,
                    fname,
                    " ", //fdescription
                    "1",
                    "C",
                    0,
                    0,
                    "0",
                    1010,  //faccountrelationid
                    "0",  //fisdelete
                    " ",
                    "0"
            };
            // This is the history row. It differs from the current row in fiscurrentversion "0",
            // fsourcevid 0, a version number in fhisversion, and fid and fmasterid set to
            // ids[index + 1]. Its fboid still points to the current row.
            Object[] insertParam1 = {femployeeid, "1128-" + ids[index],
                    ids[index],
                    "0",
                    "1",
                    0,
                    "V0001",  // 历史版本版本号
                    ids[index + 1],
                    ids[index + 1],
                    " ",
                    userid,
                    timeDate,
                    userid,
                    timeDate,
                    fpersonid,
                    fbebankid,
                    fnumber,
                    fname,
                    " ", //fdescription
                    "1",
                    "C",
                    0,
                    0,
                    "0",
                    1010,  //faccountrelationid
                    "0",  //fisdelete
                    " ",
                    "0"
            };
            for (BankcardDO obj : upList) {
                // The card gets fperbankcardid equal to the current row's fid and fperbankcardboid
                // equal to the history row's id. This is the same as the matched path, where the
                // boid is the current hr row's fsourcevid.
                Object[] upParam = {ids[index], ids[index + 1], obj.getFid()};
                updateParams.add(upParam);
            }
            insertParams.add(insertParam);
            insertParams.add(insertParam1);
            // The index advances only after a group is used, so skipped groups leave reserved ids
            // unused only at the end of the array.
            index = index + 2;
        }
        TXHandle txhrpi = null;
        try {
            // The hr insert is opened in its own handle and closed before the t_itc_bankcard
            // update starts, so a later failure in that update does not mark this handle for
            // rollback.
            txhrpi = TX.requiresNew();
            if (!CollectionUtils.isEmpty(insertParams)) {
                StringBuilder insertSql = new StringBuilder();
                insertSql.append(" insert into t_hrpi_perbankcard ");
                insertSql.append(" ( femployeeid, fnumber,fboid, fiscurrentversion, fdatastatus, fsourcevid,  fhisversion,");
                insertSql.append("   fid, fmasterid, fname, fcreatorid, fcreatetime, fmodifierid, fmodifytime, fpersonid, fbankdepositid, fbankcardnum, fusername, ");
                insertSql.append("   fdescription, fenable, fstatus, fdisablerid, findex, fissyspreset, faccountrelationid, fisdelete, fchangedescription,fismodify )");
                insertSql.append(" values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ");

                // The 28 columns must stay aligned with both value arrays built above. For
                // example, the current row's fnumber for id 500 is "1128-500".
                SITDbUtil.executeBatch(new DBRoute("hr"), insertSql.toString(), insertParams);
                LOGGER.info("BankcardUpdateService insert into t_hrpi_perbankcard size {}", insertParams.size());
            }
        } catch (Exception ex) {
            if (txhrpi != null) {
                txhrpi.markRollback();
            }
            throw ex;
        } finally {
            if (txhrpi != null) {
                txhrpi.close();
            }
        }

        TXHandle txitc = null;
        try {
            // This second handle covers only the link update. When every group was skipped, both
            // handles open and close without running any statement.
            txitc = TX.requiresNew();
            if (!CollectionUtils.isEmpty(updateParams)) {
                StringBuilder updateSql = new StringBuilder();
                updateSql.append("UPDATE t_itc_bankcard ");
                updateSql.append(" SET fperbankcardid = ? ,fperbankcardboid = ? ");
                updateSql.append(" WHERE fid = ? ");
                SITDbUtil.executeBatch(SITConstants.SIT_ROUTE, updateSql.toString(), updateParams);
                LOGGER.info("BankcardUpdateService update t_itc_bankcard fperbankcardboid,fperbankcardid size {}", updateParams.size());
            }
        } catch (Exception ex) {
            if (txitc != null) {
                txitc.markRollback();
            }
            throw ex;
        } finally {
            if (txitc != null) {
                txitc.close();
            }
        }
    }

    // This closes the data set and returns null when the query yields no rows, and callers skip
    // all work in that case. The count is taken on a copy, so the returned data set has not been
    // consumed.
    private DataSet queryData(DBRoute dbRoute, String querySql, Object[] params) {
        DataSet copySet = null;
        try {
            DataSet dataSet = SITDbUtil.queryDataSet("ItcBankcard", dbRoute, querySql, params);
            copySet = dataSet.copy();
            int count = copySet.count("fid", true);
            LOGGER.info("BankcardUpdateService select data {}", count);
            if (count > 0) {
                return dataSet;
            }
            dataSet.close();
            return null;
        } finally {
            if (copySet != null) {
                copySet.close();
            }
        }
    }
}
