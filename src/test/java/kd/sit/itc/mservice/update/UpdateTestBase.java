package kd.sit.itc.mservice.update;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.sit.itc.DbTest;

/**
 * Runs steps the way the platform does and gives short ways to seed the flag and compare values.
 */
abstract class UpdateTestBase extends DbTest {

    static final String MAX = "9999-12-31";

    /** before, (no script), after: as host.Host runs a step. */
    static UpgradeResult[] run(IUpgradeService step, String file) {
        // The before stage must run first; the results come back in stage order.
        UpgradeResult before = step.beforeExecuteSqlWithResult("", "", "sit", file);
        return new UpgradeResult[]{before, step.afterExecuteSqlWithResult("", "", "sit", file)};
    }

    static UpgradeResult[] run(IUpgradeService step) {
        return run(step, "upgrade.sql");
    }

    /** The 20221128 flag row that UpgradeDataFilter1128Service reads. */
    static void flag(long value) {
        // Deleting first lets one test set the flag several times and still leave a single flag
        // row.
        sql("sit", "delete from t_itc_dataupgrade where fid = 20221128",
                "insert into t_itc_dataupgrade (fid, fbatchkey, ftablename, fdataid) values (20221128, '20221128', 'isNeedUpgrade', " + value + ")");
    }

    /** Today plus offset days, as yyyy-MM-dd. */
    static String day(int offset) {
        return LocalDate.now().plusDays(offset).toString();
    }

    static Timestamp ts(String date) {
        // Timestamp.valueOf needs a time part, so a plain yyyy-MM-dd is read as midnight.
        return Timestamp.valueOf(date.length() == 10 ? date + " 00:00:00" : date);
    }

    static long num(Object value) {
        // A null value throws NullPointerException, so an expected 0 must be stored as 0, not
        // null.
        return ((Number) value).longValue();
    }

    static DynamicObject one(String route, String sql, Object... params) {
        List<DynamicObject> rows = rows(route, sql, params);
        assertEquals(1, rows.size(), sql);
        return rows.get(0);
    }

    /** All versions of a business object, current row (fhisversion ' ') first, then V0001, V0002. */
    static List<DynamicObject> versions(String table, long boid) {
        // The blank fhisversion sorts before 'V0001' because a space sorts before 'V'.
        return rows("sit", "select * from " + table + " where fboid = ? order by fhisversion", boid);
    }

    static int count(String route, String sql, Object... params) {
        return rows(route, sql, params).size();
    }
}
