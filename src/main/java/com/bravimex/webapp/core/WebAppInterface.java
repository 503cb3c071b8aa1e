/*
 * Connects a web app running in a WebView to native Android features. Page script calls the public
 * @JavascriptInterface methods, and results come back either as return values or as "javascript:"
 * URLs loaded into activity.wvMain. Bridge calls arrive off the UI thread, so every view change,
 * page callback and UI-bound helper call here is posted through activity.runOnUiThread. File calls
 * resolve names inside appFolder through fileInAppFolder. Audio clips are cached under
 * appFolder/audio and played by a looping MediaPlayer, a SoundPool or a throwaway MediaPlayer.
 * Export and import take two steps: exportFile or importFile opens a picker, and onActivityResult
 * finishes the job with completeFileExport (reading tmpExportContent) or completeImport.
 */
package com.bravimex.webapp.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.bravimex.apps.hslib.ApeAppsHighScores;
import com.bravimex.apps.library.ApeAppsPromotion;
import com.bravimex.apps.library.HeliosHelper;
import com.bravimex.apps.library.InterstitialHelper;
import com.bravimex.apps.library.ThemeSetter;
import com.bravimex_apps.apeappsbillinglibrary.PremiumHelper;
import com.github.kevinsawicki.http.HttpRequest;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Acts as its own TextToSpeech.OnInitListener and is passed as the listener when mTts is built;
 * onInit ignores the init status.
 */
public class WebAppInterface implements TextToSpeech.OnInitListener {
    // the main activity this interface belongs to
    WebAppActivity activity;

    /**
     * Views whose background setTheme repaints with a darkened form of the theme color; may be
     * null, which setTheme checks before looping.
     */
    private ArrayList<View> themmableContainers;

    // launch file and working folders
    private File launchFile;
    /**
     * Root of all name-based file calls; starts as the constructor's folder and is replaced when a
     * workspace result arrives in onActivityResult.
     */
    private File appFolder;
    /**
     * Always appFolder/audio; the local cache that loopAudio and playSoundClip check before
     * fetching a clip from its source.
     */
    private File appAudioFolder;

    // various helper blokes
    private InterstitialHelper ih;
    private PremiumHelper ph;
    private ApeAppsPromotion aap;
    /**
     * Stays null unless the ape_apps_scores_id string resource is something other than "0", so
     * every score and achievement method checks it first.
     */
    private ApeAppsHighScores aahs;

    // active theme color
    private String appTheme;

    // for sound clip support
    private SoundPool soundClipPool;
    /**
     * Maps a clip's bare file name to its SoundPool id; entries are only ever added, and a name is
     * found by a linear scan.
     */
    private ArrayList<SoundClipReference> soundClipReferenceArray;
    /**
     * Music stream volume read once in the constructor and passed as both channel volumes to
     * SoundPool.play; it is never refreshed afterwards.
     */
    private float streamVolumeCurrent;
    /**
     * At most one looping player exists; stopLoop releases it and resets this to null before any
     * new loop is built.
     */
    private MediaPlayer loopingMP;

    // tts
    private TextToSpeech mTts;

    // for file import/export/other
    private String tmpPrintContent;
    /**
     * Set by exportFile and consumed later when the save dialog result reaches completeFileExport.
     */
    String tmpExportContent;

    // vibration
    private Vibrator v;

    // shake detection
    private SensorManager mSensorManager;
    /**
     * Previous accelerometer reading; each event is compared against it, and the very first event
     * is compared against zeros.
     */
    private float lastShakeX = 0;
    private float lastShakeY = 0;
    private float lastShakeZ = 0;
    /**
     * Threshold for the scaled shake score computed in mSensorListener; replaced by
     * setSensorActivation.
     */
    private int shakeSensitivity = 3;
    /**
     * Readings are still measured while this is false, so the stored last reading stays current,
     * but no callback is sent to the page.
     */
    private boolean reportingShake = false;

    /**
     * Needs a non-null folder, since the audio subfolder path is built from it at once. The scores
     * helper is created only when a score id is configured. The accelerometer listener is
     * registered here and removed only in onDestroy.
     */
    WebAppInterface(WebAppActivity c, ArrayList<View> containers, File folder, File launcingFile, InterstitialHelper iHelp, PremiumHelper pHelp) {
        this.activity = c;
        this.themmableContainers = containers;
        this.appFolder = folder;
        this.ih = iHelp;
        this.ph = pHelp;

        // Default theme until the page calls setTheme; the file and folder pickers are tinted with
        // this value.
        this.appTheme = "#000000";

        launchFile = launcingFile;

        // mkdirs also creates appFolder itself when it is missing, since it makes any absent
        // parent folders.
        this.appAudioFolder = new File(this.appFolder.getPath() + "/audio" );
        if( appAudioFolder.exists() == false ) {
            appAudioFolder.mkdirs();
        }

        aap = ((WebAppApplication) activity.getApplication()).getApeAppsPromotion();
        mTts = new TextToSpeech(c,this);
        mTts.setLanguage(Locale.US);

        if (activity.getString(R.string.ape_apps_scores_id).contentEquals("0") == false) {
            aahs = new ApeAppsHighScores(activity, aap.getPlatform(), aap.getAppVersion(), activity.getString(R.string.ape_apps_scores_id), activity.getString(R.string.google_play_game_id));
        }

        // The pool plays at most six clips at once on the music stream; clips are added to it
        // lazily by playSoundClip.
        soundClipPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 100);

        soundClipReferenceArray = new ArrayList<SoundClipReference>();

        AudioManager mgr = (AudioManager)c.getSystemService( Context.AUDIO_SERVICE );
        streamVolumeCurrent = mgr.getStreamVolume( AudioManager.STREAM_MUSIC );

        mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) , SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Results are dispatched by request code. The workspace, export and import branches read
     * data.getData() whenever the result is RESULT_OK.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if( requestCode == 9001 ) {
            if( aahs != null ) {
                aahs.activityResult( resultCode );
            }
        }
        // Workspace result: the picked path is stored under custom_app_folder_location in "prefs",
        // both folders are switched and created if absent, and the page gets
        // workspaceChangeCallback(true). Any other result code sends false instead.
        if( requestCode == 9412 ) {
            if (resultCode == Activity.RESULT_OK) {

                Uri uri = data.getData();

                SharedPreferences app_preferences = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = app_preferences.edit();
                editor.putString("custom_app_folder_location", uri.getPath());
                editor.apply();

                // Only the Uri's path component becomes the new folder.
                appFolder = new File(uri.getPath());
                if( appFolder.exists() == false )
                    appFolder.mkdirs();

                appAudioFolder = new File(this.appFolder.getPath() + "/audio" );
                if( appAudioFolder.exists() == false ) {
                    appAudioFolder.mkdirs();
                }

                // loadUrl has to run on the UI thread, so the page callback is posted there.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.wvMain.loadUrl("javascript:workspaceChangeCallback(true);");
                    }
                });

            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.wvMain.loadUrl("javascript:workspaceChangeCallback(false);");
                    }
                });
            }

        }
        // Export result: writes tmpExportContent, which exportFile must already have set, to the
        // chosen path.
        if( requestCode == 9411 ) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data.getData();
                File saveFile = new File( uri.getPath() );
                completeFileExport( saveFile );
            }
        }
        // Import result: reads the chosen file and hands its content to the page.
        if( requestCode == 9413 ) {
            if (resultCode == Activity.RESULT_OK) {
                completeImport( data.getData().getPath() );
            }
        }
    }

    /**
     * Forwarded lifecycle call; does nothing when no score helper exists. onStop below follows the
     * same rule.
     */
    public void onStart() {
        if( aahs != null ) {
            aahs.onStart();
        }
    }

    public void onStop() {
        if( aahs != null ) {
            aahs.onStop();
        }
    }

    /**
     * Teardown runs in this order: speech stops and shuts down, any repeating vibration is
     * cancelled, the shake listener is removed, the loop player is released, and the sound pool is
     * released and nulled. This must therefore be the last call on the object.
     */
    public void onDestroy() {

        if( mTts != null) {
            mTts.stop();
            mTts.shutdown();
        }

        if( v != null ) {
            try {
                v.cancel();
            } catch (Exception vibEx) {

            }
        }

        if( mSensorManager != null ) {
            mSensorManager.unregisterListener(mSensorListener);
        }

        stopLoop();
        soundClipPool.release();
        soundClipPool = null;
    }

    // tts

    @Override
    public void onInit(int status) {

    }

    @android.webkit.JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(activity, toast, Toast.LENGTH_SHORT).show();
    }

    /**
     * Keeps the color for later pickers and repaints the bars and containers on the UI thread. It
     * persists the color under "app_theme" only when it differs from the stored value, so repeated
     * calls with the same color write nothing.
     */
    @android.webkit.JavascriptInterface
    public void setTheme(final String color) {
        this.appTheme = color;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                ThemeSetter.setNavAndStatusBar(activity, color);

                if( themmableContainers != null ) {
                    for (int i=0; i<themmableContainers.size(); i++) {
                        // Containers get ThemeSetter.darkenColor(color), while the status and
                        // navigation bars get the raw color.
                        themmableContainers.get(i).setBackgroundColor(Color.parseColor(ThemeSetter.darkenColor(color)));
                    }
                }
            }
        });

        SharedPreferences app_preferences = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        String appTheme = app_preferences.getString( "app_theme", "#000000" );
        if( !color.contentEquals( appTheme ) ) {
            SharedPreferences.Editor editor = app_preferences.edit();
            editor.putString("app_theme", color );
            editor.apply();
        }
    }

    // files

    @android.webkit.JavascriptInterface
    public String getFileListing() {
        // Returns names joined by "|": files a.txt and b.txt give "a.txt|b.txt", and an empty or
        // unreadable folder gives "". Folders are listed too, including the "audio" cache folder
        // inside appFolder, in whatever order listFiles returns.
        File[] listing = appFolder.listFiles();
        String retArray = "";
        if (listing != null) {
            for (int i = 0; i < listing.length; i++) {
                if( retArray.length() == 0 ) {
                    retArray = listing[i].getName();
                } else {
                    retArray = retArray + "|" + listing[i].getName();
                }
            }
        }
        return retArray;
    }

    /**
     * Returns the canonical file only when it lies under appFolder, else null. With appFolder
     * /x/app, "notes.txt" gives /x/app/notes.txt, while "../y" resolves to /x/y and gives null. A
     * canonicalization failure also gives null.
     */
    private File fileInAppFolder( String name ) {
        try {
            String base = appFolder.getCanonicalPath();
            // The trailing separator stops a sibling such as /x/appOther from passing the prefix
            // test for /x/app. A name resolving to appFolder itself also fails, since its path
            // lacks that separator.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            File target = new File(appFolder + "/" + name).getCanonicalFile();
            if( target.getPath().startsWith( prefix ) )
                return target;
        } catch( IOException ex ) {

        }
        return null;
    }

    /**
     * Returns "" for an empty file and for every failure, including a rejected name or a missing
     * file, so callers can't tell these cases apart.
     */
    @android.webkit.JavascriptInterface
    public String openFile( final String name ) {
        String fileContent = "";
        File saveFile = fileInAppFolder( name );
        if( saveFile == null )
            return fileContent;
        try {
            fileContent = getStringFromFile( saveFile );
        } catch( Exception ex ) {

        }
        return fileContent;
    }

    /**
     * Replaces the whole file with content encoded in the platform default charset. A rejected
     * name or a write failure is only logged, and the page gets no result.
     */
    @android.webkit.JavascriptInterface
    public void saveFile( final String name, final String content ) {
        File saveFile = fileInAppFolder( name );
        if( saveFile == null ) {
            Log.e( activity.getString(R.string.app_name), "File save error!" );
            return;
        }
        try {
            if( !saveFile.exists() )
                saveFile.createNewFile();
            FileOutputStream writer = new FileOutputStream(saveFile);
            writer.write(content.getBytes());
            writer.flush();
            writer.close();
        } catch( Exception ex ) {
            Log.e( activity.getString(R.string.app_name), "File save error!" );
            if( ex.getMessage() != null )
                Log.e( activity.getString(R.string.app_name), ex.getMessage() );
        }
    }

    /**
     * Rejected names are ignored, and the result of delete() is discarded, so a missing file or a
     * non-empty folder goes unreported.
     */
    @android.webkit.JavascriptInterface
    public void deleteFile( final String name ) {
        File file = fileInAppFolder( name );
        if( file != null )
            file.delete();
    }

    /**
     * Reads the whole file as text through convertStreamToString; any error propagates to the
     * caller, which decides whether to swallow it.
     */
    private static String getStringFromFile (File fl) throws Exception {
        FileInputStream fin = new FileInputStream(fl);
        String ret = convertStreamToString(fin);
        //Make sure you close all streams.
        fin.close();
        return ret;
    }

    /**
     * Decodes with the platform default charset and rebuilds the text line by line, adding "\n"
     * after each line. "a\r\nb" becomes "a\nb\n", so line endings are normalised and non-empty
     * input always gains a final newline; empty input gives "".
     */
    private static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }


    // preferences

    @android.webkit.JavascriptInterface
    public String returnVar( String varName ) {
        // Uses the same "prefs" file that holds "app_theme" and "custom_app_folder_location", so
        // page keys share that namespace; an absent key yields null.
        SharedPreferences app_preferences = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return app_preferences.getString( varName, null );
    }

    @android.webkit.JavascriptInterface
    public void saveVar( String varName, String varValue ) {
        SharedPreferences app_preferences = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // apply() writes to disk asynchronously, but a following returnVar in this process already
        // sees the new value.
        SharedPreferences.Editor editor = app_preferences.edit();
        editor.putString(varName, varValue);
        editor.apply();
    }

    // native features

    @android.webkit.JavascriptInterface
    public void navigateExternal( String url ) {
        // Hands the URL to whatever app handles ACTION_VIEW; if none does, startActivity throws
        // ActivityNotFoundException back to the bridge caller.
        Intent internet = new Intent(Intent.ACTION_VIEW, Uri.parse( url ) );
        activity.startActivity( internet );
    }

    @android.webkit.JavascriptInterface
    public String getPlatform() {
        return activity.getString( R.string.current_platform );
    }

    @android.webkit.JavascriptInterface
    public void nativeShare( final String value ) {
        // Opens the system share flow with the app name as subject and value as plain text.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString( R.string.app_name ) );
                sendIntent.putExtra(Intent.EXTRA_TEXT, value);
                sendIntent.setType("text/plain");
                activity.startActivity(sendIntent);
            }
        });

    }

    @android.webkit.JavascriptInterface
    public void vibratePhone( int Milliseconds) {
        try {
            // The Vibrator is kept in v so stopVibration and onDestroy can cancel it. A duration
            // of 0 means continuous: pattern {0, 100, 0} with repeat index 0 loops 100 ms pulses
            // with no gaps until cancelled. Any other value vibrates once for that many
            // milliseconds.
            v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            if (Milliseconds == 0) {
                long[] pattern = {0, 100, 0};
                v.vibrate(pattern, 0);
            } else {
                v.vibrate(Milliseconds);
            }
        } catch(Exception VibTEx ) {

        }
    }

    @android.webkit.JavascriptInterface
    public void stopVibration() {
        try {
            // Before any vibratePhone call v is null; the resulting exception is swallowed, so the
            // call does nothing.
            v.cancel();
        } catch(Exception VibTEx) {

        }
    }

    @android.webkit.JavascriptInterface
    public void saveScreenFromData( String data ) {
        // Decoding and writing run on an AsyncTask, and the page gets no completion callback.
        new saveImageTask().execute( data );
    }

    @android.webkit.JavascriptInterface
    public void doTTS(final String text) {
        try {
            // QUEUE_FLUSH drops any speech still queued or playing, so the newest text always
            // replaces older text.
            mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
        } catch ( Exception ex ) { }
    }

    @android.webkit.JavascriptInterface
    public void submitHighScore( String mode, String score) {
        if( aahs != null ) {
            aahs.submitScore( mode, score );
        }
    }

    @android.webkit.JavascriptInterface
    public void viewHighScores( String mode ) {
        if( aahs != null ) {
            aahs.viewHighScores( mode );
        }
    }

    @android.webkit.JavascriptInterface
    public void submitAchievement( String id, int increment ) {
        if( aahs != null ) {
            aahs.submitAchievement( id, increment );
        }
    }
    @android.webkit.JavascriptInterface
    public void viewAchievements(  ) {
        if( aahs != null ) {
            aahs.viewAchievements();
        }
    }

    @android.webkit.JavascriptInterface
    public void doFinish() {
        Log.d(activity.getString(R.string.app_name), "interface: doFinish()");
        activity.finish();
    }

    @android.webkit.JavascriptInterface
    public void log( String text ) {
        Log.d(activity.getString(R.string.app_name), "interface:" + text );
    }

    @android.webkit.JavascriptInterface
    public void popInterstitial() {
        Log.d(activity.getString(R.string.app_name), "interface: popInterstitial()");
        // The interstitial is shown from the UI thread rather than from the bridge thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ih.showInterstitial();
            }
        });
    }

    // an upgrade is offered only when the user isn't premium and a purchase option is configured for the platform
    @android.webkit.JavascriptInterface
    public boolean checkIfUpgradeAvailable() {
        // On platform "2" with gplay_sub_id and gplay_premium_sku both "0", the result is false
        // even for a non-premium user. With paypal_id "0" it is false on every platform.
        return !ph.getIsPremium()
                && ( !aap.getPlatform().contentEquals("2")
                    || !activity.getString(R.string.gplay_sub_id).contentEquals("0")
                    || !activity.getString(R.string.gplay_premium_sku).contentEquals("0") )
                && ( !aap.getPlatform().contentEquals("3")
                    || !activity.getString(R.string.amazon_premium_sku).contentEquals("0") )
                && !activity.getString(R.string.paypal_id).contentEquals("0");
    }

    @android.webkit.JavascriptInterface
    public void clearSplash() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // GONE hides the splash overlay and also removes it from layout.
                activity.findViewById(R.id.rlSplashScreen).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Decodes a base64 PNG data URL in the background, flattens it onto white, and writes a JPEG
     * in onPostExecute on the UI thread.
     */
    private class saveImageTask extends AsyncTask<String, Void, Bitmap> {

        private String fileData;

        @Override
        protected Bitmap doInBackground(String... params) {

            fileData = params[0];
            // Strips the data-URL header and maps spaces to '+', which belongs to the Base64
            // alphabet while a space does not.
            fileData = fileData.replace( "data:image/png;base64,", "" );
            fileData = fileData.replace( " ", "+" );
            InputStream imageStream = new ByteArrayInputStream(
                    Base64.decode(
                            fileData.getBytes(),
                            Base64.DEFAULT
                    )
            );

            Bitmap decodedBitmap = BitmapFactory.decodeStream(imageStream);

            // JPEG has no alpha channel, so the image is drawn over an opaque white bitmap of the
            // same size and config, and transparent areas come out white.
            Bitmap bmOverlay = Bitmap.createBitmap(decodedBitmap.getWidth(), decodedBitmap.getHeight(), decodedBitmap.getConfig());
            bmOverlay.eraseColor(Color.WHITE);
            Canvas canvas = new Canvas(bmOverlay);
            canvas.drawBitmap(decodedBitmap, 0, 0, null);

            // The decoded source is no longer needed once it has been copied onto the overlay.
            decodedBitmap.recycle();

            return bmOverlay;
        }

        @Override
        protected void onPostExecute( Bitmap result ) {

            if(result != null) {

                // Captures go to Pictures/<app_name>/ on external storage, with the current time
                // in milliseconds in the file name so each capture gets its own file.
                File folder = new File(Environment.getExternalStorageDirectory() + "/Pictures/" + activity.getString(R.string.app_name) + "/");

                if (!folder.exists()) {
                    folder.mkdirs();
                }

                Date date = new Date();
                String timestamp = Long.toString(date.getTime());

                String newFilePath = Environment.getExternalStorageDirectory() + "/Pictures/" + activity.getString(R.string.app_name) + "/" + "capture_" + timestamp + ".jpg";

                FileOutputStream fos = null;

                try {
                    fos = new FileOutputStream(new File(newFilePath));
                    // Quality 100 is the highest JPEG setting; write errors are only printed.
                    result.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    fos.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    // Asks the media scanner to index the new file so gallery apps list it;
                    // failures here are ignored.
                    MediaScannerConnection.scanFile(activity, new String[]{new File(newFilePath).getPath()}, new String[]{"image/jpeg"}, null);
                } catch (Exception ex) {

                }

            }
        }
    }

    /**
     * Takes two parameters, the source URL then the target path. Only an OK response is written,
     * so any other status leaves no file. A transport error deletes the partial file, so a
     * truncated clip is never later found as cached. Always returns null.
     */
    private class AudioDownloadTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String audioFileUrl = params[0];
            String targetFileName = params[1];
            File output = new File(targetFileName);
            try {
                HttpRequest request = HttpRequest.get( audioFileUrl );
                if( request.ok() ) {
                    request.receive( output );
                }
            } catch( HttpRequest.HttpRequestException ex ) {
                output.delete();
            }
            return null;
        }
    }

    @android.webkit.JavascriptInterface
    public void stopLoop() {
        // stop() throws when the player never reached a prepared or started state, so that
        // exception is ignored and release still runs.
        if( this.loopingMP != null ) {
            try {
                this.loopingMP.stop();
            } catch( Exception ex ) {

            }
            this.loopingMP.release();
            this.loopingMP = null;
        }
    }

    @android.webkit.JavascriptInterface
    public void loopAudio( final String audioURL ) {

        // Does nothing unless the activity holds audio focus.
        if( activity.getHadAudioFocus() == false ) return;

        // Only one loop plays at a time: the old player is released before the new one is made.
        stopLoop();

        loopingMP = new MediaPlayer();

        String audioRawName = audioURL;

        // Keeps only the last path segment: "sfx/music/theme.mp3" gives "/theme.mp3" and then
        // "theme.mp3". Clips in different folders with the same file name therefore share one
        // cache entry.
        if( audioURL.contains("/") ) {
            audioRawName = audioURL.substring( audioURL.lastIndexOf("/") ).replace("/","");
        }

        final File soundFile = new File(this.appAudioFolder.getPath() + "/" + audioRawName);

        if( soundFile.exists() == true ) {

            try {
                Log.d("Web App Core", "interface: looping from local!");
                loopingMP.setDataSource(soundFile.getPath());
            } catch( Exception ex ) {

            }

        } else {

            // cache the clip locally for next time, but play it from its source now
            if( activity.getString( R.string.run_from_server ).contentEquals("1") ) {

                // The download runs in the background and may still be writing while this call
                // streams the same clip from audioURL.
                new AudioDownloadTask().execute( audioURL, soundFile.getPath() );

            } else {

                // In package mode audioURL is a path relative to the html5 asset folder, and it is
                // copied into the cache on the calling thread.
                copyAsset( audioURL, soundFile.getPath() );
            }
            try {

                if (activity.getString(R.string.run_from_server).contentEquals("1")) {
                    Log.d("Web App Core", "interface: looping from server!");
                    loopingMP.setDataSource(audioURL);
                } else {
                    Log.d("Web App Core", "interface: looping from package!");
                    // openFd only works for assets stored uncompressed in the APK; any failure
                    // releases the player and nothing plays.
                    AssetFileDescriptor afd = activity.getAssets().openFd("html5/" + audioURL);
                    loopingMP.setDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength() );
                    afd.close();
                }

            } catch( Exception ex ) {
                stopLoop();
                return;
            }

        }

        // Looping is switched on right after start once preparation ends; prepareAsync keeps
        // preparation off the calling thread.
        loopingMP.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                mp.setLooping( true );
            }
        });

        loopingMP.prepareAsync();

    }

    @SuppressWarnings("deprecation")
    @android.webkit.JavascriptInterface
    public void playSoundClip( final String audioURL ) {

        // Silently skipped when the activity lacks audio focus.
        if( activity.getHadAudioFocus() == false ) return;

        String audioRawName = audioURL;

        if( audioURL.contains("/") ) {
            audioRawName = audioURL.substring( audioURL.lastIndexOf("/") ).replace("/","");
        }

        // clips already loaded into the sound pool play straight from it
        for( SoundClipReference r : soundClipReferenceArray ) {
            if( r.soundName.contentEquals( audioRawName ) ) {
                Log.d("Web App Core", "interface: playing sound effect!");
                // Plays at priority 1, with loop count 0 (no repeat) and normal rate 1.0.
                soundClipPool.play(r.soundPoolId, streamVolumeCurrent, streamVolumeCurrent, 1, 0, 1.0f);
                return;
            }
        }

        // Each clip moves through three stages. A call with no cached file caches it and plays it
        // from the source. A later call that finds the cached file loads it into soundClipPool and
        // plays it once through this temporary player. After that, calls play straight from the
        // pool.
        MediaPlayer tmpPlayer = new MediaPlayer();

        final File soundFile = new File(this.appAudioFolder.getPath() + "/" + audioRawName);

        if( soundFile.exists() == true ) {
            // load returns an id at once while decoding continues in the background, so this first
            // play goes through the temporary player. The reference is recorded immediately so the
            // next call uses the pool.
            int newSoundId = soundClipPool.load( soundFile.getPath(), 1 );
            SoundClipReference nR = new SoundClipReference();
            nR.soundName = audioRawName;
            nR.soundPoolId = newSoundId;
            soundClipReferenceArray.add( nR );

            try {
                Log.d("Web App Core", "interface: playing temp effect from local!");
                tmpPlayer.setDataSource(soundFile.getPath());
            } catch( Exception ex ) {

            }

        } else {

            if( activity.getString(R.string.run_from_server).contentEquals("1" ) ) {
                new AudioDownloadTask().execute( audioURL, soundFile.getPath() );
            } else {
                copyAsset( audioURL, soundFile.getPath() );
            }

            try {

                if (activity.getString(R.string.run_from_server).contentEquals("1")) {
                    Log.d("Web App Core", "interface: playing temp effect from server!");
                    tmpPlayer.setDataSource(audioURL);
                } else {
                    Log.d("Web App Core", "interface: playing temp effect from package!");
                    AssetFileDescriptor afd = activity.getAssets().openFd("html5/" + audioURL);
                    tmpPlayer.setDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength() );
                    afd.close();
                }

            } catch( Exception ex ) {
                // Released here because this player never starts, so its completion listener would
                // never fire.
                tmpPlayer.release();
                return;
            }

        }

        tmpPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });

        // Each temporary player releases itself when playback ends, so no reference to it is kept
        // anywhere.
        tmpPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
            public void onCompletion(MediaPlayer mp){
                mp.release();
            }
        });

        tmpPlayer.prepareAsync();

    }

    /**
     * Pairs a clip's bare file name with the id returned by soundClipPool.load.
     */
    private class SoundClipReference {
        public String soundName;
        public int soundPoolId;
    }

    @android.webkit.JavascriptInterface
    public void trackEvent( String cat, String act, String lab, boolean isGlobal ) {
        activity.trackEvent( cat, act, lab, isGlobal );
    }

    @android.webkit.JavascriptInterface
    public boolean getIsTvDevice() {
        return activity.getIsTvDevice();
    }

    @android.webkit.JavascriptInterface
    public String getPackageString( String name ) {
        String packageName = activity.getPackageName();
        // Looks up a string resource by name at run time; an unknown name gives id 0, and
        // getString then throws Resources.NotFoundException to the caller.
        int resId = activity.getResources().getIdentifier(name, "string", packageName);
        return activity.getString( resId );
    }

    @android.webkit.JavascriptInterface
    public String getWebAppId(  ) {
        return activity.getString(R.string.web_app_server_id);
    }

    @android.webkit.JavascriptInterface
    public String getAppVersion(  ) {
        return activity.getAppVersion();
    }

    @android.webkit.JavascriptInterface
    public String getShareUrl(  ) {
        return activity.getShareURL();
    }

    @android.webkit.JavascriptInterface
    public boolean getHidesMenu() {
        Resources res = activity.getResources();
        String usesToolbar = res.getString(R.string.use_toolbar);
        // A use_toolbar value of "1" forces true whatever native_hide_menu says.
        return ( usesToolbar.contentEquals("1") ) ? true : res.getBoolean(R.bool.native_hide_menu);
    }

    @android.webkit.JavascriptInterface
    public boolean getUsesToolbar() {
        Resources res = activity.getResources();
        return res.getString(R.string.use_toolbar).contentEquals("1");
    }

    @android.webkit.JavascriptInterface
    public boolean getAllowInlineMenu() {
        Resources res = activity.getResources();
        return res.getString(R.string.allow_inline_menu).contentEquals("1");
    }

    @android.webkit.JavascriptInterface
    public void goPremium( ) {
        ph.removeAds();
    }

    /**
     * Copies html5/<sourceFileName> from the APK assets to destinationPath on the calling thread;
     * failures are logged, not thrown.
     */
    private void copyAsset( String sourceFileName, String destinationPath ) {
        AssetManager assetManager = activity.getAssets();

        String filename = "html5/" + sourceFileName;

        try {
            InputStream in = assetManager.open(filename);
            OutputStream out = new FileOutputStream(destinationPath);

            copyFile(in, out);
            in.close();
            out.flush();
            out.close();

        } catch(IOException e) {
            Log.e("Web App Core", "Failed to copy asset file: " + filename, e);
        }

    }

    /**
     * Streams in 1 KB chunks until read returns -1; closing both streams is left to the caller.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    @android.webkit.JavascriptInterface
    public void printDocument( final String html ) {

        // Printing needs API 19 (KitKat); older devices get a toast instead.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ) {
            showToast("Unable to print!");
            return;
        }

        // Kept in a field so the UI-thread runnable below can read it.
        this.tmpPrintContent = html;

        activity.runOnUiThread(new Runnable() {
            public void run() {

                // A fresh off-screen WebView renders the HTML, and the print job is created only
                // in onPageFinished, so the adapter sees the loaded page.
                WebView webView = new WebView( activity );

                webView.setWebViewClient(new WebViewClient() {
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Returning false keeps any navigation inside this WebView instead of
                        // handing it to another app.
                        return false;
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        createWebPrintJob(view);
                    }
                });

                webView.loadDataWithBaseURL(null, tmpPrintContent, "text/HTML", "UTF-8", null);

            }
        });
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void createWebPrintJob(WebView webView) {

        PrintManager printManager = (PrintManager) activity
                .getSystemService(Context.PRINT_SERVICE);

        // The adapter comes from the WebView that finished loading; the job is named "<app_name>
        // Document" and uses default print attributes.
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();

        String jobName = activity.getString(R.string.app_name) + " Document";

        printManager.print(jobName, printAdapter,
                new PrintAttributes.Builder().build());
    }

    @android.webkit.JavascriptInterface
    public void moveWorkspace() {
        // Opens the folder picker tinted with appTheme when HeliosHelper reports it installed;
        // otherwise shows its install prompt labelled "Move Workspace".
        if( HeliosHelper.isHeliosInstalled( activity ) ) {
            HeliosHelper.launchFolderPicker( activity, appTheme );
        } else {
            HeliosHelper.nagForHelios(activity, aap.getPlatform(), activity.getString(R.string.app_name), "Move Workspace", null);
        }
    }

    @android.webkit.JavascriptInterface
    public void copyText( final String text ) {

        // Replaces the primary clip with plain text labelled with the app name.
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(activity.getString(R.string.app_name), text);
        clipboard.setPrimaryClip(clip);

    }

    @android.webkit.JavascriptInterface
    public void sendFile( String fileName ) {

        File fileToSend = fileInAppFolder( fileName );
        String mimeType = "text/plain";

        if( fileToSend != null && fileToSend.exists() ) {

            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType(mimeType);
            i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileToSend));
            i.putExtra(Intent.EXTRA_SUBJECT, fileName);
            activity.startActivity(Intent.createChooser(i, "Send File"));

        } else {

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.wvMain.loadUrl("javascript:showAlert(\"Unable to share this file!  You might need to save your changes first.\");");
                }
            });

        }

    }

    @android.webkit.JavascriptInterface
    public void exportFile( final String filename, String content ) {

        // Content waits in tmpExportContent until the save dialog returns; another exportFile
        // before then replaces it.
        if( HeliosHelper.isHeliosInstalled( activity ) ) {

            tmpExportContent = content;
            HeliosHelper.launchSaveAsDialog( activity, filename, appTheme, null );

        } else {

            HeliosHelper.nagForHelios(activity, aap.getPlatform(), activity.getString(R.string.app_name), "Export File", null);

        }

    }

    /**
     * Overwrites the chosen file with tmpExportContent in the default charset and reports the
     * outcome as a toast. A null tmpExportContent throws inside the try, so the failure toast is
     * shown.
     */
    private void completeFileExport( File file ) {

        try {

            if( !file.exists() ) {
                file.createNewFile();
            }

            FileOutputStream writer = new FileOutputStream( file );
            writer.write(tmpExportContent.getBytes());
            writer.flush();
            writer.close();

            showToast("File saved to: " + file.getPath());

        } catch( Exception ex ) {

            showToast("Unable to save file!");

        }
    }

    @android.webkit.JavascriptInterface
    public void importFile( String type ) {

        if( HeliosHelper.isHeliosInstalled( activity ) ) {
            // The picker is limited to the single type given, wrapped in a one-element list.
            ArrayList<String> typeArray = new ArrayList<String>();
            typeArray.add( type );
            HeliosHelper.launchFilePicker( activity, appTheme, typeArray );
        } else {
            HeliosHelper.nagForHelios(activity, aap.getPlatform(), activity.getString(R.string.app_name), "Import File", null);
        }

    }

    private void completeImport( final String path ) {

        Log.d("Web App Core", "attempting to import: " + path);

        final File importFile = new File( path );

        // Backslashes are doubled first, so the backslashes added later for quotes and newlines
        // are not doubled again. A line reading it's c:\x becomes it\'s c:\\x\n.
        try {

            // escaped so both values fit inside single-quoted javascript strings
            final String cleanedContent = getStringFromFile( importFile ).replace("\\","\\\\").replace("'","\\'").replace("\n","\\n");
            // The name gets the same backslash and quote escaping but no newline handling.
            final String cleanedName = importFile.getName().replace("\\","\\\\").replace("'","\\'");

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    try {

                        // The page receives the file as importComplete(name, content).
                        activity.wvMain.loadUrl("javascript:importComplete('" + cleanedName + "','" + cleanedContent + "');");

                    } catch (Exception ex) {
                        if (ex.getMessage() != null)
                            Log.e("Web App Core", "importing content: " + ex.getMessage());
                    }

                }

            });

        } catch (Exception ex) {
            if (ex.getMessage() != null)
                Log.e("Web App Core", "importing content: " + ex.getMessage());
        }

    }

    /**
     * Scores each accelerometer reading by how far it moved from the previous one. When reporting
     * is on and the score passes the threshold, it calls the page's sakeEventCallback() on the UI
     * thread.
     */
    private final SensorEventListener mSensorListener = new SensorEventListener() {

        public void onSensorChanged(SensorEvent se) {
            float x = se.values[0];
            float y = se.values[1];
            float z = se.values[2];

            // Takes one gravity off z when its magnitude exceeds it, so a z reading of 12.0
            // becomes about 2.19.
            if (z > SensorManager.GRAVITY_EARTH)
                z -= SensorManager.GRAVITY_EARTH;

            if (z < -SensorManager.GRAVITY_EARTH)
                z += SensorManager.GRAVITY_EARTH;

            float ax = Math.abs(lastShakeX - x);
            float ay = Math.abs(lastShakeY - y);
            float az = Math.abs(lastShakeZ - z);

            // The summed change is rounded, scaled by a tenth and rounded again. Changes of 20, 15
            // and 12.3 sum to 47.3, which rounds to 47, and 4.7 rounds to 5, above the default
            // sensitivity of 3. Any sum below 34.5 scores at most 3 and never triggers at that
            // default.
            float delta = Math.round(ax + ay + az);
            delta = Math.round(0.1 * delta);

            // Stored even when reporting is off, so the first reported event after activation
            // compares against a recent reading.
            lastShakeX = x;
            lastShakeY = y;
            lastShakeZ = z;

            if( reportingShake && delta > shakeSensitivity ) {

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.wvMain.loadUrl("javascript:sakeEventCallback();");
                    }
                });

            }

        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    };

    @android.webkit.JavascriptInterface
    public void setSensorActivation(boolean active, int sensitivity) {

        // Sensitivity is the score a reading must exceed, so higher values need harder shakes; 0
        // fires on any score of 1 or more.
        reportingShake = active;
        shakeSensitivity = sensitivity;

    }

    @android.webkit.JavascriptInterface
    public void clearOutLaunchFile() {
        // Clears the launch file here and in the activity, after which the launch-file calls
        // report none.
        launchFile = null;
        activity.clearLaunchFile();
    }

    @android.webkit.JavascriptInterface
    public boolean doesLaunchFileExist() {
        // Checks only that a launch file was set, not that it is on disk, unlike openLaunchFile
        // and getLaunchFileName, which also check exists().
        boolean exists = false;
        if ( launchFile != null ) {
            Log.d("Web App Core", "Returning launch file exists!");
            exists = true;
        } else {
            Log.d("Web App Core", "Returning launch file DOES NOT exist!");
        }
        return exists;
    }

    @android.webkit.JavascriptInterface
    public String openLaunchFile() {
        // Returns "" when no launch file is set, when the file is gone, or when reading fails.
        String content = "";
        if ( launchFile != null && launchFile.exists() ) {
            try {
                content = getStringFromFile(launchFile);
            } catch( Exception ex ) {

            }
        }

        return content;
    }

    @android.webkit.JavascriptInterface
    public String getLaunchFileName() {
        String name = "";
        if ( launchFile != null && launchFile.exists() ) {
            Log.d("Web App Core", "Returning launch file name: " + launchFile.getName());
            name = launchFile.getName();
        }

        return name;
    }

    @android.webkit.JavascriptInterface
    public void saveLaunchFile( String content ) {
        // Writes only to a launch file that still exists. Unlike saveFile it never creates the
        // file, and it does not go through fileInAppFolder.
        if ( launchFile != null && launchFile.exists() ) {
            try {
                FileOutputStream writer = new FileOutputStream( launchFile );
                writer.write(content.getBytes());
                writer.flush();
                writer.close();
            } catch( Exception ex ) {
                Log.e( activity.getString(R.string.app_name), "File save error!" );
                if( ex.getMessage() != null )
                    Log.e( activity.getString(R.string.app_name), ex.getMessage() );
            }
        }
    }

}
