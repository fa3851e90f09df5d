/*
 * Stand-in for the platform's ORM over the stand-in DB: an entity is a table, its select fields
 * are columns, and OQL runs as SQL.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;

public class ORM {

	private static final DBRoute route = DBRoute.of("orm");

	private final Hint hint = new Hint();

	private ORM() {
	}

	/**
	 * The stand-in reads a query's rows at once, so the cache size set here has no effect.
	 */
	public Hint hint() {
		return hint;
	}

	public static class Hint {

		private Integer cacheSize;

		public void setCacheSize(Integer cacheSize) {
			this.cacheSize = cacheSize;
		}

	}

	public static ORM create() {
		return new ORM();
	}

	public RowMeta createRowMeta(String entityName, String selectFields) {
		DataSet dataSet = DB.queryDataSet("ORM.createRowMeta", route, "SELECT " + selectFields + " FROM " + entityName + " WHERE 1=0", null);
		try {
			return dataSet.getRowMeta();
		} finally {
			dataSet.close();
		}
	}

	public DataSet queryDataSet(String algoKey, String oql, Object[] params) {
		return DB.queryDataSet(algoKey, route, oql, params);
	}

	public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
		StringBuilder sql = new StringBuilder("SELECT ").append(selectFields).append(" FROM ").append(entityName);
		List<Object> params = new ArrayList<>();
		for (int i = 0; filters != null && i < filters.length; i++) {
			sql.append(i == 0 ? " WHERE " : " AND ").append(filters[i].toSql(params));
		}
		return DB.queryDataSet(algoKey, route, sql.toString(), params.toArray());
	}

}
