/*
 * One shared factory instance. Each getClusterClient call asks ClusterClientConfig for the mode
 * again.
 */
package kd.bos.algox.cluster;

import kd.bos.algox.flink.cluster.ClusterClientConfig;
import kd.bos.algox.flink.cluster.InvokeMode;
import kd.bos.algox.flink.cluster.LocalClusterClient;
import kd.bos.algox.flink.cluster.masterworker.MasterWorkerClusterClient;

/**
 * Gives the cluster client of the invoke mode that the settings choose.
 */
public class ClusterFactory {

	private static final ClusterFactory factory = new ClusterFactory();

	public static ClusterFactory getFactory() {
		return factory;
	}

	public ClusterClient getClusterClient() {
		// Any mode other than REMOTE, null included, falls back to the local client.
		if (ClusterClientConfig.getType() == InvokeMode.REMOTE) {
			return MasterWorkerClusterClient.instance;
		}
		return LocalClusterClient.getInstance();
	}

}
