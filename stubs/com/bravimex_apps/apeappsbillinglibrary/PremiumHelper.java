// Stand-in for the maker's billing library (no store or billing service here). The user is unpaid: removeAds()
// asks a store app for the purchase, and where none answers the user is told the purchase is unavailable. Only a
// completed purchase delivered back through onActivityResult makes the user premium; nothing is saved.
package com.bravimex_apps.apeappsbillinglibrary;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

public class PremiumHelper {
	public static final int PURCHASE_REQUEST = 10001;
	public static final String ACTION_PURCHASE = "com.bravimex_apps.apeappsbillinglibrary.PURCHASE";

	public interface onPremiumUpgradedListener {
		void onPremiumUpgraded();
	}

	private final Activity activity;
	private final String product;
	private boolean isPremium = false;
	private onPremiumUpgradedListener listener;

	public PremiumHelper(Activity activity, String platform, String payPalId, String gplaySubId, String gplayPremiumId, String amazonIapId) {
		this.activity = activity;
		if (platform.equals("2")) {
			product = gplayPremiumId.equals("0") ? gplaySubId : gplayPremiumId;
		} else if (platform.equals("3")) {
			product = amazonIapId;
		} else {
			product = payPalId;
		}
	}

	public void setOnPremiumUpgradedListener(onPremiumUpgradedListener listener) {
		this.listener = listener;
	}

	public void onCreate() {
	}

	public void onResume() {
	}

	public void onDestroy() {
	}

	public boolean getIsPremium() {
		return isPremium;
	}

	public void removeAds() {
		Intent purchase = new Intent(ACTION_PURCHASE).putExtra("product", product);
		if (activity.getPackageManager().resolveActivity(purchase, 0) == null) {
			Toast.makeText(activity, "Purchase unavailable", Toast.LENGTH_LONG).show();
			return;
		}
		activity.startActivityForResult(purchase, PURCHASE_REQUEST);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PURCHASE_REQUEST && resultCode == Activity.RESULT_OK && !isPremium) {
			isPremium = true;
			if (listener != null) {
				listener.onPremiumUpgraded();
			}
		}
	}
}
