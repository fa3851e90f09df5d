package kd.bos.algo.sql.tree;

import java.util.Optional;

/**
 * A field of the row, by name; ExprParser.resolve sets its position in the RowMeta.
 */
public class FieldRef extends Expr {

	private final String name;

	/**
	 * -1 until ExprParser.resolve sets it; a Calc compiled before then reads position -1.
	 */
	private int index = -1;

	public FieldRef(String name) {
		super(Optional.empty());
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

}
