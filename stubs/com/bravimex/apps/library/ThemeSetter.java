// Stand-in for the maker's theme helper (not served anywhere): applies an AppCompat theme without action bar and
// colours the system bars with the app's theme colour.
package com.bravimex.apps.library;

import android.app.Activity;
import android.graphics.Color;
import android.view.Window;
import android.view.WindowManager;

public class ThemeSetter {

	public static void setThemeNoTitlebar(Activity activity, String color) {
		activity.setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_NoActionBar);
		setNavAndStatusBar(activity, color);
	}

	public static void setThemeFullscreen(Activity activity, String color) {
		setThemeNoTitlebar(activity, color);
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public static void setNavAndStatusBar(Activity activity, String color) {
		int dark = Color.parseColor(darkenColor(color));
		Window window = activity.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(dark);
		window.setNavigationBarColor(dark);
	}

	// "#rrggbb" with each channel at 80%
	public static String darkenColor(String color) {
		int c = Color.parseColor(color);
		return String.format("#%02x%02x%02x", Color.red(c) * 8 / 10, Color.green(c) * 8 / 10, Color.blue(c) * 8 / 10);
	}
}
