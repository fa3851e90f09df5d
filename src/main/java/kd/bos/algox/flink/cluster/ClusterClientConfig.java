package kd.bos.algox.flink.cluster;

import kd.bos.util.ConfigurationUtil;

public class ClusterClientConfig {

	private ClusterClientConfig() {
	}

	/**
	 * The setting algox.invoke.mode, LOCAL or REMOTE; LOCAL by default.
	 */
	public static InvokeMode getType() {
		// Trimmed and upper-cased, so " remote " works; any other value makes valueOf throw
		// IllegalArgumentException.
		return InvokeMode.valueOf(ConfigurationUtil.getString("algox.invoke.mode", InvokeMode.LOCAL.name()).trim().toUpperCase());
	}

}
