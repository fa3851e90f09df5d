package kd.bos.algo.sql.tree;

/**
 * Where an expression came from: the text it was parsed from.
 */
public class NodeLocation {

	private final String text;

	public NodeLocation(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	/**
	 * Gives the text itself, so messages can print a location directly.
	 */
	@Override
	public String toString() {
		return text;
	}

}
