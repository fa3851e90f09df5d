package kd.bos.algox.flink.cluster;

/**
 * Where AlgoX jobs run: on a Flink mini cluster in this JVM, or on the master and worker cluster.
 */
public enum InvokeMode {
	LOCAL, REMOTE
}
