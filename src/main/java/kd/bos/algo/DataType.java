/*
 * Lists the value types rows carry, each paired with the Java class of its values and a
 * java.sql.Types code, and converts any value into a type's class. convertValue returns a value
 * unchanged when its class already matches exactly. Otherwise it converts by type and reports a
 * parse failure as an AlgoException.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.Date;

/**
 * The value types that rows carry, with the Java class of their values and their JDBC type.
 */
public enum DataType {

	STRING(String.class, Types.VARCHAR),
	INTEGER(Integer.class, Types.INTEGER),
	LONG(Long.class, Types.BIGINT),
	DOUBLE(Double.class, Types.DOUBLE),
	BIGDECIMAL(BigDecimal.class, Types.DECIMAL),
	BOOLEAN(Boolean.class, Types.BOOLEAN),
	DATETIME(Date.class, Types.TIMESTAMP);

	private final Class<?> javaClass;

	private final int sqlType;

	DataType(Class<?> javaClass, int sqlType) {
		this.javaClass = javaClass;
		this.sqlType = sqlType;
	}

	public Class<?> getJavaClass() {
		return javaClass;
	}

	public static int toSqlType(DataType type) {
		return type.sqlType;
	}

	/**
	 * The value as this type's Java class; null stays null and a value that can't be converted
	 * fails with an AlgoException.
	 */
	public static Object convertValue(DataType type, Object value) {
		// The match is on the exact class, so a java.sql.Timestamp for DATETIME still goes through
		// conversion and becomes a plain Date.
		if (value == null || (value.getClass() == type.javaClass)) {
			return value;
		}
		try {
			switch (type) {
			case STRING:
				return value.toString();
			case INTEGER:
				// A number is narrowed without rounding, e.g. 3.9 gives 3, and text is parsed
				// after trimming.
				return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
			case LONG:
				return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
			case DOUBLE:
				return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString().trim());
			case BIGDECIMAL:
				// Converts through the text form, e.g. the Double 0.1 gives BigDecimal 0.1.
				return new BigDecimal(value.toString().trim());
			case BOOLEAN:
				if (value instanceof Number) {
					// Any nonzero number is true, e.g. 2 gives true; text other than true in any
					// case gives false.
					return ((Number) value).intValue() != 0;
				}
				return Boolean.valueOf(value.toString().trim());
			default:
				if (value instanceof Date) {
					return new Date(((Date) value).getTime());
				} else if (value instanceof Number) {
					return new Date(((Number) value).longValue());
				} else if (value instanceof LocalDateTime) {
					return new Date(Timestamp.valueOf((LocalDateTime) value).getTime());
				}
				// Text must have Timestamp's yyyy-[m]m-[d]d hh:mm:ss[.f...] form, otherwise
				// valueOf throws IllegalArgumentException.
				return new Date(Timestamp.valueOf(value.toString().trim()).getTime());
			}
		} catch (IllegalArgumentException e) {
			// NumberFormatException from the parses above is an IllegalArgumentException too, so
			// every parse failure ends here.
			throw new AlgoException("Can't convert " + value + " to " + type, e);
		}
	}

}
