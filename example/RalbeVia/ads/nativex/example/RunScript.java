/*
 * Runs one Lua script file inside a CoronaActivity's runtime under Robolectric. main hands this
 * class to JUnitCore, which runs the single test and reports its result. The test starts the
 * activity, loads the file as UTF-8 with the chunk name "@" plus the path, and calls it with no
 * arguments. It then drains the main looper and destroys the activity.
 */
package RalbeVia.ads.nativex.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.ansca.corona.CoronaActivity;
import com.naef.jnlua.LuaState;

/**
 * Does the runtime's part for a Lua script given as -Dscript: Robolectric sets Android up only
 * inside its runner, so main runs this class through JUnitCore.
 */
@RunWith(RobolectricTestRunner.class)
public class RunScript {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(RunScript.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		// The exit code is 0 only when the test passed; a script error or a missing file makes it
		// 1, after the trace is printed.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		// Without -Dscript this is null, Paths.get then throws NullPointerException, and the run
		// exits with 1.
		String script = System.getProperty("script");
		ActivityController<CoronaActivity> controller = Robolectric.buildActivity(CoronaActivity.class).setup();
		LuaState L = controller.get().getRuntime().getLuaState();
		L.load(new String(Files.readAllBytes(Paths.get(script)), StandardCharsets.UTF_8), "@" + script);
		L.call(0, 0);
		// Runs the work the script's calls posted to the main looper before destroy ends the
		// runtime.
		shadowOf(Looper.getMainLooper()).idle();
		controller.destroy();
	}
}
