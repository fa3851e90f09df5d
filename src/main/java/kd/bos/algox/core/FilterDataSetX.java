/*
 * Describes a filter step in one of two forms: the function constructor leaves expr and params
 * null, and the expression constructor leaves func null, so a reader must check which is set. Rows
 * keep the source layout.
 */
package kd.bos.algox.core;

import java.util.Map;

import kd.bos.algox.DataSetX;
import kd.bos.algox.FilterFunction;

/**
 * The source rows that pass a function, or an expression with named parameters.
 */
public class FilterDataSetX extends AbstractDataSetX {

	private FilterFunction func;

	private String expr;

	private Map<String, Object> params;

	public FilterDataSetX(DataSetX source, FilterFunction func) {
		super(source, source.getRowMeta());
		this.func = func;
	}

	public FilterDataSetX(DataSetX source, String expr, Map<String, Object> params) {
		super(source, source.getRowMeta());
		this.expr = expr;
		this.params = params;
	}

	public FilterFunction getFunc() {
		return func;
	}

	public String getExpr() {
		return expr;
	}

	public Map<String, Object> getParams() {
		return params;
	}

}
