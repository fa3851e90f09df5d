/*
 * Checks how MasterConfig turns system properties into a Flink configuration. It covers flat
 * algox.master settings, a region block that overrides them, and an empty value inside that block.
 * Each step changes properties and then rebuilds the configuration through build.
 */
package kd.bos.algox.flink.cluster.masterworker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.algo.AlgoException;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.configuration.HighAvailabilityOptions;
import org.apache.flink.configuration.JobManagerOptions;
import org.apache.flink.configuration.MemorySize;
import org.apache.flink.configuration.RestOptions;
import org.junit.jupiter.api.Test;

class MasterConfigTest {

	/** MasterConfig builds its configuration once, so each case rebuilds it from the settings. */
	static Configuration build() throws Throwable {
		// getConfiguration is called by reflection with setAccessible, and with a null receiver
		// because it is static.
		Method method = MasterConfig.class.getDeclaredMethod("getConfiguration");
		method.setAccessible(true);
		try {
			return (Configuration) method.invoke(null);
		} catch (InvocationTargetException e) {
			// Rethrows the real error instead of the reflection wrapper, so assertThrows sees the
			// AlgoException.
			throw e.getCause();
		}
	}

	@Test
	void regionBlockOrFlatSettings() throws Throwable {
		System.setProperty("clusterName", "prod");
		System.setProperty("algox.cluster.redis.url", "redis://127.0.0.1:1");
		System.setProperty("algox.master.webport", "7701");
		System.setProperty("algox.master.memory", "700");
		// Without a region, clusterName becomes the HA cluster id and the memory value is read as
		// mebibytes.
		Configuration flat = build();
		assertEquals("prod", flat.get(HighAvailabilityOptions.HA_CLUSTER_ID));
		assertEquals(7701, flat.get(RestOptions.PORT));
		assertEquals(MemorySize.ofMebiBytes(700), flat.get(JobManagerOptions.JOB_MANAGER_HEAP_MEMORY));

		System.setProperty("algox.cluster.region", "east");
		// The region block is newline-separated key=value lines whose values replace the flat
		// ones: port 7701 becomes 7702 and 700 MiB becomes 512.
		System.setProperty("algox.config.east", "algox.master.webport=7702\nalgox.master.memory=512");
		Configuration east = build();
		// The region is appended to the cluster id after an underscore.
		assertEquals("prod_east", east.get(HighAvailabilityOptions.HA_CLUSTER_ID));
		assertEquals(7702, east.get(RestOptions.PORT));
		assertEquals(MemorySize.ofMebiBytes(512), east.get(JobManagerOptions.JOB_MANAGER_HEAP_MEMORY));
		// getWebUrl uses the region's port on 127.0.0.1.
		assertEquals("http://127.0.0.1:7702", new MasterConfig().getWebUrl());

		// An empty value in the block fails the build with a message that names both the key and
		// the block.
		System.setProperty("algox.config.east", "algox.master.webport=");
		assertEquals("algox.master.webport in algox.config.east can't be null.", assertThrows(AlgoException.class, MasterConfigTest::build).getMessage());
	}

}
