package kd.sit.sitbp.common.util;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Stand-in for the salary-tax base module's DB helper: hands on to DB.
 */
public class SITDbUtil {

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object... params) {
        return DB.queryDataSet(algoKey, route, sql, params);
    }

    public static void execute(DBRoute route, String sql, Object[] params) {
        DB.execute(route, sql, params);
    }

    public static void executeBatch(DBRoute route, String sql, List<Object[]> params) {
        DB.executeBatch(route, sql, params);
    }
}
