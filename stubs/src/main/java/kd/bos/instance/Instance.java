/*
 * Stand-in for the platform's instance information: the cluster name is the setting clusterName.
 */
package kd.bos.instance;

import kd.bos.util.ConfigurationUtil;

public class Instance {

	private Instance() {
	}

	public static String getClusterName() {
		return ConfigurationUtil.getString("clusterName", "algox");
	}

}
