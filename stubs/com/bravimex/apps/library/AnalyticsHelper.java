// Stand-in for the maker's analytics service (not served anywhere): it logs each tracked install, event and screen.
package com.bravimex.apps.library;

import android.content.Context;
import android.util.Log;

public class AnalyticsHelper {
	private static final String TAG = "AnalyticsHelper";

	public AnalyticsHelper(Context context) {
	}

	public void trackInstall(String marketName) {
		Log.i(TAG, "install from " + marketName);
	}

	public void trackEvent(String category, String action, String label, boolean isGlobal) {
		Log.i(TAG, "event " + category + " / " + action + " / " + label + (isGlobal ? " (global)" : ""));
	}

	public void trackScreen(String screen, boolean isGlobal) {
		Log.i(TAG, "screen " + screen + (isGlobal ? " (global)" : ""));
	}

	public void trackCustomScreen(String analyticsId, String screen) {
		Log.i(TAG, "screen " + screen + " for " + analyticsId);
	}
}
