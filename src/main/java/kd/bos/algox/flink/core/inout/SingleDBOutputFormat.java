/*
 * DB output format whose getParallelism is fixed at 1 by SingleParallelConfigurable's default
 * method.
 */
package kd.bos.algox.flink.core.inout;

import kd.bos.context.RequestContext;

public class SingleDBOutputFormat extends DBOutputFormat implements SingleParallelConfigurable {

	private static final long serialVersionUID = -1346402336338276340L;

	public SingleDBOutputFormat(RequestContext rc, String routeKey, String sql) {
		super(rc, routeKey, sql);
	}
}
