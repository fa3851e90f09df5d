package kd.bos.algo.sql.tree.agg;

import java.util.Optional;

import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.NodeLocation;

/**
 * An aggregate function over its argument expression; the function name is one that
 * Aggregator.getAggregator knows.
 */
public abstract class AggExpr extends Expr {

	private final String funcName;

	/**
	 * The single child is the argument. CalcCompiler compiles only that, not the aggregation.
	 */
	protected AggExpr(Optional<NodeLocation> location, Expr child, String funcName) {
		super(location, child);
		this.funcName = funcName;
	}

	public Expr getChild() {
		return getChildren()[0];
	}

	/**
	 * Looked up in Aggregator ignoring case, e.g. "count" gives COUNT.
	 */
	public String getFuncName() {
		return funcName;
	}

}
