/*
 * Creates one promotion helper and one analytics helper when the process starts and hands out
 * those same instances; both getters return null if called before onCreate.
 */
package com.bravimex.webapp.core;

import android.app.Application;

import com.bravimex.apps.library.AnalyticsHelper;
import com.bravimex.apps.library.ApeAppsPromotion;

public class WebAppApplication extends Application {
	private ApeAppsPromotion aap;
	private AnalyticsHelper ah;

	@Override
	public void onCreate() {
		super.onCreate();
		aap = new ApeAppsPromotion(this);
		ah = new AnalyticsHelper(this);
	}

	public ApeAppsPromotion getApeAppsPromotion() {
		return aap;
	}

	public AnalyticsHelper getAnalyticsHelper() {
		return ah;
	}
}
