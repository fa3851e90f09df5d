/*
 * Stand-in for the platform's Redis client: a pooled Jedis 3 connection.
 */
package kd.bos.redis;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

public class JedisClient implements AutoCloseable {

	private final Jedis jedis;

	JedisClient(Jedis jedis) {
		this.jedis = jedis;
	}

	public String get(String key) {
		return jedis.get(key);
	}

	public String set(String key, String value, SetParams params) {
		return jedis.set(key, value, params);
	}

	public Long del(String key) {
		return jedis.del(key);
	}

	/**
	 * Gives the connection back to its pool.
	 */
	@Override
	public void close() {
		jedis.close();
	}

}
