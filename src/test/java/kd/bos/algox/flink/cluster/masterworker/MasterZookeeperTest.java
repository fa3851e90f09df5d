/*
 * Starts an embedded ZooKeeper and a loopback Redis, leaves a stale node under the leader path,
 * then starts the master with ZooKeeper HA. The test checks that start-up deletes the stale node
 * and ends with a reachable dispatcher and RPC service. The properties set here persist in the
 * JVM, and the Redis process stops when the try block ends.
 */
package kd.bos.algox.flink.cluster.masterworker;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;

import java.util.Collections;

import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.test.InstanceSpec;
import org.apache.curator.test.TestingServer;
import org.apache.flink.configuration.RestOptions;
import org.junit.jupiter.api.Test;

class MasterZookeeperTest {

	@Test
	void staleHaNodesAreDeletedWhenNoMasterAnswers() throws Exception {
		// Only the client port address and the host name are set, both to loopback.
		InstanceSpec spec = new InstanceSpec(null, -1, -1, -1, true, -1, -1, -1,
				Collections.singletonMap("clientPortAddress", "127.0.0.1"), "127.0.0.1");
		// The quorum stays up until the JVM ends, so that the master, which has no stop, shuts down cleanly.
		TestingServer zookeeper = new TestingServer(spec, true);
		try (LoopbackRedis redis = new LoopbackRedis()) {
			System.setProperty("algox.ha.type", "zookeeper");
			System.setProperty("algox.cluster.zookeeper", zookeeper.getConnectString());
			// With this root and clusterName zk, the leader nodes live under /algox/zk/leader,
			// where the stale node is created below.
			System.setProperty("algox.cluster.zkRootPath", "/algox/");
			System.setProperty("clusterName", "zk");
			System.setProperty("algox.master.webport", String.valueOf(LoopbackRedis.freePort()));
			System.setProperty("algox.local.master.port", String.valueOf(LoopbackRedis.freePort()));
			System.setProperty("algox.master.enable", "true");
			CuratorFramework client = ZKFactory.getZKClient(zookeeper.getConnectString());
			client.create().creatingParentsIfNeeded().forPath("/algox/zk/leader/stale");

			MasterConfig.loadConfiguration().setString(RestOptions.BIND_ADDRESS, "127.0.0.1");
			// The timeout stops a hung start-up from blocking the test run.
			assertTimeoutPreemptively(Duration.ofSeconds(60), MasterStarter::startup);
			// No master answered for the stale node, so start-up removed it.
			assertNull(client.checkExists().forPath("/algox/zk/leader/stale"));
			assertNotNull(MasterRuntimeContext.getDispatcherGateway());
			assertTrue(MasterWorkerClusterClient.getMasterRpcService(null).isAvailable());
		}
	}

}
