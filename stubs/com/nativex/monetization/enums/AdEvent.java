// Stand-in for the ad SDK's AdEvent (an ad service, not rebuilt here).
package com.nativex.monetization.enums;

public enum AdEvent {
	FETCHED, NO_AD, ERROR, EXPIRED, BEFORE_DISPLAY, DISPLAYED, DISMISSED, EXPANDED, RESIZED, COLLAPSED,
	USER_NAVIGATES_OUT_OF_APP
}
