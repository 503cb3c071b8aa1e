/*
 * Holds the helpers the other tests share for starting the app, reaching its bridge and page, and
 * reading and writing workspace files, along with tests of the first start itself. start runs the
 * full lifecycle through setup(). The tests here call create() alone when they need the state
 * right after onCreate.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Environment;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	// the app as Android starts it: from the launcher intent, or from an intent that hands it a file
	static ActivityController<WebAppActivity> start(Intent intent) {
		// setup() runs create, start, resume and visible, so afterwards the page's last URL is the
		// onResume call, not index.html.
		return Robolectric.buildActivity(WebAppActivity.class, intent).setup();
	}

	static Intent launcher() {
		Context context = RuntimeEnvironment.getApplication();
		// The same launch intent the system uses to start the app from the home screen.
		return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
	}

	static WebAppActivity launch() {
		return start(launcher()).get();
	}

	// the object the page reaches as `Android`
	static WebAppInterface bridge(WebAppActivity activity) {
		// The app registers its WebAppInterface under the name Android, which is what makes this
		// cast hold.
		return (WebAppInterface) shadowOf(activity.wvMain).getJavascriptInterface("Android");
	}

	// what the native side last loaded into the page
	static String page(WebAppActivity activity) {
		// This includes javascript: URLs, so it gives the last call into the page as well as the
		// last page loaded.
		return shadowOf(activity.wvMain).getLastLoadedUrl();
	}

	static File workspace() {
		// The default workspace; after a move the workspace is in another folder.
		return new File(Environment.getExternalStorageDirectory(), "Web App");
	}

	static void write(File file, String text) throws Exception {
		// Replaces any earlier content, in UTF-8 and with no trailing newline.
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void launcherIntentLoadsThePageWithTheBridgeAndMakesTheWorkspace() {
		// create() alone, so the last loaded URL is still the start page.
		WebAppActivity activity = Robolectric.buildActivity(WebAppActivity.class, launcher()).create().get();
		assertNotNull(shadowOf(activity.wvMain).getJavascriptInterface("Android"));
		assertEquals("file:///android_asset/html5/index.html", shadowOf(activity.wvMain).getLastLoadedUrl());
		assertTrue(new File(workspace(), "cache").isDirectory());
		// only the app's own pages load with the bridge
		WebViewClient client = shadowOf(activity.wvMain).getWebViewClient();
		// Returning false for the asset page lets the web view load it itself; returning true for
		// the outside URL means the app hands it to another activity as a VIEW intent instead.
		assertFalse(client.shouldOverrideUrlLoading(activity.wvMain, "file:///android_asset/html5/help.html"));
		assertTrue(client.shouldOverrideUrlLoading(activity.wvMain, "https://example.org/"));
		assertEquals("https://example.org/", shadowOf(activity).getNextStartedActivity().getDataString());
		// Pages loaded from file URLs may not read content from other origins.
		assertFalse(activity.wvMain.getSettings().getAllowUniversalAccessFromFileURLs());

		View splash = activity.findViewById(R.id.rlSplashScreen);
		assertEquals(View.VISIBLE, splash.getVisibility());
		bridge(activity).clearSplash();
		assertEquals(View.GONE, splash.getVisibility());
	}

	@Test
	public void televisionStartUsesTheTvLayout() {
		UiModeManager uiMode = (UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE);
		shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
		WebAppActivity activity = launch();
		assertTrue(activity.getIsTvDevice());
		RelativeLayout.LayoutParams ad = (RelativeLayout.LayoutParams) activity.findViewById(R.id.ad_container).getLayoutParams();
		// A nonzero rule means the ad strip is pinned to the top of the screen in the TV layout.
		assertNotEquals(0, ad.getRule(RelativeLayout.ALIGN_PARENT_TOP));
	}
}
