// Stand-in for the ad SDK's OnAdEvent (an ad service, not rebuilt here).
package com.nativex.monetization.listeners;

import com.nativex.monetization.enums.AdEvent;

public interface OnAdEvent {
	void onEvent(AdEvent adEvent, String message);
}
