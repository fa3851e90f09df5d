/*
 * Hands every caller the same AlgoXJobMonitor, created once in a static field.
 */
package kd.bos.algox.monitor;

public class AlgoXJobMonitorFactory {

	private static final AlgoXJobMonitor monitor = new AlgoXJobMonitor();

	private AlgoXJobMonitorFactory() {
	}

	public static AlgoXJobMonitor getAlgoXJobMonitor() {
		return monitor;
	}

}
