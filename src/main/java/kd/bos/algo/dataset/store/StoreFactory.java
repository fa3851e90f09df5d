/*
 * Makes Stores that keep rows in a list in this JVM's memory.
 */
package kd.bos.algo.dataset.store;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class StoreFactory {

	private StoreFactory() {
	}

	/**
	 * A store in this JVM's memory, independent of the data set once written.
	 */
	public static Store createStandaloneDataSetBackStore(RowMeta rowMeta) {
		return new Store() {
			private List<Row> rows = new ArrayList<>();

			@Override
			public void write(DataSet dataSet) {
				// Appends, so several writes add up in one list; the data set is read to its end
				// but not closed here.
				while (dataSet.hasNext()) {
					rows.add(dataSet.next());
				}
			}

			@Override
			public Iterator<Row> getRowIterator() {
				return rows.iterator();
			}

			@Override
			public void close() {
				// Drops the rows by replacing the list.
				rows = new ArrayList<>();
			}
		};
	}

}
