/*
 * Tests for the three steps that build and extend t_itc_taxdatabasic and add rows to
 * t_itc_perdeclrecord. Each test sets the 20221128 flag to 1 so the step runs, and seeds rows in
 * t_itc_dataupgrade under batch key '20221128' to mark which ids the step may touch. It then runs
 * the step's before and after hooks through run() and reads the tables back. seedOther2 and
 * assertChangeTypes share one fixture of three rows, which assertChangeTypes reads as fid 1, 2 and
 * 3 in that order.
 */
package kd.sit.itc.mservice.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

import org.junit.jupiter.api.Test;

/**
 * The steps on t_itc_taxdatabasic: TaxDataBasicUpdateService, TaxDataBasicOther2UpdateService and
 * PersonDecUpdateService.
 */
class TaxDataUpdateTest extends UpdateTestBase {

    @Test
    void taxDataBasicIsCreatedForMarkedTaxFileAndTaskPairs() {
        flag(1);
        // The chain is period program 600, then period entry 700 starting in March, then task 500
        // on entry 700 with tax unit 300. The marks name tax file boid 10 (not its fid 11) and
        // task 500.
        sql("sit", "insert into t_sitbs_taxperiodprg (fid, fcountryid) values (600, 1000001)",
                "insert into t_sitbs_taxperiod (fid, fentryid, fstartdate, fenddate, fperioddate, fstatus) values (600, 700, '2022-03-01', '2022-03-31', '2022-03-15', 'C')",
                "insert into t_itc_taxtask (fid, ftaxperiodid, fstatus) values (500, 700, 'C')",
                "insert into t_itc_taxtaskunitentry (fid, ftaxunitid) values (500, 300)",
                "insert into t_itc_dataupgrade (fid, fbatchkey, ftablename, fdataid) values (1, '20221128', 't_itc_taxfile', 10), (2, '20221128', 't_itc_taxtask', 500)");
        // Files get fid boid + 1 (11 and 21) and share person 7 and unit 300. Only boid 10 is
        // marked, so exactly one basic row is expected; one() fails if boid 20 also yields a row.
        for (int boid : new int[]{10, 20}) {
            sql("sit", "insert into t_itc_taxfile (fid, fboid, fpersonid, ftaxunitid, fdeclarestatus, forgid, ftaxstatus, fiscurrentversion, fstatus, fbsed, fbsled)"
                    + " values (" + (boid + 1) + ", " + boid + ", 7, 300, '1', 400, '1', '0', 'C', '2022-01-01', '9999-12-31')");
        }

        run(new TaxDataBasicUpdateService());

        DynamicObject basic = one("sit", "select * from t_itc_taxdatabasic");
        assertEquals(11L, num(basic.get("ftaxfileid")));
        assertEquals(10L, num(basic.get("ftaxfileboid")));
        assertEquals(500L, num(basic.get("ftaxtaskid")));
        // The expected month is the period's fstartdate, not its fperioddate.
        assertEquals(ts("2022-03-01"), basic.get("fyearmonth"));
        assertEquals(300L, num(basic.get("ftaxunitid")));
        assertEquals(7L, num(basic.get("ftaxpersonid")));
        assertEquals(400L, num(basic.get("forgid")));
        assertEquals("1", basic.get("fdeclarestatus"));
        assertEquals("C", basic.get("fstatus"));
        assertEquals("1", basic.get("fpersonstatus"));
        // The new row's own fid must be marked under the same batch key with table name
        // t_itc_taxdatabasic, the kind of mark that the Other2 tests seed as input.
        assertEquals(1, count("sit", "select fid from t_itc_dataupgrade where fbatchkey = '20221128' and ftablename = 't_itc_taxdatabasic' and fdataid = ?",
                num(basic.get("fid"))));
    }

    @Test
    void other2MarksTheFirstMonthOfEachTaxFileAsNew() {
        seedOther2(1);

        run(new TaxDataBasicOther2UpdateService());

        // Fid 1 (January) gets "1". Fid 3 is earlier but has fstatus 'E', so it is not taken as
        // the first month and stays "0", like February.
        assertChangeTypes("1", "0", "0");
        DynamicObject first = one("sit", "select fpersonstatus, fdeclarestatus from t_itc_taxdatabasic where fid = 1");
        // Both values equal those seeded on tax file 11: ftaxstatus '1' and fdeclarestatus '2'.
        assertEquals("1", first.get("fpersonstatus"));
        assertEquals("2", first.get("fdeclarestatus"));
    }

    @Test
    void other2KeepsEachInListWithinAThousandItems() {
        flag(1);
        // system_range(1, 1000) gives x from 1 to 1000, so 1000 basic rows of tax file 11 are
        // inserted, each with its own ftaxfileboid, and each is marked.
        sql("sit", "insert into t_itc_taxfile (fid, fboid, ftaxstatus, fdeclarestatus) values (11, 10, '1', '2')",
                "insert into t_itc_taxdatabasic (fid, ftaxfileid, ftaxfileboid, fyearmonth, fchangetype, fstatus) select x, 11, x, '2022-01-01', '0', 'C' from system_range(1, 1000)",
                "insert into t_itc_dataupgrade (fid, fbatchkey, ftablename, fdataid) select x, '20221128', 't_itc_taxdatabasic', x from system_range(1, 1000)");
        List<Integer> batches = new ArrayList<>();

        // The subclass records the size of every id list the step passes to update before
        // delegating, so the test sees how the step splits the ids into batches.
        run(new TaxDataBasicOther2UpdateService() {
            @Override
            public void update(List<Long> ids) {
                batches.add(ids.size());
                super.update(ids);
            }
        });

        // The IN list holds the leading 0 and one item per id.
        assertTrue(batches.stream().allMatch(size -> size + 1 <= 1000), batches.toString());
        // All 1000 rows must change, so splitting into batches may not drop any id.
        assertEquals(1000, count("sit", "select fid from t_itc_taxdatabasic where fchangetype = '1'"));
    }

    @Test
    void personDecRecordsAreAddedForDeclaredChanges() {
        flag(1);
        // Of the four rows, only fid 1 should yield a record. Fid 2 has change type '0', fid 3 has
        // declare status '0', and fid 4 already has record 99.
        sql("sit", "insert into t_itc_taxtask (fid, ftaxstartdate) values (500, '2022-03-01')",
                "insert into t_itc_taxdatabasic (fid, ftaxtaskid, ftaxfileid, fdeclarestatus, fchangetype, fpersonstatus, fcreatorid) values "
                        + "(1, 500, 11, '1', '2', '1', 5), (2, 500, 12, '1', '0', '1', 5), (3, 500, 13, '0', '1', '1', 5), (4, 500, 14, '1', '1', '1', 5)",
                "insert into t_itc_perdeclrecord (fid, ftaxdatabasicid) values (99, 4)");

        run(new PersonDecUpdateService());

        // Excluding the seeded record 99, one() requires exactly one new record.
        DynamicObject record = one("sit", "select * from t_itc_perdeclrecord where fid <> 99");
        assertEquals(1L, num(record.get("ftaxdatabasicid")));
        assertEquals(11L, num(record.get("ftaxfileid")));
        // The declare month comes from the task's ftaxstartdate.
        assertEquals(ts("2022-03-01"), record.get("fdeclaremonth"));
        assertEquals("2", record.get("fchangetype"));
        assertEquals("1", record.get("fdeclarestatus"));
        assertEquals("1", record.get("fpersonstatus"));
        // No seeded value supplies fdeclareway, so the step sets "0" itself. fcreatorid 5 is
        // copied from the basic row.
        assertEquals("0", record.get("fdeclareway"));
        assertEquals(5L, num(record.get("fcreatorid")));
    }

    /** Tax file 10 has rows for Dec (E), Jan and Feb in the batch; Jan is its first month. */
    private static void seedOther2(long flag) {
        flag(flag);
        sql("sit", "insert into t_itc_taxfile (fid, fboid, ftaxstatus, fdeclarestatus) values (11, 10, '1', '2')",
                "insert into t_itc_taxdatabasic (fid, ftaxfileid, ftaxfileboid, fyearmonth, fchangetype, fstatus, fpersonstatus, fdeclarestatus) values "
                        + "(1, 11, 10, '2022-01-01', '0', 'C', '0', '0'), (2, 11, 10, '2022-02-01', '0', 'C', '0', '0'), (3, 11, 10, '2021-12-01', '0', 'E', '0', '0')",
                "insert into t_itc_dataupgrade (fid, fbatchkey, ftablename, fdataid) values (1, '20221128', 't_itc_taxdatabasic', 1), "
                        + "(2, '20221128', 't_itc_taxdatabasic', 2), (3, '20221128', 't_itc_taxdatabasic', 3)");
    }

    private static void assertChangeTypes(String... expected) {
        for (int i = 0; i < expected.length; i++) {
            // Expected value i is checked against fid i + 1, and the message names the fid.
            assertEquals(expected[i], one("sit", "select fchangetype from t_itc_taxdatabasic where fid = ?", i + 1L).get("fchangetype"), "fid " + (i + 1));
        }
    }
}
