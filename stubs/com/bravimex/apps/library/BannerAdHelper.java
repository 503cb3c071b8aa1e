// Stand-in for the maker's banner ad library (no ad network here): a banner is a plain placeholder view shown in
// the container; the lifecycle calls do nothing.
package com.bravimex.apps.library;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class BannerAdHelper {
	private final Activity activity;
	private boolean tvAds = false;

	public BannerAdHelper(Activity activity, String platform, String marketId, String admobId, String mobfoxId, String amazonId, String facebookId) {
		this.activity = activity;
	}

	public void useTvAds() {
		tvAds = true;
	}

	public void showBanner(RelativeLayout container) {
		TextView banner = new TextView(activity);
		banner.setText(tvAds ? "TV Ad" : "Ad");
		banner.setGravity(Gravity.CENTER);
		banner.setTextColor(Color.BLACK);
		banner.setBackgroundColor(Color.rgb(0xFF, 0xD5, 0x4F));
		container.removeAllViews();
		container.addView(banner, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 150));
		container.setVisibility(View.VISIBLE);
	}

	public void showBannerAndBlend(RelativeLayout container, String color) {
		container.setBackgroundColor(Color.parseColor(color));
		showBanner(container);
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}
}
