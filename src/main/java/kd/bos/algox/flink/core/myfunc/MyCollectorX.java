/*
 * Adapts Flink's Collector to the kd.bos.algox Collector interface, passing each row through
 * unchanged.
 */
package kd.bos.algox.flink.core.myfunc;

import kd.bos.algox.Collector;
import kd.bos.algox.RowX;

public class MyCollectorX implements Collector {

	private org.apache.flink.util.Collector<RowX> collector;

	public MyCollectorX(org.apache.flink.util.Collector<RowX> collector) {
		this.collector = collector;
	}

	@Override
	public void collect(RowX row) {
		this.collector.collect(row);
	}
}
