/*
 * Starts a local redis-server process for the class and checks the Redis high-availability
 * services against it. The factory must refuse a configuration without a Redis URL. With one, a
 * master's dispatcher leader election and a worker's leader retriever share leadership through
 * Redis. The worker must learn the address and session id the master confirms, and must see the
 * leader withdrawn once election stops.
 */
package kd.bos.algox.flink.runtime.highavailability.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.algox.flink.runtime.highavailability.redis.configuration.RedisHighAvailabilityOptions;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.configuration.HighAvailabilityOptions;
import org.apache.flink.configuration.IllegalConfigurationException;
import org.apache.flink.runtime.highavailability.HighAvailabilityServices;
import org.apache.flink.runtime.leaderelection.LeaderContender;
import org.apache.flink.runtime.leaderelection.LeaderElectionService;
import org.apache.flink.runtime.leaderretrieval.LeaderRetrievalListener;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RedisHaServicesTest {

	/**
	 * Shared by every test in the class; started once before them and destroyed once after them.
	 */
	private static Process redis;

	private static int port;

	@BeforeAll
	static void startRedis() throws Exception {
		// Binding port 0 picks a free port, and the socket closes so Redis can bind it.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		// Needs redis-server on the PATH; an empty --save and --appendonly no keep it from writing
		// data to disk, and its output is discarded.
		redis = new ProcessBuilder("redis-server", "--port", String.valueOf(port), "--bind", "127.0.0.1", "--save", "",
				"--appendonly", "no").redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start();
		// Tries to connect every 50 ms; once 10 seconds have passed, the last connection error is
		// rethrown.
		long deadline = System.currentTimeMillis() + 10_000;
		while (true) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				if (System.currentTimeMillis() > deadline)
					throw e;
				Thread.sleep(50);
			}
		}
	}

	@AfterAll
	static void stopRedis() throws Exception {
		redis.destroy();
		redis.waitFor(10, TimeUnit.SECONDS);
	}

	@Test
	void workerFindsTheMastersLeaderThroughRedis() throws Exception {
		Configuration configuration = new Configuration();
		configuration.setString(HighAvailabilityOptions.HA_CLUSTER_ID, "test_default");
		RedisHaServiceFactory factory = new RedisHaServiceFactory();
		// The cluster id alone is not enough: without HA_REDIS_URL the factory throws
		// IllegalConfigurationException. Runnable::run runs callbacks on the thread that triggers
		// them.
		assertThrows(IllegalConfigurationException.class, () -> factory.createHAServices(configuration, Runnable::run));

		configuration.setString(RedisHighAvailabilityOptions.HA_REDIS_URL, "redis://127.0.0.1:" + port);
		// Only stored and read back as text; nothing listens at this address.
		String address = "akka.tcp://flink@127.0.0.1:6123/user/rpc/dispatcher_1";
		// Collects the worker's notifications and any errors in arrival order; poll waits up to
		// its timeout for each.
		BlockingQueue<String> told = new LinkedBlockingQueue<>();
		// Two separate services on the same configuration stand in for the master and worker
		// processes; the try closes both.
		try (HighAvailabilityServices master = factory.createHAServices(configuration, Runnable::run);
				HighAvailabilityServices worker = factory.createHAServices(configuration, Runnable::run)) {
			worker.getDispatcherLeaderRetriever().start(new LeaderRetrievalListener() {
				public void notifyLeaderAddress(String leaderAddress, UUID leaderSessionID) {
					told.add(leaderAddress + " " + leaderSessionID);
				}

				public void handleError(Exception exception) {
					told.add("error " + exception);
				}
			});
			// A one-element array lets the anonymous contender hand the granted session id back to
			// the test.
			UUID[] granted = new UUID[1];
			LeaderElectionService election = master.getDispatcherLeaderElectionService();
			election.start(new LeaderContender() {
				public void grantLeadership(UUID leaderSessionID) {
					granted[0] = leaderSessionID;
					// Confirming leadership publishes the address under the granted session id,
					// which the worker then retrieves.
					election.confirmLeadership(leaderSessionID, address);
				}

				public void revokeLeadership() {
				}

				public void handleError(Exception exception) {
					told.add("error " + exception);
				}
			});
			// The first notification must pair the confirmed address with the granted session id.
			assertEquals(address + " " + granted[0], told.poll(5, TimeUnit.SECONDS));

			// a stopped leader is withdrawn
			election.stop();
			// A withdrawn leader reaches the listener as a null address and a null session id,
			// which concatenate to "null null".
			assertEquals("null null", told.poll(5, TimeUnit.SECONDS));
		}
	}

}
