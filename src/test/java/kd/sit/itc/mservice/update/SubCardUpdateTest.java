/*
 * Runs the investor, contact and bank card upgrade steps on rows seeded in the "sit" database,
 * with flag(1) set before each test. A status A row stays a single current draft with fdatastatus
 * -3 and no source version. Every other row becomes a current row plus one history copy, which
 * assertVersioned checks. The bank card tests also check how tax bank cards link to hr person bank
 * cards in t_hrpi_perbankcard, either by matching an existing card or by creating a current and a
 * history card.
 */
package kd.sit.itc.mservice.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The sub card steps built on SubCardUpdateServiceHelper: InvestorUpdateService,
 * ContactUpdateService and BankcardUpdateService (with its links to hr person bank cards).
 */
class SubCardUpdateTest extends UpdateTestBase {

    @BeforeEach
    void needUpgrade() {
        // Every test here needs flag(1) set; TaskAndTemplateUpdateTest runs its steps without it.
        flag(1);
    }

    @Test
    void investorRowsGetACurrentVersionAndOneHistoryCopy() {
        // The three statuses A, C and D cover the draft path and both versioned paths; ftaxfileid
        // is 100 plus the fid.
        sql("sit", "insert into t_itc_investor (fid, fstatus, fname, finvesttotal, ftaxfileid) values "
                + "(1, 'A', 'n1', 10.5, 101), (2, 'C', 'n2', 20.5, 102), (3, 'D', 'n3', 30.5, 103)");

        run(new InvestorUpdateService());

        List<DynamicObject> draft = versions("t_itc_investor", 1);
        assertEquals(1, draft.size());
        // A status A row stays one draft row with fdatastatus -3 and fsourcevid 0.
        assertCurrent(draft.get(0), 1, "A", "-3", 0L);
        for (long boid : new long[]{2, 3}) {
            List<DynamicObject> rows = assertVersioned("t_itc_investor", boid, "C");
            // The history copy keeps the money column, e.g. 20.5 for boid 2; stripTrailingZeros
            // drops any zeros the column scale adds.
            assertEquals(new BigDecimal(boid * 10 + ".5"), ((BigDecimal) rows.get(1).get("finvesttotal")).stripTrailingZeros());
            assertEquals(100L + boid, num(rows.get(1).get("ftaxfileid")));
        }
        // 1 draft plus two rows each for boids 2 and 3 makes 5.
        assertEquals(5, count("sit", "select fid from t_itc_investor"));
    }

    @Test
    void contactIsCopiedFromTaxPersonAndVersioned() {
        // Contact rows are built from the tax person table, so the tax person rows are the only
        // input.
        sql("sit", "insert into t_itc_taxperson (fid, fstatus, fname, fphone, ftaxfileid) values (1, 'A', 'n1', '131', 101), (2, 'C', 'n2', '132', 102)");

        run(new ContactUpdateService());

        List<DynamicObject> draft = versions("t_itc_taxcontact", 1);
        assertEquals(1, draft.size());
        assertCurrent(draft.get(0), 1, "A", "-3", 0L);
        assertEquals("131", draft.get(0).get("fphone"));
        List<DynamicObject> rows = assertVersioned("t_itc_taxcontact", 2, "C");
        for (DynamicObject row : rows) {
            assertEquals("132", row.get("fphone"));
            assertEquals("n2", row.get("fname"));
            assertEquals(102L, num(row.get("ftaxfileid")));
        }
        // 1 draft plus 2 rows for boid 2 makes 3.
        assertEquals(3, count("sit", "select fid from t_itc_taxcontact"));
    }

    @Test
    void bankcardLinksToTheMatchingCurrentHrCard() {
        taxFile(100, 7);
        taxFile(200, 8);
        bankcard(1, 100, "6222");
        bankcard(2, 200, "7333");
        // The current hr card 801 has fsourcevid 802; both rows are person 7's, with deposit bank
        // 55 and number 6222, as tax card 1 has.
        sql("hr", "insert into t_hrpi_perbankcard (fid, fsourcevid, fpersonid, fbankdepositid, fbankcardnum, fiscurrentversion) values "
                + "(801, 802, 7, 55, '6222', '1'), (802, 0, 7, 55, '6222', '0')");

        run(new BankcardUpdateService());

        List<DynamicObject> rows = assertVersioned("t_itc_bankcard", 1, "C");
        for (DynamicObject row : rows) {
            // fperbankcardid takes the current hr fid, and fperbankcardboid takes 802, that card's
            // fsourcevid.
            assertEquals(801L, num(row.get("fperbankcardid")));
            assertEquals(802L, num(row.get("fperbankcardboid")));
            assertEquals("6222", row.get("fnumber"));
        }
        // Card 2's person 8 has no hr card, so it stays unlinked.
        DynamicObject unmatched = versions("t_itc_bankcard", 2).get(0);
        assertNull(unmatched.get("fperbankcardid"));
        // A match creates no hr card, so the count stays at the two seeded rows.
        assertEquals(2, count("hr", "select fid from t_hrpi_perbankcard"));
    }

    @Test
    void bankcardCreatesAnHrCardWhenNoneMatches() {
        System.setProperty("currUserId", "42");
        taxFile(100, 7);
        bankcard(1, 100, "6222");
        // Two tax cards with the same number for the same file make only one current hr card,
        // since one() expects a single row.
        bankcard(2, 100, "6222");
        // This employee row gives the new hr card its femployeeid 70.
        sql("hr", "insert into t_hrpi_employee (fid, fpersonid) values (70, 7)");

        run(new BankcardUpdateService());

        DynamicObject current = one("hr", "select * from t_hrpi_perbankcard where fiscurrentversion = '1'");
        DynamicObject history = one("hr", "select * from t_hrpi_perbankcard where fiscurrentversion = '0'");
        long currentId = num(current.get("fid"));
        long historyId = num(history.get("fid"));
        for (DynamicObject card : new DynamicObject[]{current, history}) {
            assertEquals(currentId, num(card.get("fboid")));
            assertEquals(7L, num(card.get("fpersonid")));
            assertEquals(70L, num(card.get("femployeeid")));
            assertEquals(55L, num(card.get("fbankdepositid")));
            assertEquals("6222", card.get("fbankcardnum"));
            // fusername is the zh_CN name of the tax bank card, not the en_US one.
            assertEquals("Zhang", card.get("fusername"));
            assertEquals(42L, num(card.get("fcreatorid")));
        }
        // As with a matched card, the current hr card's fsourcevid is its history fid, and both
        // tax cards store that in fperbankcardboid below.
        assertEquals(historyId, num(current.get("fsourcevid")));
        assertEquals(" ", current.get("fhisversion"));
        assertEquals(0L, num(history.get("fsourcevid")));
        assertEquals("V0001", history.get("fhisversion"));
        for (long boid : new long[]{1, 2}) {
            for (DynamicObject row : assertVersioned("t_itc_bankcard", boid, "C")) {
                assertEquals(currentId, num(row.get("fperbankcardid")));
                assertEquals(historyId, num(row.get("fperbankcardboid")));
            }
        }
    }

    private static void taxFile(long fid, long personId) {
        sql("sit", "insert into t_itc_taxfile (fid, fpersonid, fboid) values (" + fid + ", " + personId + ", " + fid + ")");
    }

    private static void bankcard(long fid, long taxFileId, String number) {
        // Status D, deposit bank 55 and two locale names: 'Zhang' for zh_CN and 'other' for en_US.
        sql("sit", "insert into t_itc_bankcard (fid, fstatus, fnumber, fbebankid, ftaxfileid) values (" + fid + ", 'D', '" + number + "', 55, " + taxFileId + ")",
                "insert into t_itc_bankcard_l (fid, flocaleid, fname) values (" + fid + ", 'zh_CN', 'Zhang'), (" + fid + ", 'en_US', 'other')");
    }

    /** A non-A row: the current row points at exactly one V0001 copy of itself; D is written C. */
    private static List<DynamicObject> assertVersioned(String table, long boid, String status) {
        // versions() lists the current row first, then the history copy.
        List<DynamicObject> rows = versions(table, boid);
        assertEquals(2, rows.size(), table + " " + boid);
        DynamicObject history = rows.get(1);
        long historyId = num(history.get("fid"));
        assertCurrent(rows.get(0), boid, status, "1", historyId);
        assertEquals("V0001", history.get("fhisversion"));
        assertEquals("0", history.get("fiscurrentversion"));
        assertEquals("1", history.get("fdatastatus"));
        assertEquals(status, history.get("fstatus"));
        assertEquals(historyId, num(history.get("fmasterid")));
        assertEquals(0L, num(history.get("fsourcevid")));
        return rows;
    }

    /**
     * The current row's fid is its boid, and its fhisversion is a single blank.
     */
    private static void assertCurrent(DynamicObject row, long boid, String status, String dataStatus, long sourceVid) {
        assertEquals(boid, num(row.get("fid")));
        assertEquals("1", row.get("fiscurrentversion"));
        assertEquals(dataStatus, row.get("fdatastatus"));
        assertEquals(status, row.get("fstatus"));
        assertEquals(sourceVid, num(row.get("fsourcevid")));
        assertEquals(" ", row.get("fhisversion"));
    }
}
