package kd.bos.algo.config;

import kd.bos.util.ConfigurationUtil;

/**
 * Settings of the algo engine, each with its key and default.
 */
public enum AlgoConfiguration {

	/**
	 * Folders for temporary files (setting algo.io.tmp.dirs); by default the JVM's temp dir.
	 */
	IO_TMP_DIRS("algo.io.tmp.dirs", System.getProperty("java.io.tmpdir"));

	private final String key;

	/**
	 * For IO_TMP_DIRS this is java.io.tmpdir, read once when the enum is loaded.
	 */
	private final String defaultValue;

	AlgoConfiguration(String key, String defaultValue) {
		this.key = key;
		this.defaultValue = defaultValue;
	}

	public String getString() {
		return ConfigurationUtil.getString(key, defaultValue);
	}

}
