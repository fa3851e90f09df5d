package kd.bos.algo.sql.tree;

import java.util.Optional;

/**
 * An operator applied to its operands. Operators: {@code + - * /}, {@code neg} (unary minus),
 * {@code = <> < <= > >=}, {@code and or not}, {@code is null}, {@code is not null}.
 */
public class Operation extends Expr {

	private final String operator;

	/**
	 * One operand for neg, not, is null and is not null, two for the rest; CalcCompiler reads them
	 * by position.
	 */
	public Operation(String operator, Expr... operands) {
		super(Optional.empty(), operands);
		this.operator = operator;
	}

	public String getOperator() {
		return operator;
	}

}
