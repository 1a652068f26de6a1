package com.ixlatra.urduchinesetranslator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.ixlatra.urduchinesetranslator.view.CaptureTextView;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Text from images: camera, gallery, cropper, both recognizers, OCR data download, word picking. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = OcrTest.DecodingMedia.class)
public class OcrTest extends TestSupport {
    /** Robolectric's MediaStore.Images.Media.getBitmap hands back a blank 100x100 bitmap; Android decodes the content. */
    @Implements(MediaStore.Images.Media.class)
    public static class DecodingMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
            try (InputStream in = cr.openInputStream(url)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    private static final String SYSTEM_TESSDATA = "/usr/share/tesseract-ocr/5/tessdata";
    private static final String URDU = "پاکستان";

    @Before
    public void setUp() {
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A white image with the text in black, as a photo of a page would hold it. */
    private Bitmap textImage(String text) {
        Bitmap bitmap = Bitmap.createBitmap(900, 220, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(48);
        paint.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/language_font.ttf"));
        canvas.drawText(text, 60, 140, paint);
        return bitmap;
    }

    private File writePng(Bitmap bitmap) throws Exception {
        File file = File.createTempFile("made", ".png", context.getCacheDir());
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The OCR data as a finished download leaves it. */
    private void installTessdata(String name) throws Exception {
        File dir = new File(context.getExternalFilesDir(null), "tessdata");
        dir.mkdirs();
        Files.copy(new File(SYSTEM_TESSDATA, name).toPath(), new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private MainActivity startMain(String from, String to) {
        Intent intent = new Intent(context, MainActivity.class);
        if (from != null) {
            intent.putExtra("FROM_LANGUAGE", from);
            intent.putExtra("TO_LANGUAGE", to);
        }
        MainActivity activity = start(MainActivity.class, intent);
        idle();
        return activity;
    }

    /** Taps the camera button and picks option 0 (camera) or 1 (gallery) in the image-source dialog. */
    private Intent pickSource(MainActivity activity, int option) throws InterruptedException {
        waitFor(() -> activity.findViewById(R.id.img_camera).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.img_camera).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(option);
        idle();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** Plays the cropper's user: accepts the default rectangle (the whole image), hands the result back. */
    private void cropWholeImage(MainActivity activity) {
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(203, crop.requestCode);
        CropImageActivity cropper = start(CropImageActivity.class, crop.intent);
        ViewGroup buttons = (ViewGroup) ((ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        Button accept = (Button) buttons.getChildAt(1);
        accept.performClick();
        shadowOf(activity).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    private static String input(MainActivity activity) {
        return ((EditText) activity.findViewById(R.id.edt_input)).getText().toString();
    }

    @Test
    public void cameraPhotoOfUrduTextEndsInInput() throws Exception {
        installTessdata("urd.traineddata");
        MainActivity activity = startMain(null, null);
        Intent camera = pickSource(activity, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = context.getContentResolver().openOutputStream(output)) {
            textImage(URDU).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        cropWholeImage(activity);
        waitFor(() -> !input(activity).isEmpty());
        assertTrue(input(activity), input(activity).contains(URDU));
    }

    @Test
    public void galleryImageOfEnglishTextGoesThroughOnDeviceRecognizer() throws Exception {
        MainActivity activity = startMain("en", "zh");
        Intent gallery = pickSource(activity, 1);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(writePng(textImage("HELLO WORLD")))));
        cropWholeImage(activity);
        waitFor(() -> !input(activity).isEmpty());
        assertTrue(input(activity), input(activity).contains("HELLO WORLD"));
    }

    @Test
    public void imageWithoutTextShowsNotRecognized() throws Exception {
        installTessdata("urd.traineddata");
        MainActivity activity = startMain(null, null);
        Intent gallery = pickSource(activity, 1);
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(writePng(textImage("")))));
        cropWholeImage(activity);
        waitFor(() -> context.getString(R.string.not_recognized_text).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", input(activity));
    }

    @Test
    public void missingOcrDataIsDownloadedThenImageSourceDialogOpens() throws Exception {
        standin.server.StandInServer.ensureStarted();
        MainActivity activity = startMain(null, null);
        File data = new File(context.getExternalFilesDir(null), "tessdata/urd.traineddata");
        assertFalse(data.exists());
        activity.findViewById(R.id.img_camera).performClick();
        idle();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The system DownloadManager's part: it fetches the enqueued URL into its own file and reports it complete.
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager sdm = shadowOf(dm);
        assertEquals(1, sdm.getRequestCount());
        long id = 0;
        while (sdm.getRequest(id) == null) id++;
        DownloadManager.Request request = sdm.getRequest(id);
        shadowOf(request).setTotalSize(-1);
        File fetched = new File(context.getCacheDir(), "download-" + id);
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            Files.copy(in, fetched.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        request.setDestinationUri(Uri.fromFile(fetched));
        shadowOf(request).setTotalSize(fetched.length());
        shadowOf(request).setBytesSoFar(fetched.length());
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        assertEquals(new File(SYSTEM_TESSDATA, "urd.traineddata").length(), data.length());
        assertEquals(context.getString(R.string.from_camera), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0]);
        // OCR now works with the downloaded data.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(writePng(textImage(URDU)))));
        cropWholeImage(activity);
        waitFor(() -> !input(activity).isEmpty());
        assertTrue(input(activity), input(activity).contains(URDU));
    }

    @Test
    public void downloadAfterLeavingAndComingBackShowsItsProgressAgain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(context, MainActivity.class)).setup();
        MainActivity activity = controller.get();
        for (int attempt = 0; attempt < 2; attempt++) {
            activity.findViewById(R.id.img_camera).performClick();
            idle();
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog && progress.isShowing());
            if (attempt == 0) controller.stop().restart();
        }
        // leaving cancelled the first download; only the new one is queued
        assertEquals(1, shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    @Test
    public void captureTextActivityReturnsStrokedWords() throws Exception {
        installTessdata("urd.traineddata");
        Intent intent = new Intent(context, CaptureTextActivity.class)
                .putExtra("FROM_LANGUAGE", "ur")
                .putExtra("IMAGE_URI", Uri.fromFile(writePng(textImage(URDU))));
        CaptureTextActivity activity = start(CaptureTextActivity.class, intent);
        CaptureTextView view = activity.findViewById(R.id.capture_text);
        EditText field = activity.findViewById(R.id.edt_capture_text);
        // A stroke from left to right across the middle of the image, repeated until the word boxes are in.
        long end = System.currentTimeMillis() + 60000;
        while (field.getText().length() == 0 && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(200);
            float y = view.getHeight() / 2f;
            long t = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, y, 0));
            for (int x = 0; x <= view.getWidth(); x += 10)
                view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, view.getWidth(), y, 0));
        }
        assertTrue(field.getText().toString(), field.getText().toString().contains(URDU));
        shadowOf(activity).clickMenuItem(R.id.action_select_text);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getStringExtra("SELECTED_TEXT").contains(URDU));
    }
}
