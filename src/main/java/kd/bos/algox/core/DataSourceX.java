package kd.bos.algox.core;

import kd.bos.algo.Input;
import kd.bos.algox.JobSession;

/**
 * The rows of one or more inputs of the same layout, read one split an input.
 */
public class DataSourceX extends AbstractDataSetX {

	private final Input[] inputs;

	public DataSourceX(JobSession session, Input... inputs) {
		// The layout comes from the first input only; an empty inputs array fails here.
		super(session, inputs[0].getRowMeta());
		this.inputs = inputs;
	}

	public Input[] getInputs() {
		return inputs;
	}

}
