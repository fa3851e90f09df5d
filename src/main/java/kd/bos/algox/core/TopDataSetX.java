package kd.bos.algox.core;

import kd.bos.algox.DataSetX;

/**
 * The first n rows of the source.
 */
public class TopDataSetX extends AbstractDataSetX {

	private final int n;

	public TopDataSetX(DataSetX source, int n) {
		super(source, source.getRowMeta());
		// Kept as given; zero or a negative n is not checked here.
		this.n = n;
	}

	public int getN() {
		return n;
	}

}
