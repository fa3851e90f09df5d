/*
 * Wraps an algox GroupCombineFunction as a Flink group-combine over RowX. For each group, combine
 * opens an AlgoContext, wraps the group's rows in a MyAutoCloseIterable and hands them, with a
 * MyCollectorX over Flink's collector, to the inner function. When the call ends or fails, the
 * iterable closes first and then the context.
 */
package kd.bos.algox.flink.core.myfunc;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.RowMeta;
import kd.bos.algox.GroupCombineFunction;
import kd.bos.algox.RowX;
import kd.bos.algox.flink.type.RowXTypeInfo;
import kd.bos.algox.flink.type.TypeUtil;

import org.apache.flink.api.common.functions.RichGroupCombineFunction;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.java.typeutils.ResultTypeQueryable;
import org.apache.flink.util.Collector;

public class MyGroupCombineFunction extends RichGroupCombineFunction<RowX,RowX> implements ResultTypeQueryable<RowX> {
	private static final long serialVersionUID = 1L;
	private GroupCombineFunction innerFunc;
	private RowXTypeInfo typeInfo;
	
	public MyGroupCombineFunction(RowMeta rowMeta, GroupCombineFunction func) {
		this.innerFunc = func;
		// The produced type comes from the metadata passed in, not from the inner function, so the
		// caller must pass the metadata of the rows the combine emits.
		this.typeInfo = TypeUtil.toRowXType(rowMeta);
	}
	
	@Override
	public TypeInformation<RowX> getProducedType() {
		return typeInfo;
	}


	@Override
	public void combine(Iterable<RowX> values, Collector<RowX> out) throws Exception {
		try(AlgoContext ctx = Algo.newContext()){
			try (MyAutoCloseIterable myIterable = MyAutoCloseIterable.wrapper(values)) {
				innerFunc.combine(myIterable, new MyCollectorX(out));
			}
		}
	}

}
