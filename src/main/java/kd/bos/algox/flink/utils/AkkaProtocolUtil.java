package kd.bos.algox.flink.utils;

import kd.bos.util.ConfigurationUtil;

import org.apache.flink.configuration.AkkaOptions;
import org.apache.flink.configuration.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Akka settings for Flink's RPC, taken from the application's configuration.
 */
public class AkkaProtocolUtil {

	private static final Logger LOG = LoggerFactory.getLogger(AkkaProtocolUtil.class);

	private AkkaProtocolUtil() {
	}

	/**
	 * Whether Flink's Akka RPC runs over Artery, the setting algox.akka.artery; false by default.
	 */
	public static boolean isArtery() {
		return ConfigurationUtil.getBoolean("algox.akka.artery", false);
	}

	/**
	 * Flink 1.13's Akka RPC has only classic remoting (over its own shaded Netty 3) and no option
	 * that selects the transport, so nothing is set; asking for Artery only logs that it is not
	 * available.
	 */
	public static void setAkkaProtocol(Configuration configuration) {
		if (isArtery())
			LOG.warn("algox.akka.artery is set, but Flink 1.13's Akka supports only classic remoting.");
	}

	/**
	 * Sets Akka's maximum message size from the setting algox.akka.framesize, in bytes (default
	 * 104857600, 100 MiB; Flink's own default is 10 MiB). With keepConfigured, a frame size already
	 * in the configuration is kept.
	 */
	public static void setAkkaFrameSize(Configuration configuration, boolean keepConfigured) {
		// With keepConfigured, a frame size set explicitly in Flink's configuration wins over
		// algox.akka.framesize.
		if (keepConfigured && configuration.contains(AkkaOptions.FRAMESIZE))
			return;
		// The L suffix makes the product a long: 100 * 1024 * 1024 = 104857600.
		long frameSize = ConfigurationUtil.getLong("algox.akka.framesize", 100 * 1024 * 1024L);
		// The option is read as a memory size string, and "b" marks bytes, so 104857600 becomes
		// "104857600b".
		configuration.setString(AkkaOptions.FRAMESIZE, frameSize + "b");
	}

}
