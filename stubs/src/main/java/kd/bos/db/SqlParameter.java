/*
 * Stand-in for the platform's typed SQL parameter: a value with its JDBC type (java.sql.Types).
 */
package kd.bos.db;

public class SqlParameter {

	private final int sqlType;

	private final Object value;

	public SqlParameter(int sqlType, Object value) {
		this.sqlType = sqlType;
		this.value = value;
	}

	public int getSqlType() {
		return sqlType;
	}

	public Object getValue() {
		return value;
	}

}
