package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.Row;

/**
 * A compiled expression (see CalcCompiler).
 */
public interface Calc {

	/**
	 * The expression's value for this row, whose fields are read by position. {@code second} is a
	 * second input row; no expression of this language reads it, so callers may pass null.
	 */
	Object execute(Row row, Row second);

}
