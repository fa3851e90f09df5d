package kd.bos.algo.sql.tree;

import java.util.Optional;

/**
 * A constant: Integer, Long, BigDecimal, String, Boolean or null.
 */
public class Literal extends Expr {

	private final Object value;

	public Literal(Object value) {
		super(Optional.empty());
		// Captured once, so every row's evaluation returns this same object.
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

}
