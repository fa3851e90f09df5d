/*
 * Customized output format whose getParallelism is fixed at 1 by SingleParallelConfigurable's
 * default method.
 */
package kd.bos.algox.flink.core.inout;

import kd.bos.algo.CustomizedOutput;

public class SingleCustomizedOutputFormat extends CustomizedOutputFormat implements SingleParallelConfigurable {

	private static final long serialVersionUID = -8297981262210994152L;

	public SingleCustomizedOutputFormat(CustomizedOutput output) {
		super(output);
	}
}
