/*
 * The base of every job node. It holds the session, the ordered sources, the layout and the place
 * in the caller's code where the node was made, and it gives subclasses helpers that look up
 * fields by name. A node built from another node joins that node's session through the second
 * constructor, with that node as its first source. The field helpers turn names into positions and
 * throw AlgoException on an unknown name.
 */
package kd.bos.algox.core;

import java.util.Arrays;
import java.util.List;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;

/**
 * The common part of every node: its job, sources, layout, the caller's location and whether it
 * runs with parallelism 1.
 */
public abstract class AbstractDataSetX implements DataSetX {

	private final JobSession session;

	private final List<DataSetX> sources;

	protected RowMeta rowMeta;

	/**
	 * Set before either constructor body runs, while the subclass constructors are still on the
	 * stack; callLocation skips those frames when they belong to kd.bos.algox classes.
	 */
	private final String location = callLocation();

	private boolean singleParallel;

	protected AbstractDataSetX(JobSession session, RowMeta rowMeta, DataSetX... sources) {
		this.session = session;
		this.rowMeta = rowMeta;
		this.sources = Arrays.asList(sources);
	}

	protected AbstractDataSetX(DataSetX source, RowMeta rowMeta, DataSetX... others) {
		// The source must be an AbstractDataSetX, or the cast throws ClassCastException; the new
		// node shares the source's session.
		this(((AbstractDataSetX) source).session, rowMeta, concat(source, others));
	}

	/**
	 * Example: source S with others [T] gives [S, T], so getSource returns S.
	 */
	private static DataSetX[] concat(DataSetX source, DataSetX[] others) {
		DataSetX[] all = new DataSetX[others.length + 1];
		all[0] = source;
		System.arraycopy(others, 0, all, 1, others.length);
		return all;
	}

	/**
	 * The first stack frame outside kd.bos.algox, that is where the job's code made the node.
	 */
	static String callLocation() {
		// The frames of callLocation and of constructors in kd.bos.algox packages are skipped. A
		// node made in app.Report.build through JoinDataSetX's constructor records the
		// app.Report.build frame.
		for (StackTraceElement e : new Throwable().getStackTrace()) {
			if (!e.getClassName().startsWith("kd.bos.algox.")) {
				return e.toString();
			}
		}
		// Reached only when every frame belongs to kd.bos.algox.
		return "unknown";
	}

	public JobSession getSession() {
		return session;
	}

	public DataSetX getSource() {
		// Null for a node without sources.
		return sources.isEmpty() ? null : sources.get(0);
	}

	public List<DataSetX> getSources() {
		return sources;
	}

	public String getLocation() {
		return location;
	}

	@Override
	public RowMeta getRowMeta() {
		return rowMeta;
	}

	@Override
	public boolean isSingleParallel() {
		return singleParallel;
	}

	public void setSingleParallel(boolean singleParallel) {
		this.singleParallel = singleParallel;
	}

	/**
	 * The source's fields at these names, in this order.
	 */
	protected static RowMeta selectFields(RowMeta source, String... names) {
		// A duplicate name gives the same field twice; an unknown name throws AlgoException.
		Field[] fields = new Field[names.length];
		for (int i = 0; i < names.length; i++) {
			fields[i] = source.getFields()[indexOf(source, names[i])];
		}
		return new RowMeta(fields);
	}

	protected static RowMeta append(Field[] first, Field[] second) {
		Field[] fields = new Field[first.length + second.length];
		System.arraycopy(first, 0, fields, 0, first.length);
		System.arraycopy(second, 0, fields, first.length, second.length);
		return new RowMeta(fields);
	}

	protected static int indexOf(RowMeta rowMeta, String name) {
		int index = rowMeta.getFieldIndex(name);
		// A negative index means the name is not in the layout, and this turns it into an
		// exception.
		if (index < 0) {
			throw new AlgoException("Field not found: " + name);
		}
		return index;
	}

	protected static int[] indexesOf(RowMeta rowMeta, String... names) {
		// Positions match the names one to one; the first unknown name stops the loop with
		// AlgoException.
		int[] indexes = new int[names.length];
		for (int i = 0; i < names.length; i++) {
			indexes[i] = indexOf(rowMeta, names[i]);
		}
		return indexes;
	}

}
