// Stand-in for the ad SDK's MonetizationManager (an ad service, not rebuilt here): no ad network is reached.
// A session is an id made here for the activity that asked, an ad is ready once fetched, and each
// placement's listeners stay in fetchListeners and showListeners, where a test can play the network's part.
package com.nativex.monetization;

import android.app.Activity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.nativex.monetization.communication.RedeemCurrencyData;
import com.nativex.monetization.enums.AdEvent;
import com.nativex.monetization.enums.BannerPosition;
import com.nativex.monetization.listeners.CurrencyListenerV2;
import com.nativex.monetization.listeners.OnAdEvent;
import com.nativex.monetization.listeners.OnAdEventV2;
import com.nativex.monetization.listeners.SessionListener;
import com.nativex.monetization.mraid.AdInfo;

public class MonetizationManager {
	public static boolean loggingEnabled;
	public static boolean legacyDeviceIdentifiersDisabled;
	public static String publisherUserId;
	public static BannerPosition bannerPosition;
	public static final Map<String, OnAdEvent> fetchListeners = new HashMap<String, OnAdEvent>();
	public static final Map<String, OnAdEventV2> showListeners = new HashMap<String, OnAdEventV2>();

	private static Activity sessionActivity;
	private static CurrencyListenerV2 currencyListener;
	private static final Set<String> ready = new HashSet<String>();
	private static final Set<String> displayed = new HashSet<String>();

	public static void log(String line) {
		if (loggingEnabled) {
			System.out.println("NativeX: " + line);
		}
	}

	public static void enableLogging(boolean enable) {
		loggingEnabled = enable;
		log("logging on");
	}

	public static void disableLegacyDeviceIdentifiers(boolean disable) {
		legacyDeviceIdentifiersDisabled = disable;
		log("legacy device identifiers disabled " + disable);
	}

	/** A new session starts with no ad fetched; a blank app id gets none. */
	public static void createSession(Activity activity, String appId, String userId, SessionListener listener) {
		publisherUserId = userId;
		boolean created = appId != null && !appId.trim().isEmpty();
		String sessionId = created ? UUID.randomUUID().toString() : null;
		sessionActivity = created ? activity : null;
		ready.clear();
		displayed.clear();
		log("session for app " + appId + ", publisher user " + userId + ": " + sessionId);
		listener.createSessionCompleted(created, false, sessionId);
	}

	public static void setCurrencyListener(CurrencyListenerV2 listener) {
		currencyListener = listener;
		log("currency listener set");
	}

	public static boolean isAdReady(String placement) {
		return ready.contains(placement);
	}

	public static void fetchAd(Activity activity, String placement, OnAdEvent listener) {
		fetch("ad", activity, placement, listener);
	}

	public static void fetchBannerAd(Activity activity, String placement, OnAdEvent listener) {
		fetch("banner", activity, placement, listener);
	}

	private static void fetch(String kind, Activity activity, String placement, OnAdEvent listener) {
		fetchListeners.put(placement, listener);
		boolean fetched = activity != null && activity == sessionActivity && placement != null && !placement.trim().isEmpty();
		if (fetched) {
			ready.add(placement);
		}
		log("fetch " + kind + " " + placement + ": " + (fetched ? "fetched" : "no session or placement"));
		listener.onEvent(fetched ? AdEvent.FETCHED : AdEvent.ERROR, fetched ? placement : "no session or placement");
	}

	public static void showReadyAd(Activity activity, String placement, OnAdEventV2 listener) {
		show("ad", placement, true, listener);
	}

	public static void showBannerAd(Activity activity, String placement, BannerPosition position, OnAdEventV2 listener) {
		bannerPosition = position;
		log("banner position " + position);
		show("banner", placement, false, listener);
	}

	/** Full-screen ads play audio, banners don't. */
	private static void show(String kind, String placement, boolean audio, OnAdEventV2 listener) {
		showListeners.put(placement, listener);
		boolean shown = ready.remove(placement);
		log("show " + kind + " " + placement + ": " + (shown ? "displayed" : "not ready"));
		if (shown) {
			displayed.add(placement);
			listener.onEvent(AdEvent.BEFORE_DISPLAY, new AdInfo(placement, audio), placement);
			listener.onEvent(AdEvent.DISPLAYED, null, placement);
		} else {
			listener.onEvent(AdEvent.NO_AD, null, placement);
		}
	}

	/** Closing a full-screen ad earns its currency. */
	public static void dismissAd(String placement) {
		if (dismiss("ad", placement) && currencyListener != null) {
			currencyListener.onRedeem(new RedeemCurrencyData(placement, 1));
		}
	}

	public static void dismissBannerAd(String placement) {
		dismiss("banner", placement);
	}

	private static boolean dismiss(String kind, String placement) {
		boolean open = displayed.remove(placement);
		log("dismiss " + kind + " " + placement + ": " + (open ? "dismissed" : "not displayed"));
		if (open) {
			showListeners.get(placement).onEvent(AdEvent.DISMISSED, null, placement);
		}
		return open;
	}
}
