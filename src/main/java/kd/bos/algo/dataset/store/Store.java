package kd.bos.algo.dataset.store;

import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

/**
 * Holds the rows of a data set so that they can be read again.
 */
public interface Store {

	/**
	 * Appends every remaining row of the data set; a store can be written more than once.
	 */
	void write(DataSet dataSet);

	Iterator<Row> getRowIterator();

	void close();

}
