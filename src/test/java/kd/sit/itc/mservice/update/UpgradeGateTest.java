/*
 * Tests the flag row that flag() writes, as a gate before the investor step, and the range step
 * that writes that flag. The gate test switches one step between the three flag values 0, -1 and
 * 1. The range tests seed tax file tables and read the flag value that results.
 */
package kd.sit.itc.mservice.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import kd.bos.exception.KDBizException;
import kd.bos.service.upgrade.UpgradeResult;

import org.junit.jupiter.api.Test;

/**
 * The 2022-11-28 gate (UpgradeDataFilter1128Service, through InvestorUpdateService) and the range
 * check that writes its flag (UpgradeDataRange1128Service).
 */
class UpgradeGateTest extends UpdateTestBase {

    /**
     * Both results are expected to carry this exact text in errorInfo and in log when the flag is
     * 0.
     */
    private static final String SKIP = "Skip for isNeedUpgrade is 0";

    @Test
    void flagDecidesWhetherTheStepRuns() {
        sql("sit", "insert into t_itc_investor (fid, fstatus, fname) values (1, 'C', 'inv')");
        InvestorUpdateService step = new InvestorUpdateService();

        flag(0);
        UpgradeResult[] skipped = run(step);
        // With flag 0, both hooks return the skip text and the investor row keeps a null fboid.
        for (UpgradeResult result : skipped) {
            assertEquals(SKIP, result.getErrorInfo());
            assertEquals(SKIP, result.getLog());
        }
        assertEquals(1, count("sit", "select fid from t_itc_investor where fboid is null"));

        flag(-1);
        // The hooks are called one at a time because run() would stop at the first throw. Flag -1
        // makes both throw, and no row is added.
        assertThrows(KDBizException.class, () -> step.beforeExecuteSqlWithResult("", "", "sit", "a.sql"));
        assertThrows(KDBizException.class, () -> step.afterExecuteSqlWithResult("", "", "sit", "a.sql"));
        assertEquals(1, count("sit", "select fid from t_itc_investor"));

        flag(1);
        UpgradeResult[] ran = run(step);
        assertNull(ran[0].getErrorInfo());
        assertNull(ran[1].getErrorInfo());
        // With flag 1, fid 1 gets fboid 1, its own fid, and one more investor row is inserted.
        assertEquals(1L, num(one("sit", "select fboid from t_itc_investor where fid = 1").get("fboid")));
        assertEquals(2, count("sit", "select fid from t_itc_investor"));
    }

    @Test
    void rangeWritesZeroWithoutLegacyDataAndReplacesAnEarlierFlag() {
        flag(1);
        // The basic row points at ftaxfileid 2 and the raw row at 99, and neither id has a tax
        // file. With the tax file already holding an fboid, nothing here should count, so the flag
        // becomes 0.
        sql("sit", "insert into t_itc_taxfile (fid, fboid) values (1, 1)",
                "insert into t_itc_taxdatabasic (fid, ftaxfileid, ftaxfileboid) values (5, 2, 1)",
                "insert into t_itc_taxrawdatabasic (fid, ftaxfileid) values (6, 99)");

        UpgradeResult result = run(new UpgradeDataRange1128Service())[0];

        assertEquals("isNeedUpgrade = false", result.getLog());
        // Reading the flag with one() also proves that the earlier value 1 was replaced, not
        // joined by a second row.
        assertEquals(0L, flagValue());
    }

    @Test
    void rangeWritesOneForEachKindOfLegacyData() {
        // The cases are a tax file without fboid, a basic row without ftaxfileboid, a basic row
        // pointing at existing fid 1, and a raw row pointing at fid 1. Each must set the flag to
        // 1.
        String[][] cases = {
            {"insert into t_itc_taxfile (fid, fboid) values (1, null)"},
            {"insert into t_itc_taxfile (fid, fboid) values (1, 1)", "insert into t_itc_taxdatabasic (fid, ftaxfileid, ftaxfileboid) values (5, 1, null)"},
            {"insert into t_itc_taxfile (fid, fboid) values (1, 1)", "insert into t_itc_taxdatabasic (fid, ftaxfileid, ftaxfileboid) values (5, 1, 1)"},
            {"insert into t_itc_taxfile (fid, fboid) values (1, 1)", "insert into t_itc_taxrawdatabasic (fid, ftaxfileid) values (6, 1)"}};
        for (String[] legacy : cases) {
            // The three tables are emptied between cases so that one case's rows cannot decide the
            // next. The flag row in t_itc_dataupgrade stays.
            sql("sit", "delete from t_itc_taxfile", "delete from t_itc_taxdatabasic", "delete from t_itc_taxrawdatabasic");
            sql("sit", legacy);

            UpgradeResult result = run(new UpgradeDataRange1128Service())[0];

            // On this path the log is null, and the case's last statement is used as the failure
            // message.
            assertNull(result.getLog(), legacy[legacy.length - 1]);
            assertEquals(1L, flagValue(), legacy[legacy.length - 1]);
        }
    }

    private static long flagValue() {
        return num(one("sit", "select fdataid from t_itc_dataupgrade where fid = 20221128 and fbatchkey = '20221128' and ftablename = 'isNeedUpgrade'").get("fdataid"));
    }
}
