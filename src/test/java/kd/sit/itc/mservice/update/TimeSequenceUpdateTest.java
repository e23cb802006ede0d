/*
 * Tests three steps that turn a row into a current version plus history versions. Each test runs
 * the step through run() and reads rows back with versions(), which orders by fhisversion so the
 * current row (' ') comes before V0001 and V0002. End dates are set relative to today with day().
 * assertCurrent also requires that the current row keeps the seeded fid as both fid and fboid.
 */
package kd.sit.itc.mservice.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.upgrade.IUpgradeService;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * EmploymentUpdateService, OverseasPersonUpdateService and SpecialInfotUpdateService: legacy rows
 * become a current version plus history versions cut against today.
 */
class TimeSequenceUpdateTest extends UpdateTestBase {

    private static final String START = "2022-01-01";

    @BeforeEach
    void needUpgrade() {
        flag(1);
    }

    @Test
    void employmentVersionsEachKindOfRow() {
        // The five kinds are status A with no end, C with no end, D ending on the maximum date, C
        // ended ten days ago, and C ending far ahead.
        employment(1, "A", null);
        employment(2, "C", null);
        employment(3, "D", "2999-12-31");
        employment(4, "C", day(-10));
        employment(5, "C", "2090-06-15");

        run(new EmploymentUpdateService());

        List<DynamicObject> draft = versions("t_itc_employment", 1);
        assertEquals(1, draft.size());
        // The status A row gets no history, keeps fdatastatus "-3" and source 0, and has no
        // ffirstbsed.
        assertCurrent(draft.get(0), 1, "A", "-3", START, MAX, 0L);
        assertNull(draft.get(0).get("ffirstbsed"));

        // A D row ending on the maximum date is expected to end like a row with no end: status C,
        // one history row V0001, and the current row pointing at it.
        for (int boid : new int[]{2, 3}) {
            List<DynamicObject> rows = versions("t_itc_employment", boid);
            assertEquals(2, rows.size());
            assertCurrent(rows.get(0), boid, "C", "1", START, MAX, num(rows.get(1).get("fid")));
            assertVersion(rows.get(1), boid, "V0001", "C", "1", START, MAX, 0L);
            assertEquals("n" + boid, rows.get(1).get("fname"));
            assertEquals(100L + boid, num(rows.get(1).get("ftaxfileid")));
        }

        assertSplitInThePast("t_itc_employment", 4, "C");

        List<DynamicObject> future = versions("t_itc_employment", 5);
        assertEquals(3, future.size());
        assertCurrent(future.get(0), 5, "C", "1", START, "2090-06-15", num(future.get(1).get("fid")));
        assertVersion(future.get(1), 5, "V0001", "C", "1", START, "2090-06-15", 0L);
        // Unlike tax files, the end date is not moved to the month end: V0001 ends on the seeded
        // day and V0002 starts the next day with fdatastatus "0". The current row points at V0001.
        assertVersion(future.get(2), 5, "V0002", "C", "0", "2090-06-16", MAX, num(future.get(1).get("fid")));
        // The eleven rows are 1 + 2 + 2 + 3 + 3.
        assertEquals(11, count("sit", "select fid from t_itc_employment"));
    }

    @Test
    void overseasPersonSplitsAnEndedRow() {
        sql("sit", "insert into t_itc_overseasperson (fid, fstatus, fbsed, fbsled, fname, fchinesename, ftaxfileid) values "
                + "(1, 'D', '" + START + "', '" + day(-10) + "', 'n1', 'cn', 101)");

        run(new OverseasPersonUpdateService());

        assertSplitInThePast("t_itc_overseasperson", 1, "C");
        // Index 2 is V0002, so columns specific to the table must also be copied into history
        // versions.
        assertEquals("cn", versions("t_itc_overseasperson", 1).get(2).get("fchinesename"));
    }

    @Test
    void specialInfoSplitsAnEndedRow() {
        sql("sit", "insert into t_itc_specialinfo (fid, fstatus, fbsed, fbsled, fname, fdisability, ftaxfileid) values "
                + "(1, 'D', '" + START + "', '" + day(-10) + "', 'n1', '1', 101)");

        run(new SpecialInfotUpdateService());

        assertSplitInThePast("t_itc_specialinfo", 1, "C");
        assertEquals("1", versions("t_itc_specialinfo", 1).get(2).get("fdisability"));
    }

    private static void employment(long fid, String status, String end) {
        // The fid doubles as the expected fboid. fname is "n" + fid and ftaxfileid is 100 + fid,
        // so copies can be told apart.
        sql("sit", "insert into t_itc_employment (fid, fstatus, fbsed, fbsled, fname, ftaxfileid) values (" + fid + ", '" + status
                + "', '" + START + "', " + (end == null ? "null" : "'" + end + "'") + ", 'n" + fid + "', " + (100 + fid) + ")");
    }

    /** FBSLED ten days ago: V0001 up to it (expired), V0002 and the current row from the next day on. */
    private static void assertSplitInThePast(String table, long boid, String status) {
        List<DynamicObject> rows = versions(table, boid);
        assertEquals(3, rows.size());
        long v1 = num(rows.get(1).get("fid"));
        long v2 = num(rows.get(2).get("fid"));
        // Here the current row points at V0002, not V0001 as in the future case, because it starts
        // where V0002 does.
        assertCurrent(rows.get(0), boid, status, "1", day(-9), MAX, v2);
        assertVersion(rows.get(1), boid, "V0001", status, "2", START, day(-10), 0L);
        assertVersion(rows.get(2), boid, "V0002", status, "1", day(-9), MAX, v1);
        assertEquals("n" + boid, rows.get(2).get("fname"));
        assertEquals(100L + boid, num(rows.get(2).get("ftaxfileid")));
    }

    private static void assertCurrent(DynamicObject row, long boid, String status, String dataStatus, String start, String end, long sourceVid) {
        // The current row must keep the seeded fid, so the original id still names the business
        // object.
        assertEquals(boid, num(row.get("fid")));
        assertEquals("1", row.get("fiscurrentversion"));
        assertVersion(row, boid, " ", status, dataStatus, start, end, sourceVid);
    }

    private static void assertVersion(DynamicObject row, long boid, String hisVersion, String status, String dataStatus, String start, String end,
            long sourceVid) {
        String what = "boid " + boid + " " + hisVersion;
        assertEquals(boid, num(row.get("fboid")), what);
        assertEquals(hisVersion, row.get("fhisversion"), what);
        // The expected current flag follows from the label: only " " marks the current row.
        assertEquals(" ".equals(hisVersion) ? "1" : "0", row.get("fiscurrentversion"), what);
        assertEquals(status, row.get("fstatus"), what);
        assertEquals(dataStatus, row.get("fdatastatus"), what);
        assertEquals(ts(start), row.get("fbsed"), what);
        assertEquals(ts(end), row.get("fbsled"), what);
        assertEquals(sourceVid, num(row.get("fsourcevid")), what);
        // Status A rows are skipped here because their ffirstbsed is null, which the draft test
        // checks separately.
        if (!"A".equals(status)) {
            assertEquals(ts(START), row.get("ffirstbsed"), what);
        }
    }
}
