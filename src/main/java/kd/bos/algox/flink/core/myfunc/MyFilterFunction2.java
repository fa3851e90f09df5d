/*
 * Runs a filter expression against RowX rows in Flink. The constructor keeps the row metadata,
 * expression text and parameters, which are serialized with the function, and derives the produced
 * type from the metadata. Flink calls open on each parallel instance before any filter call; open
 * compiles the expression into a Calc, and filter runs it on each row, keeping the row when the
 * result is true.
 */
package kd.bos.algox.flink.core.myfunc;

import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CalcCompiler;
import kd.bos.algox.RowX;
import kd.bos.algox.flink.type.RowXTypeInfo;
import kd.bos.algox.flink.type.TypeUtil;

import org.apache.flink.api.common.functions.RichFilterFunction;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.java.typeutils.ResultTypeQueryable;
import org.apache.flink.configuration.Configuration;

/**
 * 用于运行时计算
 */
public class MyFilterFunction2 extends RichFilterFunction<RowX> implements ResultTypeQueryable<RowX> {
	private static final long serialVersionUID = 1L;
	private RowXTypeInfo typeInfo;
	private String exprStr;
	private RowMeta rowMeta;
	private Map<String,Object> params;
	/**
	 * Transient, so it is not serialized; it stays null until open runs, so filter can only work
	 * after open.
	 */
	private transient Calc calc;
	
	public MyFilterFunction2(RowMeta rowMeta, String exprStr, Map<String,Object> params) {
		this.rowMeta = rowMeta;
		this.exprStr = exprStr;
		this.params = params;
		this.typeInfo = TypeUtil.toRowXType(rowMeta);
	}
	
	@Override
	public void open(Configuration parameters) throws Exception {
		// The expression is compiled against the same rowMeta that the produced type was built
		// from, so field references resolve to the positions of the incoming rows.
		calc = CalcCompiler.compile(rowMeta, exprStr, params);
	}

	@Override
	public boolean filter(RowX value) throws Exception {
		// A filter's Calc gives TRUE or FALSE, a null result counting as false, so the unboxing
		// never sees null.
		return (boolean)calc.execute(value, null);
	}
	
	@Override
	public TypeInformation<RowX> getProducedType() {
		return typeInfo;
	}
	
}
