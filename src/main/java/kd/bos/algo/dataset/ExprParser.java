package kd.bos.algo.dataset;

import kd.bos.algo.AlgoException;
import kd.bos.algo.RowMeta;
import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.FieldRef;
import kd.bos.algo.sql.tree.NodeLocation;
import kd.bos.algo.sql.tree.agg.AggExpr;

/**
 * Binds parsed expressions to the fields of a RowMeta.
 */
public class ExprParser {

	private final RowMeta rowMeta;

	public ExprParser(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}

	/**
	 * Sets each field name's position in the RowMeta (names ignore case) and returns the same
	 * expressions; a name that the RowMeta lacks fails with an AlgoException.
	 */
	public Expr[] resolve(Expr[] exprs) {
		// Expressions are changed in place, and the array returned is the one passed in.
		for (Expr e : exprs) {
			bind(e);
		}
		return exprs;
	}

	private void bind(Expr e) {
		// Children are visited too, so every field name in a + b is bound.
		if (e instanceof FieldRef) {
			FieldRef field = (FieldRef) e;
			int index = rowMeta.getFieldIndex(field.getName());
			// A name missing from the RowMeta fails here, before any row is read.
			if (index < 0) {
				throw new AlgoException("Unknown field '" + field.getName() + "'");
			}
			field.setIndex(index);
		}
		for (Expr child : e.getChildren()) {
			bind(child);
		}
	}

	/**
	 * Each expression as an Alias: an Alias stays as it is; another expression gets a name made from
	 * its text, e.g. {@code sum(amount)}, or {@code expr<i>} when it has no text.
	 */
	public Alias[] transformAlias(Expr[] exprs) {
		Alias[] aliases = new Alias[exprs.length];
		for (int i = 0; i < exprs.length; i++) {
			Expr e = exprs[i];
			// For example, an aggregate over text "amount" is named sum(amount). A third
			// expression with no text is named expr2.
			String text = e.getLocation().map(NodeLocation::getText).orElse("expr" + i);
			String name = e instanceof AggExpr ? ((AggExpr) e).getFuncName() + "(" + text + ")" : text;
			// An existing Alias is kept along with its own name.
			aliases[i] = e instanceof Alias ? (Alias) e : new Alias(e.getLocation(), e, name);
		}
		return aliases;
	}

}
