/*
 * The single test runs in a fixed order. It checks the error before any start-up, then a start-up
 * with the master not enabled, then the real start-up on loopback ports with a Redis server and
 * the start-up lock. After that it runs a remote job, a failing remote job and client lookups.
 * redis and worker are static so that stop can shut them down after all tests.
 */
package kd.bos.algox.flink.cluster.masterworker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.CollectionInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoXException;
import kd.bos.algox.JobNotFoundException;
import kd.bos.algox.JobSession;
import kd.bos.algox.core.DataSinkX;
import kd.bos.algox.core.DataSourceX;
import kd.bos.algox.core.FilterDataSetX;
import kd.bos.algox.datachannel.ChannelInput;
import kd.bos.algox.datachannel.DataChannels;
import kd.bos.algox.example.ClusterModeExample;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;

import org.apache.flink.api.common.JobID;
import org.apache.flink.configuration.RestOptions;
import org.apache.flink.runtime.taskexecutor.TaskManagerRunner;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.params.SetParams;

/**
 * One master with Redis HA and one worker in this JVM, started as the host starts them.
 */
class MasterWorkerRedisTest {

	static LoopbackRedis redis;

	static TaskManagerRunner worker;

	@AfterAll
	static void stop() throws Exception {
		// worker stays null if the test fails before starting it.
		if (worker != null)
			worker.close();
		redis.close();
	}

	@Test
	void masterStartsOnceWithRedisAndRunsRemoteJobs() throws Exception {
		// Before any start-up there is no dispatcher gateway, and the error message points to the
		// logs.
		AlgoXException notStarted = assertThrows(AlgoXException.class, MasterRuntimeContext::getDispatcherGateway);
		assertEquals("Master starting error, please read logs for detail.", notStarted.getMessage());
		MasterStarter.startup();
		// algox.master.enable is not set yet, so this start-up leaves the master disabled.
		assertFalse(MasterRuntimeContext.isEnable());

		// The Redis URL, the ports and the bind address are all set before the next start-up reads
		// the configuration.
		redis = new LoopbackRedis();
		int webPort = LoopbackRedis.freePort();
		System.setProperty("algox.master.webport", String.valueOf(webPort));
		System.setProperty("algox.local.master.port", String.valueOf(LoopbackRedis.freePort()));
		System.setProperty("algox.master.enable", "true");
		System.setProperty("algox.invoke.mode", "REMOTE");
		// Set on the loaded configuration before start-up, so the REST endpoint binds to loopback.
		MasterConfig.loadConfiguration().setString(RestOptions.BIND_ADDRESS, "127.0.0.1");
		MasterStarter.startup();
		// The worker is given the same configuration as the master.
		worker = ClusterModeExample.startWorker(MasterConfig.loadConfiguration());
		try (JedisClient jedis = RedisFactory.getJedisClient(System.getProperty("algox.cluster.redis.url"))) {
			// The start-up lock key is gone once start-up has finished.
			assertNull(jedis.get("algox-starting-default"));
			// a second startup would wait on this lock
			jedis.set("algox-starting-default", "1", SetParams.setParams());
			// With the key held, start-up must still return within five seconds.
			assertTimeoutPreemptively(Duration.ofSeconds(5), MasterStarter::startup);
			jedis.del("algox-starting-default");
		}

		RowMeta meta = new RowMeta(new Field("id", DataType.INTEGER), new Field("amount", DataType.BIGDECIMAL));
		JobSession session = new JobSession("remote");
		DataSourceX items = new DataSourceX(session, new CollectionInput(meta, Arrays.asList(new Object[] { 1, new BigDecimal("1.5") },
				new Object[] { 2, new BigDecimal("12") }, new Object[] { 3, new BigDecimal("30") })));
		DataSetOutput out = new DataSetOutput();
		// Only amounts above 10 pass, so rows 2 (12) and 3 (30) reach the output.
		new DataSinkX(new FilterDataSetX(items, "amount > :min", Collections.singletonMap("min", 10)), out);
		session.commit(60, 60, TimeUnit.SECONDS);
		List<String> rows = new ArrayList<>();
		// The output's rows are read back through its data channel id and sorted before comparing.
		ChannelInput in = DataChannels.openChannelInput(out.getId());
		in.open();
		while (in.hasNext()) {
			Row row = in.next();
			rows.add(row.get(0) + " " + row.get(1));
		}
		in.close();
		rows.sort(null);
		assertEquals(Arrays.asList("2 12", "3 30"), rows);

		JobSession failing = new JobSession("failing");
		new DataSinkX(new FilterDataSetX(new DataSourceX(failing, new CollectionInput(meta, Collections.<Object[]>singletonList(new Object[] { 1, null }))), row -> {
			throw new AlgoException("bad row " + row.get(0));
		}), new DataSetOutput());
		AlgoException error = assertThrows(AlgoException.class, () -> failing.commit(60, 60, TimeUnit.SECONDS));
		// The message thrown by the remote filter arrives unchanged as the AlgoException's own
		// message.
		assertEquals("bad row 1", error.getMessage());

		// A freshly generated JobID matches no job.
		assertThrows(JobNotFoundException.class, () -> MasterWorkerClusterClient.instance.getJobDetail(new JobID()));
		// a region without a master of its own is served by the default one
		assertEquals("http://127.0.0.1:" + webPort, MasterWorkerClusterClient.instance.getMonitorUrl("north"));
		assertTrue(MasterWorkerClusterClient.getMasterRpcService("north").isAvailable());
	}

}
