// Stand-in for the ad SDK's SessionListener (an ad service, not rebuilt here).
package com.nativex.monetization.listeners;

public interface SessionListener {
	void createSessionCompleted(boolean successfullyCreatedSession, boolean offerWallEnabled, String sessionId);
}
