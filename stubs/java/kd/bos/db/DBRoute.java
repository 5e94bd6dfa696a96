package kd.bos.db;

/** Stand-in for the host platform's database route; every route leads to the one stand-in database. */
public final class DBRoute {

    public static final DBRoute base = new DBRoute("base");

    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
