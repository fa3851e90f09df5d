package kd.bos.algox.flink.runtime.highavailability.redis;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;

import org.apache.flink.api.common.JobID;
import org.apache.flink.runtime.highavailability.nonha.AbstractNonHaServices;
import org.apache.flink.runtime.leaderelection.LeaderElectionService;
import org.apache.flink.runtime.leaderretrieval.LeaderRetrievalService;

import redis.clients.jedis.params.SetParams;

/**
 * HA services for one master per cluster id: each leader (resource manager, dispatcher, job
 * masters, REST endpoint) is granted leadership at once and publishes its session id and address
 * under "algox-ha/&lt;cluster id&gt;/&lt;leader&gt;" in Redis; leader retrieval, in this JVM or
 * another (a worker), polls that key. Job graphs, checkpoints, the running jobs registry and blobs
 * use Flink's standalone in-memory stores.
 */
class RedisHaServices extends AbstractNonHaServices {

	/** How often leader retrieval reads Redis. */
	static final long POLL_INTERVAL_MS = 200;

	private final String redisUrl;

	private final String keyPrefix;

	/**
	 * One thread serves every retriever of this instance, so a slow Redis read delays all the
	 * others. As a daemon it does not keep the JVM alive.
	 */
	private final ScheduledExecutorService poller = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread thread = new Thread(r, "redis-ha-leader-retrieval");
		thread.setDaemon(true);
		return thread;
	});

	RedisHaServices(String redisUrl, String clusterId) {
		this.redisUrl = redisUrl;
		// Cluster id "c1" gives the prefix "algox-ha/c1/" and the dispatcher key
		// "algox-ha/c1/dispatcher".
		this.keyPrefix = "algox-ha/" + clusterId + "/";
	}

	@Override
	public LeaderRetrievalService getResourceManagerLeaderRetriever() {
		return retriever("resource_manager");
	}

	@Override
	public LeaderRetrievalService getDispatcherLeaderRetriever() {
		return retriever("dispatcher");
	}

	@Override
	public LeaderRetrievalService getJobManagerLeaderRetriever(JobID jobID) {
		// A job's key is "job_" followed by the JobID's string form.
		return retriever("job_" + jobID);
	}

	@Override
	public LeaderRetrievalService getJobManagerLeaderRetriever(JobID jobID, String defaultJobManagerAddress) {
		// The default address is not used; the address is always read from Redis.
		return retriever("job_" + jobID);
	}

	@Override
	public LeaderRetrievalService getClusterRestEndpointLeaderRetriever() {
		return retriever("rest_server");
	}

	@Override
	public LeaderElectionService getResourceManagerLeaderElectionService() {
		return election("resource_manager");
	}

	@Override
	public LeaderElectionService getDispatcherLeaderElectionService() {
		return election("dispatcher");
	}

	@Override
	public LeaderElectionService getJobManagerLeaderElectionService(JobID jobID) {
		return election("job_" + jobID);
	}

	@Override
	public LeaderElectionService getClusterRestEndpointLeaderElectionService() {
		return election("rest_server");
	}

	@Override
	public void close() throws Exception {
		// Holding the lock means no retriever or election service can be created once close has
		// begun, since both check for shutdown under the same lock.
		synchronized (lock) {
			super.close();
			// shutdownNow also ends polling tasks whose retrievers were never stopped.
			poller.shutdownNow();
		}
	}

	private LeaderRetrievalService retriever(String leader) {
		synchronized (lock) {
			checkNotShutdown();
			return new RedisLeaderRetrievalService(this, keyPrefix + leader);
		}
	}

	private LeaderElectionService election(String leader) {
		synchronized (lock) {
			checkNotShutdown();
			return new RedisLeaderElectionService(this, keyPrefix + leader);
		}
	}

	ScheduledFuture<?> poll(Runnable task) {
		// The first read runs at once. A fixed delay means reads never overlap and a slow read
		// pushes the next one back.
		return poller.scheduleWithFixedDelay(task, 0, POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);
	}

	String get(String key) {
		// Every call borrows its own client, which try-with-resources closes even when the read
		// throws.
		try (JedisClient client = RedisFactory.getJedisClient(redisUrl)) {
			return client.get(key);
		}
	}

	void set(String key, String value) {
		try (JedisClient client = RedisFactory.getJedisClient(redisUrl)) {
			// SetParams without options is a plain SET with no expiry, so the entry stays until
			// deleted or overwritten.
			client.set(key, value, SetParams.setParams());
		}
	}

	/** Deletes the key if it still holds the value (so a newer leader's entry is kept). */
	void delete(String key, String value) {
		try (JedisClient client = RedisFactory.getJedisClient(redisUrl)) {
			// If another value is already stored, such as a newer session's, it is left in place.
			if (value.equals(client.get(key)))
				client.del(key);
		}
	}

}
