// Stand-in for the host platform's API: a database route. Every route uses the one configured database.
package kd.bos.db;

public class DBRoute {
    public static final DBRoute base = new DBRoute();
    public static final DBRoute basedata = new DBRoute();

    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}
