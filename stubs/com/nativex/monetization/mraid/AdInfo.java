// Stand-in for the ad SDK's AdInfo (an ad service, not rebuilt here): the ad's placement and whether it plays audio.
package com.nativex.monetization.mraid;

import org.json.JSONException;
import org.json.JSONObject;

public class AdInfo extends JSONObject {
	public AdInfo(String placement, boolean willPlayAudio) {
		try {
			put("placement", placement);
			put("willPlayAudio", willPlayAudio);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public boolean willPlayAudio() {
		return optBoolean("willPlayAudio");
	}
}
