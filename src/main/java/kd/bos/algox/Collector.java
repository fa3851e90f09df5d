/*
 * Receives the rows that a function emits, one collect call per row.
 */
package kd.bos.algox;

public interface Collector {

	void collect(RowX row);

}
