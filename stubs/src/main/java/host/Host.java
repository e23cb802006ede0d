package host;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.util.StdDateFormat;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.TimeZone;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * Stand-in for the host platform: the part that runs upgrade steps around their SQL scripts and
 * dispatches microservice calls, and a plain SQL runner.
 * <pre>
 * sql &lt;route&gt; &lt;file&gt;
 * upgrade &lt;class&gt; &lt;dbKey&gt; &lt;script&gt;
 * invoke &lt;interface&gt; &lt;method&gt; &lt;json array of arguments&gt;
 * </pre>
 */
public class Host {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .setDateFormat(new StdDateFormat().withTimeZone(TimeZone.getDefault()))
            .setTimeZone(TimeZone.getDefault());

    public static void main(String[] args) {
        try {
            if (args.length == 3 && "sql".equals(args[0])) {
                runScript(args[1], new File(args[2]));
            } else if (args.length == 4 && "upgrade".equals(args[0])) {
                upgrade(args[1], args[2], new File(args[3]));
            } else if (args.length == 4 && "invoke".equals(args[0])) {
                System.out.println(MAPPER.writeValueAsString(invoke(args[1], args[2], args[3])));
            } else {
                System.err.println("usage: sql <route> <file> | upgrade <class> <dbKey> <script> | invoke <interface> <method> <json args>");
                System.exit(2);
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    private static void upgrade(String className, String dbKey, File script) throws Exception {
        IUpgradeService service = (IUpgradeService) Class.forName(className).getDeclaredConstructor().newInstance();
        print("before", service.beforeExecuteSqlWithResult("", "", dbKey, script.getName()));
        if (script.isFile()) {
            runScript(dbKey, script);
        }
        print("after", service.afterExecuteSqlWithResult("", "", dbKey, script.getName()));
    }

    private static void print(String stage, UpgradeResult result) {
        System.out.println(stage + ": success=" + result.isSuccess() + " errorInfo=" + result.getErrorInfo() + " log=" + result.getLog());
    }

    private static void runScript(String route, File file) throws Exception {
        String script = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        for (String statement : DB.splitStatements(script)) {
            String head = statement.toLowerCase();
            if (!head.startsWith("select") && !head.startsWith("with")) {
                DB.execute(DBRoute.of(route), statement);
                continue;
            }
            try (DataSet dataSet = DB.queryDataSet("Host", DBRoute.of(route), statement, null)) {
                System.out.println(String.join("\t", dataSet.getFieldNames()));
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    List<String> values = new ArrayList<>();
                    for (String field : dataSet.getFieldNames()) {
                        values.add(String.valueOf(row.get(field)));
                    }
                    System.out.println(String.join("\t", values));
                }
            }
        }
    }

    /**
     * Calls the public method of that name and arity on the implementation registered for the
     * interface, the JSON arguments converted to its parameter types.
     */
    static Object invoke(String interfaceName, String methodName, String jsonArgs) throws Exception {
        Class<?> serviceInterface = Class.forName(interfaceName);
        Object service = ServiceLoader.load(serviceInterface).iterator().next();
        JsonNode args = MAPPER.readTree(jsonArgs);
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.size()) {
                Type[] types = method.getGenericParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    values[i] = MAPPER.convertValue(args.get(i), MAPPER.constructType(types[i]));
                }
                return method.invoke(service, values);
            }
        }
        throw new NoSuchMethodException(interfaceName + "." + methodName + " with " + args.size() + " arguments");
    }
}
