package kd.bos.algo.sql.tree.calc;

import java.util.Collections;
import java.util.Map;
import java.util.function.IntPredicate;

import kd.bos.algo.AlgoException;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.ExprParser;
import kd.bos.algo.sql.parser.SqlParser;
import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.FieldRef;
import kd.bos.algo.sql.tree.Literal;
import kd.bos.algo.sql.tree.Operation;
import kd.bos.algo.sql.tree.Parameter;
import kd.bos.algo.sql.tree.agg.AggExpr;

/**
 * Compiles expressions into Calcs. Syntax errors, field names that the RowMeta lacks and parameters
 * that the params map lacks fail here, with an AlgoException that names them.
 * <p>
 * Nulls follow SQL: arithmetic and comparisons with a null operand give null; {@code and}/{@code or}
 * use three-valued logic (null and false = false, null or true = true); {@code not null} is null.
 */
public final class CalcCompiler {

	/**
	 * Only static methods.
	 */
	private CalcCompiler() {
	}

	/**
	 * The Calc of a filter: it gives Boolean.TRUE or Boolean.FALSE, FALSE also when the expression is
	 * null, and fails when the expression gives a value that is not a Boolean.
	 */
	public static Calc compile(RowMeta rowMeta, String expr, Map<String, Object> params) {
		// The field names are bound to rowMeta positions here, so an unknown name fails now and
		// not on each row.
		Expr e = new ExprParser(rowMeta).resolve(new Expr[] { new SqlParser().parseExpr(expr) })[0];
		// A null params map counts as empty, so any :name then fails as unknown.
		Calc calc = compile(e, params == null ? Collections.emptyMap() : params);
		// Both null and FALSE give FALSE. A non-Boolean result fails in Ops.bool on each row.
		return (row, second) -> Boolean.TRUE.equals(Ops.bool(calc.execute(row, second)));
	}

	/**
	 * For the alias of an aggregate, the Calc of the aggregate's argument; for the alias of any other
	 * expression, the Calc of that expression. Parameters are not allowed here.
	 */
	public static Calc compile(RowMeta rowMeta, Alias alias) {
		Expr e = alias.getChild();
		// Only one aggregate level is unwrapped. An aggregate inside the argument fails below as
		// not computable.
		if (e instanceof AggExpr) {
			e = ((AggExpr) e).getChild();
		}
		new ExprParser(rowMeta).resolve(new Expr[] { e });
		// The empty map makes every parameter fail as unknown.
		return compile(e, Collections.emptyMap());
	}

	/**
	 * Operands are compiled before their operator is checked, so an operand's error is raised
	 * first.
	 */
	private static Calc compile(Expr e, Map<String, Object> params) {
		if (e instanceof Literal) {
			Object value = ((Literal) e).getValue();
			return (row, second) -> value;
		} else if (e instanceof Parameter) {
			String name = ((Parameter) e).getName();
			if (!params.containsKey(name)) {
				throw new AlgoException("Unknown parameter :" + name);
			}
			// Read once here, so a later change to the map does not change the Calc; a key present
			// with null gives null.
			Object value = params.get(name);
			return (row, second) -> value;
		} else if (e instanceof FieldRef) {
			int index = ((FieldRef) e).getIndex();
			return (row, second) -> row.get(index);
		} else if (!(e instanceof Operation)) {
			throw new AlgoException("Can't compute " + e.getClass().getSimpleName() + " in an expression");
		}
		String op = ((Operation) e).getOperator();
		Expr[] operands = e.getChildren();
		Calc a = compile(operands[0], params);
		Calc b = operands.length > 1 ? compile(operands[1], params) : null;
		switch (op) {
		case "+":
		case "-":
		case "*":
		case "/":
			char c = op.charAt(0);
			return (row, second) -> Ops.arith(c, a.execute(row, second), b.execute(row, second));
		case "neg":
			// Subtracting from the Integer 0 keeps the operand's class: neg of 5L is -5L, and neg
			// of null is null.
			return (row, second) -> Ops.arith('-', 0, a.execute(row, second));
		case "is null":
			return (row, second) -> a.execute(row, second) == null;
		case "is not null":
			return (row, second) -> a.execute(row, second) != null;
		case "not":
			return (row, second) -> {
				Boolean v = Ops.bool(a.execute(row, second));
				return v == null ? null : !v;
			};
		case "and":
		case "or":
			// "and" stops at a false operand, "or" at a true one
			Boolean stop = op.equals("or");
			return (row, second) -> {
				Boolean x = Ops.bool(a.execute(row, second));
				// b is not run at all here, so its errors, such as a non-Boolean value, do not
				// arise.
				if (stop.equals(x)) {
					return stop;
				}
				Boolean y = Ops.bool(b.execute(row, second));
				// For and: null with true gives null, null with false gives false, and true with
				// true gives true.
				return stop.equals(y) ? stop : x == null || y == null ? null : !stop;
			};
		default:
			// Chosen at compile time, so an unknown operator fails here rather than on a row.
			IntPredicate test = comparison(op);
			return (row, second) -> {
				Object x = a.execute(row, second);
				Object y = b.execute(row, second);
				// Values of different kinds fail in Ops.compare on each row.
				return x == null || y == null ? null : test.test(Ops.compare(x, y));
			};
		}
	}

	private static IntPredicate comparison(String op) {
		switch (op) {
		case "=":
			return c -> c == 0;
		case "<>":
			return c -> c != 0;
		case "<":
			return c -> c < 0;
		case "<=":
			return c -> c <= 0;
		case ">":
			return c -> c > 0;
		case ">=":
			return c -> c >= 0;
		default:
			throw new AlgoException("Unknown operator " + op);
		}
	}

}
