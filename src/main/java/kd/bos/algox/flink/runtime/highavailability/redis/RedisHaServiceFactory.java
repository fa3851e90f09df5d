/*
 * Checks that the Redis URL option is set and not blank, then builds RedisHaServices from that URL
 * and the configured cluster id.
 */
package kd.bos.algox.flink.runtime.highavailability.redis;

import java.util.concurrent.Executor;

import kd.bos.algox.flink.runtime.highavailability.redis.configuration.RedisHighAvailabilityOptions;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.configuration.HighAvailabilityOptions;
import org.apache.flink.configuration.IllegalConfigurationException;
import org.apache.flink.runtime.highavailability.HighAvailabilityServices;
import org.apache.flink.runtime.highavailability.HighAvailabilityServicesFactory;

/**
 * Named as high-availability.mode, Flink loads this class to create RedisHaServices for the
 * Redis at high-availability.redis.url and the cluster high-availability.cluster-id.
 */
public class RedisHaServiceFactory implements HighAvailabilityServicesFactory {

	@Override
	public HighAvailabilityServices createHAServices(Configuration configuration, Executor executor) {
		String redisUrl = configuration.getString(RedisHighAvailabilityOptions.HA_REDIS_URL);
		// A missing or all-whitespace URL fails here, with the option's key in the message.
		if (redisUrl == null || redisUrl.trim().isEmpty())
			throw new IllegalConfigurationException(RedisHighAvailabilityOptions.HA_REDIS_URL.key() + " is not set.");
		// The cluster id becomes part of every Redis key prefix, so masters of different cluster
		// ids keep separate leader entries.
		return new RedisHaServices(redisUrl, configuration.getString(HighAvailabilityOptions.HA_CLUSTER_ID));
	}

}
