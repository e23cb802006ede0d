/*
 * Checks each job of the tax file service, reached through the TaxFileApiService that service()
 * returns, against rows in t_itc_taxfile of the "sit" database. Each test seeds current rows with
 * file(), which can also add one history version per file, and then calls one API method. ok()
 * asserts success and unwraps "data"; failure cases read "success" and search "message" instead.
 * In these rows, tax status "1" plays an in-tax file and "0" a stopped one, and the assertions
 * show which calls leave stopped files out.
 */
package kd.sit.itc.mservice;

import static kd.sit.itc.mservice.ServicesTest.read;
import static kd.sit.itc.mservice.ServicesTest.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Ordering;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.itc.DbTest;
import kd.sit.sitbp.common.api.TaxFileApiService;
import kd.sit.sitbp.common.entity.TaxPeriodEntity;

import org.junit.jupiter.api.Test;

/**
 * The jobs of ItcTaxFileApiServiceImpl, through the TaxFileApiService the host finds.
 */
class TaxFileApiServiceTest extends DbTest {

    /**
     * JUnit makes a new test instance for each method, so each test gets the service afresh; a
     * later test casts it to ItcTaxFileApiServiceImpl.
     */
    private final TaxFileApiService api = service(TaxFileApiService.class);

    /**
     * Tax file id of the person, number "N"+id, name "F"+id, tax unit 100, tax status given; with his (from, to) also a
     * history version id*10+1 of the same status covering from..to.
     */
    private static void file(long id, long person, String taxStatus, String... his) {
        // %2$d reuses the second argument, the boid, so a history row keeps the number and name of
        // its file (N1 and F1 for id 1). The date slots are unquoted, so a null argument prints as
        // the SQL keyword null, and dates arrive already quoted.
        String insert = "insert into t_itc_taxfile (fid, fboid, fiscurrentversion, fnumber, fname, fpersonid, ftaxunitid, ftaxstatus, fstatus, fbsed, fbsled)"
                + " values (%d, %d, '%s', 'N%2$d', 'F%2$d', %d, 100, '%s', 'C', %s, %s)";
        // The current row has fid equal to fboid, fiscurrentversion '1', status 'C' and no
        // business dates.
        sql("sit", String.format(insert, id, id, "1", person, taxStatus, null, null));
        if (his.length > 0) {
            // The history fid is id*10+1 (11 for file 1, 21 for file 2) with fboid still id; only
            // his[0] and his[1] are read.
            sql("sit", String.format(insert, id * 10 + 1, id, "0", person, taxStatus, "'" + his[0] + "'", "'" + his[1] + "'"));
        }
    }

    /** The data of a successful result. */
    private static Object ok(Map<String, Object> result) {
        // The result's message becomes the assertion text, so a failing call shows why it failed.
        assertEquals(true, result.get("success"), String.valueOf(result.get("message")));
        return result.get("data");
    }

    private static Set<String> props(String... props) {
        return ImmutableSet.copyOf(props);
    }

    private static Set<?> keys(Object data) {
        return ((Map<?, ?>) data).keySet();
    }

    /**
     * Person 5 and tax unit 100 match what file() writes, so this expects rows made for person 5.
     */
    private static Map<String, Object> keyInfo(long fid, long boid) {
        return ImmutableMap.<String, Object>builder().put("fid", fid).put("fboid", boid).put("fnumber", "N" + boid).put("fname", "F" + boid)
                .put("fpersonid", 5L).put("ftaxunitid", 100L).build();
    }

    @Test
    void findTaxFileGivesTheKnownPropsOfTheCurrentVersionLeavingOutStopped() {
        file(1, 5, "1", "2023-01-01", "9999-12-31");
        file(2, 5, "0");
        // Unknown props such as "nosuch" are dropped instead of failing the call. The last
        // argument false leaves stopped files out.
        assertEquals(ImmutableMap.of("fnumber", "N1", "fiscurrentversion", "1"), ok(api.findTaxFile(1, props("fnumber", "fiscurrentversion", "nosuch"), false)));
        // File 2 has tax status "0", so the lookup fails unless stopped files are allowed, as the
        // next line does.
        assertEquals(false, api.findTaxFile(2, props("fnumber"), false).get("success"));
        assertEquals(ImmutableMap.of("fnumber", "N2"), ok(api.findTaxFile(2, props("fnumber"), true)));
        // 11 is a history version fid, not a tax file id, so the lookup fails even when stopped
        // files are allowed.
        assertEquals(false, api.findTaxFile(11, props("fnumber"), true).get("success"));
    }

    @Test
    void findTaxFilesByTaxFileOrByVersionWithUseHis() {
        file(1, 5, "1", "2023-01-01", "9999-12-31");
        file(2, 5, "0", "2023-01-01", "9999-12-31");
        List<Long> files = ImmutableList.of(1L, 2L);
        List<Long> versions = ImmutableList.of(1L, 11L, 21L);
        // The third flag includes stopped files and the fourth treats the ids as version ids; with
        // both false, stopped file 2 is simply absent.
        assertEquals(ImmutableMap.of(1L, ImmutableMap.of("fnumber", "N1")), ok(api.findTaxFiles(files, props("fnumber", "nosuch"), false, false)));
        assertEquals(ImmutableSet.of(1L, 2L), keys(ok(api.findTaxFiles(files, props("fnumber"), true, false))));
        // Without the version flag, a history id finds nothing and gives an empty map rather than
        // a failure.
        assertEquals(ImmutableMap.of(), ok(api.findTaxFiles(ImmutableList.of(11L), props("fnumber"), true, false)));
        // With the version flag, 1 finds the current row and 11 finds file 1's history row; 21
        // belongs to stopped file 2, so it is left out.
        assertEquals(ImmutableMap.of(1L, ImmutableMap.of("fboid", 1L, "fiscurrentversion", "1"), 11L, ImmutableMap.of("fboid", 1L, "fiscurrentversion", "0")),
                ok(api.findTaxFiles(versions, props("fboid", "fiscurrentversion"), false, true)));
        assertEquals(ImmutableSet.of(1L, 11L, 21L), keys(ok(api.findTaxFiles(versions, props("fboid"), true, true))));
    }

    @Test
    void findPropOfTaxFileInBothFormsIncludesStopped() {
        file(1, 5, "1", "2023-01-01", "9999-12-31");
        file(2, 5, "0");
        // The map form takes "taxFileIds" and "props" lists and returns stopped file 2 without any
        // flag.
        assertEquals(ImmutableMap.of(1L, ImmutableMap.of("fnumber", "N1"), 2L, ImmutableMap.of("fnumber", "N2")),
                ok(api.findPropOfTaxFile(ImmutableMap.of("taxFileIds", ImmutableList.of(1L, 2L), "props", ImmutableList.of("fnumber", "nosuch")))));
        // The two-map form queries each caller key's ids with that key's props and returns the
        // grouped map itself, not a result wrapper.
        assertEquals(ImmutableMap.of("a", ImmutableMap.of(1L, ImmutableMap.of("fnumber", "N1")), "b", ImmutableMap.of(2L, ImmutableMap.of("fname", "F2"))),
                api.findPropOfTaxFile(ImmutableMap.of("a", ImmutableSet.of(1L), "b", ImmutableSet.of(2L)), ImmutableMap.of("a", props("fnumber"), "b", props("fname"))));
    }

    @Test
    void findTaxFilesOfPersonGivesTheCurrentVersionsLessExcludedAndStopped() {
        file(1, 5, "1", "2023-01-01", "9999-12-31");
        file(2, 5, "0");
        file(3, 5, "1");
        file(4, 6, "1");
        // Person 5 owns files 1 to 3: file 2 is stopped, file 3 is excluded by the set, and file 4
        // belongs to person 6. History row 11 never appears.
        assertEquals(ImmutableMap.of(1L, ImmutableMap.of("fid", 1L)), ok(api.findTaxFilesOfPerson(5, props("fid"), false, ImmutableSet.of(3L))));
        // A null exclusion set is accepted.
        assertEquals(ImmutableSet.of(1L, 2L, 3L), keys(ok(api.findTaxFilesOfPerson(5, props("fnumber"), true, null))));
    }

    @Test
    void matchCalTaxFilesGivesTheInTaxHistoryVersionMeetingThePeriod() {
        file(1, 5, "1", "2023-01-01", "2023-06-30");
        file(2, 5, "1", "2023-04-01", "9999-12-31");
        file(3, 5, "1", "2022-01-01", "2023-02-28");
        file(4, 5, "0", "2023-01-01", "9999-12-31");
        file(5, 5, "1", "2023-01-01", "9999-12-31");
        // Row 51 gets status 'E', and every current row is given a span that covers everything, so
        // only the history dates and statuses decide the match.
        sql("sit", "update t_itc_taxfile set fstatus = 'E' where fid = 51",
                "update t_itc_taxfile set fbsed = '2023-01-01', fbsled = '9999-12-31' where fiscurrentversion = '1'");
        TaxPeriodEntity period = new TaxPeriodEntity();
        period.setStartDate(Timestamp.valueOf("2023-03-01 00:00:00"));
        period.setEndDate(Timestamp.valueOf("2023-03-31 00:00:00"));
        // For March 2023: 11 (Jan to Jun) matches; 21 starts in April; 31 ends in February; 41 is
        // stopped; 51 has status 'E'. The key is the tax file id and the value is the history fid.
        assertEquals(ImmutableMap.of(1L, ImmutableMap.of("fid", 11L)),
                ok(api.matchCalTaxFiles(ImmutableList.of(1L, 2L, 3L, 4L, 5L), period, props("fid"))));
    }

    @Test
    void saveTaxFileCreatesWithHistoryVersionUpdatesAndNamesAMissingKey() {
        // The creator id comes from this property and shows as 7 in fcreatorid below.
        System.setProperty("currUserId", "7");
        // A map without fid creates a file, and the data is the new id.
        long id = (Long) ok(api.saveTaxFile(ImmutableMap.of("fnumber", "N9", "fname", "X", "fpersonid", 5L, "ftaxunitid", 100L,
                "fbsed", Timestamp.valueOf("2024-01-01 00:00:00"))));
        List<String> versions = read("fid, fmasterid, fiscurrentversion, fnumber, fname, fpersonid, ftaxunitid, fstatus, fdatastatus, ftaxstatus, fcreatorid, fbsled",
                "t_itc_taxfile where fboid = " + id + " order by fiscurrentversion desc");
        assertEquals(2, versions.size());
        // read() joins the column values with spaces, so the history fid is the first token of the
        // second row.
        long his = Long.parseLong(versions.get(1).split(" ")[0]);
        // Status C, data status 1 and tax status 1 are filled in by the save, as is the end date
        // 9999-12-31.
        String values = " N9 X 5 100 C 1 1 7 9999-12-31 00:00:00.0";
        assertEquals(ImmutableList.of(id + " " + id + " 1" + values, his + " " + his + " 0" + values), versions);
        // The current row's fsourcevid points at the history row, which carries V0001, fsourcevid
        // 0 and no first start date; the trailing blank is the current row's empty fhisversion.
        assertEquals(ImmutableList.of(id + " " + his + " 2024-01-01 00:00:00.0  ", his + " 0 null V0001"),
                read("fid, fsourcevid, ffirstbsed, fhisversion", "t_itc_taxfile_a order by fhisversion"));
        assertEquals(id, ok(api.saveTaxFile(ImmutableMap.of("fid", id, "fname", "Y", "ftaxstatus", "0"))));
        // The update rewrites only the current version; the history copy keeps X and tax status 1,
        // and no third row appears.
        assertEquals(ImmutableList.of("N9 Y 0", "N9 X 1"), read("fnumber, fname, ftaxstatus", "t_itc_taxfile order by fiscurrentversion desc"));
        assertEquals(false, api.saveTaxFile(ImmutableMap.of("fid", 999L, "fname", "Z")).get("success"));
        // This create lacks ftaxunitid, and the message must name that field.
        Map<String, Object> missing = api.saveTaxFile(ImmutableMap.of("fnumber", "N8", "fpersonid", 6L));
        assertEquals(false, missing.get("success"));
        assertTrue(String.valueOf(missing.get("message")).contains("ftaxunitid"), String.valueOf(missing.get("message")));
        // Neither failed save left a row behind.
        assertEquals(2, read("fid", "t_itc_taxfile").size());
    }

    @Test
    void synTaxFileDataSetsThePersonsCurrentPrimaryEmployment() {
        file(1, 5, "1", "2023-01-01", "9999-12-31");
        file(2, 6, "1");
        file(3, 7, "1");
        sql("sit", "update t_itc_taxfile set femploymentid = 700 where fid = 3");
        // Person 5 has primary 500 and non-primary 501; person 6's only primary row has business
        // status '0'; person 7's primary 700 already matches file 3.
        sql("hr", "insert into t_hrpi_empposorgrel (fid, fsourcevid, fpersonid, fboid, fiscurrentversion, fdatastatus, fbusinessstatus, fisprimary) values"
                + " (1, 0, 5, 500, '1', '1', '1', '1'), (2, 0, 5, 501, '1', '1', '1', '0'), (3, 0, 6, 600, '1', '1', '0', '1'), (4, 0, 7, 700, '1', '1', '1', '1')");
        // The data is 1, and file 1 is the only row whose employment changes.
        assertEquals(1, ok(api.synTaxFileData(ImmutableMap.of("taxFileIds", ImmutableList.of(1L, 2L, 3L)))));
        // File 2 stays null, and history row 11 is not touched.
        assertEquals(ImmutableList.of("1 500", "2 null", "3 700", "11 null"), read("fid, femploymentid", "t_itc_taxfile order by fid"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void queryTaxFileBoByEmpGroupsTaxFilesByEmployment() {
        file(1, 5, "1", "2023-01-01", "9999-12-31");
        file(2, 6, "1");
        file(3, 7, "1");
        // Files 1 and 2 and history row 11 (fboid 1) get 500; file 3 gets 600.
        sql("sit", "update t_itc_taxfile set femploymentid = case when fboid = 3 then 600 else 500 end");
        // The data maps each employment id to tax file boids, and 700, which has no files, is
        // absent.
        Map<Long, List<Long>> data = (Map<Long, List<Long>>) ok(api.queryTaxFileBoByEmp(ImmutableMap.of("employmentIds", ImmutableList.of(500L, 700L))));
        assertEquals(ImmutableSet.of(500L), data.keySet());
        // The list is sorted before comparing because its order is not fixed; row 11 adds no
        // second entry for file 1.
        assertEquals(ImmutableList.of(1L, 2L), Ordering.natural().sortedCopy(data.get(500L)));
    }

    @Test
    void validateSalaryTaxFileRelNeedsAnInTaxFileOfThePerson() {
        file(1, 5, "1");
        file(2, 5, "0");
        // A valid pair gives success with null data.
        assertNull(ok(api.validateSalaryTaxFileRel(ImmutableMap.of("personId", 5L, "taxFileId", 1L))));
        // Each case is a person, a tax file and a fragment the message must hold: an unknown file,
        // another person's file and a stopped file.
        for (Object[] failure : new Object[][]{{5L, 9L, "not found"}, {6L, 1L, "person"}, {5L, 2L, "stopped"}}) {
            Map<String, Object> result = api.validateSalaryTaxFileRel(ImmutableMap.of("personId", failure[0], "taxFileId", failure[1]));
            assertEquals(false, result.get("success"));
            assertTrue(String.valueOf(result.get("message")).contains((String) failure[2]), String.valueOf(result.get("message")));
        }
    }

    @Test
    void loadTaxFileKeyInfoByNumberWithinTaxUnitAndInTaxNamingNumbersNotFound() {
        file(1, 5, "1");
        file(2, 5, "0");
        file(3, 5, "1");
        sql("sit", "update t_itc_taxfile set ftaxunitid = 200 where fid = 3");
        Map<String, Object> numbers = ImmutableMap.of("s1", "N1", "s2", "N2", "s3", "N3");
        // The source's ftaxunitid narrows the number search to unit 100, and file 3 has moved to
        // unit 200.
        DynamicObject source = new DynamicObject();
        source.set("ftaxunitid", 100L);
        // not in the interface stand-in: called on the implementation, as the host's invoke does
        ItcTaxFileApiServiceImpl impl = (ItcTaxFileApiServiceImpl) api;
        // With the last argument 1, N2 (stopped) and N3 (other unit) make the call fail, yet the
        // data still holds the found s1.
        Map<String, Object> result = impl.loadTaxFileKeyInfo(numbers, source, 1);
        assertEquals(false, result.get("success"));
        String message = String.valueOf(result.get("message"));
        assertTrue(message.contains("N2") && message.contains("N3") && !message.contains("N1"), message);
        assertEquals(ImmutableMap.of("s1", keyInfo(1, 1)), result.get("data"));
        // With no source and 0, all three numbers are found, the stopped and the other-unit file
        // included.
        assertEquals(ImmutableSet.of("s1", "s2", "s3"), keys(ok(impl.loadTaxFileKeyInfo(numbers, null, 0))));
    }

    @Test
    void loadTaxFileKeyInfoByVidGivesTheKeyInfoOfAnyVersion() {
        file(1, 5, "1", "2023-01-01", "9999-12-31");
        // Version ids may name history rows: 11 gives fid 11 with boid 1, and 1 gives the current
        // row.
        assertEquals(ImmutableMap.of("s", keyInfo(11, 1), "t", keyInfo(1, 1)),
                ok(api.loadTaxFileKeyInfoByVid(ImmutableMap.of("s", 11L, "t", 1L), null, 0)));
    }
}
