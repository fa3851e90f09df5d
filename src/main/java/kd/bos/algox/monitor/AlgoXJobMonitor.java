package kd.bos.algox.monitor;

import java.util.HashMap;
import java.util.Map;

/**
 * Values recorded per job, such as FJOBDETAILS (a JSON map from REST path to that path's response)
 * and FMASTERWEBURL (the master's web address); kept in this JVM's memory.
 */
public class AlgoXJobMonitor {

	/**
	 * Keyed by job id, then by value name. Nothing here removes a job, so its values last as long
	 * as the monitor.
	 */
	private final Map<String, Map<String, Object>> jobs = new HashMap<>();

	public synchronized void save(String jobId, String key, Object value) {
		// A later save under the same key replaces the earlier value.
		jobs.computeIfAbsent(jobId, k -> new HashMap<>()).put(key, value);
	}

	/**
	 * A copy of the values recorded for the job; empty for an unknown job.
	 */
	public synchronized Map<String, Object> query(String jobId) {
		Map<String, Object> values = jobs.get(jobId);
		return values == null ? new HashMap<>() : new HashMap<>(values);
	}

}
