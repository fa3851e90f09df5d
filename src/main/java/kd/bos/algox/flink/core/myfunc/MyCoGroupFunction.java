/*
 * Adapts a kd.bos.algox CoGroupFunction to Flink's co-group. Each call opens a new Algo context
 * and wraps both input groups in MyAutoCloseIterable. It hands the inner function a MyCollectorX
 * that forwards output to Flink's collector. The result type comes from the inner function's
 * result row metadata.
 */
package kd.bos.algox.flink.core.myfunc;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algox.CoGroupFunction;
import kd.bos.algox.RowX;
import kd.bos.algox.flink.type.RowXTypeInfo;
import kd.bos.algox.flink.type.TypeUtil;

import org.apache.flink.api.common.functions.RichCoGroupFunction;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.java.typeutils.ResultTypeQueryable;
import org.apache.flink.util.Collector;

public class MyCoGroupFunction extends RichCoGroupFunction<RowX, RowX, RowX> implements ResultTypeQueryable<RowX> {

	private static final long serialVersionUID = 1L;

	private CoGroupFunction innerFunc;

	private RowXTypeInfo typeInfo;

	public MyCoGroupFunction(CoGroupFunction innerFunc) {
		this.innerFunc = innerFunc;
		this.typeInfo = TypeUtil.toRowXType(innerFunc.getResultRowMeta());
	}

	@Override
	public TypeInformation<RowX> getProducedType() {
		return this.typeInfo;
	}

	@Override
	public void coGroup(Iterable<RowX> iter1, Iterable<RowX> iter2, Collector<RowX> collector)
			throws Exception {
		try (AlgoContext context = Algo.newContext()) {
			// The inner try closes first, so both wrappers drain any rows the inner function left
			// unread before the Algo context closes.
			try (MyAutoCloseIterable myIterable1 = MyAutoCloseIterable.wrapper(iter1);
					MyAutoCloseIterable myIterable2 = MyAutoCloseIterable.wrapper(iter2);) {
				innerFunc.coGroup(myIterable1, myIterable2, new MyCollectorX(collector));
			}
		}
	}
}
