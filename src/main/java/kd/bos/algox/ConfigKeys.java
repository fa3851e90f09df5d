/*
 * Holds a configuration default as a constant; the private constructor stops instances.
 */
package kd.bos.algox;

public class ConfigKeys {

	public static final boolean ALGORITHM_LARGE_RECORD_HANDLER_DEFAULT_VALUE = false;

	private ConfigKeys() {
	}

}
