/*
 * Runs the app's main translation screen. Text that is typed, pasted, spoken or read from a
 * cropped photo lands in the input field. A background TranslateTask fetches the translation over
 * HTTP, parses the JSON reply into the result field and writes the pair to the database, and the
 * favorite button writes the pair again with a different type. Swapping the two configured
 * languages also swaps the texts and re-decides whether the camera button for image text
 * recognition is offered; that recognition uses the Play Services recognizer for on-device
 * languages and OcrEngine with tessdata files, which a polling thread downloads through
 * DownloadManager, for the rest. The language pair and both texts live in SharedPreferences so
 * onCreate and onResume can restore them, and the banner setup moves the layout rules around
 * whichever ad view and feature card are showing.
 */
package com.ixlatra.urduchinesetranslator;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.ixlatra.urduchinesetranslator.callback.DoneListener;
import com.ixlatra.urduchinesetranslator.database.Phrase;
import com.ixlatra.urduchinesetranslator.database.TranslatorDatabase;
import com.ixlatra.urduchinesetranslator.util.AdManager;
import com.ixlatra.urduchinesetranslator.util.SpeechManager;
import com.ixlatra.urduchinesetranslator.util.TextUtils2;
import com.ixlatra.urduchinesetranslator.ocr.OcrEngine;
import com.startapp.sdk.ads.banner.Banner;
import com.startapp.sdk.ads.banner.BannerListener;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class MainActivity extends BaseActivity{
    /**
     * System clipboard service, assigned in onCreate after the text watchers are attached. The
     * paste button reads every item of its primary clip, and the empty-input watcher and the
     * eraser use it to decide whether the paste button should reappear, checking it for null
     * first.
     */
    ClipboardManager clipboard;

    /**
     * Hides the feature card, detaches it from the parent bottom and re-anchors the main content
     * above the banner that AdManager selected. Before setupAds has created adManager the ABOVE
     * rule is only removed, which lets the content reach down to the parent bottom. The method
     * does nothing when the layout has no card. onCreate, onResume and the card's close button all
     * call it, so it must tolerate running more than once.
     */
    private void hideNewFeatureCard()
    {
        if(newFeatureCard != null)
        {
            newFeatureCard.setVisibility(View.GONE);
            RelativeLayout.LayoutParams newCardLayoutParams = (RelativeLayout.LayoutParams)newFeatureCard.getLayoutParams();
            newCardLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mainContent.getLayoutParams();
            // ABOVE is removed before it is added again, so the content keeps a single vertical
            // anchor rather than two conflicting ones.
            layoutParams.removeRule(RelativeLayout.ABOVE);
            if(adManager != null)
            {
                if(adManager.isAdMob())
                {
                    layoutParams.addRule(RelativeLayout.ABOVE, R.id.admobAdView);
                }
                else
                {
                    layoutParams.addRule(RelativeLayout.ABOVE, R.id.startappAdView);
                }
            }
        }
    }
    /**
     * Progress update that the download thread posts through uiHandler, one instance per poll. It
     * holds the activity weakly so queued posts do not keep a finished activity alive, and run
     * skips the update once the activity has been collected.
     */
    private static class ProgressUpdater implements Runnable
    {
        private WeakReference<MainActivity> activityRef;
        /**
         * Whole percentage computed by the poller as bytes downloaded times 100 divided by the
         * total size.
         */
        private int progress;

        public ProgressUpdater(MainActivity activity, int progress)
        {
            this.activityRef = new WeakReference<MainActivity>(activity);
            this.progress = progress;
        }

        @Override
        public void run() {
            MainActivity activity = this.activityRef.get();
            // onDestroy drops the dialog while the download thread may still post.
            if(activity != null && activity.progressDialog != null)
            {
                activity.progressDialog.setProgress(this.progress);
            }
        }
    }
    /**
     * Reads text from a cropped image off the main thread. onPreExecute shows a cancelable
     * spinner, doInBackground decodes the bitmap and reads it with either the Play Services
     * recognizer or OcrEngine, and onPostExecute closes the spinner and fills the input field or
     * shows a not-recognized toast. onActivityResult starts it once cropping succeeds, and onStop
     * cancels it.
     */
    class ImageRecognitionTask extends AsyncTask<Uri, String, String> {
        /**
         * Spinner belonging to this task, separate from the activity's download dialog; created in
         * onPreExecute and dropped in onPostExecute.
         */
        ProgressDialog progressDialog;
        WeakReference<MainActivity> activityRef;

        public ImageRecognitionTask(MainActivity activity)
        {
            this.activityRef = new WeakReference<MainActivity>(activity);
        }
        @Override
        protected String doInBackground(Uri... params) {
            // Only the first URI is read; the single caller in onActivityResult passes exactly
            // one.
            Uri imageUri = params[0];
            MainActivity activity = this.activityRef.get();
            Bitmap bitmap;
            if(activity == null || this.isCancelled())
            {
                return "";
            }
            try {
                // Decodes the full image through the content resolver. An IOException from here or
                // from the branches below lands in the empty catch, and the task returns an empty
                // string, which onPostExecute reports as not recognized.
                bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), imageUri);
                // Languages in ocrSupportedCodes use the Play Services recognizer. Any other
                // from-language is handed to OcrEngine, provided the engine object exists.
                if(activity.isOnDeviceOcrSupported() && bitmap != null) {
                    com.google.android.gms.vision.Frame.Builder frameBuilder = new com.google.android.gms.vision.Frame.Builder();
                    frameBuilder.setBitmap(bitmap);
                    com.google.android.gms.vision.Frame frame = frameBuilder.build();
                    SparseArray<com.google.android.gms.vision.text.TextBlock> recognizedWordSparseArray = activity.textRecognizer.detect(frame);
                    StringBuilder builder = new StringBuilder();
                    // Blocks are taken in key order and concatenated with nothing between them.
                    // For example, blocks "Hello" and "World" give "HelloWorld".
                    for(int i = 0; i < recognizedWordSparseArray.size(); ++i){
                        builder.append(recognizedWordSparseArray.get(recognizedWordSparseArray.keyAt(i)).getValue());
                    }
                    return builder.toString();
                }
                else if(bitmap != null && activity.ocrDataManager != null){
                    return activity.ocrDataManager.recognizeText(bitmap);
                }
            } catch (IOException e) {

            }
            // The empty string is the one "nothing found" value. It covers a missing activity,
            // cancellation, a null bitmap, a read error, and the case where no engine branch
            // applied.
            return "";
        }

        @Override
        protected void onPostExecute(final String result) {
            final MainActivity activity = this.activityRef.get();
            if(activity == null || this.isCancelled())
            {
                return;
            }
            this.progressDialog.dismiss();
            this.progressDialog = null;
            // onPostExecute already runs on the main thread, so runOnUiThread runs this at once.
            // setInputText then posts the actual text change to the input view.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(!"".equals(result))
                    {
                        // setInputText raises suppressTranslate, so the input watcher keeps the
                        // current result instead of blanking it for this change; recognized text
                        // is not translated automatically.
                        activity.setInputText(result);
                    }
                    else {
                        Toast.makeText(activity, getString(R.string.not_recognized_text), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        @Override
        protected void onPreExecute() {
            final MainActivity activity = this.activityRef.get();
            if(activity == null || this.isCancelled())
            {
                return;
            }
            // A fresh dialog is made for each run. If the user cancels it, the listener below
            // calls clear on OcrEngine when OcrEngine is the engine in use, and then cancels the
            // task so that onPostExecute is not reached.
            this.progressDialog = new ProgressDialog(activity);
            this.progressDialog.setMessage("Please wait...");
            this.progressDialog.setIndeterminate(false);
            this.progressDialog.setMax(100);
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progressDialog.setCancelable(true);
            this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Same branch test as doInBackground: only the OcrEngine path gets clear(),
                    // while a Play Services detect call is left to finish on its own.
                    if(!activity.isOnDeviceOcrSupported()) {
                        if (activity.ocrDataManager != null)
                            activity.ocrDataManager.clear();
                    }

                    ImageRecognitionTask.this.cancel(true);
                }
            });
            this.progressDialog.show();
        }
    }
    /**
     * Loads OcrEngine data for one language off the main thread and shows the camera button only
     * if loading succeeds. onPreExecute runs inside executeOnExecutor on the caller's thread, so
     * ocrReady is cleared and the button hidden before any loading starts. doInBackground then
     * sets ocrReady from the outcome of init, and onPostExecute shows or hides the button to
     * match. refreshCameraButton and swapLanguages start it when OcrEngine reports data for the
     * from-language.
     */
    class LanguageDataTask extends AsyncTask<String, Void, Boolean> {
        WeakReference<MainActivity> activityRef;
        public LanguageDataTask(MainActivity activity)
        {
            this.activityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String fromLanguage = params[0];
            MainActivity activity = this.activityRef.get();
            if(activity == null || this.isCancelled())
            {
                return false;
            }
            try {
                // Any exception from init counts as failure, which leaves ocrReady false and the
                // camera button hidden.
                activity.ocrDataManager.init(fromLanguage);
                activity.ocrReady = true;
            } catch (Exception e) {
                activity.ocrReady = false;
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            MainActivity activity = this.activityRef.get();
            if(activity == null || this.isCancelled())
            {
                return;
            }
            // The result mirrors ocrReady as set in doInBackground: true shows the camera, and
            // false keeps it hidden.
            if(result)
            {
                activity.cameraButton.setVisibility(View.VISIBLE);
            }
            else {
                activity.cameraButton.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onPreExecute() {
            MainActivity activity = this.activityRef.get();
            if(activity == null || this.isCancelled())
            {
                return;
            }
            activity.ocrReady = false;
            activity.cameraButton.setVisibility(View.GONE);
        }
    }
    /**
     * Fetches one translation and applies it. The params are text, from-code and to-code, in that
     * order. onPreExecute shows the spinner and disables the translate and swap controls.
     * doInBackground sends a GET and stores the raw body in result. onPostExecute re-enables the
     * controls, parses the JSON and updates the result field, the result buttons and the database.
     */
    private class TranslateTask extends AsyncTask<String, String, Void> {

        /**
         * Set only when the connection succeeds. If it stays null, the read block below throws
         * into its empty catch, leaving result empty.
         */
        InputStream inputStream = null;

        /**
         * Raw response body with a newline after every line. It is empty when the request or the
         * read fails, which makes the JSONArray parse in onPostExecute throw, so nothing changes
         * apart from the controls being re-enabled.
         */
        String result = "";
        String fromLanguage;
        String toLanguage;
        String inputStr;

        WeakReference<MainActivity> activityRef;
        public TranslateTask(MainActivity activity)
        {
            this.activityRef = new WeakReference<MainActivity>(activity);
        }
        @Override
        protected Void doInBackground(String... params) {
            inputStr = params[0];
            fromLanguage = params[1];
            toLanguage = params[2];
            MainActivity activity = activityRef.get();
            if(activity == null || this.isCancelled())
            {
                return null;
            }
            try {
                // Any {1} and {2} in the template are replaced by the from-code and to-code, and
                // the text is appended last, URL-encoded as UTF-8. For example, the input "a b&c"
                // is appended as "a+b%26c".
                String baseUrl = TranslationUrls.baseUrl;
                baseUrl = baseUrl.replace("{1}", params[1]);
                baseUrl = baseUrl.replace("{2}", params[2]);
                URL url = new URL(baseUrl + URLEncoder.encode(params[0], "UTF-8"));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                connection.setRequestMethod("GET");
                connection.setDoInput(true);
                // The connect wait and each read wait are capped at 10 * 1000 ms; a timeout goes
                // to the empty catch, just like any other connection error.
                connection.setConnectTimeout(10 * 1000);
                connection.setReadTimeout(10 * 1000);
                connection.connect();
                inputStream = connection.getInputStream();
            }
            catch (Exception ex)
            {

            }
            try{
                // readLine strips the line terminators, so the loop adds "\n" back after each
                // line. A JSON body keeps its meaning either way.
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"), 8);
                StringBuilder sb = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }

                inputStream.close();
                result = sb.toString();
            }
            catch (Exception ex)
            {

            }
            return null;
        }
        @Override
        protected void onPreExecute()
        {
            MainActivity activity = activityRef.get();
            if(activity == null || this.isCancelled())
            {
                return;
            }

            // These three controls are restored in onPostExecute, or in onStop when that method
            // cancels the task before it finishes.
            activity.progressBar.setVisibility(View.VISIBLE);
            activity.resultImage.setEnabled(false);
            activity.rotateButton.setEnabled(false);
        }
        @Override
        protected void onPostExecute(Void v)
        {
            final MainActivity activity = activityRef.get();
            if(activity == null || this.isCancelled())
            {
                return;
            }

            // The controls are re-enabled before parsing starts, so a JSONException below cannot
            // leave them disabled.
            activity.progressBar.setVisibility(View.GONE);
            activity.resultImage.setEnabled(true);
            activity.rotateButton.setEnabled(true);
            try
            {
                // The first element of the top-level array is expected to be an array of segments,
                // each of which begins with a translated piece. For example, [[["Hello
                // ","x"],["world","y"]]] gives "Hello world". A top level of any other shape
                // throws a JSONException, and the whole result is dropped.
                JSONArray jsonArray = new JSONArray(result).getJSONArray(0);
                StringBuilder translatedResult = new StringBuilder();
                for(int i = 0; i < jsonArray.length(); ++i)
                {
                    // An empty-string element ends the segment list early. Any other non-array
                    // element makes getJSONArray throw, which also drops the whole result.
                    if("".equals(jsonArray.get(i)))
                    {
                        break;
                    }
                    JSONArray resultArray = jsonArray.getJSONArray(i);
                    // A segment is skipped when its first entry is empty or is the text "null",
                    // which is how a JSON null comes back from getString here.
                    if(!"".contentEquals(resultArray.getString(0)) && !"null".contentEquals(resultArray.getString(0)))
                    {
                        translatedResult.append(resultArray.getString(0));
                    }
                }

                String pronunciation = "";
                try {
                    // The pronunciation comes only from the fourth entry of the second segment. A
                    // missing index or a type mismatch leaves it empty without affecting the
                    // translation.
                    JSONArray pronunciationSegment = jsonArray.getJSONArray(1);
                    if (pronunciationSegment.length() > 3 && !"".contentEquals(pronunciationSegment.getString(3)) && !"null".contentEquals(pronunciationSegment.getString(3))) {
                        pronunciation = pronunciationSegment.getString(3);
                    }
                }
                catch(Exception ex){

                }

                // The copy, share and favorite buttons appear only for non-blank text. The speak
                // button also needs the TTS engine for the activity's current toLanguage to exist
                // and to report that language available; when it does not, the button's visibility
                // is left unchanged.
                if(!"".equals(translatedResult.toString().trim()))
                {
                    activity.copyButton.setVisibility(View.VISIBLE);
                    activity.shareButton.setVisibility(View.VISIBLE);
                    activity.favoriteButton.setVisibility(View.VISIBLE);

                    if(activity.toLanguage.equals(activity.firstLanguageCode) && SpeechManager.hasFirstTts() && SpeechManager.getInstance().isFirstLanguageAvailable())
                    {
                        activity.speakResultButton.setVisibility(View.VISIBLE);
                    }
                    else if (!activity.toLanguage.equals(activity.firstLanguageCode) && SpeechManager.hasSecondTts() && SpeechManager.getInstance().isSecondLanguageAvailable()) {
                        activity.speakResultButton.setVisibility(View.VISIBLE);
                    }
                }

                // The result text and a database row of type 1 are written whenever parsing
                // succeeds, including when the translation is blank. The row holds this task's own
                // input, codes and pronunciation, stamped with the current time.
                if(activity != null && !this.isCancelled())
                {
                    activity.setResultText(translatedResult.toString());
                    activity.translationDatabase.insertHistory(
                            inputStr,
                            translatedResult.toString(),
                            pronunciation,
                            fromLanguage,
                            toLanguage,
                            System.currentTimeMillis(),
                            1
                    );
                }
            }catch(JSONException ex)
            {

            }
        }
    }

    /**
     * Only one of the two banners stays active; setupAds picks it, hides the other, and onDestroy
     * detaches whichever is set.
     */
    private Banner startAppBanner;
    private AdView admobBanner;
    MenuAdapter menuAdapter;

    private EditText inputEdit;
    private EditText resultEdit;

    private ImageView pasteButton;
    private ImageView voiceButton;
    private ImageView speakInputButton;
    private ImageView eraserButton;
    private ImageView copyButton;
    private ImageView shareButton;
    private ImageView speakResultButton;
    private ImageView resultImage;
    private ImageView favoriteButton;
    private ImageView favoriteOpenImage;
    private ImageView cameraButton;
    private ImageView rotateButton;

    private TextView firstLanguageText;
    private TextView secondLanguageText;

    /**
     * Output URI handed to the camera app. createCameraIntent or the pre-M branch of launchCamera
     * sets it, and the camera result in onActivityResult crops from it.
     */
    private Uri imageUri;

    private SharedPreferences preferences;

    private TranslatorDatabase translationDatabase;

    /**
     * Holds only the most recent translation task. Starting another replaces the reference without
     * cancelling the earlier one, and onStop cancels only the one referenced here.
     */
    private TranslateTask translateTask;

    private ProgressBar progressBar;

    private LanguageDataTask languageDataTask;
    private ImageRecognitionTask imageRecognitionTask;

    /**
     * OcrEngine for languages outside ocrSupportedCodes. It is created in onCreate before
     * ensureTessDataDirectory asks it for its directory, and released in onDestroy.
     */
    private OcrEngine ocrDataManager;
    /**
     * Parallel resource arrays: one index in tessdataLanguageCodes, tessdataLanguageUris and
     * tessdataFileNames describes one language. Each URI entry and each file-name entry is a
     * comma-separated list in which the nth URL is saved under the nth file name.
     */
    private String[] tessdataFileNames;
    private String[] tessdataLanguageCodes;
    private String[] tessdataLanguageUris;
    /**
     * Codes that the Play Services recognizer handles, matched exactly by isOnDeviceOcrSupported.
     */
    private String[] ocrSupportedCodes;
    private DownloadManager downloadManager;
    /**
     * Download state shared by the confirm handler, the polling thread and the cancel listener.
     * downloadIds holds one id per data file, downloadIndex the position of the file in progress,
     * and downloadCount the number of files for the language.
     */
    private long[] downloadIds;
    /**
     * Filled in onCreate from entries of the form name,code, where the same index pairs a display
     * name with its code. The download flow uses the name for titles.
     */
    private String[] googleLanguageNames;
    private String[] googleLanguageCodes;
    private int downloadIndex = 0;
    private int downloadCount = 0;
    /**
     * The download dialog is made once in onCreate and reused for every file of every download.
     * onDestroy cancels it and sets it to null only while it is showing.
     */
    private ProgressDialog progressDialog;
    /**
     * Created while the activity is constructed on the main thread, so it posts to the main
     * looper; the polling thread sends ProgressUpdater instances through it.
     */
    private Handler uiHandler = new Handler();
    /**
     * True once images can be read for the current from-language. It is set directly for on-device
     * languages, and by LanguageDataTask or a finished download for OcrEngine languages. The input
     * watcher and the eraser read it to decide whether to bring the camera button back.
     */
    private boolean ocrReady = false;

    /**
     * Built by showLowStorageWarning near the end of onCreate and used by ImageRecognitionTask for
     * on-device languages.
     */
    com.google.android.gms.vision.text.TextRecognizer textRecognizer;

    FrameLayout mainContent;

    private AdManager adManager = null;

    private AppPreferences appPreferences;

    private DrawerLayout drawerLayout;


    /**
     * Page opened by startVoiceInput when no speech recognizer activity is installed.
     */
    private static String voiceSearchUrl = "https://market.android.com/details?id=com.google.android.voicesearch";

    /**
     * Current source and target codes. onCreate sets them from instance state, then falls back to
     * the defaults, then applies preferences and finally intent extras, each later source
     * overriding the earlier one.
     */
    private String fromLanguage = "";
    private String toLanguage = "";

    private RelativeLayout newFeatureLayout;

    /**
     * Read from string resources in onCreate. Most branches compare fromLanguage with
     * firstLanguageCode and treat every other value as the second language.
     */
    private String firstLanguageCode = "";
    private String secondLanguageCode = "";

    private TextView lessonFeatureDesc;
    private ImageView newFeatureIcon;

    private Button newFeatureCloseButton;
    private Button newFeatureLearnMoreButton;
    private CardView newFeatureCard;

    /**
     * Loaded once and started on the feature icon only while the feature card is visible.
     */
    private Animation blinkAnimation;

    @Override
    public void onBackPressed(){
        super.onBackPressed();

    }
    // Builds the on-device text recognizer and warns when its data cannot be stored
    @SuppressLint("InlinedApi")
    private void showLowStorageWarning()
    {
        // The recognizer object is kept even when it is not operational. In that case the check
        // below only decides whether to show the storage toast.
        textRecognizer = new com.google.android.gms.vision.text.TextRecognizer.Builder(getApplicationContext()).build();
        // registerReceiver with a null receiver returns the current sticky storage-low broadcast
        // if there is one, so a non-null value means storage is low right now; without it no
        // message is shown.
        if (!textRecognizer.isOperational()) {
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            boolean hasLowStorage = registerReceiver(null, lowstorageFilter) != null;

            if (hasLowStorage) {
                Toast.makeText(this, R.string.low_storage_error, Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Decides the camera button for the from-language in four tiers. On-device languages show it
     * and set ocrReady at once. Languages with OcrEngine data start LanguageDataTask, whose
     * onPreExecute hides the button again until loading succeeds. A tessdata language without data
     * shows it only if ocrReady is already true and otherwise leaves its visibility as it is. Any
     * other language hides it. swapLanguages repeats this logic inline.
     */
    private void refreshCameraButton()
    {
        if(isOnDeviceOcrSupported())
        {
            this.cameraButton.setVisibility(View.VISIBLE);
            this.ocrReady = true;
        }
        else if(this.ocrDataManager.isDataAvailable(this.fromLanguage))
        {
            this.cameraButton.setVisibility(View.VISIBLE);
            this.languageDataTask = new LanguageDataTask(this);
            this.languageDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.fromLanguage);
        }
        else if(isTessdataLanguage(this.fromLanguage))
        {
            if(this.ocrReady)
            {
                this.cameraButton.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            this.cameraButton.setVisibility(View.GONE);
        }
    }
    /**
     * Starts both TTS engines through SpeechManager. The two listeners refresh the speak buttons
     * whenever SpeechManager calls them back.
     */
    private void initializeTts() {
        SpeechManager.getInstance().init(this.getApplicationContext(), null, null, this.firstTtsListener, this.secondTtsListener);
    }


    /**
     * Looks the code up in tessdataLanguageCodes, first bare and then with a country suffix. The
     * suffix is the second language's country code when the field fromLanguage equals the second
     * language id, and the first's otherwise, so it follows the field rather than the parameter.
     * For example, with "xx" absent from the list and country "YY", the lookup tries "xx-YY".
     */
    private boolean isTessdataLanguage(String fromCode) {
        String countryCode = this.getString(R.string.first_country_code);
        if(this.fromLanguage.equals(this.getSecondLanguageId(this)))
        {
            countryCode = this.getString(R.string.second_country_code);
        }
        int index = 0;
        if(Arrays.asList(this.tessdataLanguageCodes).indexOf(fromCode) != -1)
        {
            index = Arrays.asList(this.tessdataLanguageCodes).indexOf(fromCode);
        }
        else{
            index = Arrays.asList(this.tessdataLanguageCodes).indexOf(fromCode + "-" + countryCode);
        }
        if(index != -1)
        {
            return true;
        }
        return false;
    }
    /**
     * Offers camera or gallery as the image source. Each choice checks its runtime permission and
     * requests it with code 8 or 9 when missing; after a grant, onRequestPermissionsResult opens
     * the source without repeating the Play Services check below. When the permission is held, a
     * non-zero Play Services status shows showPlayServicesError instead of opening anything.
     */
    private void showImageSourceDialog()
    {
        final CharSequence[] options = {
                getResources().getString(R.string.from_camera),
                getResources().getString(R.string.from_gallery)
        };
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(getResources().getString(R.string.app_name)).setIcon(R.drawable.app_icon);
        alertBuilder.setItems(options, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
                // Options are matched by their displayed text, not by the position in which they
                // appear.
                if(options[which].equals(getResources().getString(R.string.from_camera))){
                    if (hasPermission(MainActivity.this, Manifest.permission.CAMERA)) {
                        if(com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext()) != 0){
                            showPlayServicesError();
                        }
                        else {
                            launchCamera();
                        }
                    }
                    else {
                        requestPermission(MainActivity.this, Manifest.permission.CAMERA, 8);
                    }
                }
                else if(options[which].equals(getResources().getString(R.string.from_gallery))) {
                    if (hasPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        if(com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext()) != 0) {
                            showPlayServicesError();
                        } else {
                            openGallery();
                        }
                    } else {
                        requestPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 9);
                    }
                }
            }
        });
        alertBuilder.create().show();
    }
    private String getFirstLanguageId(Context context) {
        return context.getResources().getString(R.string.first_language_id);
    }
    private String getSecondLanguageId(Context context){
        return context.getResources().getString(R.string.second_language_id);
    }
    /**
     * Both listeners run the same full refresh, so whichever engine reports last determines the
     * final button states.
     */
    private DoneListener firstTtsListener = new DoneListener() {
        @Override
        public void onDone() {
            updateSpeakButtons();
        }
    };
    private DoneListener secondTtsListener = new DoneListener() {
        @Override
        public void onDone() {
            updateSpeakButtons();
        }
    };
    /**
     * Starts the system speech recognizer for the from-language with a tag built as code_country,
     * using the first country code when fromLanguage is the first language and the second one
     * otherwise. The recognized text returns through onActivityResult under request code 100.
     */
    private void startVoiceInput(){
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        if(this.fromLanguage.equals(this.firstLanguageCode)){
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, this.fromLanguage + "_" + this.getResources().getString(R.string.first_country_code));
        }
        else{
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, this.fromLanguage + "_" + this.getResources().getString(R.string.second_country_code));
        }
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                getString(R.string.speak_now));
        // Without a recognizer activity a short toast is shown and the voice search page is
        // opened; a failure to open it is ignored.
        try{
            startActivityForResult(intent, 100);
        }
        catch (ActivityNotFoundException ex){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.device_not_support_tts), Toast.LENGTH_SHORT).show();
            try {
                Intent voiceSearchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(voiceSearchUrl));
                startActivity(voiceSearchIntent);
            }
            catch (Exception ex2){

            }
        }
    }
    /**
     * Persists only the language pair, using apply so the write happens in the background.
     * onCreate reads these keys after the instance state, so they take priority over it.
     */
    private void savePreferences(){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("FROM_LANGUAGE", fromLanguage);
        editor.putString("TO_LANGUAGE", toLanguage);
        editor.apply();
    }
    /**
     * Posted to the input view so it can be called from any thread and runs after the current
     * message. suppressTranslate is raised just before setText, because the input watcher runs
     * synchronously inside setText and clears the flag at its end.
     */
    private void setInputText(final String text){
        inputEdit.post(new Runnable() {
            @Override
            public void run() {
                suppressTranslate = true;
                inputEdit.setText(text);
                updateInputSpeakButton();
            }
        });
    }
    /**
     * One-shot flag consumed by the input watcher's next afterTextChanged, which then keeps the
     * current result.
     */
    private boolean suppressTranslate = false;
    /**
     * Posted like setInputText. setText fires the result watcher, which saves the new text, and
     * then the speak button is refreshed. showResultButtons only ever shows buttons, so clearing
     * the text through here does not hide the copy, share or favorite buttons.
     */
    private void setResultText(final String text){
        resultEdit.post(new Runnable() {
            @Override
            public void run() {
                resultEdit.setText(text);
                updateResultSpeakButton();
                showResultButtons();
            }
        });
    }

    /**
     * Does nothing when no view has focus, because the window token is taken from the focused
     * view.
     */
    private void hideKeyboard(){
        if ( getCurrentFocus()!= null){
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }
    /**
     * Lets AdManager pick one banner network and fits the layout around it. On the AdMob path the
     * StartApp view is removed and the feature card pinned to the bottom until an ad loads; on
     * load the card moves above the ad, and on failure it returns to the bottom. On the StartApp
     * path the AdMob view is hidden and the main content anchored above the card or the banner,
     * and every receive or failure re-applies that anchoring. It must run after the views are
     * found in onCreate, because it reads newFeatureCard and, on the StartApp path, finds
     * mainContent again.
     */
    private void setupAds()
    {
        adManager = new AdManager(this);
        if(adManager.isAdMob())
        {
            admobBanner = findViewById(R.id.admobAdView);
            admobBanner.loadAd(adManager.getAdRequest());
            startAppBanner = findViewById(R.id.startappAdView);
            startAppBanner.setVisibility(View.GONE);
            RelativeLayout mainLayout = findViewById(R.id.main_layout);
            if(mainLayout != null)
            {
                if(startAppBanner != null)
                {
                    // Removing the view from its parent also frees the space it would take; later
                    // removeView calls on it find no child and do nothing.
                    mainLayout.removeView(startAppBanner);
                }
            }
            if(newFeatureCard != null)
            {
                RelativeLayout.LayoutParams newCardLayoutParams = (RelativeLayout.LayoutParams)newFeatureCard.getLayoutParams();
                newCardLayoutParams.removeRule(RelativeLayout.ABOVE);
                newCardLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
            // Card moves in these callbacks only while the feature is still enabled; otherwise the
            // card's rules are left alone.
            admobBanner.setAdListener(new com.google.android.gms.ads.AdListener(){
                @Override
                public void onAdLoaded(){
                    admobBanner.setVisibility(View.VISIBLE);
                    if(appPreferences.isShowNewFeature())
                    {
                        if(newFeatureCard != null){
                            RelativeLayout.LayoutParams newCardLayoutParams = (RelativeLayout.LayoutParams)newFeatureCard.getLayoutParams();
                            newCardLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            newCardLayoutParams.addRule(RelativeLayout.ABOVE, R.id.admobAdView);
                        }
                    }
                }
                @Override
                public void onAdFailedToLoad(LoadAdError errorCode)   {
                    admobBanner.setVisibility(View.GONE);
                    if(appPreferences.isShowNewFeature())
                    {
                        if(newFeatureCard != null){
                            RelativeLayout.LayoutParams newCardLayoutParams = (RelativeLayout.LayoutParams)newFeatureCard.getLayoutParams();
                            newCardLayoutParams.removeRule(RelativeLayout.ABOVE);
                            newCardLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        }
                    }
                }
            });
        }
        else {
            admobBanner = findViewById(R.id.admobAdView);
            admobBanner.setVisibility(View.GONE);
            startAppBanner = findViewById(R.id.startappAdView);
            mainContent = findViewById(R.id.main_content);
            // Content sits above the card while the card is wanted, and above the StartApp banner
            // otherwise.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mainContent.getLayoutParams();
            layoutParams.removeRule(RelativeLayout.ABOVE);
            if(appPreferences.isShowNewFeature() && newFeatureCard != null)
            {
                layoutParams.addRule(RelativeLayout.ABOVE, R.id.cv_new_feature);
            }
            else{
                layoutParams.addRule(RelativeLayout.ABOVE, R.id.startappAdView);
            }
            startAppBanner.setBannerListener(new BannerListener() {
                @Override
                public void onReceiveAd(View view) {
                    startAppBanner.showBanner();
                    startAppBanner.setVisibility(View.VISIBLE);
                    if(appPreferences.isShowNewFeature() && newFeatureCard != null)
                    {
                        RelativeLayout.LayoutParams newCardLayoutParams = (RelativeLayout.LayoutParams)newFeatureCard.getLayoutParams();
                        newCardLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        newCardLayoutParams.addRule(RelativeLayout.ABOVE, R.id.startappAdView);

                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mainContent.getLayoutParams();
                        layoutParams.removeRule(RelativeLayout.ABOVE);
                        layoutParams.addRule(RelativeLayout.ABOVE, R.id.cv_new_feature);
                    }
                    else{
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mainContent.getLayoutParams();
                        layoutParams.removeRule(RelativeLayout.ABOVE);
                        layoutParams.addRule(RelativeLayout.ABOVE, R.id.startappAdView);
                    }
                }
                @Override
                public void onFailedToReceiveAd(View view) {
                    startAppBanner.hideBanner();
                    startAppBanner.setVisibility(View.GONE);
                    if(appPreferences.isShowNewFeature() && newFeatureCard != null)
                    {
                        RelativeLayout.LayoutParams newCardLayoutParams = (RelativeLayout.LayoutParams)newFeatureCard.getLayoutParams();
                        newCardLayoutParams.removeRule(RelativeLayout.ABOVE);
                        newCardLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mainContent.getLayoutParams();
                        layoutParams.removeRule(RelativeLayout.ABOVE);
                        layoutParams.addRule(RelativeLayout.ABOVE, R.id.cv_new_feature);
                    }
                    else{
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mainContent.getLayoutParams();
                        layoutParams.removeRule(RelativeLayout.ABOVE);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    }
                }

                @Override
                public void onClick(View view) {

                }

                @Override
                public void onImpression(View view) {

                }
            });
        }
    }
    /**
     * Never hides: an empty result leaves the copy, share and favorite buttons in whatever state
     * they were already in.
     */
    private void showResultButtons(){
        if(!"".equals(resultEdit.getText().toString())){
            this.copyButton.setVisibility(View.VISIBLE);
            this.shareButton.setVisibility(View.VISIBLE);
            this.favoriteButton.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Queries the Play Services status again and maps it to a message string; codes outside the
     * listed cases leave the message empty. For codes 1 and 2 the OK button opens the Play
     * Services store listing, trying the market scheme first and falling back to the web listing
     * when no app handles it. For any other code OK only closes the dialog.
     */
    private void showPlayServicesError()
    {
        int errorCode = com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
        String message = "";
        switch (errorCode){
            case 1:
                message = getResources().getString(R.string.google_service_missing);
                break;
            case 2:
                message = getResources().getString(R.string.google_service_version_update_required);
                break;
            case 3:
                message = getResources().getString(R.string.google_service_disabled);
                break;
            case 9:
                message = getResources().getString(R.string.google_service_invalid);
                break;
            case 18:
                message = getResources().getString(R.string.google_service_updating);
                break;
            default:
                break;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Google Play Service is out of date!").setIcon(R.drawable.app_icon);
        final int statusCode = errorCode;
        // The status is copied into a final local so that the button listener can switch on it.
        builder.setPositiveButton(getResources().getString(R.string.showgps_dialog_button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (statusCode){
                    case 1:
                        try{
                            String urlStr = "market://details?id=com.google.android.gms";
                            Uri uri = Uri.parse(urlStr);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }catch (android.content.ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms")));
                        }
                        break;
                    case 2:
                        try{
                            String urlStr = "market://details?id=com.google.android.gms";
                            Uri uri = Uri.parse(urlStr);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }catch (android.content.ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms")));
                        }
                        break;
                    default:break;
                }
            }
        }).setNegativeButton(getResources().getString(R.string.showgps_dialog_button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setView(buildGpsMessageView(message));
        builder.create().show();
    }
    /**
     * Exact match of the current fromLanguage against ocrSupportedCodes, with no country suffix
     * tried.
     */
    private boolean isOnDeviceOcrSupported()
    {
        return (Arrays.asList(ocrSupportedCodes).indexOf(fromLanguage) != -1);
    }
    /**
     * Shows the input speak button when the input is non-empty and the TTS engine for the
     * from-language reports it is ready. For the first language, the button is also hidden when
     * the engine is not ready. For the second language, the code only sets it visible. With empty
     * input neither branch changes anything, and the input watcher hides the button itself.
     */
    private void updateInputSpeakButton()
    {
        if(this.fromLanguage.contentEquals(this.firstLanguageCode))
        {
            if(!"".contentEquals(inputEdit.getText().toString()))
            {
                if(SpeechManager.hasFirstTts() && SpeechManager.getInstance().isFirstLanguageAvailable()) {
                    speakInputButton.setVisibility(View.VISIBLE);
                }
                else {
                    speakInputButton.setVisibility(View.GONE);
                }
            }
        }
        else
        {
            if(!"".contentEquals(inputEdit.getText().toString())) {
                if(SpeechManager.hasSecondTts() && SpeechManager.getInstance().isSecondLanguageAvailable()) {
                    speakInputButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }
    /**
     * Same rules as the input version with the engines crossed: when translating from the first
     * language, the result is spoken by the second engine, and the other way round. The choice is
     * keyed on fromLanguage, whereas TranslateTask and the speak-result click key on toLanguage.
     */
    private void updateResultSpeakButton()
    {
        if(this.fromLanguage.contentEquals(this.firstLanguageCode))
        {
            if(!"".contentEquals(this.resultEdit.getText().toString()))
            {
                if(SpeechManager.hasSecondTts() && SpeechManager.getInstance().isSecondLanguageAvailable()) {
                    speakResultButton.setVisibility(View.VISIBLE);
                }
                else {
                    speakResultButton.setVisibility(View.GONE);
                }
            }
        }
        else
        {
            if(!"".contentEquals(this.resultEdit.getText().toString())) {
                if(SpeechManager.hasFirstTts() && SpeechManager.getInstance().isFirstLanguageAvailable()) {
                    speakResultButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }
    /**
     * Both updates above are combined with identical conditions, so the TTS callbacks can refresh
     * the two buttons in one call.
     */
    private void updateSpeakButtons(){
        if(this.fromLanguage.contentEquals(this.firstLanguageCode))
        {
            if(!"".contentEquals(inputEdit.getText().toString()))
            {
                if(SpeechManager.hasFirstTts() && SpeechManager.getInstance().isFirstLanguageAvailable()) {
                    speakInputButton.setVisibility(View.VISIBLE);
                }
                else {
                    speakInputButton.setVisibility(View.GONE);
                }
            }
            if(!"".contentEquals(this.resultEdit.getText().toString()))
            {
                if(SpeechManager.hasSecondTts() && SpeechManager.getInstance().isSecondLanguageAvailable()) {
                    speakResultButton.setVisibility(View.VISIBLE);
                }
                else {
                    speakResultButton.setVisibility(View.GONE);
                }
            }
        }
        else
        {
            if(!"".contentEquals(inputEdit.getText().toString())) {
                if(SpeechManager.hasSecondTts() && SpeechManager.getInstance().isSecondLanguageAvailable()) {
                    speakInputButton.setVisibility(View.VISIBLE);
                }
            }

            if(!"".contentEquals(this.resultEdit.getText().toString())) {
                if(SpeechManager.hasFirstTts() && SpeechManager.getInstance().isFirstLanguageAvailable()) {
                    speakResultButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }
    /**
     * Silent and vibrate both count as muted, so the speak buttons refuse to speak with a toast in
     * either mode; any other ringer mode counts as sound on.
     */
    private boolean isSilentMode(){
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                return true;
            case AudioManager.RINGER_MODE_VIBRATE:
                return true;
            case AudioManager.RINGER_MODE_NORMAL:
                return false;
        }
        return false;
    }
    /**
     * Both clears are posted. The input clear fires the watcher with empty text, which hides the
     * eraser and speak buttons and saves the empty string, and the result clear saves an empty
     * result.
     */
    private void clearTexts()
    {
        inputEdit.post(new Runnable() {
            @Override
            public void run() {
                inputEdit.setText("");
            }
        });
        resultEdit.post(new Runnable() {
            @Override
            public void run() {
                resultEdit.setText("");
            }
        });
    }
    /**
     * Inflated with a null parent, so layout params set on the XML root are not applied to the
     * returned view.
     */
    private View buildGpsMessageView(String message){
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        View view = inflater.inflate(R.layout.gps_dialog_message, null);
        TextView gpsMessageTxt= view.findViewById(R.id.txt_gps_message);
        gpsMessageTxt.setText(message);
        return view;
    }
    /**
     * Swaps the codes, spins the rotate button, relabels the two language views, swaps the texts
     * with animateAndSwapTexts, re-decides the camera button as refreshCameraButton does (also
     * re-enabling it) and saves the pair. The text swap is posted, so a caller reading the fields
     * right after this returns still sees the old texts.
     */
    private void swapLanguages()
    {
        String tmp = this.fromLanguage;
        this.fromLanguage = this.toLanguage;
        this.toLanguage = tmp;
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setDuration(700);
        rotateButton.startAnimation(rotate);
        // Labels show the source language first, so when the second language is the source, the
        // first label shows the second language's name.
        if(firstLanguageCode.equals(this.fromLanguage)){
            firstLanguageText.setText(getResources().getString(R.string.first_language));
            secondLanguageText.setText(getResources().getString(R.string.second_language));
        }
        else
        {
            firstLanguageText.setText(getResources().getString(R.string.second_language));
            secondLanguageText.setText(getResources().getString(R.string.first_language));
        }
        Animation slideInLeft = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.anim_slide_in_left);
        Animation slideOutLeft = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.anim_slide_out_left);
        Animation slideInRight = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.anim_slide_in_right);
        Animation slideOutRight = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.anim_slide_out_right);
        // Each label gets two animations back to back. startAnimation replaces the current
        // animation, so only the slide-in runs.
        firstLanguageText.startAnimation(slideOutLeft);
        firstLanguageText.startAnimation(slideInLeft);
        animateAndSwapTexts();
        secondLanguageText.startAnimation(slideOutRight);
        secondLanguageText.startAnimation(slideInRight);
        // Runs after the codes are swapped, so every check below sees the new from-language.
        if(isOnDeviceOcrSupported())
        {
            this.cameraButton.setVisibility(View.VISIBLE);
            this.cameraButton.setEnabled(true);
            this.ocrReady = true;
        }
        else if(this.ocrDataManager.isDataAvailable(this.fromLanguage))
        {
            this.cameraButton.setVisibility(View.VISIBLE);
            this.languageDataTask = new LanguageDataTask(this);
            this.languageDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.fromLanguage);
        }
        else if(isTessdataLanguage(this.fromLanguage))
        {
            if(this.ocrReady)
            {
                this.cameraButton.setVisibility(View.VISIBLE);
                this.cameraButton.setEnabled(true);
            }
        }
        else
        {
            this.cameraButton.setVisibility(View.GONE);
        }
        // Only the pair is saved here; the swapped texts are saved by the watchers when the posted
        // changes run.
        this.savePreferences();
    }
    /**
     * Opens the keyboard only when the input actually gained focus; toggleSoftInput switches the
     * keyboard's current state instead of only showing it.
     */
    private void focusInputAndShowKeyboard()
    {
        if (inputEdit.requestFocus()) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }
    /**
     * Starts CBTranslatorWatcherService unless it is already among the running services. On
     * Android M and later, without overlay permission, the permission screen is opened with
     * request code 2084 and the method returns; onActivityResult calls it again once the user
     * comes back with permission granted. From Android O the service is started as a foreground
     * service.
     */
    private void startOverlayService()
    {
        if (!isOverlayServiceRunning()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!android.provider.Settings.canDrawOverlays(this)) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, 2084);
                    return;
                }
            }
            Intent serviceIntent = new Intent(MainActivity.this, CBTranslatorWatcherService.class);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                this.startService(serviceIntent);
            } else {
                this.startForegroundService(serviceIntent);
            }
        }
    }
    /**
     * Both paths end in the camera app with request code 1888 and imageUri as the output. From
     * Android M on, a temp file in the app cache is shared through the FileProvider. Before M, a
     * fixed file in the external cache is passed as a file URI. A null file from either helper
     * means no camera is started and no message is shown.
     */
    private void launchCamera(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            File photoFile = this.createImageFile(MainActivity.this);
            if (photoFile != null) {
                try {
                    startActivityForResult(createCameraIntent(MainActivity.this, photoFile), 1888);
                } catch (ActivityNotFoundException ex){
                    Toast.makeText(MainActivity.this,
                            getString(R.string.device_not_support_activity),
                            Toast.LENGTH_LONG).show();

                }
            }
        }
        else {
            try{
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File photoFile = this.createCacheImageFile();
                if (photoFile != null) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, "Cache OCR snapshot");
                    values.put(MediaStore.Images.Media.DESCRIPTION, "Language translator OCR recognizer");
                    imageUri = getContentResolver().insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    imageUri = Uri.fromFile(photoFile);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    startActivityForResult(intent, 1888);
                }
            }
            catch (ActivityNotFoundException ex){

            }
        }
    }
    /**
     * Picks an image from the media store; it returns under request code 1889 with its URI in the
     * intent data. A missing picker activity is ignored without a message.
     */
    private void openGallery(){
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, 1889);
        }
        catch (ActivityNotFoundException ex){

        }
    }
    /**
     * The input takes the old result only when the result is non-empty; the result always takes
     * the old input. Input "a" with result "b" becomes "b" and "a", while input "a" with an empty
     * result becomes "a" and "a". tmp is the live Editable, but both writes are posted, so
     * tmp.toString is read here before either change happens.
     */
    private void animateAndSwapTexts(){
        Animation topDownSlide = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.down_from_top);
        Animation bottomUpSlide = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.up_from_bottom);
        inputEdit.startAnimation(topDownSlide);
        resultEdit.startAnimation(bottomUpSlide);
        Editable tmp = inputEdit.getText();
        if(!"".contentEquals(resultEdit.getText())){
            setInputText(resultEdit.getText().toString());
        }
        setResultText(tmp.toString());
    }
    /**
     * Creates OcrEngine's data directory when it is missing. The download code later adds a
     * tessdata subfolder under it.
     */
    private void ensureTessDataDirectory()
    {
        File tessDataDir = new File(this.ocrDataManager.getDataDir());
        if(!tessDataDir.exists())
        {
            tessDataDir.mkdirs();
        }
    }
    /**
     * Builds the screen in a fixed order. Storage and engines come first, then the views, resource
     * arrays and language pair, then the listeners, ads and feature card, and last the saved pair,
     * the recognizer and the camera decision. refreshCameraButton at the end depends on
     * ocrSupportedCodes, tessdataLanguageCodes, ocrDataManager and fromLanguage all being set
     * above.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        appPreferences = new AppPreferences(this);
        blinkAnimation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.blink);
        translationDatabase = new TranslatorDatabase(this.getApplicationContext());
        ocrDataManager = new OcrEngine(this);
        // ocrDataManager must already exist, since this call asks it for its data directory.
        ensureTessDataDirectory();
        preferences = getSharedPreferences("preference_translator_key", Context.MODE_PRIVATE);
        drawerLayout = findViewById(R.id.drawer_layout);
        ImageView openMenu = findViewById(R.id.img_menu);
        RecyclerView menuList = findViewById(R.id.rv_left_menu);

        inputEdit = findViewById(R.id.edt_input);
        resultEdit = findViewById(R.id.edt_result);
        pasteButton = findViewById(R.id.img_paste);
        voiceButton = findViewById(R.id.img_voice);
        speakInputButton = findViewById(R.id.img_speak_input);
        eraserButton = findViewById(R.id.img_eraser);
        copyButton = findViewById(R.id.img_copy);
        shareButton = findViewById(R.id.img_share);
        speakResultButton = findViewById(R.id.img_speak_result);
        resultImage = findViewById(R.id.img_result);
        favoriteButton = findViewById(R.id.img_favorite);
        favoriteOpenImage =  findViewById(R.id.img_favorite_open);
        cameraButton = findViewById(R.id.img_camera);
        rotateButton = findViewById(R.id.img_rotate);

        firstLanguageText = findViewById(R.id.txt_first_language);
        secondLanguageText = findViewById(R.id.txt_second_language);
        // The single download dialog that the camera button's download flow and the polling thread
        // keep reusing.
        progressDialog = new ProgressDialog(this);

        mainContent = findViewById(R.id.main_content);
        newFeatureLayout = findViewById(R.id.rl_new_feature);
        newFeatureCloseButton = findViewById(R.id.btn_new_feature_close);
        newFeatureLearnMoreButton = findViewById(R.id.btn_new_feature_learn_more);
        newFeatureCard = findViewById(R.id.cv_new_feature);
        lessonFeatureDesc = findViewById(R.id.tv_lesson_feature_desc);
        if(lessonFeatureDesc != null)
        {
            lessonFeatureDesc.setText(TextUtils2.boldSubstrings(getString(R.string.new_feature_desc),
                    getString(R.string.new_feature_desc_bold)));
        }
        newFeatureIcon = findViewById(R.id.iv_new_feature);
        firstLanguageCode = getFirstLanguageId(this);
        secondLanguageCode = getSecondLanguageId(this);
        ocrSupportedCodes = getResources().getStringArray(R.array.ocr_supported_language_codes);
        tessdataLanguageCodes = getResources().getStringArray(R.array.tessdata_array_language_codes);
        tessdataLanguageUris = getResources().getStringArray(R.array.tessdata_array_language_uris);
        tessdataFileNames = getResources().getStringArray(R.array.tessdata_file_list);
        String[] googleSupportedLanguages = getResources().getStringArray(R.array.google_supported__language_codes);
        googleLanguageNames = new String[googleSupportedLanguages.length];
        googleLanguageCodes = new String[googleSupportedLanguages.length];
        // Every entry must contain a comma, and split gives the name and then the code. For
        // example, "Name,xx" yields the name "Name" and the code "xx"; an entry without a comma
        // throws here and onCreate fails.
        for(int i = 0; i < googleSupportedLanguages.length; ++i)
        {
            googleLanguageNames[i] = googleSupportedLanguages[i].split(",")[0];
            googleLanguageCodes[i] = googleSupportedLanguages[i].split(",")[1];
        }
        // Instance state is applied first; preferences and intent extras below can still override
        // the pair.
        if (savedInstanceState != null) {
            fromLanguage = savedInstanceState.getString("FROM_LANGUAGE");
            toLanguage = savedInstanceState.getString("TO_LANGUAGE");
            if(fromLanguage.equals(this.firstLanguageCode)){
                firstLanguageText.setText(getResources().getString(R.string.first_language));
                secondLanguageText.setText(getResources().getString(R.string.second_language));
            }
            else {
                firstLanguageText.setText(getResources().getString(R.string.second_language));
                secondLanguageText.setText(getResources().getString(R.string.first_language));
            }
            // Each visibility is the one saved from getVisibility in onSaveInstanceState.
            if(savedInstanceState.getInt("IMG_COPY") == View.GONE){
                copyButton.setVisibility(View.GONE);
            }
            else {
                copyButton.setVisibility(View.VISIBLE);
            }
            if(savedInstanceState.getInt("IMG_SHARE") == View.GONE){
                shareButton.setVisibility(View.GONE);
            }
            else{
                shareButton.setVisibility(View.VISIBLE);
            }
            if(savedInstanceState.getInt("IMG_FAVORITE") == View.GONE){
                favoriteButton.setVisibility(View.GONE);
            }
            else{
                favoriteButton.setVisibility(View.VISIBLE);
            }
            if(savedInstanceState.getInt("IMG_SPEAK_RESULT") == View.GONE){
                speakResultButton.setVisibility(View.GONE);
            }
            else{
                speakResultButton.setVisibility(View.VISIBLE);
            }
        }
        // Falls back to first→second when saved state did not supply both codes.
        if ("".equals(fromLanguage) || "".equals(toLanguage)){
            fromLanguage = this.getFirstLanguageId(this);
            toLanguage = this.getSecondLanguageId(this);
        }
        Typeface font = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.language_font));
        inputEdit.setTypeface(font);
        resultEdit.setTypeface(font);
        // A saved code is used only when present and non-blank; otherwise the value from above
        // stays.
        if(preferences.getString("FROM_LANGUAGE", null) != null && !"".equals(preferences.getString("FROM_LANGUAGE", "").trim())) {
            fromLanguage = preferences.getString("FROM_LANGUAGE", fromLanguage);
        }
        if(preferences.getString("TO_LANGUAGE", null) != null && !"".equals(preferences.getString("TO_LANGUAGE", "").trim())) {
            toLanguage = preferences.getString("TO_LANGUAGE", toLanguage);
        }
        if(fromLanguage != null && fromLanguage.equals(this.firstLanguageCode)) {
            firstLanguageText.setText(getResources().getString(R.string.first_language));
            secondLanguageText.setText(getResources().getString(R.string.second_language));
        }
        else {
            firstLanguageText.setText(getResources().getString(R.string.second_language));
            secondLanguageText.setText(getResources().getString(R.string.first_language));
        }
        // Extras from the launching intent override everything so far and are saved straight away.
        // INPUT_TEXT and TRANSLATE_TEXT also go to the two text keys that onResume reads back.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            SharedPreferences.Editor editor = preferences.edit();
            if(bundle.getString("FROM_LANGUAGE") != null){
                this.fromLanguage = bundle.getString("FROM_LANGUAGE");
                editor.putString("FROM_LANGUAGE", fromLanguage);
                editor.apply();
            }
            if(bundle.getString("TO_LANGUAGE") != null){
                this.toLanguage = bundle.getString("TO_LANGUAGE");
                editor.putString("TO_LANGUAGE", toLanguage);
                editor.apply();
            }
            if(fromLanguage != null && fromLanguage.equals(this.firstLanguageCode)) {
                firstLanguageText.setText(getResources().getString(R.string.first_language));
                secondLanguageText.setText(getResources().getString(R.string.second_language));
            }
            else {
                firstLanguageText.setText(getResources().getString(R.string.second_language));
                secondLanguageText.setText(getResources().getString(R.string.first_language));
            }
            // setInputText is posted, so the watcher runs after onCreate and saves this text under
            // the same key again.
            if(bundle.getString("INPUT_TEXT") != null){
                setInputText(bundle.getString("INPUT_TEXT"));
                this.eraserButton.setVisibility(View.VISIBLE);
                this.voiceButton.setVisibility(View.VISIBLE);
                this.pasteButton.setVisibility(View.GONE);
                editor.putString("preference_original_text_key", bundle.getString("INPUT_TEXT"));
                editor.apply();
            }
            if(bundle.getString("TRANSLATE_TEXT") != null) {
                setResultText(bundle.getString("TRANSLATE_TEXT"));
                this.copyButton.setVisibility(View.VISIBLE);
                this.shareButton.setVisibility(View.VISIBLE);
                this.favoriteButton.setVisibility(View.VISIBLE);
                editor.putString("preference_translate_text_key", bundle.getString("TRANSLATE_TEXT"));
                editor.apply();
            }
        }
        // Starts the engines before any speak button can be pressed; their callbacks update the
        // buttons later.
        this.initializeTts();
        this.isOnDeviceOcrSupported();
        progressBar = findViewById(R.id.pb_translating);
        // The default size converts the dimension from pixels back to sp by dividing by
        // scaledDensity. For example, 48 px at a scaled density of 3.0 gives 16 sp. A size saved
        // in preferences takes precedence over it.
        int textSize = (int)(getResources().getDimension(R.dimen.first_language_textsize) / getResources().getDisplayMetrics().scaledDensity);
        int preferencesTextSize = preferences.getInt("preference_textsize_key",
                textSize);
        inputEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, preferencesTextSize);
        resultEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, preferencesTextSize);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // Menu labels and icons are parallel arrays of twelve entries each; the two "Divider"
        // entries take the settings drawable in their icon slot.
        String[] listOfMenu = new String[] {
                getResources().getString(R.string.favorites),
                getResources().getString(R.string.history),
                getResources().getString(R.string.menu_quick_translate),
                getResources().getString(R.string.flash_card),
                getResources().getString(R.string.lesson),
                getResources().getString(R.string.settings),
                "Divider",
                getResources().getString(R.string.share),
                getResources().getString(R.string.rate),
                getResources().getString(R.string.other_app),
                "Divider",
                getResources().getString(R.string.private_policy)
        };
        int[] menuIcons = new int[] {
                R.drawable.favorite,
                R.drawable.history,
                R.drawable.ic_quick_translate_24,
                R.drawable.icn_flashcard_menu,
                R.drawable.icn_lesson_menu,
                R.drawable.settings,
                R.drawable.settings,
                R.drawable.share,
                R.drawable.rate,
                R.drawable.other_app,
                R.drawable.settings,
                R.drawable.icn_privacy
        };
        menuAdapter = new MenuAdapter(this, listOfMenu, menuIcons,
                getResources().getString(R.string.app_name),
                getResources().getString(R.string.developer),
                R.drawable.send);
        menuList.setAdapter(menuAdapter);
        menuList.setLayoutManager(linearLayoutManager);
        openMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(Gravity.START);
            }
        });
        // Tapping either language label swaps the direction. Unlike the rotate button, it starts
        // no new translation.
        firstLanguageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swapLanguages();
            }
        });
        secondLanguageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swapLanguages();
            }
        });
        // When images can already be read (an on-device language, or OcrEngine data present) the
        // source dialog opens at once. Otherwise the from-language is looked up in
        // tessdataLanguageCodes as in isTessdataLanguage: a match offers to download its data, and
        // no match shows the not-supported toast.
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScaleAnimation zoom = new ScaleAnimation(1f,1.1f, 1f, 1.1f, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                zoom.setDuration( 200 );
                cameraButton.startAnimation(zoom);
                if(isOnDeviceOcrSupported() || ocrDataManager.isDataAvailable(fromLanguage))
                {
                    showImageSourceDialog();
                }
                else
                {
                    String countryCode = getString(R.string.first_country_code);
                    if(fromLanguage.equals(getSecondLanguageId(MainActivity.this)))
                    {
                        countryCode = getString(R.string.second_country_code);
                    }
                    int index = -1;
                    if(Arrays.asList(tessdataLanguageCodes).indexOf(fromLanguage) != -1)
                    {
                        index = Arrays.asList(tessdataLanguageCodes).indexOf(fromLanguage);
                    }
                    else{
                        index = Arrays.asList(tessdataLanguageCodes).indexOf(fromLanguage + "-" + countryCode);
                    }
                    if(index != -1)
                    {
                        final int tessdataLanguageIndex = index;
                        final String tessdataCountryCode = countryCode;
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(MainActivity.this);
                        alertBuilder.setTitle(getString(R.string.confirm));
                        alertBuilder.setMessage(getString(R.string.wanna_download_ocr_data));
                        alertBuilder.setPositiveButton(getString(R.string.yes_button), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Disables the camera button, finds the display name with the same
                                // bare-then-country lookup in the Google code list, splits this
                                // language's URL list and enqueues only the first file. The
                                // polling thread enqueues each later file as the one before it
                                // finishes.
                                downloadManager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
                                cameraButton.setEnabled(false);
                                int languageIndexInGoogle = -1;
                                if(Arrays.asList(googleLanguageCodes).indexOf(fromLanguage) != -1)
                                {
                                    languageIndexInGoogle = Arrays.asList(googleLanguageCodes).indexOf(fromLanguage);
                                }
                                else{
                                    languageIndexInGoogle = Arrays.asList(googleLanguageCodes).indexOf(fromLanguage + "-" + tessdataCountryCode);
                                }
                                final int googleIndex = languageIndexInGoogle;
                                String[] dataFileUrls = tessdataLanguageUris[tessdataLanguageIndex].split(",");
                                // A URL entry "u1,u2" gives downloadCount 2, and the dialog titles
                                // end in 1/2 and then 2/2.
                                downloadCount = dataFileUrls.length;
                                downloadIds = new long[downloadCount];
                                downloadIndex = 0;
                                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(dataFileUrls[downloadIndex]));
                                request.setTitle(String.format(getString(R.string.ocr_data_for),
                                        googleLanguageNames[googleIndex]));
                                downloadIds[downloadIndex] = downloadManager.enqueue(request);
                                // The dialog shows 0–100 percent for the current file only, not
                                // for the language's files as a whole.
                                progressDialog.setMax(100);
                                progressDialog.setMessage(getString(R.string.downloading));
                                progressDialog.setTitle(getString(R.string.download_progress) + " " + googleLanguageNames[googleIndex]
                                + " " + (downloadIndex + 1) + "/" + downloadCount);
                                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                progressDialog.setCancelable(true);
                                progressDialog.setIndeterminate(false);
                                // The user cancelling the dialog removes the current file's
                                // download and re-enables the camera button; files already copied
                                // stay in place.
                                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        downloadManager.remove(downloadIds[downloadIndex]);
                                        cameraButton.setEnabled(true);
                                    }
                                });
                                progressDialog.show();
                                // Polls the download manager and copies each finished tessdata file into place
                                Thread downloadThread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            while(true)
                                            {
                                                // Polls every 200 ms. Each pass reads the current
                                                // file's row and then copies and advances on
                                                // success, stops on failure, or posts a progress
                                                // update. Any exception in a pass ends the thread
                                                // through the outer catch.
                                                Thread.sleep(200);
                                                int percentage = 0;
                                                DownloadManager.Query query = new DownloadManager.Query();
                                                query.setFilterById(downloadIds[downloadIndex]);
                                                Cursor cursor = downloadManager.query(query);
                                                cursor.moveToFirst();
                                                int bytesDownloadedSoFar = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                                int totalSize = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                                // When the current file succeeds, the dialog is
                                                // dismissed and the row is queried again to read its
                                                // local URI.
                                                if(cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL)
                                                {
                                                    progressDialog.dismiss();
                                                    DownloadManager.Query query2 = new DownloadManager.Query();
                                                    query2.setFilterById(downloadIds[downloadIndex]);
                                                    Cursor resultCursor = downloadManager.query(query2);
                                                    boolean isDownloaded = false;
                                                    if (resultCursor.moveToFirst()) {
                                                        int status = resultCursor.getInt(resultCursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                                        switch (status) {
                                                            case DownloadManager.STATUS_SUCCESSFUL:
                                                                String uriString = resultCursor.getString(resultCursor.getColumnIndex(DownloadManager
                                                                        .COLUMN_LOCAL_URI));
                                                                // Files are written to the tessdata subfolder of
                                                                // OcrEngine's data directory.
                                                                File tessdataDir = new File(ocrDataManager.getDataDir() + "/tessdata");
                                                                if (!tessdataDir.exists()) {

                                                                    tessdataDir.mkdirs();
                                                                }
                                                                try {
                                                                    String googleTessdataCountryCode = getString(R.string.first_country_code);
                                                                    if(fromLanguage.equals(getSecondLanguageId(MainActivity.this)))
                                                                    {
                                                                        googleTessdataCountryCode = getString(R.string.second_country_code);
                                                                    }
                                                                    int fileListIndex = -1;
                                                                    if(Arrays.asList(tessdataLanguageCodes).indexOf(fromLanguage) != -1)
                                                                    {
                                                                        fileListIndex = Arrays.asList(tessdataLanguageCodes).indexOf(fromLanguage);
                                                                    }
                                                                    else{
                                                                        fileListIndex = Arrays.asList(tessdataLanguageCodes).indexOf(fromLanguage + "-" + googleTessdataCountryCode);
                                                                    }
                                                                    // Same language index as the URL list and same
                                                                    // position as the URL. For example, file list
                                                                    // "f1,f2" with downloadIndex 1 stores the second
                                                                    // download as f2.
                                                                    String[] tessdataFileArray = tessdataFileNames[fileListIndex].split(",");
                                                                    String fileName = tessdataFileArray[downloadIndex];
                                                                    InputStream inputStream = getContentResolver().openInputStream(Uri.parse(uriString));
                                                                    OutputStream outputStream = new FileOutputStream(ocrDataManager.getDataDir() + "/tessdata/" + fileName);
                                                                    // Copies in 1 KB chunks. Any failure during the copy
                                                                    // is swallowed, and only the isDataAvailable check
                                                                    // below decides the outcome.
                                                                    byte[] buffer = new byte[1024];
                                                                    int bytesRead = inputStream.read(buffer);
                                                                    while(bytesRead != -1)
                                                                    {
                                                                        outputStream.write(buffer, 0, bytesRead);
                                                                        bytesRead = inputStream.read(buffer);
                                                                    }
                                                                }
                                                                catch (Exception ex)
                                                                {

                                                                }
                                                                // Completion is decided by isDataAvailable: when
                                                                // OcrEngine reports data the thread finishes here,
                                                                // and otherwise the next listed file is queued.
                                                                if(ocrDataManager.isDataAvailable(fromLanguage))
                                                                {
                                                                    isDownloaded = true;
                                                                }
                                                                break;
                                                        }
                                                    }
                                                    // Not complete yet, so the thread advances to the
                                                    // next file, enqueues it, shows the dialog again
                                                    // with the new n/total title and keeps polling. If
                                                    // all files finish without isDataAvailable turning
                                                    // true, the loop falls through to return with
                                                    // nothing posted, and the camera button stays
                                                    // disabled from the start of the flow.
                                                    if(!isDownloaded) {
                                                        downloadManager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
                                                        String[] dataFileUrls = tessdataLanguageUris[tessdataLanguageIndex].split(",");
                                                        ++downloadIndex;
                                                        if(downloadIndex < downloadCount) {
                                                            DownloadManager.Request request2 = new DownloadManager.Request(Uri.parse(dataFileUrls[downloadIndex]));
                                                            request2.setTitle(String.format(getString(R.string.ocr_data_for), googleLanguageNames[googleIndex]));
                                                            downloadIds[downloadIndex] = downloadManager.enqueue(request2);
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    progressDialog.setMax(100);
                                                                    progressDialog.setMessage(getString(R.string.downloading));
                                                                    progressDialog.setTitle(getString(R.string.download_progress) + " " + googleLanguageNames[googleIndex]
                                                                            + " " + (downloadIndex + 1) + "/" + downloadCount);
                                                                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                                                    progressDialog.setCancelable(true);
                                                                    progressDialog.setIndeterminate(false);
                                                                    progressDialog.show();
                                                                }
                                                            });
                                                            // Computed from the finished file's row, so the
                                                            // re-shown bar starts at that file's percentage
                                                            // until the next poll reads the new file.
                                                            percentage = (int)((bytesDownloadedSoFar * 100l)/totalSize);
                                                            uiHandler.post(new ProgressUpdater(MainActivity.this, percentage));
                                                            cursor.close();
                                                            continue;
                                                        }
                                                    }
                                                    if(isDownloaded)
                                                    {
                                                        // Completion is handled on the main thread. The
                                                        // camera button is hidden while OcrEngine loads the
                                                        // language; on success it is shown and enabled and
                                                        // the source dialog opens, and on failure it stays
                                                        // hidden but enabled.
                                                        Handler handler = new Handler(Looper.getMainLooper());
                                                        handler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                ocrReady = false;
                                                                cameraButton.setVisibility(View.GONE);
                                                                try{
                                                                    ocrDataManager.init(fromLanguage);
                                                                    ocrReady = true;
                                                                    cameraButton.setEnabled(true);
                                                                    cameraButton.setVisibility(View.VISIBLE);
                                                                    showImageSourceDialog();
                                                                }
                                                                catch(Exception ex){
                                                                    ocrReady = false;
                                                                    cameraButton.setVisibility(View.GONE);
                                                                    cameraButton.setEnabled(true);
                                                                }
                                                            }
                                                        });
                                                    }

                                                    return;

                                                }
                                                // A failed file ends the download: cancelling the
                                                // dialog removes it and frees the camera.
                                                if(cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED)
                                                {
                                                    cursor.close();
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            progressDialog.cancel();
                                                        }
                                                    });
                                                    return;
                                                }
                                                // The percentage comes from the byte counts; for
                                                // example, 300 of 1200 bytes gives 30000 / 1200 =
                                                // 25. The long literal 100l keeps the product from
                                                // overflowing int for files above about 21 MB.
                                                percentage = (int)((bytesDownloadedSoFar * 100l)/totalSize);
                                                uiHandler.post(new ProgressUpdater(MainActivity.this, percentage));
                                                cursor.close();

                                            }
                                        } catch (Exception e) {

                                        }
                                    }
                                });
                                downloadThread.start();
                            }
                        });
                        alertBuilder.setNegativeButton(getString(R.string.no_button), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog dialog = alertBuilder.create();
                        dialog.show();
                    }
                    else{
                        Toast.makeText(MainActivity.this, getString(R.string.ocr_not_supported),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        // Reads the text to translate before swapping, swaps, and then translates that text in the
        // new direction.
        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The swap posts its text changes: take the text it moves into the input now.
                String swapped = "".contentEquals(resultEdit.getText()) ? inputEdit.getText().toString() : resultEdit.getText().toString();
                swapLanguages();
                // A blank text starts no request. Offline, a toast is shown but the languages stay
                // swapped.
                if(!"".equals(swapped.trim())) {
                    if (!isNetworkAvailable(getApplicationContext())) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.internet_not_connected), Toast.LENGTH_LONG).show();
                    } else {
                        String[] params = {swapped, fromLanguage, toLanguage};
                        translateTask = new TranslateTask(MainActivity.this);
                        translateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                    }
                }
            }
        });
        // Drives the input-side buttons and saves the input. Empty text hides the eraser and speak
        // buttons, re-shows the camera when ocrReady, and shows the paste button when the
        // clipboard has items. Non-empty text shows the eraser, hides paste, and blanks the result
        // unless setInputText raised suppressTranslate. Every change is saved under the
        // original-text key, and the flag is cleared at the end either way.
        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                if("".equals(s.toString())) {
                    eraserButton.setVisibility(View.GONE);
                    speakInputButton.setVisibility(View.GONE);
                    if(ocrReady) {
                        cameraButton.setVisibility(View.VISIBLE);
                    }
                    if(clipboard != null && clipboard.getPrimaryClip() != null)
                    {
                        if(clipboard.getPrimaryClip().getItemCount() != 0){
                            pasteButton.setVisibility(View.VISIBLE);
                        }
                    }

                }
                else {
                    eraserButton.setVisibility(View.VISIBLE);
                    pasteButton.setVisibility(View.GONE);
                    if(!suppressTranslate) {
                        setResultText("");
                    }
                    updateInputSpeakButton();
                }
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("preference_original_text_key", s.toString());
                editor.apply();
                suppressTranslate = false;
            }

        });
        // Every result change is saved under the translate-text key so that onResume can restore
        // it.
        resultEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("preference_translate_text_key", editable.toString());
                editor.apply();
            }
        });
        // Resets the screen to its empty state and opens the keyboard. The posted clears then fire
        // both watchers, which save the empty texts.
        eraserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearTexts();
                eraserButton.setVisibility(View.GONE);
                voiceButton.setVisibility(View.VISIBLE);
                speakInputButton.setVisibility(View.GONE);
                copyButton.setVisibility(View.GONE);
                shareButton.setVisibility(View.GONE);
                favoriteButton.setVisibility(View.GONE);
                speakResultButton.setVisibility(View.GONE);
                if(ocrReady) {
                    cameraButton.setVisibility(View.VISIBLE);
                }
                if(clipboard != null && clipboard.getPrimaryClip() != null)
                {
                    if(clipboard.getPrimaryClip().getItemCount() != 0){
                        pasteButton.setVisibility(View.VISIBLE);
                    }
                }
                focusInputAndShowKeyboard();
            }
        });
        clipboard = (ClipboardManager)
                getSystemService(Context.CLIPBOARD_SERVICE);
        // The paste button starts visible only when the input is empty and the clip is plain text
        // or HTML; the watcher later shows it for any clip with items.
        if(inputEdit != null && inputEdit.getText() != null) {
            if ("".equals(inputEdit.getText().toString()) && clipboard != null &&
                    clipboard.hasPrimaryClip() &&
                    (clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) ||
                            clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML))) {
                pasteButton.setVisibility(View.VISIBLE);
            } else {
                pasteButton.setVisibility(View.GONE);
            }
        } else {
            pasteButton.setVisibility(View.GONE);
        }
        // Assumes a primary clip exists, which the visibility checks above and in the watcher test
        // before the button is shown. The joined text fills the input and, when the device is
        // online and the text is not blank, is translated at once.
        pasteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScaleAnimation zoom = new ScaleAnimation(1f,1.1f, 1f, 1.1f, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                zoom.setDuration( 200 );
                pasteButton.startAnimation(zoom);
                StringBuilder pasteData = new StringBuilder("");
                for(int i = 0; i < clipboard.getPrimaryClip().getItemCount(); ++i)
                {
                    // All clip items are joined with no separator; a link or intent clip gives its text form.
                    pasteData.append(clipboard.getPrimaryClip().getItemAt(i).coerceToText(MainActivity.this).toString());
                }

                // Posted via setInputText, which keeps the old result. TranslateTask replaces the
                // result when it finishes.
                setInputText(pasteData.toString());
                pasteButton.setVisibility(View.GONE);
                voiceButton.setVisibility(View.VISIBLE);
                eraserButton.setVisibility(View.VISIBLE);
                if (!isNetworkAvailable(getApplicationContext())) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.internet_not_connected), Toast.LENGTH_LONG).show();
                } else {
                    if(!"".equals(pasteData.toString().trim())) {
                        String[] params = {pasteData.toString(), fromLanguage, toLanguage};
                        translateTask = new TranslateTask(MainActivity.this);
                        translateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                    }
                }
            }
        });
        // Translate button. The network check runs first, so offline the empty-input toast never
        // appears. An input that is only whitespace raises the empty-input toast and starts no
        // request.
        resultImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation rotate = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_rotate);
                resultImage.startAnimation(rotate);
                if (!isNetworkAvailable(getApplicationContext())) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.internet_not_connected), Toast.LENGTH_LONG).show();
                } else {
                    String[] params = {inputEdit.getText().toString(), fromLanguage, toLanguage};
                    if ("".equals(inputEdit.getText().toString().trim())) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.prompt_input_empty), Toast.LENGTH_LONG).show();
                    } else {
                        hideKeyboard();
                        translateTask = new TranslateTask(MainActivity.this);
                        translateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                    }
                }
            }
        });
        // Speech input only fills the input field; onActivityResult does not start a translation.
        voiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScaleAnimation zoom = new ScaleAnimation(1f,1.1f, 1f, 1.1f, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                zoom.setDuration( 200 );
                voiceButton.startAnimation(zoom);
                startVoiceInput();
            }
        });
        // Speaks the input with the engine for the from-language: the first engine when
        // fromLanguage is the first code, and the second otherwise. The locale leaves out the
        // country when the country string resource is empty. Missing data or an unsupported
        // language shows a toast, and silent or vibrate mode shows the volume toast. Otherwise the
        // saved speech rate is applied and the new speech replaces anything queued.
        speakInputButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int api = Build.VERSION.SDK_INT;
                ScaleAnimation zoom = new ScaleAnimation(1f,1.1f, 1f, 1.1f, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                zoom.setDuration( 200 );
                speakInputButton.startAnimation(zoom);
                if(!"".equals(inputEdit.getText().toString())) {
                    if(fromLanguage.equals(firstLanguageCode)) {
                        Locale locale;
                        if ("".equals(getResources().getString(R.string.first_country_code))) {
                            locale = new Locale(firstLanguageCode);
                        } else {
                            locale = new Locale(firstLanguageCode, getResources().getString(R.string.first_country_code));
                        }
                        if (SpeechManager.getFirstTts().isLanguageAvailable(locale) == TextToSpeech.LANG_MISSING_DATA ||
                                SpeechManager.getFirstTts().isLanguageAvailable(locale) == TextToSpeech.LANG_NOT_SUPPORTED) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.language_not_supported), Toast.LENGTH_LONG).show();
                        } else {
                            // Rate is read from preferences on every press, with 1.0 as the
                            // default, so a changed setting applies to the next utterance.
                            float speechRate = preferences.getFloat("preference_speech_rate", 1.0f);
                            SpeechManager.getFirstTts().setSpeechRate(speechRate);
                            if (isSilentMode()) {
                                Toast.makeText(MainActivity.this, getString(R.string.volume_is_off), Toast.LENGTH_SHORT).show();
                            } else {
                                // The four-argument speak exists from Lollipop on, so older
                                // versions use the three-argument form with the same text and
                                // queue mode.
                                if (api >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                    SpeechManager.getFirstTts().speak(inputEdit.getText().toString(), TextToSpeech.QUEUE_FLUSH, null, null);
                                } else {
                                    SpeechManager.getFirstTts().speak(inputEdit.getText().toString(), TextToSpeech.QUEUE_FLUSH, null);
                                }
                            }
                        }
                    }
                    else {
                        Locale locale;
                        if ("".equals(getResources().getString(R.string.second_country_code))) {
                            locale = new Locale(secondLanguageCode);
                        } else {
                            locale = new Locale(secondLanguageCode, getResources().getString(R.string.second_country_code));
                        }
                        if (SpeechManager.getSecondTts().isLanguageAvailable(locale) == TextToSpeech.LANG_MISSING_DATA ||
                                SpeechManager.getSecondTts().isLanguageAvailable(locale) == TextToSpeech.LANG_NOT_SUPPORTED) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.language_not_supported), Toast.LENGTH_LONG).show();
                        } else {
                            float speechRate = preferences.getFloat("preference_speech_rate", 1.0f);
                            SpeechManager.getSecondTts().setSpeechRate(speechRate);
                            if (isSilentMode()) {
                                Toast.makeText(MainActivity.this, getString(R.string.volume_is_off), Toast.LENGTH_SHORT).show();
                            } else {
                                if (api >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                    SpeechManager.getSecondTts().speak(inputEdit.getText().toString(), TextToSpeech.QUEUE_FLUSH, null, null);
                                } else {
                                    SpeechManager.getSecondTts().speak(inputEdit.getText().toString(), TextToSpeech.QUEUE_FLUSH, null);
                                }
                            }
                        }
                    }
                }
            }
        });
        // Same flow as the input speaker, except that the engine is chosen by toLanguage: the
        // first engine when toLanguage is the first code, and the second otherwise.
        speakResultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int api = Build.VERSION.SDK_INT;
                ScaleAnimation zoom = new ScaleAnimation(1f,1.1f, 1f, 1.1f, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                zoom.setDuration( 200 );
                speakResultButton.startAnimation(zoom);
                if(!"".equals(resultEdit.getText().toString())) {
                    if(toLanguage.equals(firstLanguageCode)) {
                        Locale locale;
                        if ("".equals(getResources().getString(R.string.first_country_code))) {
                            locale = new Locale(firstLanguageCode);
                        } else {
                            locale = new Locale(firstLanguageCode, getResources().getString(R.string.first_country_code));
                        }
                        if (SpeechManager.getFirstTts().isLanguageAvailable(locale) == TextToSpeech.LANG_MISSING_DATA ||
                                SpeechManager.getFirstTts().isLanguageAvailable(locale) == TextToSpeech.LANG_NOT_SUPPORTED) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.language_not_supported), Toast.LENGTH_LONG).show();
                        } else {
                            float speechRate = preferences.getFloat("preference_speech_rate", 1.0f);
                            SpeechManager.getFirstTts().setSpeechRate(speechRate);
                            if (isSilentMode()) {
                                Toast.makeText(MainActivity.this, getString(R.string.volume_is_off), Toast.LENGTH_SHORT).show();
                            } else {
                                if (api >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                    SpeechManager.getFirstTts().speak(resultEdit.getText().toString(), TextToSpeech.QUEUE_FLUSH, null, null);
                                } else {
                                    SpeechManager.getFirstTts().speak(resultEdit.getText().toString(), TextToSpeech.QUEUE_FLUSH, null);
                                }
                            }
                        }
                    }
                    else {
                        Locale locale;
                        if ("".equals(getResources().getString(R.string.second_country_code))) {
                            locale = new Locale(secondLanguageCode);
                        } else {
                            locale = new Locale(secondLanguageCode, getResources().getString(R.string.second_country_code));
                        }
                        if (SpeechManager.getSecondTts().isLanguageAvailable(locale) == TextToSpeech.LANG_MISSING_DATA ||
                                SpeechManager.getSecondTts().isLanguageAvailable(locale) == TextToSpeech.LANG_NOT_SUPPORTED) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.language_not_supported), Toast.LENGTH_LONG).show();
                        } else {
                            float speechRate = preferences.getFloat("preference_speech_rate", 1.0f);
                            SpeechManager.getSecondTts().setSpeechRate(speechRate);
                            if (isSilentMode()) {
                                Toast.makeText(MainActivity.this, getString(R.string.volume_is_off), Toast.LENGTH_SHORT).show();
                            } else {
                                if (api >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                    SpeechManager.getSecondTts().speak(resultEdit.getText().toString(), TextToSpeech.QUEUE_FLUSH, null, null);
                                } else {
                                    SpeechManager.getSecondTts().speak(resultEdit.getText().toString(), TextToSpeech.QUEUE_FLUSH, null);
                                }
                            }
                        }
                    }
                }
            }
        });
        // Copies the non-empty result as plain text. preference_active is committed synchronously
        // before the clip is set. A SecurityException from the clipboard is ignored, and no toast
        // is shown.
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScaleAnimation zoom = new ScaleAnimation(1f,1.1f, 1f, 1.1f, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                zoom.setDuration( 200 );
                copyButton.startAnimation(zoom);
                if(!"".equals(resultEdit.getText().toString())){
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("preference_active", true);
                    editor.commit();
                    try {
                        ClipData clip = ClipData.newPlainText("TRANSLATE_RESULT", resultEdit.getText().toString());
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.copied), Toast.LENGTH_LONG).show();
                    } catch (SecurityException se) {

                    }
                }
            }
        });
        // Shares the current result text, even when it is empty; a failure to start the chooser is
        // ignored.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScaleAnimation zoom = new ScaleAnimation(1f,1.1f, 1f, 1.1f, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                zoom.setDuration( 200 );
                shareButton.startAnimation(zoom);
                try{
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, resultEdit.getText().toString());
                    startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.choose_one)));
                }
                catch (Exception ex){

                }
            }
        });
        // Plays the favorite icon animation, hides the icon after 300 ms, and stores the current
        // pair with type 2 and an empty pronunciation. The toast appears only when insertHistory
        // reports success.
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScaleAnimation zoom = new ScaleAnimation(1f,1.1f, 1f, 1.1f, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                zoom.setDuration( 200 );
                favoriteButton.startAnimation(zoom);
                Animation showAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.favorite_animation_show);
                final Animation hideAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.favorite_animation_hide);
                favoriteOpenImage.setImageResource(R.drawable.icn_favorite_one);
                favoriteOpenImage.startAnimation(showAnimation);
                // Created in a click handler on the main thread, so the delayed hide runs on the
                // main thread too.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        favoriteOpenImage.startAnimation(hideAnimation);
                        favoriteOpenImage.setVisibility(View.INVISIBLE);
                    }
                }, 300);
                if(translationDatabase.insertHistory(
                        inputEdit.getText().toString(),
                        resultEdit.getText().toString(),
                        "",
                        fromLanguage,
                        toLanguage,
                        System.currentTimeMillis(),
                        2
                )){
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.favorite_added),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        // Enter hides the keyboard on both key down and key up. Returning false still lets the
        // field handle the key.
        inputEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(inputEdit.getApplicationWindowToken(), 0);
                }
                return false;
            }
        });
        // Ads are set up after all views are found, and before the feature card rules below, which
        // may re-anchor the content again.
        setupAds();
        if(newFeatureLayout != null){
            // The card and the learn-more button do the same thing: turn the feature off and open
            // FlashCardActivity with DIRECTION 3. LESSON_ID is set to the first lesson from
            // searchLessons when there is one.
            newFeatureLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appPreferences.setShowNewFeature(false);
                    Intent lessonIntent = new Intent(MainActivity.this, FlashCardActivity.class);
                    List<Phrase> phrases = translationDatabase.searchLessons("", 0, 1);
                    if(phrases.size() > 0){
                        lessonIntent.putExtra("LESSON_ID", phrases.get(0).getId());
                    }
                    lessonIntent.putExtra("DIRECTION", 3);
                    lessonIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    lessonIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MainActivity.this.startActivity(lessonIntent);
                }
            });
        }
        // With the feature off, the content is anchored above the AdMob view, even on the StartApp
        // path, replacing whatever setupAds and hideNewFeatureCard chose.
        if(appPreferences.isShowNewFeature()) {
            if (newFeatureCard != null) {
                newFeatureCard.setVisibility(View.VISIBLE);
            }
        }else{
            if (newFeatureCard != null) {
                newFeatureCard.setVisibility(View.GONE);
                hideNewFeatureCard();
            }
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mainContent.getLayoutParams();
            layoutParams.removeRule(RelativeLayout.ABOVE);
            layoutParams.addRule(RelativeLayout.ABOVE, R.id.admobAdView);
        }
        if(newFeatureCloseButton != null){
            newFeatureCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(newFeatureCard != null)
                    {
                        newFeatureCard.setVisibility(View.GONE);
                    }
                    hideNewFeatureCard();
                    appPreferences.setShowNewFeature(false);
                }
            });
        }
        if(newFeatureLearnMoreButton != null){
            newFeatureLearnMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appPreferences.setShowNewFeature(false);
                    Intent lessonIntent = new Intent(MainActivity.this, FlashCardActivity.class);
                    List<Phrase> phrases = translationDatabase.searchLessons("", 0, 1);
                    if(phrases.size() > 0){
                        lessonIntent.putExtra("LESSON_ID", phrases.get(0).getId());
                    }
                    lessonIntent.putExtra("DIRECTION", 3);
                    lessonIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    lessonIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MainActivity.this.startActivity(lessonIntent);
                }
            });
        }
        // The icon blinks only when the card ended up visible after the rules above.
        if(newFeatureIcon != null){
            if(newFeatureCard != null && newFeatureCard.getVisibility() == View.VISIBLE) {
                newFeatureIcon.startAnimation(blinkAnimation);
            }
        }
        // Saves the resolved pair, builds the recognizer, then decides the camera button last
        // because it needs the final fromLanguage.
        this.savePreferences();
        this.showLowStorageWarning();
        this.refreshCameraButton();

    }
    /**
     * Tears down in order: the AdMob listener and view, TTS, the database, the menu ads, the
     * download dialog, the StartApp listener and view, OcrEngine, and finally AdManager. adManager
     * and menuAdapter are always set by onCreate, so they are used without null checks.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if(admobBanner != null) {
            admobBanner.setAdListener(null);
            RelativeLayout mainLayout = findViewById(R.id.main_layout);
            if(mainLayout != null)
            {
                mainLayout.removeView(admobBanner);
            }
            admobBanner.destroy();
        }
        SpeechManager.getInstance().stop();
        SpeechManager.getInstance().shutdown();
        if(this.translationDatabase != null) {
            this.translationDatabase.close();
        }
        menuAdapter.releaseAds();
        // Nulled only while showing, so a ProgressUpdater still queued from the polling thread
        // then finds null and skips its update.
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.cancel();
            progressDialog = null;
        }
        if(this.startAppBanner != null)
        {
            this.startAppBanner.setBannerListener(null);
            RelativeLayout mainLayout = findViewById(R.id.main_layout);
            if(mainLayout != null)
            {
                if(startAppBanner != null)
                {
                    mainLayout.removeView(startAppBanner);
                }
            }
        }
        if(this.ocrDataManager != null)
        {
            this.ocrDataManager.release();
        }
        adManager.release();
    }
    /**
     * Pauses the AdMob view and stops any speech before the system pause runs.
     */
    @Override
    public void onPause() {
        if(admobBanner != null) {
            admobBanner.pause();
        }
        SpeechManager.getInstance().stop();
        super.onPause();
    }
    /**
     * Handles the permission requests from showImageSourceDialog: 8 for the camera and 9 for the
     * gallery. Only the first result is checked, because each request asks for a single
     * permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 8) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchCamera();
            } else {
                Toast.makeText(this, getString(R.string.permission_camera_rationale),
                        Toast.LENGTH_SHORT).show();
            }
        }
        else if (requestCode == 9) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openGallery();
            } else {
                Toast.makeText(this, getString(R.string.permission_gallery),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Re-applies the saved text size so a changed value takes effect on return, and restores both
     * texts from preferences. Both restores are posted. The input restore raises suppressTranslate
     * so the restored result is not blanked, and empty saved values are skipped, so the current
     * text stays.
     */
    @Override
    public void onResume() {
        super.onResume();
        int textSize = (int)(getResources().getDimension(R.dimen.first_language_textsize) / getResources().getDisplayMetrics().scaledDensity);
        int preferencesTextSize = preferences.getInt("preference_textsize_key",
                textSize);
        inputEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, preferencesTextSize);
        resultEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, preferencesTextSize);
        String inputText = preferences.getString("preference_original_text_key", "");
        String translateText = preferences.getString("preference_translate_text_key", "");
        if(!"".equals(inputText))
        {
            setInputText(inputText);
        }
        if(!"".equals(translateText)) {
            setResultText(translateText);
        }
        // Only the AdMob view has a resume call; the StartApp banner is not resumed here.
        if (adManager.isAdMob()) {
            if(admobBanner != null) {
                admobBanner.resume();
            }
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("preference_active", true);
        editor.commit();
        // Keeps the card hidden and the content re-anchored whenever the feature has been turned
        // off, for example from the lesson screen.
        if(!appPreferences.isShowNewFeature())
        {
            hideNewFeatureCard();
        }
    }
    /**
     * The four button visibilities saved here are read back in onCreate; the texts are not saved
     * because preferences already hold them.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("FROM_LANGUAGE", fromLanguage);
        outState.putString("TO_LANGUAGE", toLanguage);
        outState.putInt("IMG_COPY", copyButton.getVisibility());
        outState.putInt("IMG_SHARE", shareButton.getVisibility());
        outState.putInt("IMG_FAVORITE", favoriteButton.getVisibility());
        outState.putInt("IMG_SPEAK_RESULT", speakResultButton.getVisibility());
    }
    /**
     * Marks the screen active with commit, a synchronous write, before the system start.
     */
    @Override
    protected void onStart() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("preference_active", true);
        editor.commit();
        super.onStart();
    }
    /**
     * Marks the screen inactive, stops speech and cancels the last translate, language-data and
     * recognition tasks. Cancelled tasks skip onPostExecute, so their UI updates do not happen.
     */
    @Override
    protected void onStop() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("preference_active", false);
        editor.commit();
        SpeechManager.getInstance().stop();
        if(this.translateTask != null)
        {
            this.translateTask.cancel(true);
            // onPostExecute is skipped now: the translate controls are freed here.
            progressBar.setVisibility(View.GONE);
            resultImage.setEnabled(true);
            rotateButton.setEnabled(true);
        }
        if(this.languageDataTask != null)
        {
            this.languageDataTask.cancel(true);
        }
        if(this.imageRecognitionTask != null)
        {
            this.imageRecognitionTask.cancel(true);
        }
        // The dialog is kept: onCreate makes the only one, and the next download shows it again.
        if(progressDialog != null && progressDialog.isShowing()){
            // Cancelling fires the dialog's cancel listener, which removes the current download
            // and re-enables the camera button.
            progressDialog.cancel();
        }
        super.onStop();
    }

    /**
     * Shares the file through the app's FileProvider authority and stores the resulting content
     * URI in imageUri, which the camera result handler later crops.
     */
    public Intent createCameraIntent(Context context, File outputFile) {
        imageUri = FileProvider.getUriForFile(context,
                "com.ixlatra.urduchinesetranslator.fileprovider",
                outputFile);
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        return takePictureIntent;
    }
    /**
     * Makes a uniquely named temp_*.jpg in the images folder of the app cache. It returns null
     * when the file cannot be created, including when the folder cannot be made, because
     * createTempFile then throws.
     */
    public File createImageFile(Context context) {

        File outputFile = null;
        try {
            File directory = new File(context.getCacheDir(), "images/");
            if (!directory.exists()) {
                directory.mkdir();
            }
            outputFile = File.createTempFile(
                    "temp_",  /* prefix */
                    ".jpg",         /* suffix */
                    directory      /* directory */
            );
        } catch (IOException ioe) {

        }

        return outputFile;
    }
    /**
     * Reuses one fixed temp_.jpg in the external cache and creates it when absent. It returns null
     * when that path is a directory or createNewFile reports false; after an IOException during
     * creation the file object is still returned.
     */
    public File createCacheImageFile()
    {
        File externalCachedDirectory = getExternalCacheDir();
        File outputFile = new File(externalCachedDirectory, "temp_.jpg");
        if(outputFile.exists())
        {
            if(outputFile.isDirectory())
            {
                return null;
            }
        }
        else{
            try {

                if(!outputFile.createNewFile())
                {
                    return null;
                }
            } catch (IOException e) {

            }
        }
        return outputFile;
    }
    /**
     * Matches the running services against CBTranslatorWatcherService by class name. From Android
     * O on, getRunningServices lists only the caller's own services, which still includes this
     * one.
     */
    public boolean isOverlayServiceRunning()
    {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (CBTranslatorWatcherService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    /**
     * A network that is still connecting counts as available, so TranslateTask may still meet its
     * timeouts.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }
    public boolean hasPermission(Context context, String permission) {
        return androidx.core.content.ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
    public void requestPermission(Activity activity, String permission, int code) {
        androidx.core.app.ActivityCompat.requestPermissions(activity, new String[] {permission}, code );
    }
    /**
     * Routes results by request code. 100 is speech, 2084 is the overlay permission, and 1888 and
     * 1889 are the camera and gallery, both of which go on to the cropper. The crop result starts
     * ImageRecognitionTask on the cropped image.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case 100: {
                // The first, highest-ranked recognizer match fills the input; it is not translated
                // automatically.
                if (resultCode == RESULT_OK && data != null) {
                    ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    setInputText(result.get(0));
                }
                break;
            }
            // On return from the permission screen, the service starts only if the overlay
            // permission is now granted, and the on-air preference is then set.
            case 2084: {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
                        && !android.provider.Settings.canDrawOverlays(this)) {
                    //Permission is not available
                    Toast.makeText(this,
                            "Draw over other app permission not available. You can not use this translation service outside our application!!!!",
                            Toast.LENGTH_SHORT).show();
                } else {
                    startOverlayService();
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("preference_service_on_air_key", true);
                    editor.apply();
                }
                break;
            }
            case 1888: {
                if(resultCode == Activity.RESULT_OK){
                    try{
                        // Crops the image at imageUri, which was set when the camera was launched,
                        // with guidelines shown; any failure here is ignored.
                        com.theartofdev.edmodo.cropper.CropImage.ActivityBuilder cropBuilder = com.theartofdev.edmodo.cropper.CropImage.activity(imageUri);
                        cropBuilder.setGuidelines(CropImageView.Guidelines.ON);
                        cropBuilder.start(MainActivity.this);
                    }
                    catch(Exception e)
                    {

                    }
                }
                break;
            }
            case 1889: {
                if(resultCode == Activity.RESULT_OK){
                    // The picked image's URI is taken from the returned intent data.
                    Uri selectedImage = data.getData();
                    com.theartofdev.edmodo.cropper.CropImage.ActivityBuilder cropBuilder = com.theartofdev.edmodo.cropper.CropImage.activity(selectedImage);
                    cropBuilder.setGuidelines(CropImageView.Guidelines.ON);
                    cropBuilder.start(MainActivity.this);
                }
                break;
            }
            case 203: {
                // The crop result is read before the result code is checked; only RESULT_OK starts
                // recognition.
                com.theartofdev.edmodo.cropper.CropImage.ActivityResult result = com.theartofdev.edmodo.cropper.CropImage.getActivityResult(data);
                if(resultCode == Activity.RESULT_OK){
                    Uri resultUri = result.getUri();
                    imageRecognitionTask = new ImageRecognitionTask(MainActivity.this);
                    imageRecognitionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, resultUri);
                }
                break;
            }
            default: {
                break;
            }
        }
    }
}
