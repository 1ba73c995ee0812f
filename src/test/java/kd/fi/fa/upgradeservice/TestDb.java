package kd.fi.fa.upgradeservice;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Host;

/**
 * A fresh in-memory database with the module's schema for each test, and short ways to load rows
 * and read them back.
 */
public final class TestDb {
    private static final AtomicInteger COUNT = new AtomicInteger();
    static final DBRoute FA = DBRoute.of("fa");

    public static void fresh() throws Exception {
        // A new database name per call keeps one test's rows out of the next. DB_CLOSE_DELAY=-1
        // keeps the in-memory database alive between the separate connections DB opens for each
        // call.
        System.setProperty(DB.URL_PROPERTY, "jdbc:h2:mem:test" + COUNT.incrementAndGet() + ";DB_CLOSE_DELAY=-1");
        Host.runScript("src/main/resources/schema.sql");
    }

    public static void sql(String... statements) {
        for (String statement : statements) {
            DB.execute(FA, statement);
        }
    }

    /** The rows of a query, each as its values joined by '|'. */
    public static List<String> rows(String query) {
        List<String> result = new ArrayList<>();
        DataSet dataSet = DB.queryDataSet("test", FA, query);
        String[] fields = dataSet.getRowMeta().getFieldNames();
        for (Row row : dataSet) {
            StringBuilder line = new StringBuilder();
            for (String field : fields) {
                // A SQL NULL comes out as the text "null", because append gets a null String.
                line.append(line.length() == 0 ? "" : "|").append(row.getString(field));
            }
            result.add(line.toString());
        }
        return result;
    }

    public static String one(String query) {
        List<String> rows = rows(query);
        // Only the first row is returned, and null when there are none.
        return rows.isEmpty() ? null : rows.get(0);
    }
}
