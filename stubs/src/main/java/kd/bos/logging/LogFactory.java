/*
 * Stand-in for the platform's log factory: slf4j loggers.
 */
package kd.bos.logging;

import org.slf4j.LoggerFactory;

public class LogFactory {

	private LogFactory() {
	}

	public static Log getLog(Class<?> clazz) {
		return new Log(LoggerFactory.getLogger(clazz));
	}

	public static Log getLog(String name) {
		return new Log(LoggerFactory.getLogger(name));
	}

}
