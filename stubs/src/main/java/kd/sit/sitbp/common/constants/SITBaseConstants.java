package kd.sit.sitbp.common.constants;

import kd.bos.db.DBRoute;

/**
 * Stand-in for the salary-tax base module's base constants.
 */
public class SITBaseConstants {

    public static final DBRoute DB_ROUTE_SIT = DBRoute.of("sit");
}
