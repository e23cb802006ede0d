/*
 * Base for database tests. Before each test it points the db.url system property at a new,
 * uniquely numbered H2 in-memory URL, and after each test it clears the currUserId and
 * privacy.encryptFields properties, so no test sees another's rows or settings.
 */
package kd.sit.itc;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.sit.itc.business.taxfile.TaxFileQueryServiceHelper;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Gives each test fresh in-memory databases through the db.url setting, and SQL to seed and read
 * them.
 */
public abstract class DbTest {

    private static final AtomicInteger COUNTER = new AtomicInteger();

    @BeforeEach
    void freshDatabase() {
        // DB_CLOSE_DELAY=-1 keeps each in-memory database alive while the JVM runs, and
        // MODE=MSSQLServer makes H2 accept SQL Server syntax.
        System.setProperty("db.url", "jdbc:h2:mem:test" + COUNTER.incrementAndGet() + "_%s;MODE=MSSQLServer;DB_CLOSE_DELAY=-1");
    }

    @AfterEach
    void clearSettings() {
        System.getProperties().stringPropertyNames().stream()
                .filter(name -> name.startsWith("privacy.encryptFields.") || name.equals("currUserId"))
                .forEach(System::clearProperty);
    }

    protected static void sql(String route, String... statements) {
        for (String statement : statements) {
            DB.execute(DBRoute.of(route), statement);
        }
    }

    protected static List<DynamicObject> rows(String route, String sql, Object... params) {
        return TaxFileQueryServiceHelper.queryRows("test", DBRoute.of(route), sql, params);
    }
}
