package kd.bos.algo.util;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.calc.Ops;

/**
 * The aggregate functions. A group's state starts as null; appendValue adds one value and returns the
 * new state, getValue gives the result. Null values are skipped. Numbers mix as in Ops.
 */
public enum Aggregator {

	/** Null when every value is null. */
	SUM {
		@Override
		public Object appendValue(Object acc, Object value) {
			// Starts from 0L, so Integer values sum to a Long: 2, null, 3 gives 5L. Double or
			// BigDecimal values keep their class.
			return value == null ? acc : Ops.arith('+', acc == null ? 0L : acc, value);
		}
	},
	/** Counts the values that are not null. */
	COUNT {
		@Override
		public Object appendValue(Object acc, Object value) {
			// Any non-null value counts, whatever its type.
			return value == null ? acc : (acc == null ? 0L : (Long) acc) + 1;
		}

		@Override
		public Object getValue(Object acc) {
			// An empty or all-null group counts 0.
			return acc == null ? Long.valueOf(0) : acc;
		}
	},
	MAX {
		@Override
		public Object appendValue(Object acc, Object value) {
			// Only a strictly greater value replaces the state, so among equal values the first
			// stays.
			return value == null || acc != null && Ops.compare(value, acc) <= 0 ? acc : value;
		}
	},
	MIN {
		@Override
		public Object appendValue(Object acc, Object value) {
			// Only a strictly smaller value replaces the state, so among equal values the first
			// stays.
			return value == null || acc != null && Ops.compare(value, acc) >= 0 ? acc : value;
		}
	};

	public abstract Object appendValue(Object acc, Object value);

	public Object getValue(Object acc) {
		return acc;
	}

	/** The aggregator named "sum", "count", "max" or "min" (case ignored). */
	public static Aggregator getAggregator(String name) {
		// A null name matches no constant and fails.
		for (Aggregator a : values()) {
			if (a.name().equalsIgnoreCase(name)) {
				return a;
			}
		}
		throw new AlgoException("Unknown aggregate function: " + name);
	}

	/**
	 * The type of an aggregate's result for the type of its argument: sum of INTEGER or LONG is
	 * LONG, of DOUBLE is DOUBLE, of BIGDECIMAL is BIGDECIMAL (other types fail); count is LONG; max and
	 * min keep the argument's type.
	 */
	public static DataType getResultType(String funcName, DataType argType) {
		switch (getAggregator(funcName)) {
		case COUNT:
			return DataType.LONG;
		case SUM:
			switch (argType) {
			case INTEGER:
			case LONG:
				return DataType.LONG;
			case DOUBLE:
			case BIGDECIMAL:
				return argType;
			default:
				throw new AlgoException("Can't sum values of type " + argType);
			}
		default:
			return argType;
		}
	}

}
