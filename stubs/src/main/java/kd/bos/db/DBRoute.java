/*
 * Stand-in for the platform, not the platform: names the database a statement runs on. The
 * stand-in has one store, so it needs no route.
 */
package kd.bos.db;

public class DBRoute {

    public DBRoute(String routeKey) {
    }
}
