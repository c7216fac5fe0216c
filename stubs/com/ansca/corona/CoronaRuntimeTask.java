// Stand-in for the Corona runtime's CoronaRuntimeTask: work to be run on the runtime's thread.
package com.ansca.corona;

public interface CoronaRuntimeTask {
	void executeUsing(CoronaRuntime runtime);
}
