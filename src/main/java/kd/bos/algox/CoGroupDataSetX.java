package kd.bos.algox;

import java.util.List;

import kd.bos.algo.util.Tuple2;
import kd.bos.algox.core.AbstractDataSetX;

/**
 * The function over each pair of groups of two sources with equal keys; each on pair names a
 * field of the first source and one of the second.
 */
public class CoGroupDataSetX extends AbstractDataSetX {

	/**
	 * Each pair is a field of source1, then a field of source2.
	 */
	private final List<Tuple2<String, String>> onList;

	private final CoGroupFunction func;

	public CoGroupDataSetX(DataSetX source1, DataSetX source2, List<Tuple2<String, String>> onList, CoGroupFunction func) {
		// source1's session becomes the node's. func must be non-null, since its layout is read
		// here.
		super(source1, func.getResultRowMeta(), source2);
		this.onList = onList;
		this.func = func;
	}

	public List<Tuple2<String, String>> getOnList() {
		return onList;
	}

	public CoGroupFunction getFunc() {
		return func;
	}

}
