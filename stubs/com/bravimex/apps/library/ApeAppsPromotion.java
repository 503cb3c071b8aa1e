// Stand-in for the maker's promotion library (not served anywhere). The platform is the store code the app was
// installed from ("2" Google Play, "3" Amazon, "1" any other source); there is no promotion server, so no rate
// prompt is ever due and no update is ever ready.
package com.bravimex.apps.library;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class ApeAppsPromotion {
	private final Context context;

	public ApeAppsPromotion(Context context) {
		this.context = context;
	}

	public String getPlatform() {
		String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
		if ("com.android.vending".equals(installer)) {
			return "2";
		}
		if ("com.amazon.venezia".equals(installer)) {
			return "3";
		}
		return "1";
	}

	public String getMarketName() {
		switch (getPlatform()) {
		case "2":
			return "Google Play";
		case "3":
			return "Amazon Appstore";
		default:
			return "Direct";
		}
	}

	public String getAppVersion() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public String getShareURL() {
		if (getPlatform().equals("3")) {
			return "https://www.amazon.com/gp/mas/dl/android?p=" + context.getPackageName();
		}
		return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
	}

	public void presentRateIfTime(Activity activity) {
		Log.d("ApeAppsPromotion", "no promotion server: no rate prompt");
	}

	public boolean updateReady() {
		return false;
	}

	public void presentUpdate(Activity activity) {
	}
}
