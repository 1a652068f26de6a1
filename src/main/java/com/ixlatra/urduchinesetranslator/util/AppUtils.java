/*
 * Static helpers with no shared state: bitmap loading with downsampling and EXIF rotation, audio
 * and connectivity queries, language-name lookups from resources, checks for a remote package list
 * and bundled sample data, and view fade animations. Image loading is the one multi-step path.
 * loadScaledBitmap decodes only the bounds, derives a sample size from them, decodes again at that
 * size, and hands the bitmap to applyExifRotation, which may replace it with a rotated copy.
 */
package com.ixlatra.urduchinesetranslator.util;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.ixlatra.urduchinesetranslator.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class AppUtils {
    /**
     * Example: a 4000x3000 image with a 1000x1000 request gives ratios 3 and 4, so 3 is taken;
     * 12,000,000/9 is below the 2,000,000 cap, so the result is 3. A 8000x1000 panorama gives
     * ratios 1 and 8, so it starts at 1, and the loop raises it to 2 because 8,000,000/4 is no
     * longer above the cap.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        int inSampleSize = 1;
        int height = options.outHeight;
        int width = options.outWidth;

        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;

            // This offers some additional logic in case the image has a strange
            // aspect ratio. For example, a panorama may have a much larger
            // width than height. In these cases the total pixels might still
            // end up being too large to fit into memory. So we should be more
            // aggressive with sample down the image (=larger inSampleSize).

            final float totalPixels = width * height;

            // Anything more than 2x the requested pixels we'll sample down further
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;

            // Grows the sample size one step at a time until the decoded pixel count, which
            // shrinks with the square of the size, is at most twice the requested area.
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }
        return inSampleSize;
    }

    public static boolean isOcrLanguageSupported(Context context, String language) {
        // The code must equal an entry exactly, letter case included.
        return Arrays.asList(context.getResources().getStringArray(R.array.ocr_supported_language_codes)).indexOf(language) != -1;
    }

    public static boolean isSilentMode(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
            // Vibrate counts as silent, so only normal ringer mode returns false.
            case AudioManager.RINGER_MODE_VIBRATE:
                return true;
            case AudioManager.RINGER_MODE_NORMAL:
            default:
                return false;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // True only when an active network exists, is available and is connected; with no active
        // network the first test stops the chain.
        return connectivityManager.getActiveNetworkInfo() != null
                && connectivityManager.getActiveNetworkInfo().isAvailable()
                && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    public static int getMediaVolume(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public static void setMediaVolume(Context context, int mediaVolume) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Passes no flags, so the system shows no volume panel and plays no sound for the change.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mediaVolume, 0);
    }

    public static boolean isLandscape(Context context) {
        try {
            // Square or undefined orientations, and any exception while reading the configuration,
            // all give false.
            if (Configuration.ORIENTATION_LANDSCAPE == context.getResources().getConfiguration().orientation) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns up to two names, first language then second; an id with no entry in the name map is
     * skipped.
     */
    public static ArrayList<String> getSelectedLanguageNames(Context context) {
        String first = context.getString(R.string.first_language_id);
        String second = context.getString(R.string.second_language_id);
        ArrayList<String> selectedLanguages = new ArrayList<>();
        Map<String, String> languageMap = getLanguageNameMap(context);
        if (languageMap.containsKey(first))
            selectedLanguages.add(languageMap.get(first));
        if (languageMap.containsKey(second))
            selectedLanguages.add(languageMap.get(second));
        return selectedLanguages;
    }

    private static Map<String, String> getLanguageNameMap(Context context) {
        Map<String, String> languageNameMap = new HashMap<>();
        String[] languages = context.getResources().getStringArray(
                R.array.google_supported__language_names);
        for (String languageLine : languages) {
            String[] nameCode = languageLine.split(",");
            // Each entry is "name,code" and is stored as code to name; an entry without a comma
            // throws, and a repeated code keeps the last name.
            languageNameMap.put(nameCode[1], nameCode[0]);
        }
        return languageNameMap;
    }

    public static int getMaxVolume(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public static int getMinVolume(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // getStreamMinVolume exists only from Android 9 (API 28); older versions report 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return audioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC);
        } else {
            return 0;
        }
    }


    /**
     * Takes height before width, unlike calculateInSampleSize, and opens the URI three times: for
     * the bounds, for the pixels and for the EXIF data.
     */
    public static Bitmap loadScaledBitmap(Context context, Uri imgUri, int reqHeight, int reqWidth) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding allocates no pixels and just fills outWidth and outHeight for the
        // sample size calculation.
        options.inJustDecodeBounds = true;
        final InputStream imageStream = context.getContentResolver().openInputStream(imgUri);
        BitmapFactory.decodeStream(imageStream, null, options);
        imageStream.close();
        options.inSampleSize
                = AppUtils.calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        // A fresh stream is needed because the first one was read through by the bounds pass.
        final InputStream imageStream2 = context.getContentResolver().openInputStream(imgUri);
        Bitmap bitmap =  applyExifRotation(context, BitmapFactory.decodeStream(imageStream2, null, options), imgUri);
        imageStream2.close();
        return bitmap;
    }

    public static boolean hasRemotePackageUrl(Context context) {
        return !TextUtils2.isEmpty(context.getString(R.string.remote_package_url));
    }
    /**
     * Returns true only when a GET on the configured URL succeeds and the body parses as a
     * non-empty JSON array. A blank URL, any exception, a blank body, a body that is not an array
     * and an empty array all give false. On the main thread Android throws
     * NetworkOnMainThreadException, which the outer catch also turns into false.
     */
    public static boolean isRemotePackageAvailable(Context context) {
        String link = context.getString(R.string.remote_package_url);
        if(TextUtils2.isEmpty(link))
            return false;
        try {
            URL url = new URL(link);
            InputStream inputStream = null;
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            String userAgent = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36";
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            // Connect and read each give up after 10 seconds, and the failure lands in the outer
            // catch.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.connect();
            inputStream = connection.getInputStream();
            String inputStreamString;
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"), 8);
            StringBuilder sb = new StringBuilder();
            while ((inputStreamString = reader.readLine()) != null) {
                sb.append(inputStreamString + "\n");
            }
            String response = sb.toString();
            inputStream.close();
            if (!TextUtils2.isEmpty(response)) {
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    if (jsonArray.length() == 0)
                        return false;
                } catch (JSONException ex) {
                    return false;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }


    /**
     * Needs a non-blank asset name, a readable asset and a non-empty presample data file name. An
     * empty JSON array returns false, but a body that does not parse is passed over, and the
     * result then rests on the data file name alone; that name is compared with "" untrimmed.
     */
    public static boolean hasPresampleData(Context context) {
        String fileName = context.getString(R.string.presample_local_json_file);
        if(TextUtils2.isEmpty(fileName))
            return false;
        String json = readAssetText(context, fileName);
        if(json == null)
            return false;
        try {
            JSONArray jsonArray = new JSONArray(json);
            if (jsonArray.length() == 0)
                return false;
        } catch (JSONException ex) {
        }
        return !"".equals(context.getString(R.string.presample_local_data_file));
    }

    /**
     * Sizes the buffer from available(), fills it with a single read and decodes it as UTF-8; any
     * IOException yields null.
     */
    private static String readAssetText(Context context, String fileName)
    {
        String json;
        try {
            InputStream is = context.getAssets().open(fileName);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            return null;
        }
        return json;
    }

    private static Bitmap rotateBitmap(Bitmap bitmap, int rotation) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // The source bitmap is recycled, so callers must use only the returned copy.
        bitmap.recycle();
        return rotatedBitmap;
    }

    /**
     * Above API 23 the EXIF data is read from the content stream; at API 23 and below the URI path
     * is opened as a file path. Only the 90, 180 and 270 degree orientations rotate; mirrored and
     * normal values return the bitmap unchanged.
     */
    private static Bitmap applyExifRotation(Context context, Bitmap bitmap, Uri imgUri) throws IOException {
        InputStream imageStream = context.getContentResolver().openInputStream(imgUri);
        ExifInterface exifInterface;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
            exifInterface = new ExifInterface(imageStream);
        else
            exifInterface = new ExifInterface(imgUri.getPath());
        int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        imageStream.close();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateBitmap(bitmap, 90);

            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateBitmap(bitmap, 180);

            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateBitmap(bitmap, 270);
            case ExifInterface.ORIENTATION_NORMAL:
            default:
                return bitmap;
        }
    }

    public static void fadeIn(Context context, View view) {
        Animation fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        view.startAnimation(fadeInAnimation);
    }

    public static void fadeIn200(Context context, View view){
        Animation fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in_200);
        view.startAnimation(fadeInAnimation);
    }

    public static void fadeInShortForText(Context context, View view){
        Animation fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in_short_for_text);
        view.startAnimation(fadeInAnimation);
    }

    public static void animateClick(Context context, View view) {
        // Uses the same fade_in_200 animation as fadeIn200.
        Animation clickAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in_200);
        view.startAnimation(clickAnimation);
    }
}
