// Stand-in for the maker's file-manager app (Helios) and its helper library (not served anywhere): the pickers
// start that app for a result, with the request codes that WebAppInterface.onActivityResult reads; the app answers
// with the chosen folder or file as the result's data. Without it, the user is told that it is needed.
package com.bravimex.apps.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.ArrayList;

public class HeliosHelper {
	public static final String HELIOS_PACKAGE = "com.bravimex.helios";
	public static final int FOLDER_PICKER = 9412;
	public static final int SAVE_AS = 9411;
	public static final int FILE_PICKER = 9413;

	public static boolean isHeliosInstalled(Activity activity) {
		try {
			activity.getPackageManager().getPackageInfo(HELIOS_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private static Intent heliosIntent(String action, String theme) {
		Intent intent = new Intent(HELIOS_PACKAGE + "." + action);
		intent.setPackage(HELIOS_PACKAGE);
		intent.putExtra("theme", theme);
		return intent;
	}

	public static void launchFolderPicker(Activity activity, String theme) {
		activity.startActivityForResult(heliosIntent("PICK_FOLDER", theme), FOLDER_PICKER);
	}

	public static void launchSaveAsDialog(Activity activity, String fileName, String theme, String startFolder) {
		Intent intent = heliosIntent("SAVE_AS", theme);
		intent.putExtra("filename", fileName);
		intent.putExtra("folder", startFolder);
		activity.startActivityForResult(intent, SAVE_AS);
	}

	public static void launchFilePicker(Activity activity, String theme, ArrayList<String> types) {
		Intent intent = heliosIntent("PICK_FILE", theme);
		intent.putStringArrayListExtra("types", types);
		activity.startActivityForResult(intent, FILE_PICKER);
	}

	public static void nagForHelios(final Activity activity, final String platform, String appName, String action, DialogInterface.OnClickListener onDecline) {
		new AlertDialog.Builder(activity)
				.setTitle(appName)
				.setMessage(action + " needs the Helios file manager. Get it now?")
				.setPositiveButton("Get Helios", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String store = platform.equals("3") ? "amzn://apps/android?p=" : "market://details?id=";
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(store + HELIOS_PACKAGE)));
					}
				})
				.setNegativeButton("Not now", onDecline)
				.show();
	}
}
