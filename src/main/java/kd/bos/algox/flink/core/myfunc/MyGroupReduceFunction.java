/*
 * Wraps an algox GroupReduceFunction as a Flink group-reduce over RowX, with the produced type
 * taken from the row metadata passed in. Each group is reduced inside a fresh AlgoContext, with
 * its rows wrapped in a MyAutoCloseIterable that is closed after the inner call. The output goes
 * through one of two collectors.
 */
package kd.bos.algox.flink.core.myfunc;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.RowMeta;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.algox.flink.type.RowXTypeInfo;
import kd.bos.algox.flink.type.TypeUtil;

import org.apache.flink.api.common.functions.RichGroupReduceFunction;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.java.typeutils.ResultTypeQueryable;
import org.apache.flink.util.Collector;

public class MyGroupReduceFunction extends RichGroupReduceFunction<RowX,RowX> implements ResultTypeQueryable<RowX>{
	private static final long serialVersionUID = 1L;
	private GroupReduceFunction innerFunc;
	private RowXTypeInfo typeInfo;
	/**
	 * Taken from the inner function at construction. When true, reduce emits through
	 * MyCollectorXWithConvert built on rowMeta; otherwise it emits through the plain MyCollectorX.
	 */
	private boolean needConvert;
	private RowMeta rowMeta;
	
	public MyGroupReduceFunction(RowMeta rowMeta, GroupReduceFunction func) {
		this.rowMeta = rowMeta;
		this.innerFunc = func;
		this.typeInfo = TypeUtil.toRowXType(rowMeta);
		this.needConvert = func.needConvertRow();
	}
	

	@Override
	public TypeInformation<RowX> getProducedType() {
		return typeInfo;
	}


	@Override
	public void reduce(Iterable<RowX> values, Collector<RowX> out) throws Exception {
		try(AlgoContext ctx = Algo.newContext()){
			try (MyAutoCloseIterable myIterable = MyAutoCloseIterable.wrapper(values)) {
				// A new collector wrapper is built for every group. Both resources close in
				// reverse order even when the inner reduce throws.
				innerFunc.reduce(myIterable, needConvert ? new MyCollectorXWithConvert(rowMeta,out) : new MyCollectorX(out));
			}
		}
	}

}
