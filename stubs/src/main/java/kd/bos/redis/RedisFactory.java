/*
 * Stand-in for the platform's Redis client factory: one Jedis 3 pool per Redis URL.
 */
package kd.bos.redis;

import java.net.URI;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class RedisFactory {

	private static final Map<String, JedisPool> pools = new ConcurrentHashMap<>();

	private RedisFactory() {
	}

	/**
	 * A client on a pooled connection; closing it gives the connection back. The URL is
	 * "redis://[:password@]host:port[/db]" or just "host:port". Waits for a free connection at most
	 * 10 seconds.
	 */
	public static JedisClient getJedisClient(String redisUrl) {
		if (redisUrl == null || redisUrl.trim().isEmpty())
			throw new IllegalArgumentException("No Redis URL given.");
		JedisPool pool = pools.computeIfAbsent(redisUrl.trim(), url -> {
			JedisPoolConfig config = new JedisPoolConfig();
			config.setMaxWait(Duration.ofSeconds(10));
			return new JedisPool(config, URI.create(url.contains("://") ? url : "redis://" + url));
		});
		return new JedisClient(pool.getResource());
	}

}
