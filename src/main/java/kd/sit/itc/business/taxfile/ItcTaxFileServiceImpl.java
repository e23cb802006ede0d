/*
 * Reads and writes t_itc_taxfile and its companion table t_itc_taxfile_a on the SIT route. Most
 * methods wrap their answer in the success/message/data map built by
 * TaxFileQueryServiceHelper.result; the grouped findPropOfTaxFile returns its data unwrapped.
 * Lookups go through queryProps, which runs one select, keys rows by FBOID, or by FID for version
 * lookups, and trims them with pick. saveTaxFile either creates a current version plus one history
 * version inside a new transaction, or, when an fid is given, updates the current version through
 * updateTaxFile. synTaxFileData also reads employment rows over the hr route.
 */
package kd.sit.itc.business.taxfile;

import static kd.sit.itc.business.taxfile.TaxFileQueryServiceHelper.placeholders;
import static kd.sit.itc.business.taxfile.TaxFileQueryServiceHelper.queryRows;
import static kd.sit.itc.business.taxfile.TaxFileQueryServiceHelper.result;
import static kd.sit.itc.business.taxfile.TaxFileQueryServiceHelper.toLongList;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.sit.itc.business.api.ItcTaxFileService;
import kd.sit.sitbp.common.constants.SITConstants;
import kd.sit.sitbp.common.entity.TaxPeriodEntity;
import kd.sit.sitbp.common.history.model.SITHisBaseConstants;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/**
 * 个税档案业务服务实现: a tax file is identified by its FBOID; its current version has
 * FISCURRENTVERSION '1' and FID = FBOID. Props are lower-case column names; unknown props are
 * left out.
 */
public class ItcTaxFileServiceImpl implements ItcTaxFileService {

    /**
     * Ends in "where " so every caller supplies a complete condition, built as for example CURRENT
     * + " and fboid = ?" + IN_TAX.
     */
    private static final String SELECT_SQL = "select * from t_itc_taxfile where ";

    private static final String CURRENT = "fiscurrentversion = '1'";

    /**
     * Starts with " and", so it can only be appended after another condition.
     */
    private static final String IN_TAX = " and ftaxstatus = '1'";

    /**
     * The keys saveTaxFile writes, in the order of the insert.
     */
    private static final String[] SAVE_KEYS = {"fnumber", "fname", "fpersonid", "forgid", "ftaxunitid", "fbsed", "fbsled", "ftaxstatus"};

    /**
     * Checked only when creating a file; an update through an fid may omit them.
     */
    private static final String[] REQUIRED_KEYS = {"fnumber", "fpersonid", "ftaxunitid"};

    /**
     * Columns copied into each key info map by loadKeyInfo; names missing from a row are skipped
     * by pick.
     */
    private static final String[] KEY_INFO = {"fid", "fboid", "fnumber", "fname", "fpersonid", "ftaxunitid"};

    @Override
    public Map<String, Object> findTaxFile(long taxFileId, Set<String> props, boolean isIncludeStop) {
        // Without isIncludeStop a stopped file is treated the same as a missing one.
        Map<Long, Map<String, Object>> taxFiles = queryProps(CURRENT + " and fboid = ?" + (isIncludeStop ? "" : IN_TAX),
                new Object[]{taxFileId}, "fboid", props);
        if (taxFiles.isEmpty()) {
            return result(false, "Tax file " + taxFileId + " not found", null);
        }
        // The long id is autoboxed so it matches the Long keys made by queryProps.
        return result(true, "", taxFiles.get(taxFileId));
    }

    @Override
    public Map<String, Object> findTaxFiles(List<Long> taxFileIds, Set<String> props, boolean isIncludeStop, boolean useHis) {
        // A null or empty list returns an empty map at once, which also avoids building "in ()".
        if (taxFileIds == null || taxFileIds.isEmpty()) {
            return result(true, "", new LinkedHashMap<>());
        }
        // Example: ids [7, 8], useHis false, isIncludeStop false gives "fiscurrentversion = '1'
        // and fboid in (?,?) and ftaxstatus = '1'". With useHis the ids are version FIDs, any
        // version can match, and the result is keyed by fid.
        String where = (useHis ? "fid in (" : CURRENT + " and fboid in (") + placeholders(taxFileIds.size()) + ")"
                + (isIncludeStop ? "" : IN_TAX);
        return result(true, "", queryProps(where, taxFileIds.toArray(), useHis ? "fid" : "fboid", props));
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> findPropOfTaxFile(Map<String, Object> params) {
        Collection<String> props = (Collection<String>) params.get("props");
        // "taxFileIds" passes through toLongList, so a missing or non-collection value yields
        // empty data; stopped files are always included and only current versions are read.
        return findTaxFiles(toLongList(params.get("taxFileIds")), props == null ? null : new HashSet<>(props), true, false);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Map<Long, Map<String, Object>>> findPropOfTaxFile(Map<String, Set<Long>> taxFileIdGroup,
                                                                         Map<String, Set<String>> propGroup) {
        Map<String, Map<Long, Map<String, Object>>> groups = new LinkedHashMap<>(taxFileIdGroup.size());
        for (Map.Entry<String, Set<Long>> group : taxFileIdGroup.entrySet()) {
            // One query per group; a group with no entry in propGroup gets null props and
            // therefore whole rows.
            Map<String, Object> found = findTaxFiles(new ArrayList<>(group.getValue()), propGroup.get(group.getKey()), true, false);
            groups.put(group.getKey(), (Map<Long, Map<String, Object>>) found.get("data"));
        }
        return groups;
    }

    @Override
    public Map<String, Object> findTaxFilesOfPerson(long personId, Set<String> props, boolean includeStop, Set<Long> excludeFiles) {
        Map<Long, Map<String, Object>> taxFiles = queryProps(CURRENT + " and fpersonid = ?" + (includeStop ? "" : IN_TAX),
                new Object[]{personId}, "fboid", props);
        if (excludeFiles != null) {
            // removeAll on the keySet view removes those entries from the map itself.
            taxFiles.keySet().removeAll(excludeFiles);
        }
        return result(true, "", taxFiles);
    }

    /**
     * data = tax file id -> props of its history version whose FBSED..FBSLED meets the period, in
     * tax and not status E.
     */
    @Override
    public Map<String, Object> matchCalTaxFiles(List<Long> taxFileIds, TaxPeriodEntity taxPeriodEntity, Set<String> otherDataProps) {
        if (taxFileIds == null || taxFileIds.isEmpty()) {
            return result(true, "", new LinkedHashMap<>());
        }
        // A version overlaps the period when it ends on or after the start and begins on or before
        // the end; the two dates are added to params before the ids so they line up with the
        // placeholders.
        String where = "fiscurrentversion = '0' and ftaxstatus = '1' and fstatus != 'E' and fbsled >= ? and fbsed <= ? and fboid in ("
                + placeholders(taxFileIds.size()) + ") order by fbsed";
        List<Object> params = new ArrayList<>(taxFileIds.size() + 2);
        params.add(taxPeriodEntity.getStartDate());
        params.add(taxPeriodEntity.getEndDate());
        params.addAll(taxFileIds);
        // Rows come ordered by fbsed and are keyed by fboid, so a later version of the same file
        // replaces an earlier one. Example: with a period from day 1 to day 30, version A covering
        // days -10 to 14 and version B covering days 15 onward both match, and data keeps B.
        return result(true, "", queryProps(where, params.toArray(), "fboid", otherDataProps));
    }

    @Override
    public Map<String, Object> saveTaxFile(Map<String, Object> dataInfo) {
        // A present fid switches to update mode; it is converted to Long and taken as the FBOID.
        Object fid = dataInfo.get("fid");
        if (fid != null) {
            return updateTaxFile(BaseDataConverter.convert(fid, Long.class), dataInfo);
        }
        // Keys are checked in array order, and the message names the first missing one.
        for (String key : REQUIRED_KEYS) {
            if (dataInfo.get(key) == null) {
                return result(false, "Missing required key: " + key, null);
            }
        }
        // Both ids come from the same sequence: the first serves as the file's FID, FBOID and
        // FMASTERID, the second as the history version's FID.
        long taxFileId = DB.genLongId("t_itc_taxfile");
        long hisVersionId = DB.genLongId("t_itc_taxfile");
        long userId = RequestContext.get().getCurrUserId();
        Timestamp now = new Timestamp(System.currentTimeMillis());
        Object[] values = new Object[SAVE_KEYS.length];
        for (int i = 0; i < SAVE_KEYS.length; i++) {
            values[i] = dataInfo.get(SAVE_KEYS[i]);
        }
        // Indexes 6 and 7 are fbsled and ftaxstatus in SAVE_KEYS, so a missing end date defaults
        // to NEW_BSLED and a missing status to "1", in tax; reordering SAVE_KEYS would shift these
        // indexes.
        values[6] = values[6] == null ? SITHisBaseConstants.NEW_BSLED : values[6];
        values[7] = values[7] == null ? "1" : values[7];
        // Eight save keys plus ten system columns give 18 placeholders, matching the 18 values
        // that concat produces.
        String insertSql = "insert into t_itc_taxfile (" + String.join(",", SAVE_KEYS)
                + ",fid,fboid,fmasterid,fiscurrentversion,fstatus,fdatastatus,fcreatorid,fcreatetime,fmodifierid,fmodifytime)"
                + " values (" + placeholders(SAVE_KEYS.length + 10) + ")";
        // Each t_itc_taxfile_a row shares the FID of its t_itc_taxfile row.
        String insertASql = "insert into t_itc_taxfile_a (fid,fsourcevid,ffirstbsed,fhisversion,fismodify) values (?,?,?,?,'0')";
        // All four inserts run in a new transaction; a failure marks it for rollback and rethrows,
        // so no partly created file remains, and the finally block closes the handle on both
        // paths.
        TXHandle txHandle = TX.requiresNew();
        try {
            // 当前版本 and its first history version V0001, as the upgrade steps make them
            DB.execute(SITConstants.SIT_ROUTE, insertSql, concat(values, taxFileId, taxFileId, taxFileId, "1", "C", "1", userId, now, userId, now));
            DB.execute(SITConstants.SIT_ROUTE, insertSql, concat(values, hisVersionId, taxFileId, hisVersionId, "0", "C", "1", userId, now, userId, now));
            // The current version's row points at the history version through fsourcevid and takes
            // fbsed (values[5]) as ffirstbsed.
            DB.execute(SITConstants.SIT_ROUTE, insertASql, new Object[]{taxFileId, hisVersionId, values[5], " "});
            DB.execute(SITConstants.SIT_ROUTE, insertASql, new Object[]{hisVersionId, 0L, null, "V0001"});
        } catch (Exception e) {
            txHandle.markRollback();
            throw e;
        } finally {
            txHandle.close();
        }
        // data is the new FBOID, which callers such as the data sync collect.
        return result(true, "", taxFileId);
    }

    private Map<String, Object> updateTaxFile(long taxFileId, Map<String, Object> dataInfo) {
        // Only the current version is checked; if it is missing, the method returns a failure
        // before writing anything.
        if (queryProps(CURRENT + " and fboid = ?", new Object[]{taxFileId}, "fboid", null).isEmpty()) {
            return result(false, "Tax file " + taxFileId + " not found", null);
        }
        StringBuilder updateSql = new StringBuilder("update t_itc_taxfile set fmodifierid = ?, fmodifytime = ?");
        List<Object> params = new ArrayList<>();
        params.add(RequestContext.get().getCurrUserId());
        params.add(new Timestamp(System.currentTimeMillis()));
        for (String key : SAVE_KEYS) {
            // containsKey rather than a null check: {fid: 5, fname: null} sets fname to null,
            // while leaving fname out keeps it. "fid" is not a save key, so it is never written.
            if (dataInfo.containsKey(key)) {
                updateSql.append(", ").append(key).append(" = ?");
                params.add(dataInfo.get(key));
            }
        }
        // Only the current version row changes; history versions keep their old values.
        updateSql.append(" where fiscurrentversion = '1' and fboid = ?");
        params.add(taxFileId);
        DB.execute(SITConstants.SIT_ROUTE, updateSql.toString(), params.toArray());
        return result(true, "", taxFileId);
    }

    /**
     * Sets FEMPLOYMENTID of each current version to the FBOID of its person's current primary
     * employment; data = the number of tax files changed.
     */
    @Override
    public Map<String, Object> synTaxFileData(Map<String, Object> params) {
        // A missing or non-collection "taxFileIds" returns 0 without querying.
        List<Long> taxFileIds = toLongList(params.get("taxFileIds"));
        if (taxFileIds.isEmpty()) {
            return result(true, "", 0);
        }
        Map<Long, Map<String, Object>> taxFiles = queryProps(CURRENT + " and fboid in (" + placeholders(taxFileIds.size()) + ")",
                taxFileIds.toArray(), "fboid", null);
        // One person id per found file; duplicates are harmless inside the IN list.
        List<Object> personIds = new ArrayList<>();
        for (Map<String, Object> taxFile : taxFiles.values()) {
            personIds.add(taxFile.get("fpersonid"));
        }
        Map<Long, Long> employmentOfPerson = new HashMap<>(personIds.size());
        if (!personIds.isEmpty()) {
            String sql = "select fboid, fpersonid from t_hrpi_empposorgrel where fiscurrentversion = '1' and fdatastatus = '1'"
                    + " and fbusinessstatus = '1' and fisprimary = '1' and fpersonid in (" + placeholders(personIds.size()) + ")";
            try (DataSet dataSet = DB.queryDataSet("synTaxFileData", DBRoute.of("hr"), sql, personIds.toArray())) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    // If a person matches several employment rows, the last one read wins.
                    employmentOfPerson.put(row.getLong("fpersonid"), row.getLong("fboid"));
                }
            }
        }
        List<Object[]> updateParams = new ArrayList<>();
        for (Map.Entry<Long, Map<String, Object>> taxFile : taxFiles.entrySet()) {
            // Both sides are converted to Long before equals, since Long.equals is false against
            // any other numeric type. Example: of three files, one already linked correctly and
            // one whose person has no employment row, only one is updated and data is 1.
            Long employmentId = employmentOfPerson.get(BaseDataConverter.convert(taxFile.getValue().get("fpersonid"), Long.class));
            if (employmentId != null && !employmentId.equals(BaseDataConverter.convert(taxFile.getValue().get("femploymentid"), Long.class))) {
                updateParams.add(new Object[]{employmentId, taxFile.getKey()});
            }
        }
        if (!updateParams.isEmpty()) {
            DB.executeBatch(SITConstants.SIT_ROUTE, "update t_itc_taxfile set femploymentid = ? where fiscurrentversion = '1' and fboid = ?", updateParams);
        }
        return result(true, "", updateParams.size());
    }

    @Override
    public Map<String, Object> validateSalaryTaxFileRel(Map<String, Object> params) {
        Long personId = BaseDataConverter.convert(params.get("personId"), Long.class);
        Long taxFileId = BaseDataConverter.convert(params.get("taxFileId"), Long.class);
        // A null or unknown id finds no row and ends as "not found".
        Map<String, Object> taxFile = queryProps(CURRENT + " and fboid = ?", new Object[]{taxFileId}, "fboid", null).get(taxFileId);
        if (taxFile == null) {
            return result(false, "Tax file " + taxFileId + " not found", null);
        }
        // Checks run in a fixed order: existence, then owner, then status. Objects.equals makes a
        // null personId fail against a stored person.
        if (!Objects.equals(personId, BaseDataConverter.convert(taxFile.get("fpersonid"), Long.class))) {
            return result(false, "Tax file " + taxFileId + " does not belong to person " + personId, null);
        }
        if (!"1".equals(taxFile.get("ftaxstatus"))) {
            return result(false, "Tax file " + taxFileId + " is stopped", null);
        }
        return result(true, "", null);
    }

    @Override
    public Map<String, Object> loadTaxFileKeyInfo(Map<String, Object> sourceIdNumberMap, DynamicObject sourceObj, int type) {
        // Matches the current version's fnumber; the ByVid form matches fid against any version,
        // current or history.
        return loadKeyInfo(sourceIdNumberMap, sourceObj, type, CURRENT + " and fnumber", "fnumber");
    }

    @Override
    public Map<String, Object> loadTaxFileKeyInfoByVid(Map<String, Object> sourceIdNumberMap, DynamicObject sourceObj, int type) {
        return loadKeyInfo(sourceIdNumberMap, sourceObj, type, "fid", "fid");
    }

    /**
     * data = source id -> key info of the tax file whose matchColumn holds the map's value;
     * values not found make success false and are named in the message.
     */
    private Map<String, Object> loadKeyInfo(Map<String, Object> sourceIdMap, DynamicObject sourceObj, int type, String matchWhere, String matchColumn) {
        // LinkedHashMap keeps sourceIdMap's order in data.
        Map<String, Map<String, Object>> data = new LinkedHashMap<>(sourceIdMap.size());
        // An empty map succeeds at once, so no "in ()" is built.
        if (sourceIdMap.isEmpty()) {
            return result(true, "", data);
        }
        List<Object> params = new ArrayList<>(sourceIdMap.values());
        StringBuilder where = new StringBuilder(matchWhere).append(" in (").append(placeholders(params.size())).append(')');
        // The tax unit parameter is appended after the match values so it follows the placeholder
        // order.
        Object taxUnitId = sourceObj == null ? null : sourceObj.get("ftaxunitid");
        if (taxUnitId != null) {
            where.append(" and ftaxunitid = ?");
            params.add(taxUnitId);
        }
        // Only type 1 restricts to in-tax files; any other value adds no status filter.
        if (type == 1) {
            where.append(IN_TAX);
        }
        Map<String, Map<String, Object>> byMatch = new HashMap<>();
        for (DynamicObject row : queryRows("loadTaxFileKeyInfo", SITConstants.SIT_ROUTE, SELECT_SQL + where, params.toArray())) {
            // Keyed by String.valueOf so that a map value and a column value of different Java
            // types meet as the same text; when two rows share a value, the later row wins.
            byMatch.put(String.valueOf(row.get(matchColumn)), pick(row, KEY_INFO));
        }
        List<String> notFound = new ArrayList<>();
        for (Map.Entry<String, Object> source : sourceIdMap.entrySet()) {
            Map<String, Object> keyInfo = byMatch.get(String.valueOf(source.getValue()));
            if (keyInfo == null) {
                notFound.add(String.valueOf(source.getValue()));
            } else {
                data.put(source.getKey(), keyInfo);
            }
        }
        // Example: {a: "N1", b: "N2"} with only N1 found gives success false, message "Tax files
        // not found: N2" and data {a: key info of N1}; found entries are returned even on failure.
        return result(notFound.isEmpty(), notFound.isEmpty() ? "" : "Tax files not found: " + String.join(",", notFound), data);
    }

    /**
     * Runs "select *" with the where clause and keys each row's picked props by idColumn; null
     * props give the whole row.
     */
    private Map<Long, Map<String, Object>> queryProps(String where, Object[] params, String idColumn, Set<String> props) {
        Map<Long, Map<String, Object>> rows = new LinkedHashMap<>();
        for (DynamicObject row : queryRows("ItcTaxFileService", SITConstants.SIT_ROUTE, SELECT_SQL + where, params)) {
            // Rows with the same id replace earlier ones; null props return the full DynamicObject
            // from queryRows.
            rows.put(BaseDataConverter.convert(row.get(idColumn), Long.class), props == null ? row : pick(row, props.toArray(new String[0])));
        }
        return rows;
    }

    private static Map<String, Object> pick(DynamicObject row, String[] props) {
        Map<String, Object> picked = new LinkedHashMap<>(props.length);
        for (String prop : props) {
            // Only props present in the row are copied, in the requested order, so unknown names
            // are dropped silently.
            if (row.containsKey(prop)) {
                picked.put(prop, row.get(prop));
            }
        }
        return picked;
    }

    private static Object[] concat(Object[] values, Object... more) {
        // copyOf pads with nulls and arraycopy fills that tail; for example, 8 values plus 10 more
        // gives 18 elements.
        Object[] all = Arrays.copyOf(values, values.length + more.length);
        System.arraycopy(more, 0, all, values.length, more.length);
        return all;
    }
}
