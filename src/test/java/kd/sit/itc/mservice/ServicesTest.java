/*
 * Runs each microservice through its ServiceLoader provider against the fresh databases from
 * DbTest. Each test seeds rows on the sit or hr route, calls one service, and checks both the
 * returned value and the table contents. The read helper renders each row as one space-joined
 * string, so a whole table is compared in one assertEquals.
 */
package kd.sit.itc.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.itc.DbTest;
import kd.sit.itc.business.datasync.BaseDataSync;
import kd.sit.itc.mservice.api.IDataSynService;
import kd.sit.itc.mservice.api.IITCCloudCollaService;
import kd.sit.itc.mservice.api.ITaxFileCertService;
import kd.sit.itc.mservice.api.ITaxTaskSnapShotService;
import kd.sit.sitbp.common.api.BaseDataApiService;
import kd.sit.sitbp.common.api.TaxDataBasicApiService;
import kd.sit.sitbp.common.entity.TaxPeriodEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;

import org.junit.jupiter.api.Test;

/**
 * The microservice jobs other than the tax file API, each through the implementation the host finds.
 */
class ServicesTest extends DbTest {

    /** The service as the host finds it. */
    static <T> T service(Class<T> type) {
        // Takes the first provider; if none is registered, next() throws NoSuchElementException,
        // so a missing registration fails the test here.
        return ServiceLoader.load(type).iterator().next();
    }

    /** Each row of "select cols from rest" on route sit as its values joined by spaces, in the order of cols. */
    static List<String> read(String cols, String rest) {
        List<String> lines = new ArrayList<>();
        for (DynamicObject row : rows("sit", "select " + cols + " from " + rest)) {
            // Values go through String.valueOf, so null prints as null and a timestamp prints as,
            // for example, 2023-03-01 00:00:00.0.
            lines.add(Stream.of(cols.split(",\\s*")).map(col -> String.valueOf(row.get(col))).collect(Collectors.joining(" ")));
        }
        return lines;
    }

    /** Tax file id of the person: current version (tax unit 100, org 9, declare status 2) and a history version id*10+1 of tax unit 300. */
    private static void file(long id, long person) {
        // 'N%2$d' reuses the fboid argument, so file(1, 5) gives both rows the number N1: fid 1
        // flagged '1' and fid 11 flagged '0', both with fboid 1.
        String insert = "insert into t_itc_taxfile (fid, fboid, fiscurrentversion, fnumber, fpersonid, ftaxunitid, forgid, fdeclarestatus, ftaxstatus)"
                + " values (%d, %d, '%s', 'N%2$d', %d, %d, 9, '2', '1')";
        sql("sit", String.format(insert, id, id, "1", person, 100), String.format(insert, id * 10 + 1, id, "0", person, 300));
    }

    private static TaxTaskEntity task(long id, String periodDay) {
        TaxPeriodEntity period = new TaxPeriodEntity();
        // Only the period date is set; the tests expect fyearmonth at the start of its month, so
        // 2023-03-15 gives 2023-03-01 00:00:00.0.
        period.setPeriodDate(Timestamp.valueOf(periodDay + " 10:00:00"));
        TaxTaskEntity task = new TaxTaskEntity();
        task.setId(id);
        task.setTaxPeriod(period);
        return task;
    }

    @Test
    void taxFileDataSyncSavesEachTaxFileOverTheCommonDefaults() {
        // The common map supplies ftaxunitid 100 and forgid 9, and each entry's own values
        // override them, so B keeps tax unit 200.
        Map<String, Object> result = service(IDataSynService.class).taxFileDataSync(null, ImmutableMap.of("ftaxunitid", 100L, "forgid", 9L),
                ImmutableMap.of("taxFiles", ImmutableList.of(ImmutableMap.of("fnumber", "A", "fpersonid", 5L),
                        ImmutableMap.of("fnumber", "B", "fpersonid", 6L, "ftaxunitid", 200L))));
        assertEquals(200, result.get("code"));
        assertEquals("", result.get("errorMsg"));
        List<?> ids = (List<?>) result.get("data");
        // Ids come back in input order, and ftaxstatus is 1 even though neither entry sets it.
        assertEquals(ImmutableList.of(ids.get(0) + " A 5 100 9 1", ids.get(1) + " B 6 200 9 1"),
                read("fid, fnumber, fpersonid, ftaxunitid, forgid, ftaxstatus", "t_itc_taxfile where fiscurrentversion = '1' order by fnumber"));
    }

    @Test
    void taxFileDataSyncFailsWithCode500AndTheMessages() {
        assertNull(BaseDataSync.getService("X"));
        IDataSynService sync = service(IDataSynService.class);
        // With no common map, A lacks ftaxunitid and the third entry lacks fnumber. The result is
        // code 500 naming both fields, yet B is saved and data holds only its id.
        Map<String, Object> result = sync.taxFileDataSync(null, null, ImmutableMap.of("taxFiles", ImmutableList.of(
                ImmutableMap.of("fnumber", "A", "fpersonid", 5L), ImmutableMap.of("fnumber", "B", "fpersonid", 6L, "ftaxunitid", 200L),
                ImmutableMap.of("fpersonid", 7L, "ftaxunitid", 200L))));
        assertEquals(500, result.get("code"));
        String message = (String) result.get("errorMsg");
        assertTrue(message.contains("ftaxunitid") && message.contains("fnumber"), message);
        assertEquals(ImmutableList.of(((List<?>) result.get("data")).get(0) + " B"),
                read("fid, fnumber", "t_itc_taxfile where fiscurrentversion = '1'"));
        // a handler that throws: code 500 and the exception's message
        result = sync.taxFileDataSync(null, null, ImmutableMap.of("taxFiles", "not a list"));
        assertEquals(500, result.get("code"));
        assertTrue(String.valueOf(result.get("errorMsg")).contains("cannot be cast"), String.valueOf(result.get("errorMsg")));
    }

    @Test
    @SuppressWarnings("unchecked")
    void findBaseDataGivesTheCountrysPeriodProgrammesAndTheirPeriods() {
        sql("sit", "insert into t_sitbs_taxperiodprg (fid, fcountryid) values (1, 1000001), (2, 2)",
                "insert into t_sitbs_taxperiod (fid, fentryid, fstatus) values (1, 11, 'C'), (1, 12, 'C'), (2, 21, 'C')");
        BaseDataApiService baseData = service(BaseDataApiService.class);
        // Unknown types such as other are left out, and only country 1000001's programme 1 is
        // returned.
        assertEquals(ImmutableMap.of("taxperiodprg", ImmutableList.of(ImmutableMap.of("fid", 1L, "fcountryid", 1000001L))),
                baseData.findBaseData(1000001L, ImmutableList.of("taxperiodprg", "other")));
        Map<String, Object> data = baseData.findBaseData(1000001L, ImmutableList.of("taxperiod"));
        assertEquals(ImmutableSet.of("taxperiod"), data.keySet());
        // Period 21 belongs to programme 2, so it is excluded.
        assertEquals(ImmutableSet.of(11L, 12L), ((List<Map<String, Object>>) data.get("taxperiod")).stream()
                .map(period -> period.get("fentryid")).collect(Collectors.toSet()));
    }

    @Test
    void createNewTaxDataBasicInsertsRowsForTaxFilesTheTaskHasNoRowFor() {
        System.setProperty("currUserId", "7");
        file(1, 5);
        file(2, 6);
        // Tax file 2 already has row 50 for task 900, while tax file 1's row 51 is for task 800,
        // so only tax file 1 gets a new row.
        sql("sit", "insert into t_itc_taxdatabasic (fid, ftaxtaskid, ftaxfileboid) values (50, 900, 2), (51, 800, 1)");
        List<DynamicObject> created = service(TaxDataBasicApiService.class).createNewTaxDataBasic(task(900, "2023-03-15"), ImmutableSet.of(1L, 2L));
        assertEquals(1, created.size());
        // The new row copies the current version of tax file 1, with fpersonid 5 as ftaxpersonid
        // and currUserId 7 as fcreatorid.
        assertEquals(ImmutableList.of(created.get(0).get("fid") + " 1 1 100 5 2 9 7 C 2023-03-01 00:00:00.0"),
                read("fid, ftaxfileid, ftaxfileboid, ftaxunitid, ftaxpersonid, fdeclarestatus, forgid, fcreatorid, fstatus, fyearmonth",
                        "t_itc_taxdatabasic where ftaxtaskid = 900 and fid <> 50"));
    }

    @Test
    void updateAssignTaxDataBasicDysAssignsRowsToTheTaskFromTheirTaxFiles() {
        file(1, 5);
        // Row 50 starts on task 800 with the history version's unit 300; the update moves it to
        // task 900 with the current version's values.
        sql("sit", "insert into t_itc_taxdatabasic (fid, ftaxtaskid, ftaxfileboid, ftaxunitid, fstatus) values (50, 800, 1, 300, 'C')");
        DynamicObject row = new DynamicObject();
        row.set("fid", 50L);
        row.set("ftaxfileboid", 1L);
        List<DynamicObject> updated = service(TaxDataBasicApiService.class).updateAssignTaxDataBasicDys(task(900, "2023-04-10"), ImmutableList.of(row));
        // The rows passed in are returned, updated in place.
        assertEquals(ImmutableList.of(row), updated);
        assertEquals(100L, row.get("ftaxunitid"));
        assertEquals(ImmutableList.of("900 2023-04-01 00:00:00.0 1 100 2 9 C"),
                read("ftaxtaskid, fyearmonth, ftaxfileid, ftaxunitid, fdeclarestatus, forgid, fstatus", "t_itc_taxdatabasic"));
    }

    @Test
    void calTaxFileCertWritesThePersonsMajorCertificateToTheTaxFile() {
        file(1, 5);
        file(2, 6);
        file(3, 7);
        sql("sit", "insert into t_itc_taxfile_a (fid, fpercreid) values (1, 0)");
        // Person 5 has major certificate 55 and non-major 56, person 6 has major 66, and person 7
        // has only the non-current 77.
        sql("hr", "insert into t_hrpi_percre (fid, fsourcevid, fpersonid, fiscurrentversion, fdatastatus, fismajor)"
                + " values (1, 55, 5, '1', '1', '1'), (2, 56, 5, '1', '1', '0'), (3, 66, 6, '1', '1', '1'), (4, 77, 7, '0', '1', '1')");
        service(ITaxFileCertService.class).calTaxFileCertByTaxFileId(ImmutableList.of(1L, 2L, 3L));
        // Row 1's fpercreid of 0 becomes 55, file 2 gains a row with 66, and file 3 gets no row
        // because person 7 has no current certificate.
        assertEquals(ImmutableList.of("1 55", "2 66"), read("fid, fpercreid", "t_itc_taxfile_a order by fid"));
    }

    @Test
    void getAllTaxItemSnapShotGivesTheDistinctTaxItems() {
        sql("sit", "insert into t_itc_taxitemsnapshot (fid, ftaxtaskid, ftaxitemid) values (1, 1, 10), (2, 2, 10), (3, 2, 20)");
        // Item 10 appears under two tasks but is returned once.
        assertEquals(ImmutableSet.of(10L, 20L), service(ITaxTaskSnapShotService.class).getAllTaxItemSnapShot());
    }

    @Test
    void executeCloudCollaTaskAnswersEachDataId() {
        Map<String, Object> each = ImmutableMap.of("app", "itc", "success", true);
        // Each data id maps to the same answer: the request's app plus success true.
        assertEquals(ImmutableMap.of(1L, each, 2L, each), service(IITCCloudCollaService.class)
                .executeCloudCollaTask(ImmutableMap.of("dataIds", ImmutableList.of(1L, 2L), "app", "itc")));
    }
}
