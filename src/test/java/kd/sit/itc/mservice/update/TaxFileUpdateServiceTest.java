/*
 * Tests that run TaxFileUpdateService over tax files seeded with one status and end date each.
 * Each test then checks the current row, the history rows sharing its fboid, and one
 * t_itc_taxfile_a record per row. History fids are generated by the step, so versionId finds a
 * history row by its end date and row() fetches it by fid. assertFile checks the fields every
 * version must share, and assertA checks an A record's source version, version label and first
 * start date.
 */
package kd.sit.itc.mservice.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.LocalDate;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * TaxFileUpdateService: legacy tax files become current rows with T_ITC_TAXFILE_A records and one or
 * two history versions.
 */
class TaxFileUpdateServiceTest extends UpdateTestBase {

    /**
     * Every seeded file starts here, and each current row's A record is expected to keep this as
     * ffirstbsed.
     */
    private static final String START = "2022-01-01";

    @BeforeEach
    void needUpgrade() {
        flag(1);
    }

    @Test
    void versionsEachKindOfTaxFile() {
        // The four kinds are status C with no end, status D with an end in the past, status C with
        // an end far ahead, and status A with no end.
        taxFile(1, "C", null);
        taxFile(2, "D", "2022-03-15");
        taxFile(3, "C", "2090-06-15");
        taxFile(4, "A", null);

        run(new TaxFileUpdateService());

        List<DynamicObject> open = files(1);
        assertEquals(2, open.size());
        // Index 1 is the only history row. The current row keeps fid 1, and its A record points at
        // that history row, which points at 0.
        long open1 = num(open.get(1).get("fid"));
        assertFile(open.get(0), 1, "1", "1", START, MAX, "C");
        assertFile(open.get(1), 1, "0", "1", START, MAX, "C");
        assertA(1, open1, START, " ");
        assertA(open1, 0, null, "V0001");

        List<DynamicObject> ended = files(2);
        assertEquals(3, ended.size());
        // An end date in mid-March becomes 31 March on V0001 (fdatastatus "2"). V0002 and the
        // current row run from 1 April to MAX, and the current row's ftaxstatus is "0".
        long ended1 = versionId(ended, "2022-03-31");
        long ended2 = versionId(ended, MAX);
        assertFile(ended.get(0), 2, "1", "1", "2022-04-01", MAX, "C");
        assertEquals("0", ended.get(0).get("ftaxstatus"));
        assertFile(row(ended, ended1), 2, "0", "2", START, "2022-03-31", "C");
        assertFile(row(ended, ended2), 2, "0", "1", "2022-04-01", MAX, "C");
        // The current row's A record points at V0002, the version whose dates it shares, and V0002
        // points at V0001.
        assertA(2, ended2, START, " ");
        assertA(ended1, 0, null, "V0001");
        assertA(ended2, ended1, null, "V0002");

        List<DynamicObject> running = files(3);
        assertEquals(3, running.size());
        // With a future end, the current row keeps the month-end end date and ftaxstatus "1". The
        // later version from the next month has fdatastatus "0", and the current A record points
        // at the earlier version.
        long running1 = versionId(running, "2090-06-30");
        long running2 = versionId(running, MAX);
        assertFile(running.get(0), 3, "1", "1", START, "2090-06-30", "C");
        assertEquals("1", running.get(0).get("ftaxstatus"));
        assertFile(row(running, running1), 3, "0", "1", START, "2090-06-30", "C");
        assertFile(row(running, running2), 3, "0", "0", "2090-07-01", MAX, "C");
        assertA(3, running1, START, " ");
        assertA(running2, running1, null, "V0002");

        List<DynamicObject> draft = files(4);
        assertEquals(1, draft.size());
        // A file with status A gets no history row. Its fdatastatus is "-3" and its A record has
        // source 0 and label " ".
        assertFile(draft.get(0), 4, "1", "-3", START, MAX, "A");
        assertA(4, 0, null, " ");
        // The nine records are 2 + 3 + 3 + 1, one per t_itc_taxfile row.
        assertEquals(9, count("sit", "select fid from t_itc_taxfile_a"));
    }

    @Test
    void endDateEarlierThisMonthIsExtendedAndStaysInForce() {
        // The end date is the 1st of the current month, which is not yet past. As with file 3, the
        // current row ends at this month's last day and a version with fdatastatus "0" starts on
        // the 1st of next month.
        LocalDate month = LocalDate.now().withDayOfMonth(1);
        taxFile(5, "C", month.toString());

        run(new TaxFileUpdateService());

        List<DynamicObject> file = files(5);
        String end = month.withDayOfMonth(month.lengthOfMonth()).toString();
        String next = month.plusMonths(1).toString();
        assertFile(file.get(0), 5, "1", "1", START, end, "C");
        assertFile(row(file, versionId(file, end)), 5, "0", "1", START, end, "C");
        assertFile(row(file, versionId(file, MAX)), 5, "0", "0", next, MAX, "C");
    }

    @Test
    void aRecordsCarryTheCurrentHrVersions() {
        taxFile(1, "C", null);
        taxFile(2, "C", null);
        // For person 7, each table has one row that should be picked: the current person row 901,
        // not 991, the major credential 902, and the primary relation 903, whose fboid 904 is
        // expected as femploymentid. The others are the highest degree 905 and the current
        // property rows 906 and 907.
        sql("hr", "insert into t_hrpi_person (fid, fsourcevid, fboid, fiscurrentversion, fdatastatus) values (1, 901, 7, '1', '1'), (2, 991, 7, '0', '1')",
                "insert into t_hrpi_percre (fid, fsourcevid, fpersonid, fiscurrentversion, fdatastatus, fismajor) values (1, 902, 7, '1', '1', '1'), (2, 992, 7, '1', '1', '0')",
                "insert into t_hrpi_empposorgrel (fid, fsourcevid, fpersonid, fboid, fiscurrentversion, fdatastatus, fbusinessstatus, fisprimary) values "
                        + "(1, 903, 7, 904, '1', '1', '1', '1'), (2, 993, 7, 994, '1', '1', '1', '0')",
                "insert into t_hrpi_pereduexp (fid, fsourcevid, fpersonid, fiscurrentversion, fishighestdegree, fdatastatus) values (1, 905, 7, '1', '1', '1')",
                "insert into t_hrpi_pertsprop (fid, fsourcevid, fpersonid, fiscurrentversion, fdatastatus) values (1, 906, 7, '1', '1')",
                "insert into t_hrpi_pernontsprop (fid, fsourcevid, fpersonid, fiscurrentversion, fdatastatus) values (1, 907, 7, '1', '1')");
        // Person 8 has no HR rows, so file 2 is expected to get 0 for these ids and for
        // femploymentid.
        sql("sit", "update t_itc_taxfile set fpersonid = 8 where fid = 2");

        run(new TaxFileUpdateService());

        long[] expected = {901, 902, 903, 905, 906, 907};
        long history = num(files(1).get(1).get("fid"));
        // Fid 1 is the current row and history is its single history row, so both A records must
        // carry the same six values.
        for (long fid : new long[]{1, history}) {
            DynamicObject a = one("sit", "select fpersonvid, fpercreid, fempposorgrelid, fpereduexpid, fpertspropid, fpernontspropid from t_itc_taxfile_a where fid = ?", fid);
            long[] actual = {num(a.get("fpersonvid")), num(a.get("fpercreid")), num(a.get("fempposorgrelid")), num(a.get("fpereduexpid")),
                num(a.get("fpertspropid")), num(a.get("fpernontspropid"))};
            // Comparing the joined strings reports all six values in one failure message.
            assertEquals(java.util.Arrays.toString(expected), java.util.Arrays.toString(actual));
        }
        for (DynamicObject row : files(1)) {
            assertEquals(904L, num(row.get("femploymentid")));
        }
        DynamicObject noHr = one("sit", "select fpersonvid, fempposorgrelid from t_itc_taxfile_a where fid = 2");
        assertEquals(0L, num(noHr.get("fpersonvid")));
        assertEquals(0L, num(noHr.get("fempposorgrelid")));
        assertEquals(0L, num(files(2).get(0).get("femploymentid")));
    }

    private static void taxFile(long fid, String status, String end) {
        // A null end is written as SQL null, not as a quoted string.
        sql("sit", "insert into t_itc_taxfile (fid, fnumber, fstatus, fbsed, fbsled, fpersonid, ftaxunitid, fempposinfoid) values (" + fid + ", 'TF" + fid
                + "', '" + status + "', '" + START + "', " + (end == null ? "null" : "'" + end + "'") + ", 7, 300, 55)");
    }

    /** Current row first. */
    private static List<DynamicObject> files(long boid) {
        // fiscurrentversion descending puts '1' first, and history rows follow in order of start
        // date.
        return rows("sit", "select * from t_itc_taxfile where fboid = ? order by fiscurrentversion desc, fbsed", boid);
    }

    private static long versionId(List<DynamicObject> rows, String end) {
        // Only history rows are searched, because a current row can share the end date of a
        // history row (file 3 ends on the same month end in both). getAsLong throws if no row
        // matches.
        return rows.stream().filter(r -> "0".equals(r.get("fiscurrentversion")) && ts(end).equals(r.get("fbsled")))
                .mapToLong(r -> num(r.get("fid"))).findFirst().getAsLong();
    }

    private static DynamicObject row(List<DynamicObject> rows, long fid) {
        return rows.stream().filter(r -> num(r.get("fid")) == fid).findFirst().get();
    }

    private static void assertFile(DynamicObject row, long boid, String current, String dataStatus, String start, String end, String status) {
        String what = "boid " + boid + " fid " + row.get("fid");
        assertEquals(boid, num(row.get("fboid")), what);
        assertEquals(current, row.get("fiscurrentversion"), what);
        assertEquals(dataStatus, row.get("fdatastatus"), what);
        assertEquals(ts(start), row.get("fbsed"), what);
        assertEquals(ts(end), row.get("fbsled"), what);
        assertEquals(status, row.get("fstatus"), what);
        // Every version, history rows included, must have fmasterid equal to its own fid. The
        // number and tax unit are copied to each version.
        assertEquals(num(row.get("fid")), num(row.get("fmasterid")), what);
        assertEquals("TF" + boid, row.get("fnumber"), what);
        assertEquals(300L, num(row.get("ftaxunitid")), what);
    }

    private static void assertA(long fid, long sourceVid, String firstStart, String hisVersion) {
        DynamicObject a = one("sit", "select * from t_itc_taxfile_a where fid = ?", fid);
        assertEquals(sourceVid, num(a.get("fsourcevid")), "A " + fid);
        assertEquals(hisVersion, a.get("fhisversion"), "A " + fid);
        // A null firstStart means ffirstbsed must be null, as on history records.
        if (firstStart == null) {
            assertNull(a.get("ffirstbsed"), "A " + fid);
        } else {
            assertEquals(ts(firstStart), a.get("ffirstbsed"), "A " + fid);
        }
    }
}
