/*
 * Stand-in for the platform's configuration: every setting is a Java system property (-Dkey=value).
 */
package kd.bos.util;

public class ConfigurationUtil {

	private ConfigurationUtil() {
	}

	public static String getString(String key) {
		return System.getProperty(key);
	}

	public static String getString(String key, String def) {
		return System.getProperty(key, def);
	}

	public static Integer getInteger(String key, int def) {
		String value = System.getProperty(key);
		return value == null || value.trim().isEmpty() ? def : Integer.valueOf(value.trim());
	}

	public static Long getLong(String key, long def) {
		String value = System.getProperty(key);
		return value == null || value.trim().isEmpty() ? def : Long.valueOf(value.trim());
	}

	public static boolean getBoolean(String key, boolean def) {
		String value = System.getProperty(key);
		return value == null || value.trim().isEmpty() ? def : Boolean.parseBoolean(value.trim());
	}

}
