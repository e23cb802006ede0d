/*
 * Keeps the certificate link of tax files current. For the given FBOIDs it reads each current
 * version and its person, looks up that person's major certificate in the hr database, then
 * updates or inserts the t_itc_taxfile_a row of that version. Three reads come before two batch
 * writes, and files whose person has no matching certificate are left unchanged.
 */
package kd.sit.itc.business.taxfile;

import static kd.sit.itc.business.taxfile.TaxFileQueryServiceHelper.placeholders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.sitbp.common.constants.SITConstants;

/**
 * 个税档案服务
 */
public class TaxFileServiceHelper {

    /**
     * Writes the version id of each tax file person's current major certificate to
     * T_ITC_TAXFILE_A.FPERCREID of the tax file's current version, inserting the row when missing.
     */
    public static void calEffectingTaxFileCertByTaxFileId(List<Long> taxFileIds) {
        if (CollectionUtils.isEmpty(taxFileIds)) {
            return;
        }
        Map<Long, Long> personOfTaxFile = new HashMap<>(taxFileIds.size());
        String taxFileSql = "select fid, fpersonid from t_itc_taxfile where fiscurrentversion = '1' and fboid in ("
                + placeholders(taxFileIds.size()) + ")";
        try (DataSet dataSet = DB.queryDataSet("calTaxFileCert", SITConstants.SIT_ROUTE, taxFileSql, taxFileIds.toArray())) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // Keyed by the current version's FID, which is the key of t_itc_taxfile_a, not by
                // FBOID.
                personOfTaxFile.put(row.getLong("fid"), row.getLong("fpersonid"));
            }
        }
        // If none of the ids has a current version, the method stops before querying hr.
        if (personOfTaxFile.isEmpty()) {
            return;
        }
        // The set removes duplicates when several files share a person.
        Set<Long> personIds = new HashSet<>(personOfTaxFile.values());
        Map<Long, Long> percreOfPerson = new HashMap<>(personIds.size());
        String percreSql = "select fsourcevid, fpersonid from t_hrpi_percre where fiscurrentversion = '1' and fdatastatus = '1'"
                + " and fismajor = '1' and fpersonid in (" + placeholders(personIds.size()) + ")";
        try (DataSet dataSet = DB.queryDataSet("calTaxFileCert", DBRoute.of("hr"), percreSql, personIds.toArray())) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // A person with several matching certificate rows keeps the last one read.
                percreOfPerson.put(row.getLong("fpersonid"), row.getLong("fsourcevid"));
            }
        }
        Set<Long> existing = new HashSet<>();
        String existingSql = "select fid from t_itc_taxfile_a where fid in (" + placeholders(personOfTaxFile.size()) + ")";
        // Finds which version rows already exist in t_itc_taxfile_a, to choose between update and
        // insert.
        try (DataSet dataSet = DB.queryDataSet("calTaxFileCert", SITConstants.SIT_ROUTE, existingSql, personOfTaxFile.keySet().toArray())) {
            while (dataSet.hasNext()) {
                existing.add(dataSet.next().getLong("fid"));
            }
        }
        List<Object[]> updateParams = new ArrayList<>();
        List<Object[]> insertParams = new ArrayList<>();
        for (Map.Entry<Long, Long> taxFile : personOfTaxFile.entrySet()) {
            Long percreId = percreOfPerson.get(taxFile.getValue());
            // The pair [percreId, fid] suits both statements, because each puts fpercreid first
            // and fid second.
            if (percreId != null) {
                (existing.contains(taxFile.getKey()) ? updateParams : insertParams).add(new Object[]{percreId, taxFile.getKey()});
            }
        }
        if (!updateParams.isEmpty()) {
            DB.executeBatch(SITConstants.SIT_ROUTE, "update t_itc_taxfile_a set fpercreid = ? where fid = ?", updateParams);
        }
        if (!insertParams.isEmpty()) {
            // Inserted rows set only fpercreid and fid.
            DB.executeBatch(SITConstants.SIT_ROUTE, "insert into t_itc_taxfile_a (fpercreid, fid) values (?, ?)", insertParams);
        }
    }
}
