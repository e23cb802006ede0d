package kd.hr.hbp.common.util;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Stand-in for the HR platform's DB helper: hands on to DB.
 */
public class HRDBUtil {

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return DB.queryDataSet(algoKey, route, sql, params);
    }

    public static void execute(DBRoute route, String sql, Object[] params) {
        DB.execute(route, sql, params);
    }
}
