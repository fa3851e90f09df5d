/*
 * Starts an AlgoX master and one worker in this JVM, runs a filter job on them and prints the rows
 * read back from the job's data channel. run needs the Redis URL property, sets the master and
 * remote-invoke properties, starts the master, then hands the master's configuration to
 * startWorker, which builds the worker's settings from a copy of it. The job is made of
 * DataSourceX, FilterDataSetX and DataSinkX on one JobSession, and the output channel is opened
 * only after commit has returned. main turns any failure into exit status 1 and success into
 * status 0.
 */
package kd.bos.algox.example;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.CollectionInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.JobSession;
import kd.bos.algox.core.DataSinkX;
import kd.bos.algox.core.DataSourceX;
import kd.bos.algox.core.FilterDataSetX;
import kd.bos.algox.datachannel.ChannelInput;
import kd.bos.algox.datachannel.DataChannels;
import kd.bos.algox.flink.cluster.masterworker.MasterConfig;
import kd.bos.algox.flink.cluster.masterworker.MasterStarter;
import kd.bos.algox.flink.cluster.masterworker.MasterWorkerClusterClient;
import kd.bos.util.NetAddressUtils;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.configuration.MemorySize;
import org.apache.flink.configuration.RestOptions;
import org.apache.flink.configuration.TaskManagerOptions;
import org.apache.flink.core.plugin.PluginUtils;
import org.apache.flink.runtime.taskexecutor.TaskManagerRunner;

/**
 * What an application server does at boot in cluster mode: it starts the master and one worker,
 * then runs an AlgoX job on them. Needs a Redis server: -Dalgox.cluster.redis.url=redis://127.0.0.1:PORT.
 */
public class ClusterModeExample {

	public static void main(String[] args) {
		try {
			run();
		} catch (Throwable t) {
			t.printStackTrace();
			// Any Throwable, including the IllegalArgumentException for a missing Redis URL, ends
			// the process with status 1 after its stack trace.
			System.exit(1);
		}
		// the master closes in its shutdown hook
		System.exit(0);
	}

	private static void run() throws Exception {
		// Checked before anything is started, so a missing URL leaves no master or worker running.
		if (System.getProperty("algox.cluster.redis.url") == null)
			throw new IllegalArgumentException("Set -Dalgox.cluster.redis.url=redis://127.0.0.1:<port>");
		System.setProperty("algox.master.enable", "true");
		System.setProperty("algox.invoke.mode", "REMOTE");
		// the master's web UI binds to this machine's address (local.ip) only
		MasterConfig.loadConfiguration().setString(RestOptions.BIND_ADDRESS, NetAddressUtils.getLocalIpAddress());
		MasterStarter.startup();
		// startWorker copies this configuration into a new one, so the worker's settings don't
		// change the master's object.
		TaskManagerRunner worker = startWorker(MasterConfig.loadConfiguration());

		RowMeta meta = new RowMeta(new Field("id", DataType.INTEGER), new Field("name", DataType.STRING), new Field("amount", DataType.BIGDECIMAL));
		JobSession session = new JobSession("cluster mode example");
		DataSourceX items = new DataSourceX(session, new CollectionInput(meta, Arrays.asList(new Object[] { 1, "pen", new BigDecimal("1.5") },
				new Object[] { 2, "book", new BigDecimal("12") }, new Object[] { 3, "bag", new BigDecimal("30") })));
		DataSetOutput out = new DataSetOutput();
		// With min 10, pen (1.5) is dropped and book (12) and bag (30) pass, so two rows should be
		// printed.
		new DataSinkX(new FilterDataSetX(items, "amount > :min", Collections.singletonMap("min", 10)), out);
		session.commit(60, 120, TimeUnit.SECONDS);

		// The channel is found by the id the output was created with, and read once commit has
		// returned.
		ChannelInput in = DataChannels.openChannelInput(out.getId());
		in.open();
		while (in.hasNext()) {
			Row row = in.next();
			System.out.println("row: " + row.get(0) + ", " + row.get(1) + ", " + row.get(2));
		}
		in.close();
		System.out.println("master web UI: " + MasterWorkerClusterClient.instance.getMonitorUrl());

		worker.close();
	}

	/**
	 * Starts a Flink TaskManager in this JVM that finds the master through the master's HA
	 * services; its resources are fixed here, as Flink's start script would compute them.
	 */
	public static TaskManagerRunner startWorker(Configuration masterConfiguration) throws Exception {
		// A copy, so the settings below stay out of the master's configuration.
		Configuration configuration = new Configuration(masterConfiguration);
		configuration.setString(TaskManagerOptions.HOST, NetAddressUtils.getLocalIpAddress());
		configuration.set(TaskManagerOptions.NUM_TASK_SLOTS, 2);
		configuration.set(TaskManagerOptions.CPU_CORES, 2.0);
		// Every memory part has a fixed size, with equal min and max for network and JVM overhead.
		// The parts add up to 256 + 0 + 32 + 128 + 128 + 128 + 256 + 192 = 1120m for the whole
		// process.
		configuration.set(TaskManagerOptions.TASK_HEAP_MEMORY, MemorySize.parse("256m"));
		configuration.set(TaskManagerOptions.TASK_OFF_HEAP_MEMORY, MemorySize.ZERO);
		configuration.set(TaskManagerOptions.NETWORK_MEMORY_MIN, MemorySize.parse("32m"));
		configuration.set(TaskManagerOptions.NETWORK_MEMORY_MAX, MemorySize.parse("32m"));
		configuration.set(TaskManagerOptions.MANAGED_MEMORY_SIZE, MemorySize.parse("128m"));
		configuration.set(TaskManagerOptions.FRAMEWORK_HEAP_MEMORY, MemorySize.parse("128m"));
		configuration.set(TaskManagerOptions.FRAMEWORK_OFF_HEAP_MEMORY, MemorySize.parse("128m"));
		configuration.set(TaskManagerOptions.JVM_METASPACE, MemorySize.parse("256m"));
		configuration.set(TaskManagerOptions.JVM_OVERHEAD_MIN, MemorySize.parse("192m"));
		configuration.set(TaskManagerOptions.JVM_OVERHEAD_MAX, MemorySize.parse("192m"));
		// The plugin manager comes from the plugin folder named in the configuration, and
		// createTaskExecutorService builds the executor that start runs.
		TaskManagerRunner runner = new TaskManagerRunner(configuration, PluginUtils.createPluginManagerFromRootFolder(configuration),
				TaskManagerRunner::createTaskExecutorService);
		runner.start();
		return runner;
	}

}
