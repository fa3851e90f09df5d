/*
 * Exposes a parallelism count that implementing formats report through getParallelism.
 */
package kd.bos.algox.flink.core.inout;

public interface ParallelismConfigurable {

	int getParallelism();
}
