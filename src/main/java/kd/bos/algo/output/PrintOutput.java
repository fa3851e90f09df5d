package kd.bos.algo.output;

import kd.bos.algo.Output;

/**
 * An output for trying a job out; its format prints each row on standard output.
 */
public class PrintOutput implements Output {

	/**
	 * No fields: the concrete type alone picks the output format.
	 */
	private static final long serialVersionUID = 2920306924806447371L;

}
