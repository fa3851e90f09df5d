/*
 * There is no contest between candidates: start hands leadership straight to the one contender.
 * Only a confirmLeadership that carries the current session id writes to Redis, and stop clears
 * the local state before removing the entry.
 */
package kd.bos.algox.flink.runtime.highavailability.redis;

import java.util.UUID;

import org.apache.flink.runtime.leaderelection.LeaderContender;
import org.apache.flink.runtime.leaderelection.LeaderElectionService;

/**
 * Grants leadership at once with a new session id; a confirmed leader's "session id\naddress" is
 * written to Redis, and removed again on stop.
 */
class RedisLeaderElectionService implements LeaderElectionService {

	private final RedisHaServices services;

	private final String key;

	private volatile LeaderContender contender;

	private volatile UUID sessionId;

	/**
	 * Holds the exact value this service last wrote, so stop deletes only its own entry.
	 */
	private volatile String published;

	RedisLeaderElectionService(RedisHaServices services, String key) {
		this.services = services;
		this.key = key;
	}

	@Override
	public void start(LeaderContender contender) {
		this.contender = contender;
		// Each start makes a fresh id, so a confirm carrying an id from an earlier start is
		// ignored.
		sessionId = UUID.randomUUID();
		contender.grantLeadership(sessionId);
	}

	@Override
	public void stop() {
		String value = published;
		// Clearing sessionId first makes hasLeadership false and turns any later confirm into a
		// no-op.
		sessionId = null;
		published = null;
		if (value != null)
			services.delete(key, value);
	}

	@Override
	public void confirmLeadership(UUID leaderSessionID, String leaderAddress) {
		if (!leaderSessionID.equals(sessionId))
			return;
		String value = leaderSessionID + "\n" + leaderAddress;
		try {
			services.set(key, value);
			published = value;
		} catch (RuntimeException e) {
			// A Redis failure goes to the contender instead of being thrown. published keeps its
			// old value, so stop never deletes a value that was not written.
			contender.handleError(e);
		}
	}

	@Override
	public boolean hasLeadership(UUID leaderSessionId) {
		return leaderSessionId.equals(sessionId);
	}

}
