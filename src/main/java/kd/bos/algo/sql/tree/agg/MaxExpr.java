/*
 * The max aggregate over one argument; its name "max" maps to Aggregator.MAX.
 */
package kd.bos.algo.sql.tree.agg;

import java.util.Optional;

import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.NodeLocation;

public class MaxExpr extends AggExpr {

	public MaxExpr(Optional<NodeLocation> location, Expr child) {
		super(location, child, "max");
	}

}
