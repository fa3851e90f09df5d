/*
 * Stand-in for the platform's log: writes through slf4j.
 */
package kd.bos.logging;

import org.slf4j.Logger;

public class Log {

	private final Logger logger;

	Log(Logger logger) {
		this.logger = logger;
	}

	public void error(String msg) {
		logger.error(msg);
	}

	public void error(String msg, Throwable t) {
		logger.error(msg, t);
	}

	public void error(String format, Object arg) {
		logger.error(format, arg);
	}

	public void warn(String msg) {
		logger.warn(msg);
	}

	public void warn(Throwable t) {
		logger.warn(t.getMessage(), t);
	}

	public void warn(String format, Object arg1, Object arg2) {
		logger.warn(format, arg1, arg2);
	}

	public void info(String msg) {
		logger.info(msg);
	}

	public void debug(String msg) {
		logger.debug(msg);
	}

	public void debug(String format, Object arg) {
		logger.debug(format, arg);
	}

	public void debug(String format, Object arg1, Object arg2) {
		logger.debug(format, arg1, arg2);
	}

}
