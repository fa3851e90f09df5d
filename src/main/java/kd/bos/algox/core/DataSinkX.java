package kd.bos.algox.core;

import kd.bos.algo.Output;
import kd.bos.algox.DataSetX;

/**
 * Writes the rows of a node to an output; made, it joins its job.
 */
public class DataSinkX {

	private final DataSetX source;

	private final Output output;

	private final String location = AbstractDataSetX.callLocation();

	/**
	 * Making a sink registers it with the source's job context; the source must be an
	 * AbstractDataSetX or the cast fails.
	 */
	public DataSinkX(DataSetX source, Output output) {
		this.source = source;
		this.output = output;
		((AbstractDataSetX) source).getSession().getContext().addDataSink(this);
	}

	public DataSetX getSource() {
		return source;
	}

	public Output getOutput() {
		return output;
	}

	public String getLocation() {
		return location;
	}

}
