// Stand-in for the ad SDK's MRAIDManager (an ad service, not rebuilt here): keeps the Unity flag.
package com.nativex.monetization.mraid;

import com.nativex.monetization.MonetizationManager;

public class MRAIDManager {
	public static boolean runningOnUnity;

	public static void setRunningOnUnity(boolean onUnity) {
		runningOnUnity = onUnity;
		MonetizationManager.log("running on Unity " + onUnity);
	}
}
