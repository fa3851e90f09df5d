package kd.bos.algox.flink.core;

import java.util.concurrent.Semaphore;

/**
 * Permits for the inputs that query a database at the same time.
 */
public class InputSemaphore {

	private final Semaphore semaphore;

	/**
	 * Package-private: instances come only from InputSemaphoreFactory.
	 */
	InputSemaphore(int permits) {
		semaphore = new Semaphore(permits);
	}

	/**
	 * Blocks until that many permits are free; release the same count afterwards.
	 */
	public void acquire(int permits) throws InterruptedException {
		semaphore.acquire(permits);
	}

	public void release(int permits) {
		semaphore.release(permits);
	}

}
