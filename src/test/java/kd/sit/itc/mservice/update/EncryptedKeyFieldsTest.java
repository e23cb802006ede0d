/*
 * Runs UpgradeDataRange1128Service and then TaxFileUpdateService while a system property marks
 * t_itc_taxperson.fcardno as an encrypted field. The first throws KDBizException but leaves -1 as
 * fdataid in t_itc_dataupgrade row 20221128, and the second then throws too, so the tax file row
 * keeps a null fboid.
 */
package kd.sit.itc.mservice.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import kd.bos.exception.KDBizException;
import kd.sit.itc.DbTest;

import org.junit.jupiter.api.Test;

class EncryptedKeyFieldsTest extends DbTest {

    @Test
    void encryptedKeyFieldLeavesTheErrorFlagAndTheFilterReportsIt() {
        sql("sit", "insert into t_itc_taxfile (fid, fnumber) values (1, 'TF-1')");
        System.setProperty("privacy.encryptFields.t_itc_taxperson", "fcardno");

        assertThrows(KDBizException.class, () -> new UpgradeDataRange1128Service().beforeExecuteSqlWithResult("", "", "sit", "a.sql"));

        assertEquals(-1L, ((Number) rows("sit", "select fdataid from t_itc_dataupgrade where fid = 20221128").get(0).get("fdataid")).longValue());
        assertThrows(KDBizException.class, () -> new TaxFileUpdateService().beforeExecuteSqlWithResult("", "", "sit", "b.sql"));
        assertEquals("TF-1", rows("sit", "select fnumber from t_itc_taxfile where fboid is null").get(0).get("fnumber"));
    }
}
