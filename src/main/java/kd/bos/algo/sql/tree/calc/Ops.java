package kd.bos.algo.sql.tree.calc;

import java.math.BigDecimal;
import java.math.MathContext;

import kd.bos.algo.AlgoException;

/**
 * The value rules of expressions, shared with the aggregators. Numbers of different classes compute
 * and compare in the wider of the two, in the order Integer, Long, BigDecimal, Double: Integer op
 * Integer gives Integer (division truncates), Long with Integer gives Long, BigDecimal with an
 * integer gives BigDecimal, and anything with a Double gives Double.
 */
public final class Ops {

	private Ops() {
	}

	/** {@code + - * /} of two numbers; null when either is null. */
	public static Object arith(char op, Object a, Object b) {
		if (a == null || b == null) {
			return null;
		}
		// Non-numbers fail, so + never joins strings.
		Number x = number(a, op);
		Number y = number(b, op);
		// e.g. 7/2 gives 3, 7L/2 gives 3L, and 7/2.0 gives 3.5.
		switch (Math.max(rank(x), rank(y))) {
		case 0:
			int i = x.intValue(), j = y.intValue();
			// Wraps on overflow as Java int arithmetic does; division by zero throws
			// ArithmeticException.
			return op == '+' ? i + j : op == '-' ? i - j : op == '*' ? i * j : i / j;
		case 1:
			long l = x.longValue(), m = y.longValue();
			return op == '+' ? l + m : op == '-' ? l - m : op == '*' ? l * m : l / m;
		case 2:
			BigDecimal c = decimal(x), d = decimal(y);
			// DECIMAL128 keeps 34 significant digits, so 1/3 gives 0.333… with 34 threes. Dividing
			// by zero throws ArithmeticException.
			return op == '+' ? c.add(d) : op == '-' ? c.subtract(d) : op == '*' ? c.multiply(d) : c.divide(d, MathContext.DECIMAL128);
		default:
			double u = x.doubleValue(), v = y.doubleValue();
			// Division by zero gives Infinity or NaN, not an exception.
			return op == '+' ? u + v : op == '-' ? u - v : op == '*' ? u * v : u / v;
		}
	}

	/**
	 * Compares two non-null values: numbers by value, other values of one kind (strings, booleans,
	 * dates) by their natural order.
	 */
	@SuppressWarnings("unchecked")
	public static int compare(Object a, Object b) {
		if (a instanceof Number && b instanceof Number) {
			Number x = (Number) a, y = (Number) b;
			switch (Math.max(rank(x), rank(y))) {
			case 0:
			case 1:
				// Integers are compared as longs, so 1 equals 1L.
				return Long.compare(x.longValue(), y.longValue());
			case 2:
				// compareTo ignores scale, so 1.0 equals 1.00.
				return decimal(x).compareTo(decimal(y));
			default:
				// Double.compare puts NaN above every value and -0.0 below 0.0.
				return Double.compare(x.doubleValue(), y.doubleValue());
			}
		}
		try {
			return ((Comparable<Object>) a).compareTo(b);
		} catch (ClassCastException e) {
			// e.g. a String compared with an Integer.
			throw new AlgoException("Can't compare " + a + " with " + b, e);
		}
	}

	/** The value as a Boolean of three-valued logic: null stays null, a non-Boolean fails. */
	public static Boolean bool(Object value) {
		if (value == null || value instanceof Boolean) {
			return (Boolean) value;
		}
		throw new AlgoException("Not a boolean: " + value);
	}

	private static Number number(Object value, char op) {
		if (value instanceof Number) {
			return (Number) value;
		}
		throw new AlgoException("Can't apply " + op + " to " + value);
	}

	private static int rank(Number n) {
		// Short and Byte count as Integer. Float and any other Number count as Double.
		return n instanceof Integer || n instanceof Short || n instanceof Byte ? 0 : n instanceof Long ? 1 : n instanceof BigDecimal ? 2 : 3;
	}

	/** Only called for an Integer, Long or BigDecimal. */
	private static BigDecimal decimal(Number n) {
		return n instanceof BigDecimal ? (BigDecimal) n : BigDecimal.valueOf(n.longValue());
	}

}
