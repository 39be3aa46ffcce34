// Stand-in for the host platform's API (kd.bos.*): names a database; each route is one H2 database.
package kd.bos.db;

public final class DBRoute {
	public static final DBRoute meta = new DBRoute("meta");
	private final String routeKey;

	private DBRoute(String routeKey) {
		this.routeKey = routeKey;
	}

	public static DBRoute of(String routeKey) {
		return "meta".equals(routeKey) ? meta : new DBRoute(routeKey);
	}

	public String getRouteKey() {
		return routeKey;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DBRoute && ((DBRoute) o).routeKey.equals(routeKey);
	}

	@Override
	public int hashCode() {
		return routeKey.hashCode();
	}
}
