// Stand-in for the host platform: the host's part, as a command line (SQL scripts, upgrade steps, the card-generation form).
package kd.bos.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.FormView;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.threads.ThreadPools;

public class Host {
    private static final String USAGE = "usage: sql FILE | upgrade CLASS [SCRIPT] | form\n"
            + "form commands: add | set FIELD VALUE [ROW] | click ITEM | op OPERATION | pick FIELD ROW | show | wait | open BILLID";

    public static void main(String[] args) throws Exception {
        if (args.length >= 2 && "sql".equals(args[0])) {
            System.out.println(runScript(args[1]) + " statements run");
        } else if (args.length >= 2 && "upgrade".equals(args[0])) {
            upgrade(args[1], args.length > 2 ? args[2] : null);
        } else if (args.length >= 1 && "form".equals(args[0])) {
            form(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        } else {
            System.out.println(USAGE);
        }
    }

    /** Runs a script's statements (separated by ';' at a line end) on the configured database, as the upgrade step does. */
    public static int runScript(String file) throws Exception {
        int count = 0;
        for (String statement : new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8).split(";\\s*(\\r?\\n|$)")) {
            String sql = statement.replaceAll("(?m)^\\s*--.*$", "").trim();
            if (!sql.isEmpty()) {
                DB.execute(DBRoute.of("fa"), sql);
                count++;
            }
        }
        return count;
    }

    /** The upgrade step: before, the optional script, after; prints both results. */
    static void upgrade(String className, String script) throws Exception {
        IUpgradeService service = (IUpgradeService) Class.forName(className).getDeclaredConstructor().newInstance();
        print("before", service.beforeExecuteSqlWithResult(null, null, "fa", script));
        if (script != null) {
            System.out.println(runScript(script) + " statements run");
        }
        print("after", service.afterExecuteSqlWithResult(null, null, "fa", script));
    }

    private static void print(String step, UpgradeResult result) {
        System.out.println(step + ": success=" + result.isSuccess() + "\n  log: " + result.getLog() + "\n  errorInfo: " + result.getErrorInfo());
    }

    /** Opens a new fa_card_insert bill with its plug-in and reads form commands until the input ends. */
    static void form(BufferedReader in) throws Exception {
        AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName("kd.fi.fa.upgradeservice.FaRealCardInsertPlugin").getDeclaredConstructor().newInstance();
        FormView view = new FormView("fa_card_insert", System.out, plugin);
        view.createNewData();
        view.updateView();
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] w = line.trim().split("\\s+");
            try {
                switch (w[0]) {
                    case "add":
                        System.out.println("row " + view.getModel().createNewEntryRow("realcardentity") + " added");
                        break;
                    case "set":
                        if (w.length > 3) {
                            view.getModel().setValue(w[1], value(w[2]), Integer.parseInt(w[3]));
                        } else {
                            view.getModel().setValue(w[1], value(w[2]));
                        }
                        break;
                    case "click":
                        view.click(w[1]);
                        break;
                    case "op":
                        view.afterDoOperation(w[1]);
                        break;
                    case "pick":
                        for (DynamicObject offered : view.showPicker(w[1], Integer.parseInt(w[2]))) {
                            System.out.println("  offers " + offered);
                        }
                        break;
                    case "show":
                        view.updateView();
                        break;
                    case "wait":
                        ThreadPools.awaitAll();
                        System.out.println("generation threads done");
                        break;
                    case "open":
                        view.load(Long.valueOf(w[1]));
                        view.updateView();
                        break;
                    default:
                        if (!w[0].isEmpty()) {
                            System.out.println(USAGE);
                        }
                }
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
        ThreadPools.awaitAll();
    }

    /** A typed value: a whole number, a decimal, or text. */
    private static Object value(String text) {
        if (text.matches("-?\\d{1,9}")) {
            return Integer.valueOf(text);
        }
        if (text.matches("-?\\d+")) {
            return Long.valueOf(text);
        }
        return text.matches("-?\\d*\\.\\d+") ? new BigDecimal(text) : text;
    }
}
