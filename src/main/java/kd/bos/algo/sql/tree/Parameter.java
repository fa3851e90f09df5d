package kd.bos.algo.sql.tree;

import java.util.Optional;

/**
 * A named parameter, written {@code :name}; its value comes from the params map at compile time.
 */
public class Parameter extends Expr {

	/**
	 * Without the colon; this is the key looked up in the params map.
	 */
	private final String name;

	public Parameter(String name) {
		super(Optional.empty());
		this.name = name;
	}

	public String getName() {
		return name;
	}

}
