/*
 * Seeds the same five table and field pairs into each of three privacy setting tables on route
 * "sys" and lists t_itc_taxperson's encrypted fields in a system property. It then runs only the
 * step's after hook and checks which pairs remain in each table.
 */
package kd.sit.itc.mservice.update;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import kd.sit.itc.DbTest;

import org.junit.jupiter.api.Test;

class TaxPrivacyUpgradeServiceTest extends DbTest {

    private static final String[][] TABLES = {{"t_privacy_scheme_desen", "fdense_table_name", "fdense_field_name"},
        {"t_privacy_scheme_encrypt", "fencrypt_table_name", "fencrypt_field_name"},
        {"t_privacy_data_tag_fields", "ftable_name", "ffield_name"}};

    @Test
    void deletesOnlyTheSettingsOfFieldsNoLongerEncrypted() {
        for (String[] table : TABLES) {
            for (String setting : new String[]{"'t_itc_taxperson','fcardno'", "'t_itc_taxperson','femail'", "'t_itc_taxperson','fphone'",
                "'t_itc_bankcard','fnumber'", "'t_hrpi_person','fphone'"}) {
                sql("sys", "insert into " + table[0] + " (" + table[1] + "," + table[2] + ") values (" + setting + ")");
            }
        }
        // The space after the comma must be tolerated, because femail is expected to stay.
        // t_itc_taxperson.fphone is not listed, so its settings are expected to go.
        System.setProperty("privacy.encryptFields.t_itc_taxperson", "fcardno, femail");

        // Only the after hook runs, on route "sys", with an empty script name prefix.
        new TaxPrivacyUpgradeService().afterExecuteSqlWithResult("", "", "sys", "privacy.sql");

        for (String[] table : TABLES) {
            List<String> left = rows("sys", "select " + table[1] + " t, " + table[2] + " f from " + table[0] + " order by 1, 2").stream()
                    .map(row -> row.get("t") + "." + row.get("f")).collect(Collectors.toList());
            // t_itc_bankcard has no encrypted field now, so all its settings go; other tables stay.
            assertEquals(java.util.Arrays.asList("t_hrpi_person.fphone", "t_itc_taxperson.fcardno", "t_itc_taxperson.femail"), left, table[0]);
        }
    }
}
