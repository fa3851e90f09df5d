package kd.bos.algox.flink.core;

import kd.bos.util.ConfigurationUtil;

public class InputSemaphoreFactory {

	/**
	 * Read once at class load, so later changes to the setting are not seen; defaults to 4.
	 */
	private static final InputSemaphore semaphore = new InputSemaphore(ConfigurationUtil.getInteger("algox.input.maxConcurrent", 4));

	private InputSemaphoreFactory() {
	}

	/**
	 * The one semaphore of this JVM; the setting algox.input.maxConcurrent caps the DB and ORM
	 * inputs that query at once.
	 */
	public static InputSemaphore getSemaphore() {
		return semaphore;
	}

}
