/*
 * Tests the app's purchase, interstitial, high score, achievement and file manager calls by what
 * the user and the page see: toasts, dialogs, logged events, result requests and JavaScript
 * callbacks. The file manager tests register a package so the app finds a picker. They then answer
 * its result requests through the shadow activity, as a picker would.
 */
package com.bravimex.webapp.core;

import static com.bravimex.webapp.core.StartTest.bridge;
import static com.bravimex.webapp.core.StartTest.launch;
import static com.bravimex.webapp.core.StartTest.page;
import static com.bravimex.webapp.core.StartTest.read;
import static com.bravimex.webapp.core.StartTest.workspace;
import static com.bravimex.webapp.core.StartTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.RelativeLayout;

import com.bravimex_apps.apeappsbillinglibrary.PremiumHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class StandInJobsTest {

	/**
	 * Fails unless the newest alert dialog is showing, then returns its message text.
	 */
	private static String dialogText() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void completedPurchaseThanksRemovesTheBannerAndTellsThePage() {
		WebAppActivity activity = launch();
		WebAppInterface b = bridge(activity);
		RelativeLayout ads = activity.findViewById(R.id.ad_container);
		assertEquals(View.VISIBLE, ads.getVisibility());
		// At launch a single banner view sits in the ad container.
		assertEquals(1, ads.getChildCount());
		assertTrue(b.checkIfUpgradeAvailable());

		b.goPremium();
		// goPremium on its own changes nothing the test can see except a toast, and the upgrade
		// stays on offer.
		assertEquals("Purchase unavailable", ShadowToast.getTextOfLatestToast());
		assertTrue(b.checkIfUpgradeAvailable());

		// A successful result for PremiumHelper.PURCHASE_REQUEST removes the banner view, hides
		// the container, tells the page and withdraws the upgrade offer.
		activity.onActivityResult(PremiumHelper.PURCHASE_REQUEST, Activity.RESULT_OK, new Intent());
		assertEquals("Thank you for your support!", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, ads.getVisibility());
		assertEquals(0, ads.getChildCount());
		assertEquals("javascript:finalizePremiumAndRemoveBannerAds()", page(activity));
		assertFalse(b.checkIfUpgradeAvailable());
	}

	@Test
	public void upgradeIsOfferedWhereTheStoreHasAProduct() {
		Context context = RuntimeEnvironment.getApplication();
		PackageManager pm = context.getPackageManager();
		// The package recorded as the app's installer decides which store's product the app looks
		// for.
		pm.setInstallerPackageName(context.getPackageName(), "com.android.vending");
		assertTrue(bridge(launch()).checkIfUpgradeAvailable());
		// no Amazon product is configured
		pm.setInstallerPackageName(context.getPackageName(), "com.amazon.venezia");
		// With the other installer no upgrade is offered.
		assertFalse(bridge(launch()).checkIfUpgradeAvailable());
	}

	@Test
	public void interstitialShowsItsPlaceholder() {
		bridge(launch()).popInterstitial();
		assertEquals("Ad placeholder", dialogText());
	}

	@Test
	public void highScoresAndAchievementsAreSubmittedAndShown() {
		ActivityController<WebAppActivity> controller = StartTest.start(StartTest.launcher());
		WebAppActivity activity = controller.get();
		WebAppInterface b = bridge(activity);
		b.submitHighScore("easy", "100");
		b.submitHighScore("easy", "250");
		b.submitHighScore("hard", "5");
		b.viewHighScores("easy");
		// Scores are kept per board and listed highest first with numbers: "easy" shows 250 then
		// 100 and leaves out the "hard" score.
		assertEquals("1. 250\n2. 100", dialogText());
		b.submitAchievement("first-win", 2);
		b.submitAchievement("first-win", 1);
		b.viewAchievements();
		// Submissions for one achievement add up, so 2 and then 1 give 3.
		assertEquals("first-win: 3", dialogText());

		// The result code reaches the score log as -1, which is the value of RESULT_OK.
		activity.onActivityResult(9001, Activity.RESULT_OK, null);
		controller.pause().stop();
		List<String> scoreServer = ShadowLog.getLogsForTag("ApeAppsHighScores").stream().map(l -> l.msg).collect(Collectors.toList());
		// The score log holds the start, the activity result and the stop in the order the
		// lifecycle calls came.
		assertEquals(Arrays.asList("started", "sign-in result -1", "stopped"), scoreServer);
	}

	private static void installFileManager() {
		// Registers an installed package under this name, which the app treats as its file
		// manager.
		PackageInfo helios = new PackageInfo();
		helios.packageName = "com.bravimex.helios";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(helios);
	}

	private static Intent chosen(File file) {
		// The result intent a picker returns, carrying only the chosen file's URI as its data.
		return new Intent().setData(Uri.fromFile(file));
	}

	@Test
	public void workspaceMovesToTheChosenFolderAndStaysThere() {
		installFileManager();
		WebAppActivity activity = launch();
		WebAppInterface b = bridge(activity);
		ShadowActivity shadow = shadowOf(activity);
		b.moveWorkspace();
		ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
		// moveWorkspace asks for a folder with request code 9412.
		assertEquals(9412, picker.requestCode);
		shadow.receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
		// A cancelled pick leaves the workspace where it was and tells the page false.
		assertEquals("javascript:workspaceChangeCallback(false);", page(activity));

		File moved = new File(workspace().getParentFile(), "Moved");
		b.moveWorkspace();
		// Picking the Moved folder makes it the workspace and creates its audio folder.
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, chosen(moved));
		assertEquals("javascript:workspaceChangeCallback(true);", page(activity));
		b.saveFile("here.txt", "x");
		assertTrue(new File(moved, "here.txt").exists());
		assertTrue(new File(moved, "audio").isDirectory());

		// A new launch keeps using Moved and creates its cache folder there as well, so the choice
		// is stored across starts.
		WebAppInterface next = bridge(launch());
		assertTrue(new File(moved, "cache").isDirectory());
		assertEquals("x\n", next.openFile("here.txt"));
	}

	@Test
	public void exportAndImportGoThroughTheFileManager() throws Exception {
		installFileManager();
		WebAppActivity activity = launch();
		WebAppInterface b = bridge(activity);
		ShadowActivity shadow = shadowOf(activity);

		b.exportFile("report.txt", "exported text");
		ShadowActivity.IntentForResult saveAs = shadow.getNextStartedActivityForResult();
		// exportFile passes the suggested name to the picker in a "filename" extra, under request
		// code 9411.
		assertEquals(9411, saveAs.requestCode);
		assertEquals("report.txt", saveAs.intent.getStringExtra("filename"));
		File target = new File(workspace().getParentFile(), "report.txt");
		shadow.receiveResult(saveAs.intent, Activity.RESULT_OK, chosen(target));
		// The text is written to the chosen file exactly as given, and the toast names its path.
		assertEquals("exported text", read(target));
		assertEquals("File saved to: " + target.getPath(), ShadowToast.getTextOfLatestToast());

		File source = new File(workspace().getParentFile(), "it's.txt");
		write(source, "a 'quoted' C:\\path");
		// importFile uses request code 9413; the argument isn't checked here.
		b.importFile("txt");
		ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
		assertEquals(9413, picker.requestCode);
		shadow.receiveResult(picker.intent, Activity.RESULT_OK, chosen(source));
		// The name and the text go into a JavaScript call in single quotes: each ' becomes \',
		// each backslash becomes \\, and the text gains a trailing newline written as \n, so
		// "it's.txt" arrives as 'it\'s.txt'.
		assertEquals("javascript:importComplete('it\\'s.txt','a \\'quoted\\' C:\\\\path\\n');", page(activity));
	}

	@Test
	public void withoutTheFileManagerTheUserIsToldItIsNeeded() {
		WebAppActivity activity = launch();
		WebAppInterface b = bridge(activity);
		b.moveWorkspace();
		assertTrue(dialogText().startsWith("Move Workspace needs"));
		b.exportFile("report.txt", "text");
		assertTrue(dialogText().startsWith("Export File needs"));
		b.importFile("txt");
		assertTrue(dialogText().startsWith("Import File needs"));
		// None of the three calls started a picker.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}
}
