// Stand-in for the ad SDK's BannerPosition (an ad service, not rebuilt here).
package com.nativex.monetization.enums;

public enum BannerPosition {
	TOP, BOTTOM
}
