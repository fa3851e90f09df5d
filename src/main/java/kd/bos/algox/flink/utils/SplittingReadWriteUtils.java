package kd.bos.algox.flink.utils;

import kd.bos.db.splittingread.ThreadReadWriteContext;

public class SplittingReadWriteUtils {

	private SplittingReadWriteUtils() {
	}

	/**
	 * Sets the job's read/write mode (the name of a ThreadReadWriteContext.Mode) on this thread until
	 * the returned context closes; null when the job has no mode.
	 */
	public static ThreadReadWriteContext recover(String mode) {
		// A name that is not a Mode constant makes valueOf throw IllegalArgumentException.
		return mode == null ? null : ThreadReadWriteContext.create(ThreadReadWriteContext.Mode.valueOf(mode));
	}

}
