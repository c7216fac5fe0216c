// Stand-in for the Corona runtime's activity (a host engine, not rebuilt here): a plain Activity with an
// overlay view group that owns the runtime and its LuaState.
package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.naef.jnlua.LuaState;

public class CoronaActivity extends Activity {
	private CoronaRuntime runtime;
	private FrameLayout overlayView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overlayView = new FrameLayout(this);
		setContentView(overlayView);
		runtime = new CoronaRuntime(new LuaState());
		CoronaEnvironment.started(this);
	}

	@Override
	protected void onDestroy() {
		CoronaEnvironment.exiting(runtime);
		super.onDestroy();
	}

	public ViewGroup getOverlayView() {
		return overlayView;
	}

	public CoronaRuntime getRuntime() {
		return runtime;
	}
}
