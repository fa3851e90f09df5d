package kd.bos.algox.flink.runtime.highavailability.redis.configuration;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;

/**
 * Keys of the Redis HA services, read by RedisHaServiceFactory.
 */
public class RedisHighAvailabilityOptions {

	/**
	 * Holds only constants and is never instantiated.
	 */
	private RedisHighAvailabilityOptions() {
	}

	/** The Redis where the leaders of the Redis HA services publish their addresses. */
	public static final ConfigOption<String> HA_REDIS_URL = ConfigOptions.key("high-availability.redis.url")
			.stringType()
			.noDefaultValue()
			.withDescription("Redis URL (redis://[:password@]host:port[/db] or host:port) of the Redis high-availability services.");

}
