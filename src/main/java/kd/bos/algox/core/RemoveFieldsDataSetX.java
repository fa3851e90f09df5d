/*
 * Describes a step that drops named fields; the fields that remain keep their source order.
 */
package kd.bos.algox.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;

/**
 * The source's fields but those of these names.
 */
public class RemoveFieldsDataSetX extends AbstractDataSetX {

	public RemoveFieldsDataSetX(DataSetX source, String... fields) {
		super(source, remove(source.getRowMeta(), indexesOf(source.getRowMeta(), fields)));
	}

	/**
	 * Each removed index is turned back into its Field and taken out of a copy of the list, e.g.
	 * removing index 1 of [a, b, c] leaves [a, c].
	 */
	private static RowMeta remove(RowMeta source, int[] removed) {
		List<Field> kept = new ArrayList<>(Arrays.asList(source.getFields()));
		for (int index : removed) {
			kept.remove(source.getFields()[index]);
		}
		return new RowMeta(kept.toArray(new Field[0]));
	}

}
