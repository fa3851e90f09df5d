/*
 * Adapts a kd.bos.algox FilterFunction to Flink's filter, declaring the output type built from the
 * given row metadata.
 */
package kd.bos.algox.flink.core.myfunc;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.RowMeta;
import kd.bos.algox.FilterFunction;
import kd.bos.algox.RowX;
import kd.bos.algox.flink.type.RowXTypeInfo;
import kd.bos.algox.flink.type.TypeUtil;

import org.apache.flink.api.common.functions.RichFilterFunction;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.java.typeutils.ResultTypeQueryable;

public class MyFilterFunction extends RichFilterFunction<RowX> implements ResultTypeQueryable<RowX> {

	private static final long serialVersionUID = 1L;
	private FilterFunction innerFunc;
	private RowXTypeInfo typeInfo;

	public MyFilterFunction(RowMeta rowMeta, FilterFunction innerFunc) {
		this.innerFunc = innerFunc;
		this.typeInfo = TypeUtil.toRowXType(rowMeta);
	}

	@Override
	public boolean filter(RowX row) throws Exception {
		// Each test runs inside its own Algo context, which closes once the result is returned,
		// even if test throws.
		try (AlgoContext context = Algo.newContext()) {
			return innerFunc.test(row);
		}
	}

	@Override
	public TypeInformation<RowX> getProducedType() {
		return this.typeInfo;
	}

}
