/*
 * Lets the user pick text out of an image. The image named by the IMAGE_URI extra is scaled into a
 * CaptureTextView and its text is recognized. Text the view reports through onTextSelected goes
 * into an EditText, and the select action returns that text as SELECTED_TEXT. The FROM_LANGUAGE
 * extra chooses between two recognition paths: languages that AppUtils reports as OCR-supported
 * use the Play services TextRecognizer directly, while languages with OcrEngine data first have
 * the engine initialized by LoadLanguageTask, which then starts RecognizeTextTask. onStart starts
 * or restarts this work and onStop cancels both tasks, which reach the activity through weak
 * references and send their results to the view on the UI thread.
 */
package com.ixlatra.urduchinesetranslator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.googlecode.leptonica.android.Pixa;
import com.ixlatra.urduchinesetranslator.ocr.OcrEngine;
import com.ixlatra.urduchinesetranslator.util.AppUtils;
import com.ixlatra.urduchinesetranslator.view.CaptureTextView;
import com.ixlatra.urduchinesetranslator.view.OnErrorListener;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CaptureTextActivity extends BaseActivity implements OnErrorListener {
    private Bitmap bitmap;
    private CaptureTextView captureView;
    private OcrEngine ocrEngine;
    private String language;
    private LoadLanguageTask languageTask;
    private ArrayList<String> recognizedTexts;
    private com.google.android.gms.vision.text.TextRecognizer recognizer;
    private RecognizeTextTask recognizeTask;
    private EditText textField;
    private Toolbar toolbar;
    private Uri imageUri;

    /**
     * Builds the TextRecognizer that RecognizeTextTask later uses, so this must run before
     * onStart. A recognizer that is not operational shows no message by itself. The toast appears
     * only when the sticky DEVICE_STORAGE_LOW broadcast is present, which registerReceiver with a
     * null receiver returns without registering anything.
     */
    @SuppressLint("InlinedApi")
    private void checkLowStorage() {
        Context context = getApplicationContext();
        this.recognizer = new com.google.android.gms.vision.text.TextRecognizer.Builder(context).build();
        if (!this.recognizer.isOperational()) {
            if (registerReceiver(null, new IntentFilter("android.intent.action.DEVICE_STORAGE_LOW")) != null) {
                Toast.makeText(this, R.string.low_storage_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Replaces, rather than appends to, the field's content with the text passed in, so the field
     * always holds only the latest selection.
     */
    @Override
    public void onTextSelected(String text) {
        this.textField.setText(text);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_capture_text);
        checkLowStorage();
        this.ocrEngine = new OcrEngine(this);
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.textField = (EditText) findViewById(R.id.edt_capture_text);
        this.recognizedTexts = new ArrayList<>();
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.activity_capture_text));
        this.language = getIntent().getStringExtra("FROM_LANGUAGE");
        // Taken together, the two checks start loading whenever OcrEngine reports data for the
        // language, whether or not AppUtils supports it. A supported language also gets direct
        // recognition from onStart.
        if (AppUtils.isOcrLanguageSupported(this, this.language) || this.ocrEngine.isDataAvailable(this.language)) {
            if (this.ocrEngine.isDataAvailable(this.language)) {
                this.languageTask = new LoadLanguageTask(this);
                this.languageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{this.language});
            }
        }
        this.captureView = (CaptureTextView) findViewById(R.id.capture_text);
        getWindowManager().getDefaultDisplay().getSize(new Point());
        this.imageUri = getIntent().getParcelableExtra("IMAGE_URI");
        this.captureView.listener = this;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_capture_text, menu);
        return true;
    }

    /**
     * Home acts like the back key. The clear action empties the field and calls clearStrokes on
     * the capture view. The select action puts the field's current text in the result intent under
     * SELECTED_TEXT, sets RESULT_OK and finishes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != android.R.id.home) {
            if (itemId != R.id.action_clear_text) {
                if (itemId != R.id.action_select_text) {
                    return super.onOptionsItemSelected(menuItem);
                }
                Intent intent = new Intent();
                intent.putExtra("SELECTED_TEXT", this.textField.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
            }
            this.textField.setText("");
            this.captureView.clearStrokes();
            return true;
        }
        onBackPressed();
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // onStart runs again after every onStop, so the image is reloaded and recognition
            // restarted each time the activity becomes visible. A failed load is told to the user
            // and leaves the previous bitmap, if any.
            this.bitmap = AppUtils.loadScaledBitmap(this, this.imageUri, this.captureView.getWidth(), this.captureView.getHeight());
            this.captureView.setImageBitmap(this.bitmap);
            // Supported languages go straight to the TextRecognizer on the loaded bitmap. For
            // other languages, recognition normally starts from LoadLanguageTask.onPostExecute
            // once the engine is ready.
            if (AppUtils.isOcrLanguageSupported(this, this.language)) {
                this.recognizeTask = new RecognizeTextTask(this);
                this.recognizeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Bitmap[]{this.bitmap});
            } else if (this.languageTask != null && this.languageTask.isCancelled() && this.recognizeTask == null) {
                // onStop cancelled the loading before it started recognition: load again, and
                // recognition follows.
                this.languageTask = new LoadLanguageTask(this);
                this.languageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{this.language});
            }
        } catch (IOException unused) {
            Toast.makeText(this, R.string.not_recognized_text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Cancelling lets a running task stop its work. A cancelled AsyncTask skips onPostExecute, so
     * a cancelled LoadLanguageTask never starts a RecognizeTextTask, and both task types check
     * isCancelled before touching the activity or its view.
     */
    @Override
    protected void onStop() {
        if (this.languageTask != null) {
            this.languageTask.cancel(true);
        }
        if (this.recognizeTask != null) {
            this.recognizeTask.cancel(true);
        }
        super.onStop();
    }

    /**
     * Initializes OcrEngine for one language off the UI thread and, if that succeeds and the task
     * was not cancelled, starts recognition of the current bitmap. The activity is reached through
     * a weak reference, and nothing happens once it has been collected.
     */
    class LoadLanguageTask extends AsyncTask<String, Void, Void> {
        WeakReference<CaptureTextActivity> activityRef;

        @Override
        protected void onPreExecute() {
        }

        public LoadLanguageTask(CaptureTextActivity captureTextActivity) {
            this.activityRef = new WeakReference<>(captureTextActivity);
        }

        @Override
        protected Void doInBackground(String... strArr) {
            // The language is passed as the only element of the params array; callers always
            // supply exactly one.
            String language = strArr[0];
            try {
                CaptureTextActivity captureTextActivity = this.activityRef.get();
                if (!(captureTextActivity == null || isCancelled())) {
                    captureTextActivity.ocrEngine.init(language);
                }
            } catch (Exception unused) {
                // A failed set-up ends the task here, so onPostExecute starts no recognition.
                cancel(false);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            CaptureTextActivity captureTextActivity = this.activityRef.get();
            if (captureTextActivity != null && !isCancelled()) {
                captureTextActivity.recognizeTask = new RecognizeTextTask(captureTextActivity);
                // The new task is stored in recognizeTask so that a later onStop can cancel it and
                // onStart can tell that recognition has already begun.
                captureTextActivity.recognizeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Bitmap[]{CaptureTextActivity.this.bitmap});
            }
        }
    }

    /**
     * Recognizes text in one bitmap on a worker thread and posts the found regions to the capture
     * view through runOnUiThread. Which path it takes depends on the activity's language, as in
     * onStart.
     */
    class RecognizeTextTask extends AsyncTask<Bitmap, String, String> {
        WeakReference<CaptureTextActivity> activityRef;

        public RecognizeTextTask(CaptureTextActivity captureTextActivity) {
            this.activityRef = new WeakReference<>(captureTextActivity);
        }

        @Override
        protected void onPreExecute() {
            CaptureTextActivity activity = this.activityRef.get();
            if (activity != null && !isCancelled()) {
                OcrEngine ocrEngine = activity.ocrEngine;
                // Applies only to the OcrEngine path, meaning a language that AppUtils does not
                // support but that has engine data. In that case it calls clear on the engine on
                // the UI thread before the background recognition begins.
                if (!AppUtils.isOcrLanguageSupported(activity, CaptureTextActivity.this.language) && ocrEngine.isDataAvailable(CaptureTextActivity.this.language) && ocrEngine != null) {
                    ocrEngine.clear();
                }
            }
        }

        @Override
        protected String doInBackground(Bitmap... bitmapArr) {
            Bitmap bitmap = bitmapArr[0];
            final CaptureTextActivity activity = this.activityRef.get();
            if (!(activity == null || isCancelled())) {
                int i = 0;
                // A null bitmap, such as when the first load in onStart failed, skips both
                // branches and yields an empty string.
                if (AppUtils.isOcrLanguageSupported(activity, activity.language) && bitmap != null) {
                    com.google.android.gms.vision.Frame.Builder frameBuilder = new com.google.android.gms.vision.Frame.Builder();
                    frameBuilder.setBitmap(bitmap);
                    com.google.android.gms.vision.Frame frame = frameBuilder.build();
                    final SparseArray<com.google.android.gms.vision.text.TextBlock> textBlocks = activity.recognizer.detect(frame);
                    StringBuilder stringBuilder = new StringBuilder();
                    // Block values are joined in SparseArray index order with no separator. For
                    // example, blocks "AB" and "CD" give "ABCD".
                    while (i < textBlocks.size()) {
                        stringBuilder.append(textBlocks.get(textBlocks.keyAt(i)).getValue());
                        i++;
                    }
                    // detect runs on this worker thread, but the view may only be changed on the
                    // UI thread. The Runnable runs later, so it checks the task's cancellation
                    // again.
                    CaptureTextActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (activity != null && !isCancelled()) {
                                activity.captureView.setWordBoxes(textBlocks);
                            }
                        }
                    });
                    return stringBuilder.toString();
                } else if (bitmap != null && activity.ocrEngine.isDataAvailable(activity.language)) {
                    // recognizeToPixa finds the text regions. getTextInRect is then called once
                    // per box, so recognizedTexts holds one string per box, in the same index
                    // order as the boxes that setPixa receives with it. The list is cleared first
                    // so that strings from an earlier run do not remain.
                    final Pixa pixa = activity.ocrEngine.recognizeToPixa(bitmap);
                    activity.recognizedTexts.clear();
                    while (i < pixa.getBoxRects().size()) {
                        CaptureTextActivity.this.recognizedTexts.add(activity.ocrEngine.getTextInRect(pixa.getBoxRect(i)));
                        i++;
                    }
                    CaptureTextActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (activity != null && !isCancelled()) {
                                activity.captureView.setPixa(pixa, CaptureTextActivity.this.recognizedTexts);
                            }
                        }
                    });
                }
            }
            // Reached after the engine path, when the task is cancelled, when the activity is
            // gone, or when neither path applies.
            return "";
        }

        @Override
        protected void onPostExecute(String str) {
        }
    }
}
