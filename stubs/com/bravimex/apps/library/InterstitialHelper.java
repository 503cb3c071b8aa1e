// Stand-in for the maker's interstitial ad library (no ad network here): an interstitial is a plain placeholder
// dialog that the user closes; the lifecycle calls do nothing.
package com.bravimex.apps.library;

import android.app.Activity;
import android.app.AlertDialog;

public class InterstitialHelper {
	private final Activity activity;

	public InterstitialHelper(Activity activity, String platform, String mobfoxId, String admobId, String amazonId, String facebookId) {
		this.activity = activity;
	}

	public void onCreate() {
	}

	// the placeholder is always there, so there is never a "no ad" message to hide
	public void setShowNoMessages(boolean showNoMessages) {
	}

	public void showInterstitial() {
		new AlertDialog.Builder(activity)
				.setTitle("Advertisement")
				.setMessage("Ad placeholder")
				.setPositiveButton("Close", null)
				.show();
	}

	public void onResume() {
	}

	public void onPause() {
	}
}
