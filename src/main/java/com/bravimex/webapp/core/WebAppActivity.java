/*
 * Hosts a web app in a WebView and connects it to native analytics, banner and interstitial ads,
 * premium purchases, audio focus and game input. onCreate reads flags from string resources and
 * builds the helpers. It applies the theme before super.onCreate, creates the app and cache
 * folders, and inflates a TV or phone layout. It then exposes a WebAppInterface to page JavaScript
 * as "Android" and loads either the bundled index page or a server page. Lifecycle callbacks are
 * forwarded to the helpers and to page functions such as onResume() and onPause(), and key events
 * from devices found by setGamepadId become gamepadDown/gamepadUp calls in the page.
 */
package com.bravimex.webapp.core;

import android.annotation.SuppressLint;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bravimex.apps.library.AnalyticsHelper;
import com.bravimex.apps.library.ApeAppsPromotion;
import com.bravimex.apps.library.BannerAdHelper;
import com.bravimex.apps.library.InterstitialHelper;
import com.bravimex.apps.library.ThemeSetter;
import com.bravimex_apps.apeappsbillinglibrary.PremiumHelper;

import java.io.File;
import java.util.ArrayList;

/**
 * Single activity of the app; its helpers and WebView are created in onCreate, and the lifecycle
 * methods use bah, ih, ph and wvMain without null checks.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebAppActivity extends AppCompatActivity {
	/**
	 * Class Variable Declarations
	 */
	public CustomWebView wvMain;
	/**
	 * Bridge object called from page JavaScript; it also receives activity results,
	 * start/stop/destroy callbacks and links that leave the app.
	 */
	private WebAppInterface wAI;
	private BannerAdHelper bah;
	/**
	 * Holds banner ads; hidden with GONE for premium users, when demo_mode or disable_banners is
	 * not "N", and after a premium upgrade.
	 */
	private RelativeLayout adContainer;
	private ApeAppsPromotion aap;
	private AudioManager am;
	private InterstitialHelper ih;
	private PremiumHelper ph;
	private File appFolder;
	private WebAppApplication application;
	private AnalyticsHelper ah;
	/**
	 * Set once in onCreate from the UI mode; selects the TV layout, the analytics screen name and
	 * the server query flag, and skips the rate and update prompts.
	 */
	private boolean isTvDevice = false;
	/**
	 * Written by gainAudioFocus, loseAudioFocus and afChangeListener, and read through
	 * getHadAudioFocus.
	 */
	private boolean hasAudioFocus = false;
	/**
	 * Input device ids rebuilt by setGamepadId; null until the first onResume runs it.
	 */
	private ArrayList<Integer> gameControllers;
	/**
	 * Device ids of dpad remotes, also rebuilt by setGamepadId; a device may appear here and in
	 * gameControllers.
	 */
	private ArrayList<Integer> gameRemotes;
	/**
	 * Kept only if the intent's data path names an existing file; handed to WebAppInterface in
	 * onCreate.
	 */
	private File launchFile;
	/**
	 * Start page of the WebView; MyWebViewClient also uses its directory to decide which links
	 * stay inside the app.
	 */
	private String appUrl;

	/**
	 * onCreate method does the following:
	 *  - Lock orientation
	 *  - Setup Audio
	 *  - Create App Folder
	 *  - Setup Interstitial and Banner Ads
	 *  - Setup Activity View
	 *  - Setup WebView & Load URL
	 *  
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		//Check for a launch file
		Uri intentUri = getIntent().getData();
		// Only the path of the intent URI is used, as a local file path; its scheme and host are
		// ignored.
		String launchFilePath = null;
		if(intentUri != null) {
			launchFilePath = intentUri.getPath();
			Log.d("Web App Core", "We have launch path: " + intentUri.getPath());
		}

		
		// A path that does not exist leaves launchFile null, so the bridge is built with no launch
		// file.
		if(launchFilePath != null) {
			File tmpLaunchFile = new File(launchFilePath);
			if(tmpLaunchFile.exists()) {
				launchFile = tmpLaunchFile;
			}
		}
		
		//Android TV Detection
		UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
		// A TV UI mode marks the device as TV for the rest of the activity's life.
		if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
			isTvDevice = true;
			Log.d(getString(R.string.app_name), "TV Device detected");
		}
		
		//Create analytics & apeapps promotion helper
		application = (WebAppApplication)getApplication();
		aap = application.getApeAppsPromotion();
		ah = application.getAnalyticsHelper();
		
		
		// Native analytics run only when run_from_server is "0"; with any other value none of
		// these calls are made.
		if(getString(R.string.run_from_server).contentEquals("0")) {
			ah.trackInstall(aap.getMarketName());
			if(isTvDevice) {
				ah.trackEvent("TV App", "Opened", getString(R.string.app_name), true);
				ah.trackScreen("Web App Core v" + getString(R.string.web_app_core) + " for Android TV", true);
			} else {
				ah.trackScreen("Web App Core v" + getString(R.string.web_app_core) + " for Android", true);
			}
			// A supplemental id of "0" means none; any other value sends an extra screen hit named
			// after the app.
			if(!getString(R.string.supplemental_analytics_id).contentEquals("0")) {
				ah.trackCustomScreen(getString(R.string.supplemental_analytics_id), getString(R.string.app_name));
			}
		}
		
		// Private "prefs" file; supplies the theme colour (default black) and an optional custom
		// app folder.
		SharedPreferences app_preferences = getSharedPreferences("prefs", MODE_PRIVATE);
		
		// Determine Theme, Market Image, and setup classes
		String appTheme = app_preferences.getString("app_theme", "#000000");
		// Platform string shared by the banner, interstitial and premium helpers so they pick
		// matching providers.
		String apeAppsMedium = aap.getPlatform();
		
		String apeMarketId = getString(R.string.ape_market_id);
		String admobBannerId = getString(R.string.admob_id);
		String admobInterstitialId = getString(R.string.admob_interstitial);
		String mobfoxId = getString(R.string.mobfox_id);
		String amazonId = getString(R.string.amazon_id);
		String payPalId = getString(R.string.paypal_id);
		String gplaySubId = getString(R.string.gplay_sub_id);
		String gplayPremiumId = getString(R.string.gplay_premium_sku);
		String amazonIapId = getString(R.string.amazon_premium_sku);
		String facebookId = getString(R.string.facebook_id);
		String facebookInterstitialId = getString(R.string.facebook_interstitial);
		
		// Ad and premium helpers are built before the theme and super.onCreate, which only need
		// the Activity as context.
		bah = new BannerAdHelper(this, apeAppsMedium, apeMarketId, admobBannerId, mobfoxId, amazonId, facebookId);
		ih = new InterstitialHelper(this, apeAppsMedium, mobfoxId, admobInterstitialId, amazonId, facebookInterstitialId);
		
		ph = new PremiumHelper(this, apeAppsMedium, payPalId, gplaySubId, gplayPremiumId, amazonIapId);
		// A completed purchase hides banners at once and tells the page, through
		// completePremiumUpgrade.
		ph.setOnPremiumUpgradedListener(new PremiumHelper.onPremiumUpgradedListener() {
			@Override
			public void onPremiumUpgraded() {
				completePremiumUpgrade();
			}
		});
		ph.onCreate();
		
		ih.onCreate();
		ih.setShowNoMessages(true);
		
		//Set the theme
		if(getString(R.string.hide_statusbar).contentEquals("1")) {
			// Runs before super.onCreate and setContentView; keep that order, since a theme set
			// after the window is created does not apply to it.
			ThemeSetter.setThemeFullscreen(this, appTheme);
		} else {
			ThemeSetter.setThemeNoTitlebar(this, appTheme);
		}
		

		
		super.onCreate(savedInstanceState);
		// Fixes the orientation to whatever the screen shows now, so the web app never rotates
		// mid-session.
		lockOrientation();

		// Hardware volume keys adjust the music stream, the same stream requested in
		// gainAudioFocus.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		//Setup Folder App Folder
		String docsFolder;
		String finalAppFolderLocation;
		String cacheFolderLocation;

		// With the flag "1" and app name "My App", the default folder is external storage +
		// "/Documents/My App"; otherwise external storage + "/My App".
		if(getString(R.string.use_docs_folder).contentEquals("1")) {
			docsFolder = "/Documents/";
		} else {
			docsFolder = "/";
		}

		finalAppFolderLocation = Environment.getExternalStorageDirectory() + docsFolder + getString(R.string.app_name); 

		// A stored custom location replaces the default folder completely; the cache is always the
		// "cache" subfolder of whichever folder wins.
		finalAppFolderLocation = app_preferences.getString("custom_app_folder_location", finalAppFolderLocation);
		cacheFolderLocation = finalAppFolderLocation + "/cache";
		appFolder = new File(finalAppFolderLocation);

		// mkdirs also creates any missing parent folders.
		if(!appFolder.exists()){
			appFolder.mkdirs();
		}

		File appCacheFolder = new File(cacheFolderLocation);
		if(!appCacheFolder.exists()){
			appCacheFolder.mkdirs();
		}
		
		// If the external cache folder still does not exist, the app's internal cache directory is
		// used for the WebView cache instead.
		if(!appCacheFolder.exists()) {
			appCacheFolder = getCacheDir();
			if(!appCacheFolder.exists()) {
				appCacheFolder.mkdirs();
			}
		}

		// Demo mode "Y" keeps the phone layout and phone banners even on a TV.
		if(isTvDevice && !getString(R.string.demo_mode).contentEquals("Y")) {
			setContentView(R.layout.wac_activity_tv);
			bah.useTvAds();
		} else {
			setContentView(R.layout.wac_activity);
		}
		
		FrameLayout holder = findViewById(R.id.wvHolder);
		// The WebView is created in code and added to wvHolder, so the layouts only supply the
		// holder and the ad container.
		wvMain = new CustomWebView(this);
		holder.addView(wvMain);
		
		adContainer = findViewById(R.id.ad_container);
		

		// Views whose colour the bridge may change to match the page; currently only the ad
		// container.
		ArrayList<View>themmableContainers = new ArrayList<View>();
		themmableContainers.add(adContainer);
		
		wAI = new WebAppInterface(this, themmableContainers, appFolder, launchFile, ih, ph);		
		// Page scripts reach wAI as the global object Android.
		wvMain.addJavascriptInterface(wAI, "Android");

		//Tell the WebView to pull the app's own URLs when clicked
		wvMain.setWebViewClient(new MyWebViewClient());
		wvMain.setWebChromeClient(new MyWebChromeClient());
		
		WebSettings webSettings = wvMain.getSettings();

		//Enable JavaScript on our WebView & allow local access
		webSettings.setJavaScriptEnabled(true);



		webSettings.setDatabaseEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAllowContentAccess(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setAllowFileAccessFromFileURLs(true);
		// File pages may read other file URLs but may not reach other origins from a file URL.
		webSettings.setAllowUniversalAccessFromFileURLs(false);
		
		//Cache settings
		webSettings.setAppCachePath(appCacheFolder.getAbsolutePath());
		// The application cache lives in appCacheFolder, which is external storage or, as a
		// fallback, the internal cache.
		webSettings.setAppCacheEnabled(true);



		//Decide if the app runs locally or passes through the server to add analytics & promotions across your fleet of web apps
		appUrl="file:///android_asset/html5/index.html";
		// Server mode lowercases the app name and replaces spaces with hyphens, so "My App"
		// becomes "my-app" in the query, with a tv flag added on TV devices.
		if(getString(R.string.run_from_server).contentEquals("1")) {
			appUrl="https://www.appserver.example/webapps/app.php?app=" + getString(R.string.app_name).toLowerCase().replace(" ", "-") + "&android=1";
			if(isTvDevice) {
				appUrl = appUrl + "&tv=1";
			}
		}
		
		// Loaded before the banner decision below, so the page starts even when the ads take time.
		wvMain.loadUrl(appUrl);
		
		ih.onCreate();
		
		// Banners are removed when the user is premium, or when demo_mode or disable_banners holds
		// any value other than "N".
		if(ph.getIsPremium() || !getString(R.string.demo_mode).contentEquals("N") || !getString(R.string.disable_banners).contentEquals("N")){
			adContainer.removeAllViews();
			adContainer.setVisibility(View.GONE);
		} else {
			if(isTvDevice) {
				bah.showBanner(adContainer);
			} else {
				// On phones the banner background is blended with a darker shade of the theme
				// colour.
				bah.showBannerAndBlend(adContainer, ThemeSetter.darkenColor(appTheme));
			}
		}
		
		// Rate and update prompts are shown only on non-TV devices.
		if(!isTvDevice) {
			aap.presentRateIfTime(this);
		}
		
		if(!isTvDevice) {
			if(aap.updateReady()){
				aap.presentUpdate(this);
			}
		}
		
		// Fetched last in onCreate; gainAudioFocus in onResume needs it, and onResume always
		// follows onCreate.
		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		
	}
	
	/**
	 * Results go to the bridge first, then to the premium helper for purchase flows, then to the
	 * framework.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(wAI != null) {
			wAI.onActivityResult(requestCode, resultCode, data);
		}
		
		ph.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void onResume() {
		super.onResume();
		
		// Rescans input devices on every resume, so controllers connected while paused are
		// recognised.
		setGamepadId();
		
		bah.onResume();
		ih.onResume();
		ph.onResume();
		
		if(wvMain != null) {
			// A javascript: URL calls the page's onResume function inside the loaded document.
			wvMain.loadUrl("javascript:onResume()");
		}
		
		// Focus is requested on every resume and released in onPause, so audio focus is held only
		// while the activity is in front.
		gainAudioFocus();
		
	}

	public void onPause() {
		
		bah.onPause();
		ih.onPause();
		
		if(wvMain != null) {
			// The page is told about the pause before audio focus is released.
			wvMain.loadUrl("javascript:onPause()");
		}
		
		loseAudioFocus();
		
		super.onPause();
	}

	public void onStart() {
		super.onStart();
		if(wAI != null) {
			wAI.onStart();
		}
	}

	public void onStop() {
		if(wAI != null) {
			wAI.onStop();
		}
		super.onStop();
	}

	public void onDestroy() {
		if(wAI != null) {
			wAI.onDestroy();
		}
		bah.onDestroy();
		ph.onDestroy();
		// The WebView is destroyed after the bridge and helpers have shut down, and before
		// super.onDestroy.
		wvMain.destroy();
		super.onDestroy();
	}
	

	
	/**
	 * Gamepad events go to gamepadDown/gamepadUp and are always consumed, even for unmapped keys.
	 * Remote events are consumed only when remoteDown/remoteUp map the key. The rest reach the
	 * back and menu handling and then the framework.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		 Log.i(getString(R.string.app_name), "Key event from " + event.getSource());
		if(event.getAction() == KeyEvent.ACTION_DOWN) {
			for(int gamepad : gameControllers) {
				if(gamepad == event.getDeviceId()) {
					return gamepadDown(event.getKeyCode());
				}
			}
			
			// Marks that the event came from a known remote even when its key is unmapped, so the
			// device list is not rebuilt for it.
			boolean handled = false;
			for(int remote : gameRemotes) {
				if(remote == event.getDeviceId()) {
					handled = true;
					if(remoteDown(event.getKeyCode())) {
						return true;
					}
				}
			}
			
			// An unknown keyboard-plus-dpad source triggers a rescan, so a remote connected after
			// resume is recognised from its next event.
			if(event.getSource() == (InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD) && !handled) {
				setGamepadId();
				Log.i(getString(R.string.app_name), "Resetting gamepad ids");
			}
			
		} else if(event.getAction() == KeyEvent.ACTION_UP) {
			// Up events mirror the down path but never trigger a rescan.
			for(int gamepad : gameControllers) {
				if(gamepad == event.getDeviceId()) {
					return gamepadUp(event.getKeyCode());
				}
			}
			for(int remote : gameRemotes) {
				if(remote == event.getDeviceId()) {
					if(remoteUp(event.getKeyCode())) {
						return true;
					}
				}
			}
		}
		
		// Back, when not consumed as a gamepad key, goes to the page's interfaceBackPress and is
		// consumed, so the framework never closes the activity on back.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			//Over rides the normal onKeyDown method
			Log.d(getString(R.string.app_name), "Handling back press");
			wvMain.loadUrl("javascript:interfaceBackPress()");
			return true;
		}
		
		// Menu toggles the page's menu instead of any native options menu.
		if(event.getKeyCode() == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN) {
			wvMain.loadUrl("javascript:toggleMenu()");
			return true;
		}
		
		// Keys not handled above keep their normal framework behaviour.
		return super.dispatchKeyEvent(event);
	  }
	
	/**
	 * Rebuilds both lists from scratch, so disconnected devices drop out.
	 */
	private void setGamepadId() {
		gameControllers = new ArrayList<Integer>();
		gameRemotes = new ArrayList<Integer>();
		
		int[] ids = InputDevice.getDeviceIds();
		for(int id : ids) {
			InputDevice dev = InputDevice.getDevice(id);
			int sources = dev.getSources();
			Log.i(getString(R.string.app_name), "Detected input device " + sources);
			//Gamepad & joystick
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
				// Both bits must be present: a device that reports SOURCE_GAMEPAD without
				// SOURCE_JOYSTICK is not added.
				if (((sources & (InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK))
						== (InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK))) {
						gameControllers.add(id);
				}
			}
			
			//DPad keypad based remote
			if (((sources & InputDevice.SOURCE_DPAD)
				== InputDevice.SOURCE_DPAD)
				&&((sources & InputDevice.SOURCE_KEYBOARD)
					== InputDevice.SOURCE_KEYBOARD)
				&&(dev.getKeyboardType() == InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC)) {
				// Requires dpad and keyboard sources with a non-alphabetic keyboard, so a full
				// keyboard with arrow keys is not treated as a remote.
				gameRemotes.add(id);
			}
			
		}
	}
	
	/**
	 * Sends the button name to the page's gamepadDown; BACK is reported as 'select'. Every key
	 * returns true, so unmapped gamepad keys are swallowed too.
	 */
	private boolean gamepadDown(int keyCode) {
		switch(keyCode) {
		case KeyEvent.KEYCODE_BUTTON_A:
			Log.d("WebAppCore", "Gamepad: [A] Down");
			wvMain.loadUrl("javascript:gamepadDown('a')");
			return true;
		case KeyEvent.KEYCODE_BUTTON_B:
			Log.d("WebAppCore", "Gamepad: [B] Down");
			wvMain.loadUrl("javascript:gamepadDown('b')");
			return true;
		case KeyEvent.KEYCODE_BACK:
			Log.d("WebAppCore", "Gamepad: [SELECT] Down");
			wvMain.loadUrl("javascript:gamepadDown('select')");
			return true;
		case KeyEvent.KEYCODE_BUTTON_START:
			Log.d("WebAppCore", "Gamepad: [START] Down");
			wvMain.loadUrl("javascript:gamepadDown('start')");
			return true;
		case KeyEvent.KEYCODE_BUTTON_L1:
			Log.d("WebAppCore", "Gamepad: [L1] Down");
			wvMain.loadUrl("javascript:gamepadDown('l1')");
			return true;
		case KeyEvent.KEYCODE_BUTTON_R1:
			Log.d("WebAppCore", "Gamepad: [R1] Down");
			wvMain.loadUrl("javascript:gamepadDown('r1')");
			return true;
		case KeyEvent.KEYCODE_BUTTON_X:
			Log.d("WebAppCore", "Gamepad: [X] Down");
			wvMain.loadUrl("javascript:gamepadDown('x')");
			return true;
		case KeyEvent.KEYCODE_BUTTON_Y:
			Log.d("WebAppCore", "Gamepad: [Y] Down");
			wvMain.loadUrl("javascript:gamepadDown('y')");
			return true;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			Log.d("WebAppCore", "Gamepad: [LEFT] Down");
			wvMain.loadUrl("javascript:gamepadDown('left')");
			return true;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			Log.d("WebAppCore", "Gamepad: [RIGHT] Down");
			wvMain.loadUrl("javascript:gamepadDown('right')");
			return true;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			Log.d("WebAppCore", "Gamepad: [DOWN] Down");
			wvMain.loadUrl("javascript:gamepadDown('down')");
			return true;
		case KeyEvent.KEYCODE_DPAD_UP:
			Log.d("WebAppCore", "Gamepad: [UP] Down");
			wvMain.loadUrl("javascript:gamepadDown('up')");
			return true;
		default:
			Log.d("WebAppCore", "Gamepad not handled for: " + keyCode);
			return true;
		}
		
	}
	
	/**
	 * Same mapping as gamepadDown for releases; unmapped keys are swallowed without logging.
	 */
	private boolean gamepadUp(int keyCode) {
		switch(keyCode) {
		case KeyEvent.KEYCODE_BUTTON_A:
			Log.d("WebAppCore", "Gamepad: [A] Up");
			wvMain.loadUrl("javascript:gamepadUp('a')");
			return true;
		case KeyEvent.KEYCODE_BUTTON_B:
			Log.d("WebAppCore", "Gamepad: [B] Up");
			wvMain.loadUrl("javascript:gamepadUp('b')");
			return true;
		case KeyEvent.KEYCODE_BACK:
			Log.d("WebAppCore", "Gamepad: [SELECT] Up");
			wvMain.loadUrl("javascript:gamepadUp('select')");
			return true;
		case KeyEvent.KEYCODE_BUTTON_START:
			Log.d("WebAppCore", "Gamepad: [START] Up");
			wvMain.loadUrl("javascript:gamepadUp('start')");
			return true;
		case KeyEvent.KEYCODE_BUTTON_L1:
			Log.d("WebAppCore", "Gamepad: [L1] Up");
			wvMain.loadUrl("javascript:gamepadUp('l1')");
			return true;
		case KeyEvent.KEYCODE_BUTTON_R1:
			Log.d("WebAppCore", "Gamepad: [R1] Up");
			wvMain.loadUrl("javascript:gamepadUp('r1')");
			return true;
		case KeyEvent.KEYCODE_BUTTON_X:
			Log.d("WebAppCore", "Gamepad: [X] Up");
			wvMain.loadUrl("javascript:gamepadUp('x')");
			return true;
		case KeyEvent.KEYCODE_BUTTON_Y:
			Log.d("WebAppCore", "Gamepad: [Y] Up");
			wvMain.loadUrl("javascript:gamepadUp('y')");
			return true;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			Log.d("WebAppCore", "Gamepad: [LEFT] Up");
			wvMain.loadUrl("javascript:gamepadUp('left')");
			return true;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			Log.d("WebAppCore", "Gamepad: [RIGHT] Up");
			wvMain.loadUrl("javascript:gamepadUp('right')");
			return true;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			Log.d("WebAppCore", "Gamepad: [DOWN] Up");
			wvMain.loadUrl("javascript:gamepadUp('down')");
			return true;
		case KeyEvent.KEYCODE_DPAD_UP:
			Log.d("WebAppCore", "Gamepad: [UP] Up");
			wvMain.loadUrl("javascript:gamepadUp('up')");
			return true;
		default:
			return true;
		}
		
	}
	
	/**
	 * Centre maps to 'a', play/pause to 'start', rewind to 'l1' and fast forward to 'r1'. Unmapped
	 * keys return false, so dispatchKeyEvent can still handle back and menu.
	 */
	private boolean remoteUp(int keyCode) {
		boolean handled = false;
		switch(keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			Log.d("WebAppCore", "Remote: [LEFT] Up");
			wvMain.loadUrl("javascript:gamepadUp('left')");
			handled = true;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			Log.d("WebAppCore", "Remote: [RIGHT] Up");
			wvMain.loadUrl("javascript:gamepadUp('right')");
			handled = true;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			Log.d("WebAppCore", "Remote: [DOWN] Up");
			wvMain.loadUrl("javascript:gamepadUp('down')");
			handled = true;
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			Log.d("WebAppCore", "Remote: [UP] Up");
			wvMain.loadUrl("javascript:gamepadUp('up')");
			handled = true;
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			Log.d("WebAppCore", "Remote: [CENTER] Up");
			wvMain.loadUrl("javascript:gamepadUp('a')");
			handled = true;
			break;
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			Log.d("WebAppCore", "Remote: [PLAY/PAUSE] Up");
			wvMain.loadUrl("javascript:gamepadUp('start')");
			handled = true;
			break;
		case KeyEvent.KEYCODE_MEDIA_REWIND:
			Log.d("WebAppCore", "Remote: [REWIND] Up");
			wvMain.loadUrl("javascript:gamepadUp('l1')");
			handled = true;
			break;
		case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
			Log.d("WebAppCore", "Remote: [FAST FORWARD] Up");
			wvMain.loadUrl("javascript:gamepadUp('r1')");
			handled = true;
			break;
		}
		return handled;
	}
	
	/**
	 * Same mapping as remoteUp, for presses.
	 */
	private boolean remoteDown(int keyCode) {
		boolean handled = false;
		switch(keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			Log.d("WebAppCore", "Remote: [LEFT] Down");
			wvMain.loadUrl("javascript:gamepadDown('left')");
			handled = true;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			Log.d("WebAppCore", "Remote: [RIGHT] Down");
			wvMain.loadUrl("javascript:gamepadDown('right')");
			handled = true;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			Log.d("WebAppCore", "Remote: [DOWN] Down");
			wvMain.loadUrl("javascript:gamepadDown('down')");
			handled = true;
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			Log.d("WebAppCore", "Remote: [UP] Down");
			wvMain.loadUrl("javascript:gamepadDown('up')");
			handled = true;
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			Log.d("WebAppCore", "Remote: [CENTER] Down");
			wvMain.loadUrl("javascript:gamepadDown('a')");
			handled = true;
			break;
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			Log.d("WebAppCore", "Remote: [PLAY/PAUSE] Down");
			wvMain.loadUrl("javascript:gamepadDown('start')");
			handled = true;
			break;
		case KeyEvent.KEYCODE_MEDIA_REWIND:
			Log.d("WebAppCore", "Remote: [REWIND] Down");
			wvMain.loadUrl("javascript:gamepadDown('l1')");
			handled = true;
			break;
		case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
			Log.d("WebAppCore", "Remote: [FAST FORWARD] Down");
			wvMain.loadUrl("javascript:gamepadDown('r1')");
			handled = true;
			break;
		}
		return handled;
	}
	
	/**
	 * Called from the premium listener; hides the banner area and asks the page to finish its own
	 * premium changes.
	 */
	private void completePremiumUpgrade() {
		Toast.makeText(WebAppActivity.this, "Thank you for your support!", Toast.LENGTH_LONG).show();
		adContainer.removeAllViews();
		adContainer.setVisibility(View.GONE);
		if(wvMain != null) {
			wvMain.loadUrl("javascript:finalizePremiumAndRemoveBannerAds()");
		}
	}
	
	/**
	 * Maps the current rotation plus width and height to a fixed orientation. Example: ROTATION_90
	 * at 1920x1080 gives LANDSCAPE, while ROTATION_90 with width below height gives
	 * REVERSE_PORTRAIT.
	 */
	@SuppressWarnings("deprecation")
	private void lockOrientation() {

		/** Check the current rotation of the display and compare it to
		 * the "natural" rotation of the device
		 */
		Display display = getWindowManager().getDefaultDisplay();
		int rotation = display.getRotation();
		Point size = new Point();
		int height, width;

		// Before API 13 the size comes from the older getHeight/getWidth calls; later versions use
		// getSize.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			//noinspection deprecation
			height = display.getHeight();
			//noinspection deprecation
			width = display.getWidth();
		} else {
			display.getSize(size);
			height = size.y;
			width = size.x;
		} 

		switch (rotation) {
		case Surface.ROTATION_90:
			if (width > height) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			}
			break;
		case Surface.ROTATION_180:
			if (height > width) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			}
			break;        
		case Surface.ROTATION_270:
			if (width > height) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			break;
		default :
			if (height > width) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}
	}

	/**
	 * A permanent loss also abandons the focus request; a transient loss only clears the flag.
	 * Other focus changes are ignored.
	 */
	AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		public void onAudioFocusChange(int focusChange) {
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
				hasAudioFocus = false;
				Log.d(getString(R.string.app_name), "Lost audio focus");
			} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				hasAudioFocus = true;
				Log.d(getString(R.string.app_name), "Gained audio focus");
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				am.abandonAudioFocus(afChangeListener);
				hasAudioFocus = false;
				Log.d(getString(R.string.app_name), "Lost audio focus");
			}
		}
	};

	/**
	 * Requests transient focus that lets other audio duck; the flag is set only when the request
	 * is granted at once.
	 */
	private void gainAudioFocus() {
		Log.d(getString(R.string.app_name), "Requesting audio focus");

		int result = am.requestAudioFocus(afChangeListener,
				AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			hasAudioFocus = true;
			Log.d(getString(R.string.app_name), "Gained audio focus");

		}
	}

	private void loseAudioFocus() {
		Log.d(getString(R.string.app_name), "Requesting to lose audio focus");

		// The flag is cleared only if the abandon call reports success.
		int result = am.abandonAudioFocus(afChangeListener);
		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			hasAudioFocus = false;
			Log.d(getString(R.string.app_name), "Lost audio focus");

		}
	}

	
	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// other links open in the browser, away from the bridge
			if(url.startsWith(appUrl.substring(0, appUrl.lastIndexOf('/') + 1))) {
				return false;
			}
			wAI.navigateExternal(url);
			return true;
		}
	}

	private class MyWebChromeClient extends WebChromeClient {

	}

	/**
	 * WebView type created in onCreate; reports itself as a text editor so the input method can
	 * connect to it.
	 */
	public class CustomWebView extends WebView {

		public CustomWebView(Context context) {
			super(context);
		}

		public CustomWebView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		/**
		 * Key handling is left to WebView; dispatchKeyEvent in the activity sees events first.
		 */
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			return super.onKeyDown(keyCode, event);
		}

		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event) {
			return super.onKeyUp(keyCode, event);
		}

		@Override
		public boolean onCheckIsTextEditor() {
			return true;
		}
	}
	
	/**
	 * Returns the current focus flag, not a past value.
	 */
	public boolean getHadAudioFocus() {
		return hasAudioFocus;
	}
	
	public boolean getIsTvDevice() {
		return isTvDevice;
	}
	
	/**
	 * Forwards to the analytics helper so bridge code can log events through the activity.
	 */
	public void trackEvent(String cat, String action, String label, boolean isGlobal) {
		ah.trackEvent(cat, action, label, isGlobal);
	}
	
	public String getAppVersion() {
		return aap.getAppVersion();
	}
	
	public String getShareURL() {
		return aap.getShareURL();
	}
	
	/**
	 * Clears only the activity's reference; the WebAppInterface keeps the file reference it was
	 * given in onCreate.
	 */
	public void clearLaunchFile() {
		launchFile = null;
	}

}
