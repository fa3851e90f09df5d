/*
 * Starts a server process on an OS-chosen loopback port, blocks until that port accepts
 * connections, and stops the process on close. Tests read port to build further free-port settings
 * and addresses.
 */
package kd.bos.algox.flink.cluster.masterworker;

import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

/**
 * A redis-server on a free loopback port, set as the cluster's Redis URL.
 */
class LoopbackRedis implements AutoCloseable {

	final int port = freePort();

	private final Process process;

	LoopbackRedis() throws Exception {
		// --save "" and --appendonly no turn off snapshots and the append log, so nothing is
		// written to disk. The process output is discarded.
		process = new ProcessBuilder("redis-server", "--port", String.valueOf(port), "--bind", "127.0.0.1", "--save", "",
				"--appendonly", "no").redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start();
		System.setProperty("algox.cluster.redis.url", "redis://127.0.0.1:" + port);
		// Tries to connect every 50 ms. Once 10 seconds have passed, the last connect error is
		// thrown.
		for (long deadline = System.currentTimeMillis() + 10_000;; Thread.sleep(50)) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				if (System.currentTimeMillis() > deadline)
					throw e;
			}
		}
	}

	static int freePort() {
		// Binding port 0 lets the OS pick a free port, which is read and then released when the
		// socket closes.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void close() throws Exception {
		process.destroy();
		// Waits up to ten seconds for the process to end.
		process.waitFor(10, TimeUnit.SECONDS);
	}

}
