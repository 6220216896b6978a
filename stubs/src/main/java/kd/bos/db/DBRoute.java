// Stand-in for the Kingdee Cosmic platform: a database route (every route reaches the one embedded H2 database).
package kd.bos.db;

public class DBRoute {
    public static final DBRoute meta = new DBRoute("meta");
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }
}
