/*
 * Exposes a Lua library named "nativex" that forwards ad calls to NativeXCore. invoke registers
 * the init, load, show, hide and isAdReady functions and adds a testAppId field. Each Lua call
 * reads an ad unit type and an options table from the stack and stores any listener functions as
 * registry references in static int fields. It then posts the NativeXCore call to the Android UI
 * thread. Results come back through the static dispatchEvent, which needs the dispatcher created
 * in invoke and runs the listener chosen by EventType on the Corona runtime thread.
 */
package RalbeVia.ads.nativex;

import android.widget.AbsoluteLayout;

import java.util.concurrent.CountDownLatch;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
	
	/**
	 * Each constant matches one case in the switch in dispatchEvent, and that case picks which
	 * stored listener reference receives the event.
	 */
	public enum EventType {SDK, LOADED, REDEEM, SHOWN, DISMISSED, EXPIRE, EXPAND, RESIZE, COLLAPSED, WILLPLAYAUDIO, ADINFO};

	/**
	 * Set from the banner "position" option in show and passed to NativeXCore.showBanner; being
	 * static, it keeps the last value given until another show call changes it.
	 */
	private static String position = "TOP";
	private static CoronaRuntimeTaskDispatcher fDispatcher = null;
	/**
	 * Written by the UI-thread runnable in isAdReady and read by the calling thread once the latch
	 * has been released.
	 */
	private static boolean isReady = false;
	
	// Nativex Variables
	private String fApplicationId;
	private String publisherUserId;
	private boolean showAlert = false;
	private boolean enableLogging = false;
	private boolean disableLegacyDeviceIdentifiers = false;
	private AbsoluteLayout fAbsoluteLayout;
	
	/**
	 * These references keep the int default of 0 until a listener is registered, and dispatchEvent
	 * treats 0 as "no listener". A later init, load or show call that finds the same option
	 * overwrites the stored reference.
	 */
	private static int fSDKListener;
	private static int fRedeemCurrencyListener; 
	private static int fAdLoadedListener;
	private static int fAdShownListener;
	private static int fAdDismissListener;
	private static int fExpireListener;
	private static int fExpandListener;
	private static int fResizeListener;
	private static int fCollapseListener;
	private static int fAudioListener;
	private static int fAdInfoListener;
	
	/**
	 * Resets the shared static dispatcher and listener reference, then registers this instance so
	 * onExiting runs when the runtime shuts down.
	 */
	public LuaLoader()
	{
		fDispatcher = null;
		fListener = -1;
		CoronaEnvironment.addRuntimeListener(this);
	}
	
	@Override
	public int invoke(LuaState L) {

		// dispatchEvent sends every event through this dispatcher, so events can only be delivered
		// after invoke has run at least once.
		fDispatcher = new CoronaRuntimeTaskDispatcher(L);

		// Register out plugin with Corona
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] { 
				new InitWrapper(),
				new LoadWrapper(),
				new ShowWrapper(),
				new HideWrapper(),
				new ReadyWrapper()};
		L.register("nativex", luaFunctions);
		// pushString puts the value at -1, which leaves the module table at -2 for setField. The
		// table is then the single value returned to Lua.
		String testAppId = "11103";
		L.pushString(testAppId);
		L.setField ( -2, "testAppId" );

		// Return value from invoke
		return 1;
	}
	
	
	/**
	 * onLoaded will be called as part of CoronaRuntimeListener when our lua library is imported.
	 */
	@Override
	public void onLoaded(CoronaRuntime runtime) {
	}
	
	/**
	 * onStarted will be called as part of CoronaRuntimeListener when our library has reported a successful import.
	 */
	@Override
	public void onStarted(CoronaRuntime runtime) {
	}

	/**
	 * onSuspended will be called as part of CoronaRuntimeListener when the Android application is suspended.
	 */
	@Override
	public void onSuspended(CoronaRuntime runtime) {
	}

	/**
	 * onResumed will be called as part of the CoronaRuntimeListener when the Android application resumes.
	 */
	@Override
	public void onResumed(CoronaRuntime runtime) {
	}
	
	/**
	 * onExiting will be called as part of the CoronaRuntimeListener just before the Corona runtime terminates.
	 */
	@Override
	public void onExiting(CoronaRuntime runtime) {
		// Remove the Lua listener reference
		CoronaLua.deleteRef( runtime.getLuaState(), fListener );
		// Reset to -1, the same value the constructor uses.
		fListener = -1;
		fAbsoluteLayout = null;
	}
	
	/**
	 * init function initializes the library and sets up any global environment values to be used by the rest of the plugin
	 */
	public int init(LuaState L)
	{
		// If argument 2 is not a string, success stays false, NativeXCore.init is never called,
		// and Lua receives false.
		boolean success = false;
		String appId = null;

		// AppId of advertisement
		if (L.isString(2)) {
		  appId = L.toString(2);
		} else {
		  System.out.println("ERROR: AppId provided was not a string");
		}
		
		if(appId != null){
			
			fApplicationId = appId;
			// In init the options table is the third argument, one slot later than in load, show,
			// hide and isAdReady.
			int optionsIndex = 3;
			
			if(L.isTable(optionsIndex)){
				
				//Required
				L.getField ( optionsIndex, "sdkinitialized");
				// CoronaLua.newRef takes a registry reference to the function at the top of the
				// stack, and the pop that follows removes the field value.
				if(CoronaLua.isListener(L, -1, "sdkinitialized"))
				{
					fSDKListener = CoronaLua.newRef(L, -1);
				}
				// Every getField is paired with pop(1) so that optionsIndex still points at
				// the options table for the next lookup.
				L.pop(1);
				
				L.getField ( optionsIndex, "redeemcurrency");
				if(CoronaLua.isListener(L, -1, "redeemcurrency"))
				{
					fRedeemCurrencyListener = CoronaLua.newRef(L, -1);
				}
				L.pop(1);
				

				//Optional
                L.getField ( optionsIndex, "disablelegacydeviceidentifiers");
                // If an optional boolean is missing, the instance field keeps its earlier value,
                // so a second init call reuses settings from the first.
                if(L.isBoolean(-1))
                {
                    disableLegacyDeviceIdentifiers = L.toBoolean(-1);
                }
                L.pop(1);

  			    L.getField ( optionsIndex, "redemptionalert");					
			    if(L.isBoolean( -1 ))
			    {	
				  showAlert = L.toBoolean(-1);
			    }
			    L.pop(1);
			
			
			    L.getField ( optionsIndex, "enablelogging");
			    if(L.isBoolean(-1))
				{
				  enableLogging = L.toBoolean(-1);	
		  		}
			 L.pop(1);
			 
			 L.getField ( optionsIndex, "publisheruserid");
			 if(L.isString(-1))
			  {
			 	 publisherUserId = L.toString(-1);
			  }
			 L.pop(1);
			}
			
			// publisherUserId stays null here unless a string "publisheruserid" option has been
			// seen on this instance.
			NativeXCore.init(fApplicationId, publisherUserId, enableLogging, showAlert, disableLegacyDeviceIdentifiers);
			success = true;
	}
	
		L.pushBoolean(success);
		return 1;
	}
	
	public int load(LuaState L)
	{
		// When there is no activity, no arguments or options are read and nothing is loaded. Like
		// every path here, it returns 0 values to Lua.
		final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if(activity != null)
		{
			// If argument 1 is not a string, adUnitType stays "". loadAd then takes the non-banner
			// branch and calls NativeXCore.loadAd.
			String adUnitType = "";
			String myPlacement = "";

			if(L.isString(1))
			{
				adUnitType = L.toString(1);
			}
			else
			{
				System.out.println("AdUnit was not specified");
			}

			final int optionsIndex = 2;
			if(L.isTable(optionsIndex))
			{
				L.getField(optionsIndex, "placement");
				if(L.isString(-1))
				{
					myPlacement = L.toString(-1);
				}

				L.pop(1);

				L.getField ( optionsIndex, "adloaded");
				if(CoronaLua.isListener(L, -1, "adloaded"))
				{
					fAdLoadedListener = CoronaLua.newRef(L, -1);
				}

				L.pop(1);

				L.getField ( optionsIndex, "adexpired");
				if(CoronaLua.isListener(L, -1, "adexpired"))
				{
					fExpireListener = CoronaLua.newRef(L, -1);
				}

				L.pop(1);

				L.getField(optionsIndex, "adinfo");
				if (CoronaLua.isListener(L, -1, "adinfo")) {
					fAdInfoListener = CoronaLua.newRef(L, -1);
				}

				L.pop(1);
			}

			if(adUnitType != null)
			{
				// This only posts a runnable to the UI thread, so load returns to Lua before the
				// ad has loaded. Success is reported later through the "adloaded" listener.
				loadAd(adUnitType, myPlacement);
			}
			else
			{
				System.out.println("AdUnit was not specified");
			}
		}


		return 0;
	}
	
	public int show(LuaState L)
	{
		final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if(activity != null)
		{
			String adUnitType = "";
			String myPlacement = "";

			if(L.isString(1))
			{
				adUnitType = L.toString(1);
			}
			else
			{
				System.out.println("AdUnit was not specified");
			}

			final int optionsIndex = 2;
			if(L.isTable(optionsIndex))
			{
				L.getField(optionsIndex, "placement");
				if(L.isString(-1))
				{
					myPlacement = L.toString(-1);
				}

				L.pop(1);

				L.getField(optionsIndex, "adshown");
				if(CoronaLua.isListener(L, -1, "adshown"))
				{
					fAdShownListener = CoronaLua.newRef(L, -1);
				}

				L.pop(1);

				L.getField(optionsIndex, "addismissed");
				if(CoronaLua.isListener(L, -1, "addismissed"))
				{
					fAdDismissListener = CoronaLua.newRef(L, -1);
				}

				L.pop(1);

				// The match trims the value and ignores case, so " Banner " counts as a banner.
				// Only banner calls read position and the expand, resize and collapse listeners.
				if(adUnitType.trim().equalsIgnoreCase("banner"))
				{
					L.getField(optionsIndex, "position");
					if(L.isString(-1))
					{
						position = L.toString(-1);
					}

					L.pop(1);

					L.getField(optionsIndex, "adexpanded");
					// The listener check uses the name "adexpand", while the option is read from
					// the "adexpanded" field.
					if(CoronaLua.isListener(L, -1, "adexpand"))
					{
						fExpandListener = CoronaLua.newRef(L, -1);
					}

					L.pop(1);

					L.getField(optionsIndex, "adresized");
					if(CoronaLua.isListener(L, -1, "adresize"))
					{
						fResizeListener = CoronaLua.newRef(L, -1);
					}

					L.pop(1);

					L.getField(optionsIndex, "adcollapsed");
					if(CoronaLua.isListener(L, -1, "adcollapsed"))
					{
						fCollapseListener = CoronaLua.newRef(L, -1);
					}

					L.pop(1);
				}

				// The audio and adinfo listeners are read for every ad unit type.
				L.getField(optionsIndex, "willplayaudio");
				if(CoronaLua.isListener(L, -1, "willplayaudio"))
				{
					fAudioListener = CoronaLua.newRef(L, -1);
				}

				L.pop(1);
				
				L.getField(optionsIndex, "adinfo");
				if(CoronaLua.isListener(L, -1, "adinfo"))
				{
					// The "adinfo" listener can also be set by load; whichever of the two calls
					// runs last decides which function receives ADINFO events.
					fAdInfoListener = CoronaLua.newRef(L, -1);
				}

				L.pop(1);
			}

			if(adUnitType != null)
			{
				showAd(adUnitType, myPlacement);
			}
			else
			{
				System.out.println("AdUnit was not specified");
			}
		}

		
		return 0;
	}
	
	/**
	 * hide does not check for an activity itself; hideAd skips the work when there is none.
	 */
	public int hide(LuaState L)
	{
		String adUnitType = "";
		String myPlacement = "";

		if(L.isString(1))
		{
			adUnitType = L.toString(1);
		}
		else
		{
			System.out.println("AdUnit was not specified");
		}

		final int optionsIndex = 2;
		if(L.isTable(optionsIndex))
		{
			L.getField(optionsIndex, "placement");
			if(L.isString(-1))
			{
				myPlacement = L.toString(-1);
			}

			L.pop(1);	
		}

		if(adUnitType != null)
			{
				hideAd(adUnitType, myPlacement);
			}
			else
			{
				System.out.println("AdUnit was not specified");
			}
		
		return 0;
	}
	
	
	public int isAdReady(LuaState L)
	{
		boolean ready = false;
		String adUnitType = "";
		String myPlacement = "";

		if(L.isString(1))
		{
			adUnitType = L.toString(1);
		}
		else
		{
			System.out.println("AdUnit was not specified");
		}

		final int optionsIndex = 2;
		if(L.isTable(optionsIndex))
		{
			L.getField(optionsIndex, "placement");
			if(L.isString(-1))
			{
				myPlacement = L.toString(-1);
			}

			L.pop(1);			
		}


		// Blocks this Lua call until the UI thread has answered, then pushes one boolean as the
		// return value.
		ready = isAdReady(adUnitType, myPlacement);
		L.pushBoolean(ready);


		// Return the readiness to Lua
		return 1;
	}
	
	/***
	 * Load applicable ad on the UI thread
	 */
	public void loadAd(final String adUnitType, final String placement)
	{
		final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if(activity != null)	
		{
			activity.runOnUiThread(new Runnable() {

				// On first use, creates one AbsoluteLayout and adds it to the activity's overlay
				// view; later calls reuse it until onExiting clears the field.
				protected AbsoluteLayout getParent() {
					if (fAbsoluteLayout == null) {
						fAbsoluteLayout = new AbsoluteLayout(CoronaEnvironment.getCoronaActivity());
						CoronaEnvironment.getCoronaActivity().getOverlayView().addView(fAbsoluteLayout);
					}

					return fAbsoluteLayout;
				}

				public void run() {
					System.out.println("Placement: " + placement);
					// Banners go to loadBanner; any other value, including "", goes to
					// NativeXCore.loadAd.
					if(adUnitType.trim().equalsIgnoreCase("banner"))
					{
						NativeXCore.loadBanner(placement);
					}
					else
					{
						NativeXCore.loadAd(placement);
					}
					
				}
			});
		}
	}


	/***
	 * Display applicable ad
	 */
	public void showAd(final String adUnitType, final String placement)
	{
		final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if(activity != null)	
		{
			activity.runOnUiThread(new Runnable() {

				protected AbsoluteLayout getParent() {
					if (fAbsoluteLayout == null) {
						fAbsoluteLayout = new AbsoluteLayout(CoronaEnvironment.getCoronaActivity());
						CoronaEnvironment.getCoronaActivity().getOverlayView().addView(fAbsoluteLayout);
					}

					return fAbsoluteLayout;
				}

				public void run() {
					System.out.println("Placement: " + placement);
					if(adUnitType.trim().equalsIgnoreCase("banner"))
					{
						// Uses the static position as it stands when the runnable runs, which
						// defaults to "TOP".
						NativeXCore.showBanner(placement, position);
					}
					else
					{
						NativeXCore.showAd(placement);
					}

				}
			});
		}
	}

	/***
	 * hide applicable ad
	 */
	public void hideAd(final String adUnitType, final String placement)
	{
		final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if(activity != null)	
		{
			activity.runOnUiThread(new Runnable() {

				public void run() {

					System.out.println("Placement: " + placement);
					if(adUnitType.trim().equalsIgnoreCase("banner"))
					{
						NativeXCore.hideBannerAd(placement);
					}
					else
					{
						NativeXCore.hideAd(placement);
					}
					
				}
			});
		}
	}
	
	
	public boolean isAdReady(final String adUnitType, final String placement)
	{
		// Cleared first so a call that finds no activity, or has a null placement, returns false
		// rather than the last answer.
		isReady = false;
		final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if(activity == null)
		{
			return isReady;
		}

		// Lua runs on the runtime's own thread, so wait until the UI thread has the answer.
		final CountDownLatch answered = new CountDownLatch(1);
		activity.runOnUiThread(new Runnable() {

			public void run() {
				System.out.println("Placement: " + placement);
				// countDown runs after this check whether or not placement is null, so the waiting
				// thread is released in both cases.
				if(placement != null)
				{
					isReady = NativeXCore.isAdReady(placement);
				}
				answered.countDown();
			}
		});

		try {
			answered.await();
		} catch (InterruptedException e) {
			// Restores the interrupt flag and returns isReady as it stands, which is false if the
			// UI thread has not answered yet.
			Thread.currentThread().interrupt();
		}
		return isReady;
	}

	/***
	 * Sends an event to the Lua listener registered for the given event type
	 */
	public static void dispatchEvent (final boolean isError, final String response, final EventType event)
	{
		// The task runs on the Corona runtime thread, where the Lua state can be used. This method
		// can therefore be called from any thread once invoke has set fDispatcher.
		fDispatcher.send( new CoronaRuntimeTask() {
			@Override
			public void executeUsing(CoronaRuntime runtime) {
				LuaState L = runtime.getLuaState();
				// newEvent pushes an event table named "event"; each following push/setField(-2)
				// pair adds a field to it. The response, for example, becomes event.response.
				CoronaLua.newEvent( L, "event" );
				L.pushString("nativex");
				L.setField(-2, "provider");
				L.pushString(response);
				L.setField(-2, "response");
				L.pushBoolean(isError);
				L.setField(-2, "isError");

				// Stays 0 when the matching reference was never set, and 0 causes the dispatch
				// below to be skipped.
				int listener = 0;

				switch(event) {

				// SDK and LOADED copy their reference without checking it, so an unset listener is
				// skipped silently by the check below instead of printing a message.
				case SDK:
					listener = fSDKListener;
					break;
					
				case LOADED:
					listener = fAdLoadedListener;
					break;
					
				case REDEEM:
					if(fRedeemCurrencyListener != 0)
					{
						listener =fRedeemCurrencyListener;
					}
					else
					{
						System.out.println("redeemcurrency has been called, but no function has been registered");
					}
					break;
					
				case SHOWN:
					if(fAdShownListener != 0)
					{
						listener =fAdShownListener;
					}
					else
					{
						System.out.println("adshown has been called, but no function has been registered");
					}
					break;
					
				case DISMISSED:
					if(fAdDismissListener != 0)
					{
						listener =fAdDismissListener;
					}
					else
					{
						System.out.println("addismissed has been called, but no function has been registered");
					}
					break;
					
				case EXPIRE:
					if(fExpireListener != 0)
					{
						listener =fExpireListener;
					}
					else
					{
						System.out.println("adexpired has been called, but no function has been registered");
					}
					break;	
					
				case EXPAND:
					if(fExpandListener != 0)
					{
						listener =fExpandListener;
					}
					else
					{
						System.out.println("adexpanded has been called, but no function has been registered");
					}
					break;
					
				case RESIZE:
					if(fResizeListener != 0)
					{
						listener =fResizeListener;
					}
					else
					{
						System.out.println("adresized has been called, but no function has been registered");
					}
					break;
				case COLLAPSED:
					if(fCollapseListener != 0)
					{
						listener =fCollapseListener;
					}
					else
					{
						System.out.println("adcollapsed has been called, but no function has been registered");
					}
					break;
					
				case WILLPLAYAUDIO:
					if(fAudioListener != 0)
					{
						listener =fAudioListener;
					}
					else
					{
						System.out.println("willplayaudio has been called, but no function has been registered");
					}
					break;
					
				case ADINFO:
					if(fAdInfoListener != 0)
					{
						listener =fAdInfoListener;
					}
					else
					{
						System.out.println("adinfo has been called, but no function has been registered");
					}
					break;
				}
				
				// CoronaLua.dispatchEvent calls the listener with the event table and expects 0
				// results. Any exception it throws is printed and does not propagate out of the
				// task.
				if ( listener != 0) {
					
					 try {                             
						 CoronaLua.dispatchEvent(L, listener, 0);  
	                  } catch(Exception e) {                       
	                	  System.out.println("Error When Attempting to DispatchEvent");
	                	  e.printStackTrace();
	                  }
				}
			}
		});
	}
	
	/**
	 * Each wrapper binds one Lua-facing name from getName to the instance method that does the
	 * work. For example, Lua's nativex.isAdReady calls isAdReady(LuaState) through ReadyWrapper.
	 */
	private class InitWrapper implements NamedJavaFunction {

		@Override
		public String getName() {
			return "init";
		}

		@Override
		public int invoke(LuaState L) {
			return init(L);
		}
	}
	
	private class LoadWrapper implements NamedJavaFunction {

		@Override
		public String getName() {
			return "load";
		}

		@Override
		public int invoke(LuaState L) {
			return load(L);
		}
	}
	
	private class ShowWrapper implements NamedJavaFunction {

		@Override
		public String getName() {
			return "show";
		}

		@Override
		public int invoke(LuaState L) {
			return show(L);
		}
	}
	
	private class HideWrapper implements NamedJavaFunction {

		@Override
		public String getName() {
			return "hide";
		}

		@Override
		public int invoke(LuaState L) {
			return hide(L);
		}
	}
	
	
	private class ReadyWrapper implements NamedJavaFunction {

		@Override
		public String getName() {
			return "isAdReady";
		}

		@Override
		public int invoke(LuaState L) {
			return isAdReady(L);
		}
	}
	
	/**
	 * Set to -1 by the constructor and by onExiting, which also passes it to CoronaLua.deleteRef.
	 */
	private static int fListener;
}
