// Stand-in for the ad SDK's SharedPreferenceManager (an ad service, not rebuilt here): keeps the build type.
package com.nativex.common;

import com.nativex.monetization.MonetizationManager;

public class SharedPreferenceManager {
	public static String buildType;

	public static void setBuildType(String type) {
		buildType = type;
		MonetizationManager.log("build type " + type);
	}
}
