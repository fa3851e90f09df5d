package kd.bos.algo;

import java.util.Iterator;

/**
 * An input whose rows the caller produces; close is called when reading ends.
 */
public interface CustomizedInput extends Input {

	/**
	 * Each array holds the values of one row.
	 */
	Iterator<Object[]> createIterator();

	void close();

}
