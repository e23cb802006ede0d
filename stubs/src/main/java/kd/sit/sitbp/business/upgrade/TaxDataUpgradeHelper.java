package kd.sit.sitbp.business.upgrade;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.privacy.PrivacyCenterUtils;
import kd.sit.sitbp.common.util.BaseResult;

/**
 * Stand-in for the salary-tax base module's upgrade check: which key fields of the tables that
 * the 2022-11-28 steps copy and match with plain SQL are encrypted.
 */
public class TaxDataUpgradeHelper {

    private static final String[] KEY_TABLES = {"t_itc_taxfile", "t_itc_taxperson", "t_itc_bankcard"};

    /**
     * Successful, with the "table.field" set, when any such field is encrypted.
     */
    public static BaseResult<Set<String>> checkEncryptFields() {
        Set<String> fields = new LinkedHashSet<>();
        for (String table : KEY_TABLES) {
            for (String field : PrivacyCenterUtils.getEncryptFields(table)) {
                fields.add(table + "." + field);
            }
        }
        return new BaseResult<>(!fields.isEmpty(), fields.isEmpty() ? "no encrypted key field" : "encrypted key fields", fields);
    }
}
