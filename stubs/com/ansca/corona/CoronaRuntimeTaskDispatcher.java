// Stand-in for the Corona runtime's CoronaRuntimeTaskDispatcher: queues tasks for the runtime's thread,
// which here is the main looper.
package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

import com.naef.jnlua.LuaState;

public class CoronaRuntimeTaskDispatcher {
	private final LuaState luaState;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public CoronaRuntimeTaskDispatcher(LuaState L) {
		luaState = L;
	}

	/** Runs the task later, never inside this call; a task whose runtime has exited is dropped. */
	public void send(final CoronaRuntimeTask task) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
				if (activity == null || activity.getRuntime().getLuaState() != luaState) {
					return;
				}
				int top = luaState.getTop();
				task.executeUsing(activity.getRuntime());
				luaState.pop(luaState.getTop() - top);
			}
		});
	}
}
