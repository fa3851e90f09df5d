/*
 * Stand-in for the platform's network address helper: the local address is the setting local.ip.
 */
package kd.bos.util;

public class NetAddressUtils {

	private NetAddressUtils() {
	}

	public static String getLocalIpAddress() {
		return ConfigurationUtil.getString("local.ip", "127.0.0.1");
	}

}
