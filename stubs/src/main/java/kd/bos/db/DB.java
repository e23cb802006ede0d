package kd.bos.db;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.tx.TX;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * Stand-in for the platform's data access layer: plain JDBC over H2 in MSSQLServer mode, one
 * database per route. The URL comes from the system property db.url ("%s" is the route key); the
 * first time a JVM opens a URL the classpath script db/&lt;route&gt;.sql creates the schema. Inside
 * TX.requiresNew() calls run on that transaction's connection, otherwise on an auto-commit one.
 */
public class DB {

    private static final String DEFAULT_URL = "jdbc:h2:./db/%s;MODE=MSSQLServer";

    private static final Set<String> READY_URLS = ConcurrentHashMap.newKeySet();

    /**
     * Seeded from the clock, so the ids of two runs on one database never meet.
     */
    private static final AtomicLong ID = new AtomicLong(System.currentTimeMillis() << 20);

    private interface Work<T> {
        T apply(Connection connection) throws SQLException;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return run(route, connection -> {
            try (PreparedStatement ps = prepare(connection, sql, params); ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                List<String> fieldNames = new ArrayList<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    fieldNames.add(meta.getColumnLabel(i).toLowerCase(Locale.ROOT));
                }
                List<Row> rows = new ArrayList<>();
                while (rs.next()) {
                    Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        values.put(fieldNames.get(i - 1), rs.getObject(i));
                    }
                    rows.add(new Row(values));
                }
                return new DataSet(fieldNames, rows);
            }
        });
    }

    public static void execute(DBRoute route, String sql) {
        execute(route, sql, null);
    }

    public static void execute(DBRoute route, String sql, Object[] params) {
        run(route, connection -> {
            try (PreparedStatement ps = prepare(connection, sql, params)) {
                return ps.execute();
            }
        });
    }

    public static void executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        run(route, connection -> {
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    bind(ps, params);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    public static long genLongId(String table) {
        return ID.incrementAndGet();
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = ID.incrementAndGet();
        }
        return ids;
    }

    public static long genGlobalLongId() {
        return ID.incrementAndGet();
    }

    /**
     * Opens a connection to the route's database, creating its schema the first time this JVM
     * opens that URL.
     */
    public static Connection openConnection(String routeKey) {
        String url = String.format(System.getProperty("db.url", DEFAULT_URL), routeKey);
        try {
            Connection connection = DriverManager.getConnection(url);
            if (READY_URLS.add(url)) {
                for (String statement : splitStatements(readScript("db/" + routeKey + ".sql"))) {
                    try (PreparedStatement ps = connection.prepareStatement(statement)) {
                        ps.execute();
                    }
                }
            }
            return connection;
        } catch (SQLException e) {
            throw new KDBizException(e, new ErrorCode("db", e.getMessage()));
        }
    }

    /**
     * Splits a script into statements at each ';' that ends a line, without its comment lines.
     */
    public static List<String> splitStatements(String script) {
        List<String> statements = new ArrayList<>();
        for (String part : script.split(";\\s*(\\r?\\n|$)")) {
            String statement = part.replaceAll("(?m)^\\s*--.*$", "").trim();
            if (!statement.isEmpty()) {
                statements.add(statement);
            }
        }
        return statements;
    }

    private static String readScript(String resource) {
        InputStream in = DB.class.getClassLoader().getResourceAsStream(resource);
        if (in == null) {
            return "";
        }
        try (Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
    }

    private static <T> T run(DBRoute route, Work<T> work) {
        Connection txConnection = TX.connection(route.getRouteKey());
        try {
            if (txConnection != null) {
                return work.apply(txConnection);
            }
            try (Connection connection = openConnection(route.getRouteKey())) {
                return work.apply(connection);
            }
        } catch (SQLException e) {
            throw new KDBizException(e, new ErrorCode("db", e.getMessage()));
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection.prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object value = params[i];
            if (value instanceof Date && !(value instanceof Timestamp)) {
                value = new Timestamp(((Date) value).getTime());
            }
            ps.setObject(i + 1, value);
        }
    }
}
