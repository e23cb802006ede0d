package kd.bos.dataentity.privacy;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the platform's privacy centre: the fields configured as encrypted for a table come
 * from the system property privacy.encryptFields.&lt;table&gt; (comma separated, empty when unset).
 */
public class PrivacyCenterUtils {

    public static Set<String> getEncryptFields(String table) {
        Set<String> fields = new LinkedHashSet<>();
        for (String field : System.getProperty("privacy.encryptFields." + table, "").split(",")) {
            if (!field.trim().isEmpty()) {
                fields.add(field.trim());
            }
        }
        return fields;
    }
}
