/*
 * Checks the sum, count, max and min aggregators on one field v. agg builds the aggregate
 * expression over a parsed argument, resolves it to an alias and compiles it, then feeds the
 * values one at a time into appendValue, starting from a null accumulator. Each non-null result's
 * class is checked against getResultType for that function and field type.
 */
package kd.bos.algo.sql;

import static kd.bos.algo.DataType.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;

import org.junit.jupiter.api.Test;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.ExprParser;
import kd.bos.algo.sql.parser.SqlParser;
import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.NodeLocation;
import kd.bos.algo.sql.tree.agg.CountExpr;
import kd.bos.algo.sql.tree.agg.MaxExpr;
import kd.bos.algo.sql.tree.agg.MinExpr;
import kd.bos.algo.sql.tree.agg.SumExpr;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CalcCompiler;
import kd.bos.algo.util.Aggregator;
import kd.bos.algox.RowX;

class AggregateTest {

	/**
	 * Maps each function name to the constructor of its aggregate expression node; an unknown name
	 * makes FUNCS.get return null.
	 */
	static final Map<String, BiFunction<Optional<NodeLocation>, Expr, Expr>> FUNCS = Map.of("sum", SumExpr::new,
			"count", CountExpr::new, "max", MaxExpr::new, "min", MinExpr::new);

	/** Aggregates field v the way MyAggregatorFunction does; checks the result against getResultType. */
	static Object agg(String func, String arg, DataType type, Object... values) {
		RowMeta meta = new RowMeta(new Field("v", type));
		Optional<NodeLocation> loc = Optional.of(new NodeLocation(arg));
		ExprParser exprParser = new ExprParser(meta);
		Expr[] exprs = { FUNCS.get(func).apply(loc, new SqlParser().parseExpr(arg)) };
		Alias alias = exprParser.transformAlias(exprParser.resolve(exprs))[0];
		// The alias is the function name followed by the argument text in parentheses, such as
		// sum(v * 2).
		assertEquals(func + "(" + arg + ")", alias.getAlias());
		Calc calc = CalcCompiler.compile(meta, alias);
		Aggregator aggregator = Aggregator.getAggregator(func);
		Object acc = null;
		for (Object v : values) {
			acc = aggregator.appendValue(acc, calc.execute(new RowX(new Object[] { v }), null));
		}
		Object result = aggregator.getValue(acc);
		if (result != null) {
			// Only non-null results are checked, since an all-null input yields null.
			assertEquals(Aggregator.getResultType(func, type).getJavaClass(), result.getClass());
		}
		return result;
	}

	@Test
	void aggregators() {
		// Nulls are skipped and an INTEGER sum comes back as a Long: 1 + 5 = 6L.
		assertEquals(6L, agg("sum", "v", INTEGER, 1, null, 5));
		// The argument is evaluated on each row before it is added: 2 + 10 = 12L.
		assertEquals(12L, agg("sum", "v * 2", INTEGER, 1, 5));
		assertEquals(9L, agg("sum", "v", LONG, 4L, 5L));
		assertEquals(4.0, agg("sum", "v", DOUBLE, 1.5, 2.5));
		assertEquals(new BigDecimal("3.75"), agg("sum", "v", BIGDECIMAL, new BigDecimal("1.25"), new BigDecimal("2.50")));
		// A sum over nothing but nulls is null, whereas count over nothing but nulls is 0L.
		assertNull(agg("sum", "v", LONG, (Object) null));
		assertEquals(2L, agg("count", "v", STRING, "a", null, "b"));
		assertEquals(0L, agg("count", "v", STRING, (Object) null));
		// max also skips nulls and keeps the field's Integer type.
		assertEquals(7, agg("max", "v", INTEGER, 3, null, 7, 5));
		assertEquals(new BigDecimal("0.5"), agg("min", "v", BIGDECIMAL, new BigDecimal("2"), new BigDecimal("0.5")));
		// String min compares text, so "a" wins over "b".
		assertEquals("a", agg("min", "v", STRING, "b", "a", null));
		assertNull(agg("max", "v", DOUBLE, (Object) null));
	}

	@Test
	void errors() {
		assertThrows(AlgoException.class, () -> Aggregator.getAggregator("avg"));
		assertThrows(AlgoException.class, () -> Aggregator.getResultType("sum", STRING));
		// The unknown field fails while the argument is resolved or compiled, before any value is
		// fed.
		AlgoException e = assertThrows(AlgoException.class, () -> agg("max", "w", INTEGER));
		assertEquals("Unknown field 'w'", e.getMessage());
	}

}
