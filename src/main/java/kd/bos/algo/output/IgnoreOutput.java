package kd.bos.algo.output;

import kd.bos.algo.Output;

/**
 * An output that discards the rows, for jobs run only for what their functions do.
 */
public class IgnoreOutput implements Output {

	/**
	 * No fields: the concrete type alone picks the output format.
	 */
	private static final long serialVersionUID = -3009633457012255309L;

}
