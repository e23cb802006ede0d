package kd.sit.sitbp.common.history.model;

import java.sql.Timestamp;
import java.util.Date;

/**
 * Stand-in for the salary-tax base module's history constants: the default end dates of an
 * open-ended version.
 */
public class SITHisBaseConstants {

    public static final Date OLD_BSLED = new Date(Timestamp.valueOf("2999-12-31 00:00:00").getTime());

    public static final Date NEW_BSLED = new Date(Timestamp.valueOf("9999-12-31 00:00:00").getTime());
}
