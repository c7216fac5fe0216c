// Stand-in for the Corona runtime's CoronaEnvironment: the live activity and the runtime listeners.
package com.ansca.corona;

import java.util.ArrayList;
import java.util.List;

public class CoronaEnvironment {
	private static CoronaActivity activity;
	private static final List<CoronaRuntimeListener> listeners = new ArrayList<CoronaRuntimeListener>();

	/** The CoronaActivity while it lives, else null. */
	public static CoronaActivity getCoronaActivity() {
		return activity;
	}

	public static void addRuntimeListener(CoronaRuntimeListener listener) {
		listeners.add(listener);
	}

	static void started(CoronaActivity coronaActivity) {
		activity = coronaActivity;
	}

	/** Tells every listener that the runtime exits; they end with it. */
	static void exiting(CoronaRuntime runtime) {
		for (CoronaRuntimeListener listener : new ArrayList<CoronaRuntimeListener>(listeners)) {
			listener.onExiting(runtime);
		}
		listeners.clear();
		activity = null;
	}
}
