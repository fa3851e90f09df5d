package kd.bos.algox.core;

import java.io.Serializable;

/**
 * One aggregate: a function (SUM, COUNT, MAX or MIN) of a field or an expression, under an alias
 * or, without one, a generated name.
 */
public class AggField implements Serializable {

	private static final long serialVersionUID = -6069546010870457452L;

	public static final int SUM = 0;
	public static final int COUNT = 1;
	public static final int MAX = 2;
	public static final int MIN = 3;

	/**
	 * Indexed by the func constants, so SUM to MIN must stay 0 to 3 in this order; any other func
	 * makes getFuncName throw ArrayIndexOutOfBoundsException.
	 */
	private static final String[] FUNC_NAMES = { "sum", "count", "max", "min" };

	public int func;

	public String field;

	public String alias;

	public AggField(int func, String field, String alias) {
		this.func = func;
		this.field = field;
		this.alias = alias;
	}

	public String getFuncName() {
		return FUNC_NAMES[func];
	}

}
