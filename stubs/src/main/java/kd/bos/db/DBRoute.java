/*
 * Stand-in for the platform's database route. The stand-in DB has one database, so a route only
 * carries its key.
 */
package kd.bos.db;

public class DBRoute {

	private final String routeKey;

	private DBRoute(String routeKey) {
		this.routeKey = routeKey;
	}

	public static DBRoute of(String routeKey) {
		return new DBRoute(routeKey);
	}

	@Override
	public String toString() {
		return routeKey;
	}

}
