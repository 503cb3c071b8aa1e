// Stand-in for the maker's game-score server and its library (not served anywhere): submitted scores (per mode)
// and achievement increments are kept in memory, and the view calls show them in a dialog.
package com.bravimex.apps.hslib;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ApeAppsHighScores {
	private static final String TAG = "ApeAppsHighScores";
	private final Activity activity;
	private final Map<String, List<String>> scores = new LinkedHashMap<String, List<String>>();
	private final Map<String, Integer> achievements = new LinkedHashMap<String, Integer>();

	public ApeAppsHighScores(Activity activity, String platform, String appVersion, String scoresId, String gameId) {
		this.activity = activity;
	}

	public void onStart() {
		Log.d(TAG, "started");
	}

	public void onStop() {
		Log.d(TAG, "stopped");
	}

	public void activityResult(int resultCode) {
		Log.d(TAG, "sign-in result " + resultCode);
	}

	public void submitScore(String mode, String score) {
		List<String> list = scores.get(mode);
		if (list == null) {
			list = new ArrayList<String>();
			scores.put(mode, list);
		}
		list.add(score);
		list.sort((a, b) -> Double.compare(Double.parseDouble(b), Double.parseDouble(a)));
	}

	public void submitAchievement(String id, int increment) {
		Integer total = achievements.get(id);
		achievements.put(id, (total == null ? 0 : total) + increment);
	}

	public void viewHighScores(String mode) {
		StringBuilder text = new StringBuilder();
		List<String> list = scores.get(mode);
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				text.append(i + 1).append(". ").append(list.get(i)).append("\n");
			}
		}
		show("High Scores: " + mode, text.length() == 0 ? "No scores yet" : text.toString().trim());
	}

	public void viewAchievements() {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, Integer> a : achievements.entrySet()) {
			text.append(a.getKey()).append(": ").append(a.getValue()).append("\n");
		}
		show("Achievements", text.length() == 0 ? "No achievements yet" : text.toString().trim());
	}

	private void show(String title, String text) {
		new AlertDialog.Builder(activity).setTitle(title).setMessage(text).setPositiveButton("OK", null).show();
	}
}
