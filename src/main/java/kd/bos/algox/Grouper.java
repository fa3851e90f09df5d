package kd.bos.algox;

/**
 * The fields that rows are grouped by; no fields means one group of all rows.
 */
public class Grouper {

	private final String[] fields;

	public Grouper(String... fields) {
		// Held as passed, not copied. An empty array means one group.
		this.fields = fields;
	}

	public String[] getFields() {
		return fields;
	}

}
