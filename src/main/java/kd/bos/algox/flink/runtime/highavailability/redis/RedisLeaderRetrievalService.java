package kd.bos.algox.flink.runtime.highavailability.redis;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;

import org.apache.flink.runtime.leaderretrieval.LeaderRetrievalListener;
import org.apache.flink.runtime.leaderretrieval.LeaderRetrievalService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polls the leader's Redis key and tells the listener each change (a removed key as a null
 * leader). Each read is bounded by the Redis client's timeouts; a failed read is logged once and
 * retried at the next poll.
 */
class RedisLeaderRetrievalService implements LeaderRetrievalService {

	private static final Logger LOG = LoggerFactory.getLogger(RedisLeaderRetrievalService.class);

	private final RedisHaServices services;

	private final String key;

	private volatile boolean running;

	/**
	 * Guarded by the synchronized start and stop.
	 */
	private ScheduledFuture<?> polling;

	/** The last value told to the listener; only the poll thread uses it and failing. */
	private String last;

	private boolean failing;

	RedisLeaderRetrievalService(RedisHaServices services, String key) {
		this.services = services;
		this.key = key;
	}

	@Override
	public synchronized void start(LeaderRetrievalListener listener) {
		running = true;
		// Every start schedules its own task on the shared poller thread.
		polling = services.poll(() -> poll(listener));
	}

	@Override
	public synchronized void stop() {
		running = false;
		if (polling != null)
			polling.cancel(false);
	}

	private void poll(LeaderRetrievalListener listener) {
		String value;
		try {
			value = services.get(key);
			// The flag resets so the first failure after a recovery is logged again.
			failing = false;
		} catch (RuntimeException e) {
			if (!failing)
				LOG.warn("Cannot read the leader {} from Redis; retrying.", key, e);
			failing = true;
			return;
		}
		// running is checked after the read, so a stop during the read drops its result. Because
		// last starts as null, a missing key is not reported until some value has first appeared.
		if (!running || Objects.equals(value, last))
			return;
		// last is updated before notifying, so a value the listener rejected is not reported
		// again.
		last = value;
		// "session id\naddress" is split at the first newline; a value with no newline is treated
		// like a removed key.
		int newline = value == null ? -1 : value.indexOf('\n');
		try {
			if (newline < 0)
				listener.notifyLeaderAddress(null, null);
			else
				listener.notifyLeaderAddress(value.substring(newline + 1), UUID.fromString(value.substring(0, newline)));
		} catch (RuntimeException e) {
			// A malformed session id (IllegalArgumentException from UUID.fromString) or a listener
			// failure ends up here.
			listener.handleError(e);
		}
	}

}
