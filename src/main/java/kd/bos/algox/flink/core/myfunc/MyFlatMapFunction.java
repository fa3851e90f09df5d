/*
 * Wraps an algox FlatMapFunction as a Flink flat-map over RowX. Each input row is passed to the
 * inner function inside a fresh AlgoContext, and the rows it emits reach Flink's collector through
 * a MyCollectorX wrapper. The produced type comes from the inner function's result row metadata.
 */
package kd.bos.algox.flink.core.myfunc;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.RowX;
import kd.bos.algox.flink.type.RowXTypeInfo;
import kd.bos.algox.flink.type.TypeUtil;

import org.apache.flink.api.common.functions.RichFlatMapFunction;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.java.typeutils.ResultTypeQueryable;
import org.apache.flink.util.Collector;

public class MyFlatMapFunction extends RichFlatMapFunction<RowX,RowX> implements ResultTypeQueryable<RowX>{
	private static final long serialVersionUID = 1L;
	private FlatMapFunction innerFunc;
	private RowXTypeInfo typeInfo;
	
	public MyFlatMapFunction(FlatMapFunction func) {
		this.innerFunc = func;
		this.typeInfo = TypeUtil.toRowXType(innerFunc.getResultRowMeta());
	}
	
	@Override
	public TypeInformation<RowX> getProducedType() {
		return typeInfo;
	}

	@Override
	public void flatMap(RowX value, Collector<RowX> out) throws Exception {
		// The context is opened for each row and closed by try-with-resources, even when the inner
		// function throws.
		try(AlgoContext ctx = Algo.newContext()){
			innerFunc.flatMap(value, new MyCollectorX(out));
		}
	}

}
