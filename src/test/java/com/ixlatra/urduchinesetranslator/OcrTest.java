/*
 * Drives MainActivity and CaptureTextActivity end to end under Robolectric with native graphics.
 * Each test draws text into a bitmap with the app's font, feeds it in through a camera, gallery or
 * word-picking intent, accepts the cropper's rectangle, and waits for the recognized text to reach
 * a text field. Two shadows make the framework behave as it does on a device: DecodingMedia
 * decodes the real image content, and SizedDownloads rebuilds the download cursor so its size
 * columns can be read with getInt. OCR data either is copied from the host's tessdata directory
 * into the app's external files, or arrives through the download flow, where queued and complete
 * act as the system download service. setUp grants camera and storage permissions before every
 * test.
 */
package com.ixlatra.urduchinesetranslator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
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
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.ixlatra.urduchinesetranslator.ocr.OcrEngine;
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
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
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
@Config(shadows = {OcrTest.DecodingMedia.class, OcrTest.SizedDownloads.class})
public class OcrTest extends TestSupport {
    /** Robolectric's MediaStore.Images.Media.getBitmap hands back a blank 100x100 bitmap; Android decodes the content. */
    @Implements(MediaStore.Images.Media.class)
    public static class DecodingMedia {
        /**
         * Opens the content Uri through the given resolver and decodes whatever bytes it yields;
         * the try-with-resources closes the stream even when decoding throws.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
            try (InputStream in = cr.openInputStream(url)) {
                // Returns null rather than throwing when the stream is not a decodable image.
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /** Robolectric's download list gives the sizes only through getLong; Android's answers getInt too. */
    @Implements(DownloadManager.class)
    public static class SizedDownloads extends ShadowDownloadManager {
        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            // The rebuilt cursor has only these five columns, and each added row puts its values
            // in this same order; columns[0] is the id read back from the parent's cursor.
            String[] columns = {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
                    DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_LOCAL_URI};
            // MatrixCursor converts a stored Number on getInt, so the long sizes can be read
            // either way; a size over Integer.MAX_VALUE would be cut down by that conversion.
            MatrixCursor rows = new MatrixCursor(columns);
            // The parent's cursor only supplies the ids that match the query's filter; it is
            // closed once they have been copied.
            try (Cursor found = super.query(query)) {
                while (found.moveToNext()) {
                    long id = found.getLong(found.getColumnIndex(columns[0]));
                    // The request's shadow holds the status, sizes and destination that queued and
                    // complete set from the test thread, so each query reflects the latest values.
                    ShadowRequest request = shadowOf(getRequest(id));
                    // The destination is null until complete sets one, so the local-URI column
                    // stays null while a download is still running.
                    rows.addRow(new Object[]{id, request.getStatus(), request.getTotalSize(), request.getBytesSoFar(),
                            request.getDestination() == null ? null : request.getDestination().toString()});
                }
            }
            // The returned cursor does not depend on the parent's cursor, which is already closed
            // at this point.
            return rows;
        }

        /** Each test starts with an empty download list, as with Robolectric's own shadow. */
        @Resetter
        public static void clear() {
            // Clears the parent's static request list, so request counts and ids in one test are
            // not carried over from an earlier one.
            reset();
        }
    }

    // Host directory holding installed trained data; installTessdata copies from it, and the
    // download tests compare file sizes against it, so it must exist on the machine running the
    // tests.
    private static final String SYSTEM_TESSDATA = "/usr/share/tesseract-ocr/5/tessdata";
    // Urdu sample that is drawn into images and expected back from recognition.
    private static final String URDU = "پاکستان";

    @Before
    public void setUp() {
        // Granted on the shadow application before any activity starts, so every test begins with
        // both permissions already held.
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A white image with the text in black, as a photo of a page would hold it. */
    private Bitmap textImage(String text) {
        // A 900x220 canvas with 48-pixel text on a baseline at y=140, starting at x=60, leaves
        // white margin on all sides of a single line.
        Bitmap bitmap = Bitmap.createBitmap(900, 220, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(48);
        // The typeface is loaded from the app's own assets, so the glyphs are drawn with the font
        // bundled with the app.
        paint.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/language_font.ttf"));
        // For an empty string nothing is drawn, so the result is a plain white image with no text
        // at all.
        canvas.drawText(text, 60, 140, paint);
        return bitmap;
    }

    private File writePng(Bitmap bitmap) throws Exception {
        // A new, uniquely named file in the cache dir each call; callers pass its file Uri as a
        // gallery result or as IMAGE_URI.
        File file = File.createTempFile("made", ".png", context.getCacheDir());
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the recognizer sees exactly the pixels drawn; the quality
            // argument has no effect for PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The OCR data as a finished download leaves it. */
    private void installTessdata(String name) throws Exception {
        // The tessdata folder under the external files dir is where the download test later looks
        // for the finished file; mkdirs does nothing when it already exists.
        File dir = new File(context.getExternalFilesDir(null), "tessdata");
        dir.mkdirs();
        // Throws if the host has no such file; REPLACE_EXISTING lets a second install in the same
        // test overwrite the earlier copy.
        Files.copy(new File(SYSTEM_TESSDATA, name).toPath(), new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private MainActivity startMain(String from, String to) {
        Intent intent = new Intent(context, MainActivity.class);
        // With a null source language no extras are added, and the activity picks its language
        // pair itself.
        if (from != null) {
            intent.putExtra("FROM_LANGUAGE", from);
            intent.putExtra("TO_LANGUAGE", to);
        }
        MainActivity activity = start(MainActivity.class, intent);
        // Drains the main looper, so work posted during startup has run before the test touches
        // the views.
        idle();
        return activity;
    }

    /** Taps the camera button and picks option 0 (camera) or 1 (gallery) in the image-source dialog. */
    private Intent pickSource(MainActivity activity, int option) throws InterruptedException {
        // Waited for instead of asserted, because the button's visibility is polled rather than
        // assumed right after start.
        waitFor(() -> activity.findViewById(R.id.img_camera).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.img_camera).performClick();
        idle();
        // The dialog opened by the tap is the latest one, and its item positions match the option
        // argument: 0 camera, 1 gallery.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(option);
        idle();
        // Taking the next started-for-result intent consumes it, so the following call in
        // cropWholeImage sees the cropper's request instead.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** Plays the cropper's user: accepts the default rectangle (the whole image), hands the result back. */
    private void cropWholeImage(MainActivity activity) {
        // Once an image result comes back, the activity starts the cropper for a result; the
        // request code is checked before the cropper is driven.
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(203, crop.requestCode);
        CropImageActivity cropper = start(CropImageActivity.class, crop.intent);
        // Walks the cropper's view tree by position: the content root's first child, then its
        // second child as the button row, whose second button is the accept button. Any change to
        // that layout breaks this lookup with a ClassCastException or NullPointerException.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        Button accept = (Button) buttons.getChildAt(1);
        accept.performClick();
        // The cropper's result code and intent are handed back under the original request intent,
        // so MainActivity receives them as a reply to its own request.
        shadowOf(activity).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    private static String input(MainActivity activity) {
        return ((EditText) activity.findViewById(R.id.edt_input)).getText().toString();
    }

    /** Taps the camera and confirms the OCR data download. */
    private static void confirmDownload(MainActivity activity) {
        // Without OCR data for the language, the tap shows a confirmation alert instead of the
        // image-source list; its positive button starts the download.
        activity.findViewById(R.id.img_camera).performClick();
        idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * The n-th download the app queued (1 first), its size still unknown as the system reports a
     * download just queued. The main looper runs one task at a time meanwhile, so the request is
     * found before the app's first poll of it.
     */
    private DownloadManager.Request queued(int n) throws InterruptedException {
        // The shadow of the system service counts every request enqueued since the last reset.
        ShadowDownloadManager sdm = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // A 60-second deadline, after which the assertion below reports which download never
        // appeared.
        long end = System.currentTimeMillis() + 60000;
        while (sdm.getRequestCount() < n && System.currentTimeMillis() < end) {
            // While the main looper is idle, any pending work is off the main thread, so the loop
            // sleeps briefly; otherwise it runs a single task and re-checks the count right after
            // it.
            if (main.isIdle()) Thread.sleep(10);
            else main.runOneTask();
        }
        // This check also guarantees that the id search below finds n requests and ends.
        assertTrue("download " + n + " not queued", sdm.getRequestCount() >= n);
        long id = -1;
        // Finds the id of the n-th existing request, skipping any gaps. With requests at ids 1 and
        // 2 and n=2, id 0 is skipped, id 1 makes seen=1, and id 2 makes seen=2, so the search ends
        // at 2.
        for (int seen = 0; seen < n; ) if (sdm.getRequest(++id) != null) seen++;
        DownloadManager.Request request = sdm.getRequest(id);
        // Overwrites whatever size the request carried, so the app's first poll sees the size as
        // unknown.
        shadowOf(request).setTotalSize(-1);
        return request;
    }

    /** The system DownloadManager's part: the file is fetched into its own file and reported complete. */
    private void complete(DownloadManager.Request request, File fetched) {
        // The local-URI column of SizedDownloads now names the fetched file, which is where the
        // finished download's content is read from.
        request.setDestinationUri(Uri.fromFile(fetched));
        // Both size columns equal the file length, so the download reads as fully transferred; the
        // status is set last.
        shadowOf(request).setTotalSize(fetched.length());
        shadowOf(request).setBytesSoFar(fetched.length());
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
    }

    @Test
    public void cameraPhotoOfUrduTextEndsInInput() throws Exception {
        // Only the Urdu data is installed, and the activity runs with its own default language
        // pair.
        installTessdata("urd.traineddata");
        MainActivity activity = startMain(null, null);
        Intent camera = pickSource(activity, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera intent carries the Uri where the photo is to be written; the test writes the
        // image there, as the camera app would.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = context.getContentResolver().openOutputStream(output)) {
            textImage(URDU).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The camera's reply carries no data, because the image already sits at the output Uri.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        cropWholeImage(activity);
        // Recognition finishes after the result is received, so the input field is polled until it
        // fills.
        waitFor(() -> !input(activity).isEmpty());
        // Checked with contains, so surrounding whitespace or extra characters from recognition do
        // not fail the test; the message shows the actual input on failure.
        assertTrue(input(activity), input(activity).contains(URDU));
    }

    @Test
    public void galleryImageOfEnglishTextGoesThroughOnDeviceRecognizer() throws Exception {
        // No tessdata is installed for this English-to-Chinese pair, yet recognition is still
        // expected to fill the input.
        MainActivity activity = startMain("en", "zh");
        Intent gallery = pickSource(activity, 1);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // The picked image comes back as a file Uri in the result's data, which DecodingMedia then
        // decodes.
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
        // The blank white image drawn from an empty string.
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(writePng(textImage("")))));
        cropWholeImage(activity);
        // The toast text is compared by value until it matches, and the input must stay empty.
        waitFor(() -> context.getString(R.string.not_recognized_text).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", input(activity));
    }

    @Test
    public void missingOcrDataIsDownloadedThenImageSourceDialogOpens() throws Exception {
        standin.server.StandInServer.ensureStarted();
        MainActivity activity = startMain(null, null);
        // Target path of the download inside the app's external files; it must not exist before
        // the download starts.
        File data = new File(context.getExternalFilesDir(null), "tessdata/urd.traineddata");
        assertFalse(data.exists());
        confirmDownload(activity);
        DownloadManager.Request request = queued(1);
        // Exactly one request has been enqueued, not one per tap or per poll.
        assertEquals(1, shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        // The system DownloadManager fetches the enqueued URL.
        File fetched = new File(context.getCacheDir(), "download-1");
        // Reads the enqueued URL into a cache file, taking the system downloader's role.
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            Files.copy(in, fetched.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        complete(request, fetched);
        // Only the image-source dialog has a list view, so this waits until the confirmation alert
        // has been replaced by the list.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        // The installed file must be as long as the host's copy of the same data.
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
        // A controller keeps the same activity instance, so it can be stopped and restarted
        // mid-download.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(context, MainActivity.class)).setup();
        MainActivity activity = controller.get();
        // Two rounds: the first starts a download and then leaves and returns, and the second tap
        // must again show a progress dialog.
        for (int attempt = 0; attempt < 2; attempt++) {
            activity.findViewById(R.id.img_camera).performClick();
            idle();
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog && progress.isShowing());
            // stop followed by restart reproduces leaving the screen and coming back to it.
            if (attempt == 0) controller.stop().restart();
        }
        // leaving cancelled the first download; only the new one is queued
        assertEquals(1, shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    @Test
    public void failedOcrDataDownloadClosesItsDialogAndFreesTheCamera() throws Exception {
        MainActivity activity = startMain(null, null);
        confirmDownload(activity);
        // The request is marked as failed while its size is still unknown.
        DownloadManager.Request request = queued(1);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
        // The progress dialog is polled until it closes; after that, the camera button must be
        // enabled again.
        waitFor(() -> !progress.isShowing());
        assertTrue(activity.findViewById(R.id.img_camera).isEnabled());
    }

    /** The translator with its Chinese OCR data in two files (the language is named "zh-CN" only, as shipped). */
    public static class TwoFileChineseMainActivity extends MainActivity {
        /**
         * Created once and reused, so every getResources call returns this same wrapper.
         */
        private Resources twoFileResources;

        @Override
        public Resources getResources() {
            // The wrapper is built lazily on first use and then kept.
            if (twoFileResources == null) {
                Resources base = super.getResources();
                // The app's class loader and resources, so that framework drawables still load.
                twoFileResources = new Resources(base.getClassLoader()) {
                    @Override
                    public String[] getStringArray(int id) {
                        // super returns a fresh array on each call, so the suffix is appended once
                        // per call and does not pile up across calls.
                        String[] items = super.getStringArray(id);
                        // Entry 1's comma-separated list gains a second file. Its URI entry gains
                        // a second URI made from the first by swapping chi_sim for osd, so
                        // ".../chi_sim.traineddata" becomes
                        // ".../chi_sim.traineddata,.../osd.traineddata".
                        if (id == R.array.tessdata_file_list) items[1] += ",osd.traineddata";
                        if (id == R.array.tessdata_array_language_uris) items[1] += "," + items[1].replace("chi_sim", "osd");
                        return items;
                    }
                };
                // Sharing the base's implementation makes every other lookup answer exactly as the
                // base resources would.
                twoFileResources.setImpl(base.getImpl());
            }
            return twoFileResources;
        }
    }

    @Test
    public void ocrDataInTwoFilesIsDownloadedOneAfterTheOther() throws Exception {
        // The activity is launched as the subclass, so it reads the two-file lists from the
        // wrapped resources.
        MainActivity activity = start(TwoFileChineseMainActivity.class, new Intent(context, MainActivity.class)
                .putExtra("FROM_LANGUAGE", "zh").putExtra("TO_LANGUAGE", "ur"));
        idle();
        confirmDownload(activity);
        // The first download completes straight from the host's file; the second request is only
        // awaited afterwards, so it must be queued after the first finishes.
        complete(queued(1), new File(SYSTEM_TESSDATA, "chi_sim.traineddata"));
        DownloadManager.Request second = queued(2);
        // The second request fetches the added URI, and its title names the language as a whole
        // rather than the file.
        assertTrue(shadowOf(second).getUri().toString().endsWith("/osd.traineddata"));
        assertEquals(String.format(context.getString(R.string.ocr_data_for), "Chinese"), shadowOf(second).getTitle().toString());
        complete(second, new File(SYSTEM_TESSDATA, "osd.traineddata"));
        // The image-source list only appears once both files are in place.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        File tessdata = new File(context.getExternalFilesDir(null), "tessdata");
        assertTrue(new File(tessdata, "chi_sim.traineddata").exists() && new File(tessdata, "osd.traineddata").exists());
    }

    @Test
    public void engineSetUpForALanguageWithoutDataFailsAndReadsNothing() {
        // The engine is created directly, without any activity.
        OcrEngine engine = new OcrEngine(context);
        // Setting up a language with no data throws a RuntimeException.
        assertThrows(RuntimeException.class, () -> engine.init("xx"));
        // After that failed setup, recognition returns an empty string instead of throwing.
        assertEquals("", engine.recognizeText(textImage(URDU)));
    }

    @Test
    public void captureTextActivityReturnsStrokedWords() throws Exception {
        Intent intent = urduCaptureIntent();
        CaptureTextActivity activity = start(CaptureTextActivity.class, intent);
        // The word boxes only appear after recognition, so strokes are retried until something is
        // picked.
        String picked = strokeAcross(activity);
        assertTrue(picked, picked.contains(URDU));
        // The select-text menu action ends the activity with RESULT_OK and the picked text in
        // SELECTED_TEXT.
        shadowOf(activity).clickMenuItem(R.id.action_select_text);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getStringExtra("SELECTED_TEXT").contains(URDU));
    }

    /** Word picking on a picture of Urdu text, its OCR data in place. */
    private Intent urduCaptureIntent() throws Exception {
        // Installs the Urdu data, then passes the drawn image as a file Uri along with the Urdu
        // language code.
        installTessdata("urd.traineddata");
        return new Intent(context, CaptureTextActivity.class)
                .putExtra("FROM_LANGUAGE", "ur")
                .putExtra("IMAGE_URI", Uri.fromFile(writePng(textImage(URDU))));
    }

    /** Strokes from left to right across the middle of the image until the word boxes are in; the picked text. */
    private static String strokeAcross(CaptureTextActivity activity) throws InterruptedException {
        CaptureTextView view = activity.findViewById(R.id.capture_text);
        EditText field = activity.findViewById(R.id.edt_capture_text);
        // A 60-second deadline, after which whatever the field holds is returned, possibly an
        // empty string.
        long end = System.currentTimeMillis() + 60000;
        while (field.getText().length() == 0 && System.currentTimeMillis() < end) {
            // Each round first lets posted work run and gives background recognition 200 ms before
            // stroking again.
            idle();
            Thread.sleep(200);
            // The stroke runs at half the view's height, which is where the single line of text is
            // drawn.
            float y = view.getHeight() / 2f;
            long t = SystemClock.uptimeMillis();
            // All events share one timestamp. The stroke goes down at x=0, moves every 10 pixels
            // across the width, and lifts at the right edge; a 900-pixel-wide view gets 91 moves.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, y, 0));
            for (int x = 0; x <= view.getWidth(); x += 10)
                view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, view.getWidth(), y, 0));
        }
        return field.getText().toString();
    }

    @Test
    public void captureTextActivityLeftWhileItsDataLoadsRecognizesOnReturn() throws Exception {
        Intent intent = urduCaptureIntent();
        // The user leaves before the main looper has handed over the loaded data.
        ActivityController<CaptureTextActivity> controller = Robolectric.buildActivity(CaptureTextActivity.class, intent).create().start();
        controller.stop();
        // Coming back, the activity must still recognize the image and show its words.
        controller.restart().resume().visible();
        String picked = strokeAcross(controller.get());
        assertTrue(picked, picked.contains(URDU));
    }
}
