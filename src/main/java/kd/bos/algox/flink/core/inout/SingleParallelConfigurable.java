/*
 * Mixin that fixes parallelism at 1 for any implementing format.
 */
package kd.bos.algox.flink.core.inout;

public interface SingleParallelConfigurable extends ParallelismConfigurable {

	@Override
	default int getParallelism() {
		return 1;
	}

}
