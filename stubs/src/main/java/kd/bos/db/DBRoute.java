/*
 * Stand-in for the platform, not the platform: names the database a statement runs on. The
 * stand-in has one store, so the route only names it.
 */
package kd.bos.db;

public class DBRoute {
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }
}
