package kd.bos.algox.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class ReflectCallUtil {

	private static final Set<String> running = ConcurrentHashMap.newKeySet();

	private ReflectCallUtil() {
	}

	/**
	 * Runs the runnable on a new daemon thread that has a copy of the caller's RequestContext. While
	 * a runnable under the same key is still running, the call does nothing.
	 */
	public static void executeOnceIncludeRequestContext(String key, Runnable runnable) {
		// add fails while the key is still present, so a call made during a run is dropped, not
		// queued.
		if (!running.add(key)) {
			return;
		}
		// This is read on the caller's thread; the new thread sets it before running.
		RequestContext rc = RequestContext.get();
		RequestContext copy = rc == null ? null : RequestContext.copy(rc);
		Thread thread = new Thread(() -> {
			RequestContext.set(copy);
			try {
				runnable.run();
			} finally {
				// This is in finally, so a runnable that throws still frees the key for the next
				// call.
				running.remove(key);
			}
		}, key);
		// As a daemon, the thread does not keep the JVM alive at shutdown.
		thread.setDaemon(true);
		thread.start();
	}

}
