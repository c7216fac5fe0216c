/*
 * Bridges a Corona Lua plugin to the NativeX monetization SDK. Static entry points start a
 * session, fetch and show interstitial and banner ads, and dismiss them. Each outcome goes back to
 * Lua through LuaLoader.dispatchEvent as an error flag, a payload string and an event type. Most
 * calls are posted to the Corona activity's UI thread, so they return at once and their results
 * arrive later through listener callbacks. init must run first: it opens the session, stores the
 * alert flag and registers the shared instance whose onRedeem forwards currency data as JSON.
 */
package RalbeVia.ads.nativex;

import com.ansca.corona.CoronaEnvironment;
import com.google.gson.Gson;
import com.nativex.common.SharedPreferenceManager;
import com.nativex.monetization.MonetizationManager;
import com.nativex.monetization.communication.RedeemCurrencyData;
import com.nativex.monetization.enums.AdEvent;
import com.nativex.monetization.enums.BannerPosition;
import com.nativex.monetization.listeners.CurrencyListenerV2;
import com.nativex.monetization.listeners.OnAdEvent;
import com.nativex.monetization.listeners.OnAdEventV2;
import com.nativex.monetization.listeners.SessionListener;
import com.nativex.monetization.mraid.AdInfo;
import com.nativex.monetization.mraid.MRAIDManager;

import org.json.JSONException;

/**
 * Only the instance built by getInstance is used; init registers it with the SDK as the currency
 * listener, so onRedeem is its one instance method.
 */
public class NativeXCore implements CurrencyListenerV2 {

    /**
     * Stays null until getInstance first runs, which happens inside init's UI-thread runnable.
     */
    private static NativeXCore instance = null;

    /**
     * Read by onRedeem to decide whether the SDK's redemption dialog is shown; it is false until
     * init's runnable has run.
     */
    static boolean showAlerts;

    /**
     * Returns before any SDK work is done, because everything runs later on the UI thread. The
     * session result reaches Lua as an SDK event: on success the payload is the session id with
     * error false; on failure it is a fixed string with error true.
     */
    public static void init(final String appId, final String publisherUserId, final boolean enableLogging,
                            final boolean show, final boolean disableLegacyDeviceIdentifiers) {

        CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
            public void run() {
                // Set first in the runnable, ahead of every other SDK call and the session
                // request.
                SharedPreferenceManager.setBuildType("Corona");

                // Stored before the session and currency listener are set up, so onRedeem sees the
                // caller's choice from its first callback.
                showAlerts = show;

                //Enable logging
                MonetizationManager.enableLogging(enableLogging);

                MRAIDManager.setRunningOnUnity(true);

                // Applied before createSession below, so the setting is already in place when the
                // session request is issued.
                MonetizationManager.disableLegacyDeviceIdentifiers(disableLegacyDeviceIdentifiers);

                //Open a new session and report the result to Lua
                MonetizationManager.createSession(CoronaEnvironment.getCoronaActivity(), appId, publisherUserId, new SessionListener() {
                    @Override
                    public void createSessionCompleted(boolean successfullyCreatedSession,
                                                       boolean offerWallEnabled, String sessionId) {
                        // A session counts as created only when the flag is true and the id is
                        // non-null and not blank. For example, success with an id of "   " is
                        // still reported to Lua as a failure.
                        if (successfullyCreatedSession && sessionId != null && sessionId.trim().length() > 0) {
                            LuaLoader.dispatchEvent(false, sessionId, LuaLoader.EventType.SDK);
                        } else {
                            LuaLoader.dispatchEvent(true, "SDKDidNotInititalize", LuaLoader.EventType.SDK);
                        }
                    }
                });

                //Set for redeeming currency callback
                MonetizationManager.setCurrencyListener(NativeXCore.getInstance());
            }
        });

    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static NativeXCore getInstance() {
        if (instance == null) {
            instance = new NativeXCore();
        }

        return instance;
    }

    /**
     * Unlike the other entry points this runs on the caller's thread and returns the SDK's answer
     * directly, with no Lua event.
     */
    public static boolean isAdReady(String placement) {
        return MonetizationManager.isAdReady(placement);
    }

    /**
     * Maps fetch outcomes to Lua events. FETCHED sends LOADED with error false, while NO_AD and
     * ERROR both send LOADED with error true, so Lua tells failure by the flag and not by the
     * type. DISMISSED sends DISMISSED and EXPIRED sends EXPIRE. Event kinds not listed in the
     * switch are ignored.
     */
    public static void loadAd(final String placement) {
        System.out.println("Enter Load Ad");

        CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
            public void run() {

                //Fetch the ad
                MonetizationManager.fetchAd(CoronaEnvironment.getCoronaActivity(), placement, new OnAdEvent() {
                    @Override
                    public void onEvent(AdEvent adEvent, String message) {

                        switch (adEvent) {
                        case FETCHED:

                            // Each dispatch is guarded by the placement check. With a null or
                            // blank placement the fetch is still requested, but Lua receives no
                            // event for it.
                            if (placement != null && !placement.trim().isEmpty()) {
                                LuaLoader.dispatchEvent(false, placement, LuaLoader.EventType.LOADED);
                            }

                            break;
                        case NO_AD:

                            if (placement != null && !placement.trim().isEmpty()) {
                                LuaLoader.dispatchEvent(true, placement, LuaLoader.EventType.LOADED);
                            }

                            break;
                        case DISMISSED:

                            if (placement != null && !placement.trim().isEmpty()) {
                                LuaLoader.dispatchEvent(false, placement, LuaLoader.EventType.DISMISSED);
                            }

                            break;
                        case USER_NAVIGATES_OUT_OF_APP:

                            if (placement != null && !placement.trim().isEmpty()) {
                            }

                            break;
                        // Reported in the same way as NO_AD, so Lua cannot tell an SDK error from
                        // an empty fill.
                        case ERROR:

                            if (placement != null && !placement.trim().isEmpty()) {
                                LuaLoader.dispatchEvent(true, placement, LuaLoader.EventType.LOADED);
                            }

                            break;
                        case EXPIRED:

                            if (placement != null && !placement.trim().isEmpty()) {
                                LuaLoader.dispatchEvent(false, placement, LuaLoader.EventType.EXPIRE);
                            }

                            break;
                        }

                    }
                });

            }
        });

    }

    /**
     * Shows an ad that has already been fetched. The V2 listener also carries AdInfo, which adds
     * BEFORE_DISPLAY and DISPLAYED handling on top of the mapping used by loadAd.
     */
    public static void showAd(final String placement) {
        System.out.println("Enter Show Ad");

        CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
            public void run() {

                //Show the ad
                MonetizationManager.showReadyAd(CoronaEnvironment.getCoronaActivity(), placement, new OnAdEventV2() {
                    @Override
                    public void onEvent(AdEvent adEvent, AdInfo adInfo, String message) {

                        switch (adEvent) {
                        case FETCHED:

                            if (placement != null && !placement.trim().isEmpty()) {
                                LuaLoader.dispatchEvent(false, placement, LuaLoader.EventType.LOADED);
                            }

                            break;
                        case NO_AD:

                            if (placement != null && !placement.trim().isEmpty()) {
                                LuaLoader.dispatchEvent(true, placement, LuaLoader.EventType.LOADED);
                            }

                            break;
                        case DISMISSED:

                            if (placement != null && !placement.trim().isEmpty()) {
                                LuaLoader.dispatchEvent(false, placement, LuaLoader.EventType.DISMISSED);
                            }

                            break;
                        case USER_NAVIGATES_OUT_OF_APP:

                            if (placement != null && !placement.trim().isEmpty()) {
                            }

                            break;
                        case ERROR:

                            if (placement != null && !placement.trim().isEmpty()) {
                                LuaLoader.dispatchEvent(true, placement, LuaLoader.EventType.LOADED);
                            }

                            break;
                        case EXPIRED:

                            if (placement != null && !placement.trim().isEmpty()) {
                                LuaLoader.dispatchEvent(false, placement, LuaLoader.EventType.EXPIRE);
                            }

                            break;
                        case BEFORE_DISPLAY:

                            // Before display up to two events go out, in this order: WILLPLAYAUDIO
                            // with the payload "audio", then ADINFO. Neither depends on the
                            // placement, so both are sent even when the placement is blank.
                            if (adInfo != null && adInfo.willPlayAudio()) {
                                // let Lua know the ad is about to play audio
                                LuaLoader.dispatchEvent(false, "audio", LuaLoader.EventType.WILLPLAYAUDIO);
                            }

                            if (adInfo != null) {
                                // If serialization throws, the empty string is still dispatched
                                // with error false, so Lua can receive an ADINFO event with an
                                // empty payload.
                                String jsonString = "";
                                try {
                                    // The JSON text of adInfo becomes the ADINFO payload for Lua.
                                    jsonString = adInfo.toString(0);
                                } catch (JSONException e) {
                                    System.out.println("Failed to parse the AdInfo JSON Object");
                                    e.printStackTrace();
                                }

                                LuaLoader.dispatchEvent(false, jsonString, LuaLoader.EventType.ADINFO);
                            }

                            break;
                        case DISPLAYED:

                            // SHOWN is sent only here, once the SDK reports the ad as displayed.
                            if (placement != null && !placement.trim().isEmpty()) {
                                LuaLoader.dispatchEvent(false, placement, LuaLoader.EventType.SHOWN);
                            }

                            break;
                        }

                    }
                });
            }
        });

    }

    /**
     * Uses the same FETCHED, NO_AD, ERROR, DISMISSED and EXPIRED mapping as loadAd, applied to a
     * banner fetch. It also forwards banner size changes: EXPANDED as EXPAND, COLLAPSED as
     * COLLAPSED and RESIZED as RESIZE.
     */
    public static void loadBanner(final String placement) {
        System.out.println("Enter Load Banner");

        CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
            public void run() {

                //Fetch the ad
                MonetizationManager.fetchBannerAd(CoronaEnvironment.getCoronaActivity(), placement, new OnAdEvent() {
                    @Override
                    public void onEvent(AdEvent adEvent, String message) {

                        switch (adEvent) {
                        case FETCHED:

                            if (placement != null && !placement.trim().isEmpty()) {
                                LuaLoader.dispatchEvent(false, placement, LuaLoader.EventType.LOADED);
                            }

                            break;
                        case NO_AD:

                            if (placement != null && !placement.trim().isEmpty()) {
                                LuaLoader.dispatchEvent(true, placement, LuaLoader.EventType.LOADED);
                            }

                            break;
                        case DISMISSED:

                            if (placement != null && !placement.trim().isEmpty()) {
                                LuaLoader.dispatchEvent(false, placement, LuaLoader.EventType.DISMISSED);
                            }

                            break;
                        case USER_NAVIGATES_OUT_OF_APP:

                            if (placement != null && !placement.trim().isEmpty()) {
                            }

                            break;
                        case ERROR:

                            if (placement != null && !placement.trim().isEmpty()) {
                                LuaLoader.dispatchEvent(true, placement, LuaLoader.EventType.LOADED);
                            }

                            break;
                        case EXPIRED:

                            if (placement != null && !placement.trim().isEmpty()) {
                                LuaLoader.dispatchEvent(false, placement, LuaLoader.EventType.EXPIRE);
                            }

                            break;
                        // The three size-change cases follow the same rule: error false, placement
                        // as payload, and no event when the placement is blank.
                        case EXPANDED:

                            if (placement != null && !placement.trim().isEmpty()) {
                                LuaLoader.dispatchEvent(false, placement, LuaLoader.EventType.EXPAND);
                            }

                            break;
                        case COLLAPSED:

                            if (placement != null && !placement.trim().isEmpty()) {
                                LuaLoader.dispatchEvent(false, placement, LuaLoader.EventType.COLLAPSED);
                            }

                            break;
                        case RESIZED:

                            if (placement != null && !placement.trim().isEmpty()) {
                                LuaLoader.dispatchEvent(false, placement, LuaLoader.EventType.RESIZE);
                            }

                            break;
                        }

                    }
                });

            }
        });

    }

    /**
     * Combines the display handling of showAd (BEFORE_DISPLAY, DISPLAYED) with the banner size
     * events of loadBanner, using a single V2 listener.
     */
    public static void showBanner(final String placement, final String position) {
        System.out.println("Enter Fetch Banner");

        CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
            public void run() {

                // Defaults to TOP. Only a case-insensitive match of "BOTTOM", such as "bottom" or
                // "Bottom", selects BOTTOM; "top", "center" or any other string gives TOP. The
                // comparison runs inside the runnable, on the UI thread.
                BannerPosition pos = BannerPosition.TOP;
                System.out.println("Banner Position in Java:"+position);
                if(position.equalsIgnoreCase("BOTTOM")){
                    pos = BannerPosition.BOTTOM;
                }

                //Show the ad
                MonetizationManager.showBannerAd(CoronaEnvironment.getCoronaActivity(), placement, pos, new OnAdEventV2() {
                    @Override
                    public void onEvent(AdEvent adEvent, AdInfo adInfo, String message) {

                        switch (adEvent) {
                        case FETCHED:

                            if (placement != null && !placement.trim().isEmpty()) {
                                LuaLoader.dispatchEvent(false, placement, LuaLoader.EventType.LOADED);
                            }

                            break;
                        case NO_AD:

                            if (placement != null && !placement.trim().isEmpty()) {
                                LuaLoader.dispatchEvent(true, placement, LuaLoader.EventType.LOADED);
                            }

                            break;
                        case DISMISSED:

                            if (placement != null && !placement.trim().isEmpty()) {
                                LuaLoader.dispatchEvent(false, placement, LuaLoader.EventType.DISMISSED);
                            }

                            break;
                        case USER_NAVIGATES_OUT_OF_APP:

                            if (placement != null && !placement.trim().isEmpty()) {
                            }

                            break;
                        case ERROR:

                            if (placement != null && !placement.trim().isEmpty()) {
                                LuaLoader.dispatchEvent(true, placement, LuaLoader.EventType.LOADED);
                            }

                            break;
                        case EXPIRED:

                            if (placement != null && !placement.trim().isEmpty()) {
                                LuaLoader.dispatchEvent(false, placement, LuaLoader.EventType.EXPIRE);
                            }

                            break;
                        // Handled exactly as in showAd: the audio notice first, then the AdInfo
                        // JSON, which may be empty if serialization fails.
                        case BEFORE_DISPLAY:

                            if (adInfo != null && adInfo.willPlayAudio()) {
                                // let Lua know the ad is about to play audio
                                LuaLoader.dispatchEvent(false, "audio", LuaLoader.EventType.WILLPLAYAUDIO);
                            }

                            if (adInfo != null) {
                                String jsonString = "";
                                try {
                                    jsonString = adInfo.toString(0);
                                } catch (JSONException e) {
                                    System.out.println("Failed to parse the AdInfo JSON Object");
                                    e.printStackTrace();
                                }

                                LuaLoader.dispatchEvent(false, jsonString, LuaLoader.EventType.ADINFO);
                            }

                            break;
                        case DISPLAYED:

                            if (placement != null && !placement.trim().isEmpty()) {
                                LuaLoader.dispatchEvent(false, placement, LuaLoader.EventType.SHOWN);
                            }

                            break;
                        case EXPANDED:

                            if (placement != null && !placement.trim().isEmpty()) {
                                LuaLoader.dispatchEvent(false, placement, LuaLoader.EventType.EXPAND);
                            }

                            break;
                        case COLLAPSED:

                            if (placement != null && !placement.trim().isEmpty()) {
                                LuaLoader.dispatchEvent(false, placement, LuaLoader.EventType.COLLAPSED);
                            }

                            break;
                        case RESIZED:

                            if (placement != null && !placement.trim().isEmpty()) {
                                LuaLoader.dispatchEvent(false, placement, LuaLoader.EventType.RESIZE);
                            }

                            break;
                        }

                    }
                });
            }
        });

    }

    /**
     * Runs on the caller's thread rather than being posted to the UI thread. A null or blank
     * placement makes this a no-op, and it sends no Lua event itself; any DISMISSED event reaches
     * Lua only through the listeners above.
     */
    public static void hideAd(String placement) {
        if (placement != null && !placement.trim().isEmpty()) {
            MonetizationManager.dismissAd(placement);
        }
    }

    /**
     * Same blank-placement rule as hideAd. The log line is printed even when nothing is dismissed.
     */
    public static void hideBannerAd(String placement) {
        System.out.println("Hiding Banner with Placement:" + placement);
        if (placement != null && !placement.trim().isEmpty()) {
            MonetizationManager.dismissBannerAd(placement);
        }
    }

    /**
     * Called by the SDK for currency redemptions once init has registered the instance. Gson
     * serializes the redemption object to JSON, which goes to Lua as a REDEEM event with error
     * false. The Lua event is dispatched before any dialog is shown.
     */
    @Override
    public void onRedeem(RedeemCurrencyData redeemData) {
        //Dispatch an event to LUA with currency related info
        Gson gson = new Gson();
        System.out.println("RedeemCurrencyData: \n Amount:");
        String jsonString = gson.toJson(redeemData);

        System.out.println("Json for RedeemCurrencyInfo:" + jsonString);
        LuaLoader.dispatchEvent(false, jsonString, LuaLoader.EventType.REDEEM);

        // The flag comes from init's show argument. If init's runnable has not run, the flag is
        // still false and no dialog appears.
        if (showAlerts) {
            //Show the redeem dialog
            System.out.println("Showing Redemption Dialog");
            // The dialog is attached to the current Corona activity, the same activity used for
            // every other SDK call in this class.
            redeemData.showAlert(CoronaEnvironment.getCoronaActivity());
        }
    }
}
