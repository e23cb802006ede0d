/*
 * Runs four upgrade steps that need no upgrade flag, one per test, and checks the rows each leaves
 * behind. The steps fill calculation rule boids on tax task entries, move tax task end dates to
 * the last second of the day, split the person column of the tax file import template into number
 * and name, and Base64-encode the value columns of the tax data entry table. The helpers below
 * read tasks, template entries and encoded strings in the form the assertions compare.
 */
package kd.sit.itc.mservice.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

import org.junit.jupiter.api.Test;

/**
 * The steps that need no 2022-11-28 flag: TaxTaskUpdateCalRuleBoService,
 * TaxTaskUpgradeForPeriodService, TaxFileImportTplUpgrade1230Service and EncodeUpdateService.
 */
class TaskAndTemplateUpdateTest extends UpdateTestBase {

    @Test
    void calRuleBoIsFilledOnlyWhereMissing() {
        // Rule 1 maps to boid 10 and rule 2 to boid 20. Entry 1 (null) and entry 2 (0) get filled;
        // entry 3 keeps 99; entry 4 names a rule that does not exist, so it stays null.
        sql("sit", "insert into t_sitbs_calrule (fid, fboid) values (1, 10), (2, 20)",
                "insert into t_itc_taxtaskcatgentry (fentryid, fcalruleid, fcalruleboid) values (1, 1, null), (2, 2, 0), (3, 2, 99), (4, 3, null)");

        run(new TaxTaskUpdateCalRuleBoService());

        List<Object> boids = rows("sit", "select fcalruleboid from t_itc_taxtaskcatgentry order by fentryid").stream()
                .map(r -> r.get("fcalruleboid") == null ? null : num(r.get("fcalruleboid"))).collect(Collectors.toList());
        assertEquals(java.util.Arrays.asList(10L, 20L, 99L, null), boids);
    }

    @Test
    void taskDatesOfChinesePeriodsMoveToTheLastSecond() {
        // Programs 1 and 1463640374944791552 share country 1000001, and program 3 has country 2;
        // periods 11, 12 and 13 hang under them in that order.
        sql("sit", "insert into t_sitbs_taxperiodprg (fid, fcountryid) values (1, 1000001), (1463640374944791552, 1000001), (3, 2)",
                "insert into t_sitbs_taxperiod (fid, fentryid) values (1, 11), (1463640374944791552, 12), (3, 13)",
                "insert into t_itc_taxtask (fid, ftaxperiodid, ftaxenddate, fdeclareenddate) values (101, 11, '2022-03-31 00:00:00', '2022-04-15 10:30:00'), "
                        + "(102, 12, '2022-03-31 00:00:00', '2022-04-15 00:00:00'), (103, 13, '2022-03-31 00:00:00', '2022-04-15 00:00:00')");

        run(new TaxTaskUpgradeForPeriodService());

        // Only task 101 moves: both dates go to 23:59:59, even the 10:30 one. Task 102 is left as
        // it was, although its program has the same country.
        assertTask(101, "2022-03-31 23:59:59", "2022-04-15 23:59:59");
        assertTask(102, "2022-03-31 00:00:00", "2022-04-15 00:00:00");
        assertTask(103, "2022-03-31 00:00:00", "2022-04-15 00:00:00");
    }

    @Test
    void importTemplatePersonEntryIsSplitIntoNumberAndName() {
        // Only template 1 belongs to itc_taxfilebill; its person entry 12 has parent 5, and its
        // org entry is not imported.
        sql("sys", "insert into t_bas_importtemplate (fid, fbizobject) values (1, 'itc_taxfilebill'), (2, 'other')",
                "insert into t_bas_importtemplateentry (fid, fentryid, fparententryid, fseq, ffieldkey, fimportprop, fexportprop, fisimport) values "
                        + "(1, 11, 0, 1, 'name', 'n', 'n', '1'), (1, 12, 5, 2, 'person', 'p', 'p', '1'), (1, 13, 0, 3, 'org', 'o', 'o', '0'), "
                        + "(2, 21, 0, 1, 'person', 'p', 'p', '1'), (2, 22, 0, 2, 'org', 'o', 'o', '1')");

        run(new TaxFileImportTplUpgrade1230Service());

        // Person at seq 2 becomes personnumber, personname is inserted at 3, and org moves from 3
        // to 4; template 2 is untouched.
        assertEquals("name:1,personnumber:2,personname:3,org:4", entries(1));
        assertEquals("person:1,org:2", entries(2));
        // Entry 12 keeps its id as the number entry, and its import and export props are blanked.
        DynamicObject number = one("sys", "select * from t_bas_importtemplateentry where fentryid = 12");
        assertEquals(" ", number.get("fimportprop"));
        assertEquals(" ", number.get("fexportprop"));
        DynamicObject name = one("sys", "select * from t_bas_importtemplateentry where ffieldkey = 'personname'");
        // The new name entry copies parent 5 and fisimport from the person entry.
        assertEquals(5L, num(name.get("fparententryid")));
        assertEquals("1", name.get("fisimport"));
        assertEquals("1", name.get("fisfield"));
        assertEquals("0", name.get("fmustinput"));
    }

    @Test
    void encodeRewritesTheScriptsTableAsBase64() {
        sql("sit", "insert into t_itc_taxdataentry (fentryid, foriginalvalue, fitemvalue, fcalvalue, fdiffvalue) values (1, '12.5', '工资', null, '-3')",
                "insert into t_itc_taxrawdataentry (fentryid, foriginalvalue) values (1, '12.5')");

        // The host's runner reads the result, so the step must return one.
        assertTrue(new EncodeUpdateService().afterExecuteSqlWithResult("", "", "sit", "kd_1.5.163.8_itc_taxdataentry.sql").isSuccess());

        // Each non-null value becomes Base64 of its UTF-8 bytes; null stays null.
        DynamicObject entry = one("sit", "select * from t_itc_taxdataentry");
        assertEquals(base64("12.5"), entry.get("foriginalvalue"));
        assertEquals(base64("工资"), entry.get("fitemvalue"));
        assertNull(entry.get("fcalvalue"));
        assertEquals(base64("-3"), entry.get("fdiffvalue"));
        // The raw data entry table has the same column name but is not rewritten.
        assertEquals("12.5", one("sit", "select foriginalvalue from t_itc_taxrawdataentry").get("foriginalvalue"));
    }

    private static void assertTask(long fid, String end, String declareEnd) {
        DynamicObject task = one("sit", "select ftaxenddate, fdeclareenddate from t_itc_taxtask where fid = ?", fid);
        assertEquals(ts(end), task.get("ftaxenddate"), "task " + fid);
        assertEquals(ts(declareEnd), task.get("fdeclareenddate"), "task " + fid);
    }

    private static String entries(long template) {
        // Entries are printed as key:seq in seq order, so one string checks both names and
        // positions.
        return rows("sys", "select ffieldkey, fseq from t_bas_importtemplateentry where fid = ? order by fseq", template).stream()
                .map(r -> r.get("ffieldkey") + ":" + r.get("fseq")).collect(Collectors.joining(","));
    }

    private static String base64(String value) {
        // UTF-8 bytes, so non-ASCII text encodes as the step is expected to store it.
        return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }
}
