package kd.sit.sitbp.common.constants;

import kd.bos.db.DBRoute;

/**
 * Stand-in for the salary-tax base module's constants.
 */
public class SITConstants {

    public static final DBRoute SIT_ROUTE = DBRoute.of("sit");
}
