/*
 * Wraps an algox JoinFunction as a Flink join over RowX. The produced type comes from the inner
 * function's result row metadata, and each pair of rows is joined inside a fresh AlgoContext.
 */
package kd.bos.algox.flink.core.myfunc;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algox.JoinFunction;
import kd.bos.algox.RowX;
import kd.bos.algox.flink.type.RowXTypeInfo;
import kd.bos.algox.flink.type.TypeUtil;

import org.apache.flink.api.common.functions.RichJoinFunction;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.java.typeutils.ResultTypeQueryable;

public class MyJoinFunction extends RichJoinFunction<RowX,RowX,RowX> implements ResultTypeQueryable<RowX>{
	private static final long serialVersionUID = 1L;
	private JoinFunction innerFunc;
	private RowXTypeInfo typeInfo;
	
	public MyJoinFunction(JoinFunction func) {
		this.innerFunc = func;
		this.typeInfo = TypeUtil.toRowXType(innerFunc.getResultRowMeta());
	}
	
	@Override
	public TypeInformation<RowX> getProducedType() {
		return typeInfo;
	}

	@Override
	public RowX join(RowX row1, RowX row2) throws Exception {
		try(AlgoContext ctx = Algo.newContext()){
			// The result is computed while the context is still open. Try-with-resources then
			// closes the context, both on return and when the join throws.
			return innerFunc.join(row1, row2);
		}
	}

}
