package kd.bos.db;

/**
 * Stand-in for the platform's database route: it names the database ("sit", "hr", "sys") that a
 * DB call goes to.
 */
public class DBRoute {

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }
}
