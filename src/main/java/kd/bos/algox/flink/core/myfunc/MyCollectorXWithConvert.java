/*
 * Adapts Flink's Collector to the kd.bos.algox Collector. Each row passes through RowUtil.convert
 * with the given row metadata before it is forwarded.
 */
package kd.bos.algox.flink.core.myfunc;

import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;

public class MyCollectorXWithConvert implements Collector {

	private org.apache.flink.util.Collector<RowX> collector;
	private RowMeta rowMeta;

	public MyCollectorXWithConvert(RowMeta rowMeta, org.apache.flink.util.Collector<RowX> collector) {
		this.rowMeta = rowMeta;
		this.collector = collector;
	}

	@Override
	public void collect(RowX row) {
		this.collector.collect(RowUtil.convert(rowMeta, row));
	}
}
