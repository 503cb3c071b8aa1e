/*
 * Drives the object the page reaches as Android through its calls in a started app, and checks the
 * effects outside the page: files on external storage, started intents, window colours, the
 * clipboard, toasts, logs and the print manager. Most tests start the app with the StartTest
 * helpers, call one bridge method, then read back the state that call should change. Two shadow
 * classes replace WebView page loading and PrintManager.print, and only the print test uses them.
 */
package com.bravimex.webapp.core;

import static com.bravimex.webapp.core.StartTest.bridge;
import static com.bravimex.webapp.core.StartTest.launch;
import static com.bravimex.webapp.core.StartTest.page;
import static com.bravimex.webapp.core.StartTest.read;
import static com.bravimex.webapp.core.StartTest.start;
import static com.bravimex.webapp.core.StartTest.workspace;
import static com.bravimex.webapp.core.StartTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Base64;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

	/**
	 * Builds the intent a file viewer would send, a file URI typed text/plain, which the app takes
	 * as its launch file.
	 */
	private static Intent open(File file) {
		return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/plain");
	}

	@Test
	public void givenFileIsOpenedSavedAndCleared() throws Exception {
		// The file sits directly in external storage, outside the workspace folder.
		File file = new File(Environment.getExternalStorageDirectory(), "note.txt");
		write(file, "hello");
		WebAppInterface b = bridge(start(open(file)).get());
		assertTrue(b.doesLaunchFileExist());
		assertEquals("note.txt", b.getLaunchFileName());
		// Reading gives back the text with a newline after its last line, so "hello" becomes
		// "hello\n", while saving writes the text exactly, as the later read of "changed" shows.
		assertEquals("hello\n", b.openLaunchFile());
		b.saveLaunchFile("changed");
		assertEquals("changed", read(file));
		// After clearing, the bridge reports no launch file, and reading yields an empty string
		// rather than failing.
		b.clearOutLaunchFile();
		assertFalse(b.doesLaunchFileExist());
		assertEquals("", b.openLaunchFile());

		// A URI naming a file that doesn't exist still starts the app; the name comes back empty
		// and the file reports as absent.
		WebAppInterface missing = bridge(start(open(new File(file.getParent(), "gone.txt"))).get());
		assertFalse(missing.doesLaunchFileExist());
		assertEquals("", missing.getLaunchFileName());
	}

	@Test
	public void workspaceFilesAreSavedListedOpenedAndDeleted() {
		WebAppInterface b = bridge(launch());
		b.saveFile("list.txt", "one\ntwo");
		assertTrue(new File(workspace(), "list.txt").isFile());
		// The listing is one string with names separated by "|", which split needs escaped because
		// it takes a regex.
		assertTrue(Arrays.asList(b.getFileListing().split("\\|")).contains("list.txt"));
		assertEquals("one\ntwo\n", b.openFile("list.txt"));
		b.deleteFile("list.txt");
		assertFalse(Arrays.asList(b.getFileListing().split("\\|")).contains("list.txt"));
		// Opening a deleted name gives an empty string, the same as any missing file.
		assertEquals("", b.openFile("list.txt"));
	}

	@Test
	public void namesThatLeaveTheWorkspaceAreRefused() throws Exception {
		WebAppActivity activity = launch();
		WebAppInterface b = bridge(activity);
		// secret.txt lives in the workspace's parent, one ".." away from any workspace name.
		File outside = new File(workspace().getParentFile(), "secret.txt");
		write(outside, "secret");
		assertEquals("", b.openFile("../secret.txt"));
		b.deleteFile("../secret.txt");
		assertTrue(outside.exists());
		b.saveFile("../planted.txt", "x");
		assertFalse(new File(workspace().getParentFile(), "planted.txt").exists());
		// a sibling folder whose name starts with the workspace's is outside too
		File sibling = new File(workspace().getPath() + " Old");
		sibling.mkdirs();
		// This path leads into "Web App Old" beside the workspace; a plain string prefix test
		// would accept it, so the refusal shows that names are compared as folders.
		b.saveFile("../Web App Old/planted.txt", "x");
		assertFalse(new File(sibling, "planted.txt").exists());
		// sendFile on an outside name starts no intent and instead loads a showAlert call into the
		// page.
		b.sendFile("../secret.txt");
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(page(activity).startsWith("javascript:showAlert("));
		// a name inside the folder that only passes through a sub folder stays allowed
		b.saveFile("cache/../kept.txt", "kept");
		// The name resolves to kept.txt at the workspace root, so reading it by the short name
		// finds the same file.
		assertEquals("kept\n", b.openFile("kept.txt"));
	}

	@Test
	public void storedValuesComeBack() {
		WebAppInterface b = bridge(launch());
		b.saveVar("level", "7");
		assertEquals("7", b.returnVar("level"));
		// A key that was never stored comes back null, not as an empty string.
		assertNull(b.returnVar("never-saved"));
	}

	@Test
	public void themeColoursTheBarsAndAdsAndIsKeptForTheNextStart() {
		WebAppActivity activity = launch();
		bridge(activity).setTheme("#336699");
		// The bars and the ad strip take a darker shade in which each channel of #336699 is
		// multiplied by 0.8 and rounded down: 0x33=51 gives 40=0x28, 0x66=102 gives 81=0x51, and
		// 0x99=153 gives 122=0x7a.
		int darkened = Color.parseColor("#28517a");
		assertEquals(darkened, activity.getWindow().getStatusBarColor());
		assertEquals(darkened, activity.getWindow().getNavigationBarColor());
		assertEquals(darkened, ((ColorDrawable) activity.findViewById(R.id.ad_container).getBackground()).getColor());

		// A second launch with no setTheme call shows the same shade, so the colour is stored
		// across starts.
		WebAppActivity next = launch();
		assertEquals(darkened, next.getWindow().getStatusBarColor());
		assertEquals(darkened, ((ColorDrawable) next.findViewById(R.id.ad_container).getBackground()).getColor());
	}

	@Test
	public void shareAndHandOffStartTheirIntents() throws Exception {
		WebAppActivity activity = launch();
		WebAppInterface b = bridge(activity);
		b.nativeShare("look at this");
		// getNextStartedActivity pops started intents one at a time, so each check below reads the
		// intent made by the call just before it.
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("look at this", share.getStringExtra(Intent.EXTRA_TEXT));

		b.saveFile("notes.txt", "n");
		b.sendFile("notes.txt");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// sendFile starts a chooser whose EXTRA_INTENT holds the ACTION_SEND, with the workspace
		// file's URI as its stream.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(new File(workspace(), "notes.txt")), send.getParcelableExtra(Intent.EXTRA_STREAM));
		b.sendFile("missing.txt");
		// A name with no file behind it produces this exact alert text and no intent.
		assertEquals("javascript:showAlert(\"Unable to share this file!  You might need to save your changes first.\");", page(activity));

		b.navigateExternal("https://example.org/help");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.org/help", view.getDataString());

		b.copyText("copied");
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("copied", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void screenshotDataBecomesAJpegInPictures() throws Exception {
		// Only the left 16 by 16 half is painted red; the right half keeps the fully transparent
		// pixels a new ARGB_8888 bitmap starts with.
		Bitmap shot = Bitmap.createBitmap(32, 16, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 16; x++) {
			for (int y = 0; y < 16; y++) {
				shot.setPixel(x, y, Color.RED);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		shot.compress(Bitmap.CompressFormat.PNG, 100, png);
		WebAppInterface b = bridge(launch());
		// The save runs as an AsyncTask; running its background work inline and then idling the
		// main looper finishes it before the checks.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The call takes a whole data URL, with its prefix, in the form this line builds it.
		b.saveScreenFromData("data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.DEFAULT));
		shadowOf(Looper.getMainLooper()).idle();

		// The JPEG goes to a Web App folder under Pictures in external storage and is the only
		// file there.
		File[] saved = new File(Environment.getExternalStorageDirectory(), "Pictures/Web App").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().matches("capture_\\d+\\.jpg"));
		byte[] bytes = Files.readAllBytes(saved[0].toPath());
		Bitmap jpeg = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		assertEquals(32, jpeg.getWidth());
		// Pixel (4,8) lies in the red half; the loose bounds allow for the lossy colours of JPEG.
		assertTrue(Color.red(jpeg.getPixel(4, 8)) > 200 && Color.green(jpeg.getPixel(4, 8)) < 60);
		// transparent parts turn white
		assertTrue(Color.green(jpeg.getPixel(28, 8)) > 200 && Color.blue(jpeg.getPixel(28, 8)) > 200);
	}

	// Robolectric has no print service and its web views load no page: these let the page load finish and
	// record the print job that the app hands to the print manager
	@Implements(WebView.class)
	public static class PageLoadingWebView extends ShadowWebView {
		/**
		 * Fires the success callbacks before recording the load, so the app's page-finished code
		 * runs for HTML loaded from a string.
		 */
		@Implementation
		protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
			performSuccessfulPageLoadClientCallbacks();
			super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		}
	}

	@Implements(PrintManager.class)
	public static class RecordingPrintManager {
		/**
		 * Static so the test can read what the shadow recorded; it keeps its contents between
		 * tests, which is why the print test clears it first.
		 */
		static final List<String> jobs = new ArrayList<>();

		@Implementation
		protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
			jobs.add(printJobName);
			return null;
		}
	}

	@Test
	@Config(shadows = {PageLoadingWebView.class, RecordingPrintManager.class})
	public void printDocumentStartsANamedPrintJob() {
		// Clears any names left by an earlier print test.
		RecordingPrintManager.jobs.clear();
		bridge(launch()).printDocument("<h1>Report</h1>");
		// Runs any work the print call posted to the main thread before the recorded names are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		// The HTML itself isn't checked; exactly one job, with this fixed name, must reach the
		// print manager.
		assertEquals(Arrays.asList("Web App Document"), RecordingPrintManager.jobs);
	}

	@Test
	public void appFactsAndSmallCalls() {
		WebAppActivity activity = launch();
		WebAppInterface b = bridge(activity);
		assertEquals("android", b.getPlatform());
		// getPackageString reads the app's string resource of the given name.
		assertEquals("Web App", b.getPackageString("app_name"));
		// These values come from the app's default resources; the mcc999 test below shows the
		// three flags switched on.
		assertEquals("0", b.getWebAppId());
		assertEquals("1.0", b.getAppVersion());
		assertEquals("https://play.google.com/store/apps/details?id=com.bravimex.webapp.core", b.getShareUrl());
		assertFalse(b.getIsTvDevice());
		assertFalse(b.getHidesMenu());
		assertFalse(b.getUsesToolbar());
		assertFalse(b.getAllowInlineMenu());
		b.showToast("saved");
		assertEquals("saved", ShadowToast.getTextOfLatestToast());
		b.log("from page");
		// The bridge's log call writes under the Web App tag and puts "interface:" before the
		// page's text.
		assertTrue(ShadowLog.getLogsForTag("Web App").stream().anyMatch(l -> l.msg.equals("interface:from page")));
		b.trackEvent("Game", "Won", "Level 1", false);
		// trackEvent reaches the analytics helper, which logs the category, action and label
		// joined by " / ".
		assertTrue(ShadowLog.getLogsForTag("AnalyticsHelper").stream().anyMatch(l -> l.msg.contains("Game / Won / Level 1")));
		b.doFinish();
		assertTrue(activity.isFinishing());
	}

	@Test
	@Config(qualifiers = "mcc999")
	public void toolbarSettingHidesTheMenu() {
		// Under the mcc999 qualifier the app's resources turn on the toolbar, and the hidden menu
		// and inline menu flags read true along with it.
		WebAppInterface b = bridge(launch());
		assertTrue(b.getUsesToolbar());
		assertTrue(b.getHidesMenu());
		assertTrue(b.getAllowInlineMenu());
	}
}
