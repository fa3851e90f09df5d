/*
 * Stand-in for the platform's request context: the context of the current thread. Inputs keep a
 * copy and set it again on the thread that reads them.
 */
package kd.bos.context;

import java.io.Serializable;

public class RequestContext implements Serializable {

	private static final long serialVersionUID = -4418245296612236353L;

	private static final ThreadLocal<RequestContext> current = new ThreadLocal<>();

	public static RequestContext get() {
		return current.get();
	}

	public static void set(RequestContext rc) {
		current.set(rc);
	}

	public static RequestContext copy(RequestContext rc) {
		return new RequestContext();
	}

}
