// Stand-in for the ad SDK's OnAdEventV2 (an ad service, not rebuilt here).
package com.nativex.monetization.listeners;

import com.nativex.monetization.enums.AdEvent;
import com.nativex.monetization.mraid.AdInfo;

public interface OnAdEventV2 {
	void onEvent(AdEvent adEvent, AdInfo adInfo, String message);
}
