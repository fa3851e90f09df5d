/*
 * Keeps at most count rows from each group of a Flink group-reduce. The kept rows pass through
 * unchanged, in the order the group delivers them.
 */
package kd.bos.algox.flink.core.myfunc;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.algox.flink.type.RowXTypeInfo;
import kd.bos.algox.flink.type.TypeUtil;

import org.apache.flink.api.common.functions.RichGroupReduceFunction;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.java.typeutils.ResultTypeQueryable;
import org.apache.flink.util.Collector;

public class MyTopFunction extends RichGroupReduceFunction<RowX,RowX> implements ResultTypeQueryable<RowX>{
	private static final long serialVersionUID = 1L;
	private RowXTypeInfo typeInfo;
	/**
	 * A count of zero or less emits nothing, because n starts at 0 and the test n<count then never
	 * holds.
	 */
	private int count;
	
	public MyTopFunction(RowMeta rowMeta,int count) {
		this.typeInfo = TypeUtil.toRowXType(rowMeta);
		this.count = count;
	}
	
	@Override
	public TypeInformation<RowX> getProducedType() {
		return typeInfo;
	}
	
	@Override
	public void reduce(Iterable<RowX> values, Collector<RowX> out) throws Exception {
		// emit only the first count rows, but still walk the whole group
		int n=0;
		for(RowX row : values) {
			// With count 3 and a group of 5 rows, rows 1 to 3 are emitted, and rows 4 and 5 are
			// read but dropped.
			if (n<count) {
				out.collect(row);
				n++;
			}
		}
	}

}
