/*
 * Stand-in for the platform's cache configuration keys.
 */
package kd.bos.cache;

public class CacheConfigKeys {

	private CacheConfigKeys() {
	}

	/**
	 * The name of the system property that holds the URL of the Redis used for sessions.
	 */
	public static String getSessionableConfigKey() {
		return "redis.session.url";
	}

}
