/*
 * The count aggregate over one argument; Aggregator.getAggregator maps its name "count" to COUNT.
 */
package kd.bos.algo.sql.tree.agg;

import java.util.Optional;

import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.NodeLocation;

public class CountExpr extends AggExpr {

	public CountExpr(Optional<NodeLocation> location, Expr child) {
		super(location, child, "count");
	}

}
