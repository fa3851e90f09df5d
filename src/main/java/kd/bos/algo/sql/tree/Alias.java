package kd.bos.algo.sql.tree;

import java.util.Optional;

/**
 * An expression with the name its result goes by.
 */
public class Alias extends Expr {

	/**
	 * The name the result goes by, held as given.
	 */
	private final String alias;

	public Alias(Optional<NodeLocation> location, Expr child, String alias) {
		super(location, child);
		this.alias = alias;
	}

	/**
	 * Always present: the constructor passes exactly one child.
	 */
	public Expr getChild() {
		return getChildren()[0];
	}

	public String getAlias() {
		return alias;
	}

}
