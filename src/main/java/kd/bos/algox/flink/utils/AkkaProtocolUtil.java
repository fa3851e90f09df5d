package kd.bos.algox.flink.utils;

import kd.bos.util.ConfigurationUtil;

public class AkkaProtocolUtil {

	private AkkaProtocolUtil() {
	}

	/**
	 * Whether Flink's Akka RPC runs over Artery, the setting algox.akka.artery; false by default.
	 */
	public static boolean isArtery() {
		return ConfigurationUtil.getBoolean("algox.akka.artery", false);
	}

}
