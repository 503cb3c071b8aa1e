/*
 * Prints how the app was started, the page it loaded, its workspace folder and its launch file
 * name, then prints the page again after resume.
 */
package com.bravimex.webapp.core;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;

/**
 * The README's start command (left out of the test run): Robolectric starts the app from its launcher intent,
 * or with -Dlaunch.file=PATH as the app that opens that file, and this prints what the app loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// An empty property keeps the launcher intent.
		String file = System.getProperty("launch.file", "");
		if (!file.isEmpty()) {
			intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(file)), "text/plain");
			// Setting the package keeps the intent aimed at this app rather than at any text
			// viewer.
			intent.setPackage(context.getPackageName());
		}
		// create() alone, so the first print shows what onCreate loaded before resume changes it.
		ActivityController<WebAppActivity> controller = Robolectric.buildActivity(WebAppActivity.class, intent).create();
		WebAppActivity activity = controller.get();
		System.out.println("Started by: " + intent);
		System.out.println("Page loaded: " + shadowOf(activity.wvMain).getLastLoadedUrl());
		// appFolder is private and has no getter, so reflection reads it.
		Field appFolder = WebAppActivity.class.getDeclaredField("appFolder");
		appFolder.setAccessible(true);
		System.out.println("Workspace folder: " + appFolder.get(activity));
		WebAppInterface bridge = (WebAppInterface) shadowOf(activity.wvMain).getJavascriptInterface("Android");
		System.out.println("Launch file: " + bridge.getLaunchFileName());
		// resume loads its own call into the page, which the last print shows.
		controller.start().resume();
		System.out.println("After resume: " + shadowOf(activity.wvMain).getLastLoadedUrl());
	}
}
