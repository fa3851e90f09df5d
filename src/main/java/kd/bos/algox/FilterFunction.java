/*
 * A serializable per-row predicate; test gives a yes or no for each RowX.
 */
package kd.bos.algox;

import java.io.Serializable;

public interface FilterFunction extends Serializable {

	boolean test(RowX row);

}
