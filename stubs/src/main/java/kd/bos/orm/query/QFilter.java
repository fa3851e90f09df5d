/*
 * Stand-in for the platform's ORM filter: one condition "property compare value", where compare
 * is a SQL comparison operator; the value becomes a query parameter.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.List;

public class QFilter implements Serializable {

	private static final long serialVersionUID = 3016430585624155447L;

	private final String property;

	private final String compare;

	private final Object value;

	public QFilter(String property, String compare, Object value) {
		this.property = property;
		this.compare = compare;
		this.value = value;
	}

	/**
	 * The condition as SQL, its value added to the parameters.
	 */
	public String toSql(List<Object> params) {
		params.add(value);
		return property + " " + compare + " ?";
	}

}
