/*
 * Tests the Lua module that require 'RalbeVia.ads.nativex' returns, by running Lua chunks in a
 * CoronaActivity's LuaState under Robolectric. Each test checks what reaches the Lua listeners and
 * the stub SDK's static fields. Every test starts with a fresh activity that has the module and
 * on() loaded, and a session from init is needed before a fetch can succeed. The runtime's tasks
 * are posted to the main looper, so lua() and events() idle it before they read anything. To play
 * the ad network, tests take a placement's listener from MonetizationManager.fetchListeners or
 * showListeners and call it with SDK events.
 */
package RalbeVia.ads.nativex;

import static com.nativex.monetization.enums.AdEvent.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import com.ansca.corona.CoronaActivity;
import com.naef.jnlua.LuaState;
import com.nativex.monetization.MonetizationManager;
import com.nativex.monetization.enums.AdEvent;
import com.nativex.monetization.enums.BannerPosition;
import com.nativex.monetization.mraid.AdInfo;

/**
 * Lua scripts run in the runtime's LuaState require the plugin and call it; each listener made by
 * on(name) records "name response isError", and events() returns and clears what was recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
	// What loadAd, showAd, loadBanner and showBanner all send for these SDK events of placement p.
	private static final Object[] COMMON = {FETCHED, "loaded p false", NO_AD, "loaded p true", ERROR, "loaded p true",
			DISMISSED, "dismissed p false", EXPIRED, "expired p false", USER_NAVIGATES_OUT_OF_APP, ""};
	/**
	 * Pairs of SDK event and expected record for events that only banners report, through both the
	 * fetch and the show listener.
	 */
	private static final Object[] BANNER = {EXPANDED, "expanded p false", RESIZED, "resized p false",
			COLLAPSED, "collapsed p false"};

	private ActivityController<CoronaActivity> controller;
	private LuaState L;

	@Before
	public void start() {
		controller = Robolectric.buildActivity(CoronaActivity.class).setup();
		L = controller.get().getRuntime().getLuaState();
		// The module and got are globals, so each later chunk run by lua() sees them; a response
		// of nil is recorded as "nil" through tostring.
		lua("nativex = require 'RalbeVia.ads.nativex' got = {} "
				+ "function on(name) return function(e) got[#got + 1] = name .. ' ' .. tostring(e.response) .. ' ' .. tostring(e.isError) end end");
	}

	@After
	public void stop() {
		// exitReleasesThePlugin destroys the activity itself, so only an activity that is still
		// alive is destroyed here.
		if (!controller.get().isDestroyed()) {
			controller.destroy();
		}
	}

	/** Runs a chunk, then the queued tasks, and returns the chunk's first result as Lua prints it. */
	private String lua(String chunk) {
		// Wrapping the chunk in a function lets it use return or leave it out; with no return,
		// tostring gives "nil".
		L.load("local result = (function() " + chunk + " end)() return tostring(result)", "=test");
		L.call(0, 1);
		// Idling here runs any tasks the chunk posted, so their listeners have fired before the
		// result is read.
		shadowOf(Looper.getMainLooper()).idle();
		String result = L.toString(-1);
		// Popping the one result leaves the stack as it was before the call.
		L.pop(1);
		return result;
	}

	/**
	 * Idles first so queued events land in got; with nothing recorded, table.concat gives "", and
	 * two records give "a; b".
	 */
	private String events() {
		shadowOf(Looper.getMainLooper()).idle();
		return lua("local s = table.concat(got, '; ') got = {} return s");
	}

	/**
	 * options is spliced in as Lua source, such as "{}" or "nil"; '11103' is the module's
	 * testAppId.
	 */
	private String init(String options) {
		return lua("return nativex.init('nativex', '11103', " + options + ")");
	}

	/** Loads and shows placement p of the given type with every listener that load and show read. */
	private void listenToAll(String type, String placement) {
		// init comes first so the session exists and the fetch for the placement succeeds.
		init("{}");
		lua("local o = {placement = '" + placement + "', adloaded = on('loaded'), adexpired = on('expired'), "
				+ "adshown = on('shown'), addismissed = on('dismissed'), willplayaudio = on('audio'), adinfo = on('info'), "
				+ "adexpanded = on('expanded'), adresized = on('resized'), adcollapsed = on('collapsed')} "
				+ "nativex.load('" + type + "', o) nativex.show('" + type + "', o)");
		// Drops the records from load and show, so assertEvents sees only the events it plays.
		events();
	}

	/** Plays each SDK event of cases through the listener, and checks what Lua received. */
	private void assertEvents(Consumer<AdEvent> listener, Object... cases) {
		// cases alternate event and expected record, so an odd count runs past the end of the
		// array.
		for (int i = 0; i < cases.length; i += 2) {
			listener.accept((AdEvent) cases[i]);
			// The event name is the assertion message, so a failure names the event that failed.
			assertEquals(cases[i].toString(), cases[i + 1], events());
		}
	}

	@Test
	public void requireGivesTheModule() {
		assertEquals("function function function function function 11103", lua("return table.concat({type(nativex.init), "
				+ "type(nativex.load), type(nativex.show), type(nativex.hide), type(nativex.isAdReady), nativex.testAppId}, ' ')"));
	}

	@Test
	public void initStartsASession() {
		assertEquals("true", init("{sdkinitialized = on('sdk')}"));
		// Thirty-six hex digits and hyphens match the UUID that the stub makes as the session id.
		assertTrue(events().matches("sdk [0-9a-f-]{36} false"));
	}

	@Test
	public void initRejectsAnAppIdThatIsNoString() {
		// An app id that is a table makes init return false, and the sdkinitialized listener never
		// fires.
		assertEquals("false", lua("return nativex.init('nativex', {}, {sdkinitialized = on('sdk')})"));
		assertEquals("", events());
	}

	@Test
	public void blankAppIdFailsTheSession() {
		assertEquals("true", lua("return nativex.init('nativex', ' ', {sdkinitialized = on('sdk')})"));
		// The stub treats an app id that trims to empty as a failed session, and Lua gets this
		// response with isError true.
		assertEquals("sdk SDKDidNotInititalize true", events());
	}

	@Test
	public void initOptionsReachTheSdkAndStay() {
		init("{redemptionalert = true, enablelogging = true, disablelegacydeviceidentifiers = true, publisheruserid = 'player'}");
		// A second init with nil options must not reset the options set before it.
		init("nil");
		assertTrue(NativeXCore.showAlerts);
		assertTrue(MonetizationManager.loggingEnabled);
		assertTrue(MonetizationManager.legacyDeviceIdentifiersDisabled);
		assertEquals("player", MonetizationManager.publisherUserId);
	}

	@Test
	public void loadReportsTheLoadedPlacement() {
		lua("nativex.load('fullscreen', {placement = 'p', adloaded = on('loaded')})");
		// Without a session, the stub's fetch reports ERROR, which reaches adloaded as an error.
		assertEquals("loaded p true", events());
		init("{}");
		lua("nativex.load('fullscreen', {placement = 'p', adloaded = on('loaded')})");
		assertEquals("loaded p false", events());
	}

	@Test
	public void isAdReadyAnswersOnlyForALoadedPlacement() {
		init("{}");
		// ready is a global so that the value set on the other thread can be read afterwards.
		String ready = "ready = nativex.isAdReady('fullscreen', {placement = 'p'}) return ready";
		assertEquals("false", lua(ready));
		lua("nativex.load('fullscreen', {placement = 'p'})");
		assertEquals("true", lua(ready));
		// The runtime runs Lua on a thread of its own; the answer comes from the UI thread.
		lua("ready = nil");
		Thread runtime = new Thread(() -> {
			L.load(ready, "=test");
			L.call(0, 0);
		});
		runtime.start();
		// Idling repeatedly until the thread ends runs whatever it posts to the UI thread while it
		// waits.
		while (runtime.isAlive()) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("true", lua("return ready"));
	}

	@Test
	public void showReportsAudioInfoAndShown() {
		init("{}");
		lua("nativex.load('fullscreen', {placement = 'p', adloaded = on('loaded')})");
		events();
		lua("nativex.show('fullscreen', {placement = 'p', adshown = on('shown'), willplayaudio = on('audio'), adinfo = on('info')})");
		// BEFORE_DISPLAY gives the audio and info records, then DISPLAYED gives shown.
		assertEquals("audio audio false; info {\n\"placement\": \"p\",\n\"willPlayAudio\": true\n} false; shown p false", events());
		lua("nativex.show('fullscreen', {placement = 'p'})");
		// The stub's show removed p from ready, so the second show gets NO_AD, which reaches the
		// adloaded listener given to load as an error.
		assertEquals("loaded p true", events());
	}

	@Test
	public void hideReportsDismissed() {
		init("{}");
		lua("nativex.load('fullscreen', {placement = 'p'}) nativex.show('fullscreen', {placement = 'p', addismissed = on('dismissed')})");
		lua("nativex.hide('fullscreen', {placement = 'p'})");
		assertEquals("dismissed p false", events());
	}

	@Test
	public void bannerLoadsShowsAndHides() {
		init("{}");
		lua("nativex.load('banner', {placement = 'p', adloaded = on('loaded')}) nativex.show('banner', {placement = 'p', "
				+ "position = 'bottom', adshown = on('shown'), addismissed = on('dismissed'), willplayaudio = on('audio'), adinfo = on('info')}) "
				+ "nativex.hide('banner', {placement = 'p'})");
		// A banner's AdInfo has willPlayAudio false, so no audio record appears between loaded and
		// info.
		assertEquals("loaded p false; info {\n\"placement\": \"p\",\n\"willPlayAudio\": false\n} false; shown p false; dismissed p false",
				events());
		assertEquals(BannerPosition.BOTTOM, MonetizationManager.bannerPosition);
	}

	@Test
	public void dismissedAdRedeemsCurrencyWithAlert() {
		init("{redeemcurrency = on('redeem'), redemptionalert = true}");
		lua("nativex.load('fullscreen', {placement = 'p'}) nativex.show('fullscreen', {placement = 'p'}) nativex.hide('fullscreen', {placement = 'p'})");
		// The stub's dismissAd redeems an amount of 1 for the placement it closed.
		assertEquals("redeem {\"placement\":\"p\",\"amount\":1} false", events());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void redeemShowsNoAlertUnlessAsked() {
		init("{redemptionalert = false}");
		lua("nativex.load('fullscreen', {placement = 'p'}) nativex.show('fullscreen', {placement = 'p'}) nativex.hide('fullscreen', {placement = 'p'})");
		// No dialog was shown in this test, so Robolectric has none to return.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void exitReleasesThePlugin() {
		init("{sdkinitialized = on('sdk')}");
		// Destroying runs CoronaEnvironment.exiting, which tells the plugin's runtime listener;
		// the test passes if that completes.
		controller.destroy();
		assertTrue(controller.get().isDestroyed());
	}

	@Test
	public void fullScreenEventsReachTheirListeners() {
		listenToAll("fullscreen", "p");
		// The same COMMON cases are played through both the fetch listener and the show listener
		// of p; only the show listener reports DISPLAYED.
		assertEvents(e -> MonetizationManager.fetchListeners.get("p").onEvent(e, ""), COMMON);
		assertEvents(e -> MonetizationManager.showListeners.get("p").onEvent(e, null, ""), COMMON);
		assertEvents(e -> MonetizationManager.showListeners.get("p").onEvent(e, null, ""), DISPLAYED, "shown p false");
	}

	@Test
	public void bannerEventsReachTheirListeners() {
		listenToAll("banner", "p");
		assertEvents(e -> MonetizationManager.fetchListeners.get("p").onEvent(e, ""), COMMON);
		assertEvents(e -> MonetizationManager.fetchListeners.get("p").onEvent(e, ""), BANNER);
		assertEvents(e -> MonetizationManager.showListeners.get("p").onEvent(e, null, ""), COMMON);
		assertEvents(e -> MonetizationManager.showListeners.get("p").onEvent(e, null, ""), BANNER);
	}

	@Test
	public void blankPlacementSendsOnlyAdInfo() {
		listenToAll("fullscreen", " ");
		// With a blank placement, FETCHED and DISPLAYED record nothing; only BEFORE_DISPLAY
		// reaches adinfo.
		assertEvents(e -> MonetizationManager.fetchListeners.get(" ").onEvent(e, ""), FETCHED, "");
		assertEvents(e -> MonetizationManager.showListeners.get(" ").onEvent(e, null, ""), DISPLAYED, "");
		MonetizationManager.showListeners.get(" ").onEvent(BEFORE_DISPLAY, new AdInfo(" ", false), "");
		assertEquals("info {\n\"placement\": \" \",\n\"willPlayAudio\": false\n} false", events());
	}

	@Test
	public void eventWithoutItsListenerReachesNoOther() {
		init("{sdkinitialized = on('sdk')}");
		lua("nativex.load('fullscreen', {placement = 'p', adloaded = on('loaded')}) "
				+ "nativex.show('fullscreen', {placement = 'p', adshown = on('shown')})");
		events();
		// Only adloaded and adshown were given, so EXPIRED and DISMISSED have no listener and
		// record nothing.
		assertEvents(e -> MonetizationManager.fetchListeners.get("p").onEvent(e, ""), EXPIRED, "", DISMISSED, "");
	}

	@Test
	public void bannerPositionIsReadOnlyForBannersAndStays() {
		init("{}");
		lua("nativex.show('banner', {placement = 'p', position = 'center'})");
		// 'center' is no banner position, and the plugin sends TOP for it.
		assertEquals(BannerPosition.TOP, MonetizationManager.bannerPosition);
		lua("nativex.show('banner', {placement = 'p', position = 'BoTTom'})");
		// The position is matched without regard to case.
		assertEquals(BannerPosition.BOTTOM, MonetizationManager.bannerPosition);
		lua("nativex.show('fullscreen', {placement = 'p', position = 'top', adexpanded = on('expanded')}) "
				+ "nativex.load('banner', {placement = 'p'}) nativex.show('banner', {placement = 'p'})");
		// Neither the position on a fullscreen show nor a banner show without a position changes
		// the stored BOTTOM.
		assertEquals(BannerPosition.BOTTOM, MonetizationManager.bannerPosition);
		events();
		// showListeners keeps the listener from the last show of p, the banner show that was given
		// no adexpanded, so EXPANDED records nothing.
		assertEvents(e -> MonetizationManager.showListeners.get("p").onEvent(e, null, ""), EXPANDED, "");
	}
}
