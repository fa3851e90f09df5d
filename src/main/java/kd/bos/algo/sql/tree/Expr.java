package kd.bos.algo.sql.tree;

import java.util.Optional;

/**
 * A node of an expression tree. SqlParser builds the trees, ExprParser binds their field names to a
 * RowMeta and CalcCompiler turns them into a Calc.
 */
public abstract class Expr {

	private final Optional<NodeLocation> location;

	/**
	 * Held as passed, not copied. Leaves get an empty array from the varargs, never null.
	 */
	private final Expr[] children;

	protected Expr(Optional<NodeLocation> location, Expr... children) {
		this.location = location;
		this.children = children;
	}

	/**
	 * Empty for the node classes whose constructors take no location.
	 */
	public Optional<NodeLocation> getLocation() {
		return location;
	}

	public Expr[] getChildren() {
		return children;
	}

}
