/*
 * Runs a floating translator overlay that sits over other apps. onCreate inflates an expanded
 * panel and a minimized bubble, attaches the panel through WindowManager and wires its buttons;
 * the translate and swap buttons start a TranslationTask, which downloads a JSON reply on a worker
 * thread, parses it on the main thread, shows the text and writes a history row. The panel and the
 * bubble share one set of layout params, so whichever is attached reuses the other's last
 * position. The language pair lives in SharedPreferences and is read by the translate and speak
 * actions; onStartCommand posts the notification and onDestroy detaches both views and releases
 * speech, the task and the database.
 */
package com.ixlatra.urduchinesetranslator;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.ixlatra.urduchinesetranslator.database.TranslatorDatabase;
import com.skyfishjy.library.RippleBackground;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class CBTranslatorWatcherService extends Service {

    /**
     * Used both to create the channel and to build the notification on Android O and later, so
     * both uses must keep the same id.
     */
    private static String channelId = "TranslatorChannel";
    /**
     * Shared by startForeground and the pre-O notify call, so both paths post under one
     * notification id.
     */
    public static int notificationId = 1338;
    private TranslatorDatabase historyDatabase;
    private View translateView;
    private TranslationTask translationTask;
    private TextToSpeech textToSpeech;
    /**
     * Set from the TextToSpeech init callback and read by the speak buttons; until it becomes
     * true, a speak tap that passes the language check does nothing.
     */
    private volatile boolean ttsReady = false;
    /**
     * Built from the stored target code before the empty-code default below is applied, so on a
     * fresh install it is built from an empty code.
     */
    private Locale ttsLocale;
    private WindowManager windowManager;
    private SharedPreferences preferences;
    /**
     * Language codes passed to TranslationTask as params[1] and params[2]; the rotate button swaps
     * them and saves both back to the preferences.
     */
    private String fromLanguage, toLanguage;
    private View minimizedView;
    private ImageView minimizeButton;
    private View expandedContainer;
    /**
     * The panel and the bubble are both added with this object, so a bubble drag moves the point
     * where the panel reappears, and minimizing puts the bubble where the panel was.
     */
    private WindowManager.LayoutParams translateLayoutParams;
    private boolean expanded;
    /**
     * Window position captured on ACTION_DOWN of the drag handle; each move adds the finger's
     * travel to this base instead of to the current position.
     */
    private int viewStartX;
    private int viewStartY;
    private WindowManager.LayoutParams touchParams;



    /**
     * Panel width measured after it is re-added in showTranslateView; it stays 0 until the first
     * re-show and is used to keep the panel inside the screen horizontally.
     */
    private int translateViewWidth;
    /**
     * Shared by both touch listeners; every ACTION_DOWN overwrites it, and ACTION_UP compares
     * against it to measure total travel.
     */
    private int touchDownRawX;
    private int touchDownRawY;
    /**
     * Filled once by updateScreenSize in onCreate, so later clamping uses the screen size from
     * when the service was created.
     */
    private Point screenSize = new Point();

    /**
     * Builds the notification whose tap opens SettingActivity. On O and later the channel is
     * registered first and the platform builder is used with that channel id; earlier versions use
     * the compat builder and set ongoing and priority directly, because channels do not exist
     * there.
     */
    private Notification buildForegroundNotification(String contentText) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intentAction = new Intent(getApplicationContext(), SettingActivity.class);

        intentAction.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentAction.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Request code 0 with a fixed intent, so every build yields an equivalent PendingIntent
        // for the settings screen.
        PendingIntent pendingIntentSetup = PendingIntent.getActivity(this, 0, intentAction, 0);
        Bitmap picture = BitmapFactory.decodeResource(getResources(), R.drawable.notification);

        // Posting on O or later needs an existing channel; registering a channel id that already
        // exists does not create a second one, so calling this on every start is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String title = getResources().getString(R.string.translator_channel);        // The user-visible name of the channel.
            String description = getResources().getString(R.string.translator_description);  // The user-visible description of the channel.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, title, importance);
            notificationChannel.setDescription(description);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Notification notification = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Notification.Builder builder = new Notification.Builder(this, channelId)
                    .setContentTitle(getString(R.string.foreground_title))
                    .setContentText(contentText)
                    .setSmallIcon(R.drawable.app_icon)
                    .setLargeIcon(picture)
                    .setTicker(getString(R.string.foreground_ticker)).setContentIntent(pendingIntentSetup);
            notification = builder.build();
        } else {

            // The constructor without a channel id is only reached below O, where channels are
            // ignored.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setOngoing(true);
            builder.setContentTitle(getString(R.string.foreground_title));
            builder.setContentText(contentText);
            builder.setSmallIcon(R.drawable.app_icon);
            builder.setLargeIcon(picture);
            builder.setTicker(getString(R.string.foreground_ticker));
            builder.setContentIntent(pendingIntentSetup);
            builder.setPriority(Notification.PRIORITY_DEFAULT);

            notification = builder.build();
        }

        return notification;
    }

    /**
     * Converts 25 dp to pixels and rounds up, e.g. density 2.75 gives ceil(68.75) = 69 px; used as
     * a bottom margin when the dragged panel is clamped.
     */
    private int getTouchPaddingPx() {
        Context context = getApplicationContext();
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) Math.ceil(25 * scale); // 25 dp in pixels
    }

    /**
     * API 13 and later fill the shared Point in place with getSize; older versions fall back to
     * getWidth and getHeight.
     */
    private void updateScreenSize() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            windowManager.getDefaultDisplay().getSize(screenSize);
        } else {
            int width = windowManager.getDefaultDisplay().getWidth();
            int height = windowManager.getDefaultDisplay().getHeight();
            screenSize.set(width, height);
        }
    }


    /**
     * Makes the iv_move handle drag the whole panel window. Positions are raw screen coordinates,
     * which stay steady while the window itself moves under the finger.
     */
    private void setupDragListener() {
        View move = translateView.findViewById(R.id.iv_move);
        move.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                int upY;
                WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) translateView.getLayoutParams();

                int currentX;
                int currentY;

                int deltaX;
                int deltaY;

                int newX;
                int newY;

                int upDeltaY;


                // The locals above are recreated on every event, so anything needed across events
                // is kept in the fields viewStartX, viewStartY and touchDownRawX and
                // touchDownRawY.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        currentX = (int) motionEvent.getRawX();
                        currentY = (int) motionEvent.getRawY();

                        touchDownRawX = currentX;
                        touchDownRawY = currentY;

                        viewStartX = layoutParams.x;
                        viewStartY = layoutParams.y;

                        return true;

                    // Example: down at rawY 400 with window y 100, then a move to rawY 460 gives
                    // delta 60 and new y 160; the window is repositioned on every move event.
                    case MotionEvent.ACTION_MOVE:
                        currentX = (int) motionEvent.getRawX();
                        currentY = (int) motionEvent.getRawY();

                        //get touch delta
                        deltaX = currentX - touchDownRawX;
                        deltaY = currentY - touchDownRawY;

                        //get new view position
                        newX = viewStartX + deltaX;
                        newY = viewStartY + deltaY;

                        //update layout params
                        layoutParams.x = newX;
                        layoutParams.y = newY;
                        windowManager.updateViewLayout(translateView, layoutParams);

                        return true;

                    // Recomputes y from the release point and clamps it to the screen: a negative
                    // y becomes 0, and a panel whose bottom plus padding passes the screen height
                    // is pulled up. Example: screen height 2000, panel height 600, padding 69, y
                    // 1500 gives 1500 + 669 = 2169 > 2000, so y becomes 1331.
                    case MotionEvent.ACTION_UP:
                        upY = (int) motionEvent.getRawY();

                        upDeltaY = upY - touchDownRawY;

                        int y = viewStartY + upDeltaY;
                        int paddingPx = getTouchPaddingPx();
                        // keep the view vertically inside the screen
                        if (y >= 0) {
                            if (y + translateView.getHeight() + paddingPx > screenSize.y) {
                                y = screenSize.y - (translateView.getHeight() + paddingPx);
                            }

                            layoutParams.y = y;


                        } else {
                            layoutParams.y = 0;
                        }
                        windowManager.updateViewLayout(translateView, layoutParams);
                        return true;
                }

                // Other actions are not consumed, so they fall through to the view's normal
                // handling.
                return false;
            }
        });
    }

    /**
     * Makes the bubble image draggable and treats a short, nearly still touch as a tap that
     * reopens the panel. The anonymous listener's own fields keep the start position between
     * events.
     */
    private void setupMinimizedTouchListener() {
        View collapsedIcon = minimizedView.findViewById(R.id.collapsed_iv);
        collapsedIcon.setOnTouchListener(new View.OnTouchListener() {

            private int startLayoutX;
            private int startLayoutY;
            private float startRawX;
            private float startRawY;
            long startClickTime = 0;
            long clickDuration = 0;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                int currentX;
                int currentY;

                int deltaX;
                int deltaY;

                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        // Both the window position and the raw finger position are captured, and
                        // the raw position is also written to the shared fields that ACTION_UP
                        // uses for tap detection.
                        startClickTime = System.currentTimeMillis();
                        startLayoutX = translateLayoutParams.x;
                        startLayoutY = translateLayoutParams.y;
                        startRawX = motionEvent.getRawX();
                        startRawY = motionEvent.getRawY();

                        currentX = (int) motionEvent.getRawX();
                        currentY = (int) motionEvent.getRawY();

                        touchDownRawX = currentX;
                        touchDownRawY = currentY;

                        return true;

                    case MotionEvent.ACTION_MOVE:

                        // Float raw deltas are cast to int separately for each axis and added to
                        // the window position from ACTION_DOWN.
                        translateLayoutParams.x = startLayoutX + (int) (motionEvent.getRawX() - startRawX);
                        translateLayoutParams.y = startLayoutY + (int) (motionEvent.getRawY() - startRawY);

                        windowManager.updateViewLayout(minimizedView, translateLayoutParams);
                        return true;

                    // A tap is under 5 px of travel on both axes and under 300 ms, e.g. down at
                    // (100, 200) and up at (103, 202) after 150 ms reopens the panel, while a 40
                    // px drag only leaves the bubble in its new place.
                    case MotionEvent.ACTION_UP:
                        // The expanded container is made visible on every release, drag or tap, so
                        // the panel is already visible when it is next attached.
                        expandedContainer.setVisibility(View.VISIBLE);
                        currentX = (int) motionEvent.getRawX();
                        currentY = (int) motionEvent.getRawY();

                        //get delta
                        deltaX = currentX - touchDownRawX;
                        deltaY = currentY - touchDownRawY;

                        if (Math.abs(deltaX) < 5 && Math.abs(deltaY) < 5) {

                            clickDuration = System.currentTimeMillis() - startClickTime;
                            if (clickDuration < 300) {

                                showTranslateView();

                            }

                        }
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * TextToSpeech starts asynchronously and calls onInit later; on success it marks the engine
     * ready, applies the locale and shows both speak buttons, otherwise it hides them. The null
     * check covers a callback arriving before the panel exists.
     */
    private void initTextToSpeech(final Locale locale) {

        textToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.ERROR) {

                    CBTranslatorWatcherService.this.ttsReady = true;
                    textToSpeech.setLanguage(locale);
                    if (translateView != null) {
                        translateView.findViewById(R.id.img_service_speak).setVisibility(View.VISIBLE);
                        translateView.findViewById(R.id.img_service_speak_input).setVisibility(View.VISIBLE);
                    }
                } else {
                    if (translateView != null) {
                        translateView.findViewById(R.id.img_service_speak).setVisibility(View.GONE);
                        translateView.findViewById(R.id.img_service_speak_input).setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * True when the active network is connected or still connecting; it does not prove that the
     * translation host can be reached.
     */
    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Swaps the bubble for the panel using the shared params, so the panel opens where the bubble
     * was. It removes the bubble unconditionally, so it is only called from the bubble's tap,
     * while the bubble is attached.
     */
    private void showTranslateView() {
        expandedContainer.setVisibility(View.VISIBLE);
        windowManager.removeView(minimizedView);
        // Before any width is recorded the panel is put at the left edge; afterwards it is pulled
        // left if it would overflow, e.g. screen 1080, width 900, x 400 gives 1300 > 1080, so x
        // becomes 180.
        if (translateViewWidth == 0) {
            translateLayoutParams.x = 0;
        } else if ((translateLayoutParams.x + translateViewWidth) > screenSize.x) {
            translateLayoutParams.x = screenSize.x - translateView.getWidth();
        }
        windowManager.addView(translateView, translateLayoutParams);

        // Read right after addView, this may still be the width from before the panel was
        // detached, which is the width the next clamp will use.
        translateViewWidth = translateView.getWidth();
    }


    /**
     * Fetches one translation. The caller passes {text, fromCode, toCode}; onPreExecute shows the
     * spinner, doInBackground stores the raw reply body in response, and onPostExecute parses it
     * and updates the panel and history. Every stage first checks the service reference and the
     * cancelled flag.
     */
    class TranslationTask extends AsyncTask<String, String, Void> {
        String sourceText;
        String fromLanguageCode;
        String toLanguageCode;
        ProgressBar progressBar;
        WeakReference<CBTranslatorWatcherService> serviceRef;
        InputStream contentStream = null;
        String response = "";

        public TranslationTask(CBTranslatorWatcherService service) {
            serviceRef = new WeakReference<CBTranslatorWatcherService>(service);
        }

        @Override
        protected Void doInBackground(String... params) {

            sourceText = params[0];
            fromLanguageCode = params[1];
            toLanguageCode = params[2];

            CBTranslatorWatcherService service = serviceRef.get();
            // A cancelled task or a collected service skips the request, leaving response as "".
            if (service == null || isCancelled()) {
                return null;
            }

            HttpURLConnection connection = null;
            try {
                // The {1} and {2} placeholders in the base URL receive the source and target
                // codes, and the text is appended URL-encoded as UTF-8, e.g. "hello world" becomes
                // "hello+world".
                String urlString = TranslationUrls.url
                        .replace("{1}", params[1])
                        .replace("{2}", params[2]);

                URL url = new URL(urlString + URLEncoder.encode(params[0], "UTF-8"));
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                connection.setRequestMethod("GET");
                connection.setDoInput(true);
                // Connecting and reading may each take up to 10 seconds before an exception ends
                // the request.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);

                connection.connect();
                contentStream = connection.getInputStream();
            } catch (Exception e) {
            }


            // If the request failed, contentStream is still null, so this block throws and is
            // caught, and response stays "", which later parses as no result.
            try {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(contentStream, "utf-8"), 8);
                StringBuilder sb = new StringBuilder();

                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                response = sb.toString();
            } catch (Exception e) {
            } finally {
                try {
                    if (contentStream != null) contentStream.close();
                } catch (Exception e) {
                }
                if (connection != null) connection.disconnect();
            }

            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {

            // Runs on the main thread, so it may touch the views and the database directly.
            CBTranslatorWatcherService service = serviceRef.get();
            if (service == null || isCancelled()) {
                return;
            }

            // The spinner is hidden before parsing, so it also goes away when the reply is empty
            // or malformed.
            progressBar.setVisibility(View.GONE);

            try {
                StringBuilder translatedSb = new StringBuilder();

                // The reply's first element must be an array of segments whose element 0 holds
                // translated text; the chunks are joined in order, stopping at the first
                // empty-string segment and skipping "" or "null" text, e.g.
                // [[["Hola",...],["mundo",...]]] gives "Holamundo".
                JSONArray array = new JSONArray(response);
                JSONArray inner = array.getJSONArray(0);
                for (int i = 0; i < inner.length(); i++) {
                    if ("".equals(inner.get(i)))
                        break;

                    JSONArray arrayInner = inner.getJSONArray(i);
                    if (!"".contentEquals(arrayInner.getString(0)) && !"null".contentEquals(arrayInner.getString(0))) {
                        translatedSb.append(arrayInner.getString(0));
                    }
                }
                // A pronunciation is taken from index 3 of the second segment when present and not
                // ""/"null"; any error here is ignored so the translation is still kept.
                String pronunciation = "";
                try {
                    JSONArray second = inner.getJSONArray(1);
                    if (second.length() > 3) {
                        if ("".contentEquals(second.getString(3)) || "null".contentEquals(second.getString(3))) {
                        } else {
                            pronunciation = second.getString(3);
                        }
                    }
                } catch (Exception e) {
                }

                // Only a non-empty result is saved and shown; an empty or failed reply leaves the
                // output field unchanged.
                if (!"".equals(translatedSb.toString())) {
                    // Translation rows are written with 1 as the last argument, while the favorite
                    // button writes 2 with an empty pronunciation.
                    historyDatabase.insertHistory(sourceText, translatedSb.toString(),pronunciation,
                            fromLanguageCode, toLanguageCode, System.currentTimeMillis(), 1);

                    translateView.findViewById(R.id.edt_service_input).setVisibility(View.VISIBLE);
                    translateView.findViewById(R.id.edt_service_result).setVisibility(View.VISIBLE);
                    ((EditText) translateView.findViewById(R.id.edt_service_result)).setText(translatedSb.toString());

                }

            } catch (JSONException e) {

            }
        }

        @Override
        protected void onPreExecute() {

            // Runs on the main thread before the background work and looks the spinner up through
            // the service reference, so onPostExecute can hide the same view.
            CBTranslatorWatcherService service = serviceRef.get();
            if (service == null || isCancelled()) {
                return;
            }

            progressBar = service.translateView.findViewById(R.id.pb_cb_translating);
            progressBar.setVisibility(View.VISIBLE);

        }
    }


    /**
     * Sets up the whole overlay. Views are inflated before initTextToSpeech so its callback can
     * toggle the speak buttons, and the window manager is fetched before the first addView and
     * before updateScreenSize.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        historyDatabase = new TranslatorDatabase(getApplicationContext());

        // A private preference file; the same file and keys are rewritten by the rotate button.
        preferences = getSharedPreferences("preference_translator_key", Context.MODE_PRIVATE);
        fromLanguage = preferences.getString("FROM_LANGUAGE", "");
        toLanguage = preferences.getString("TO_LANGUAGE", "");


        ttsLocale = new Locale(toLanguage);

        LayoutInflater inflater = LayoutInflater.from(this);
        translateView = inflater.inflate(R.layout.layout_translation_service, null);
        minimizedView = inflater.inflate(R.layout.layout_minimized_service, null);

        initTextToSpeech(ttsLocale);

        // Overlays on O (API 26) and later must use TYPE_APPLICATION_OVERLAY; earlier versions use
        // TYPE_PHONE.
        int type;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            type = WindowManager.LayoutParams.TYPE_PHONE;
        } else {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        // FLAG_NOT_TOUCH_MODAL passes touches outside the panel to the windows behind it, while
        // the panel stays focusable so its text fields accept typing.
        translateLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                type, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);


        // A second, non-focusable parameter set built with the same overlay type and top-left
        // origin.
        touchParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);

        // Top-left gravity makes x and y plain offsets from the screen's top-left corner, which
        // the drag and clamp arithmetic assumes.
        translateLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        translateLayoutParams.x = 0;
        translateLayoutParams.y = 0;

        touchParams.gravity = Gravity.TOP | Gravity.LEFT;
        touchParams.x = 0;
        touchParams.y = 0;



        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The panel is shown immediately in the top-left corner, before any of its buttons are
        // wired.
        windowManager.addView(translateView, translateLayoutParams);

        updateScreenSize();

        expandedContainer = translateView.findViewById(R.id.expanded_container);
        final ImageView closeButton = translateView.findViewById(R.id.close_button);
        final ImageView speakTextButton = translateView.findViewById(R.id.img_service_speak);
        final ImageView speakInputButton = translateView.findViewById(R.id.img_service_speak_input);
        final ImageView copyButton = translateView.findViewById(R.id.img_service_copy);
        final ImageView favorite = translateView.findViewById(R.id.img_service_favorite);
        final ImageView favoriteOpen = translateView.findViewById(R.id.img_service_favorite_open);
        final ImageView resultButton = translateView.findViewById(R.id.img_result);
        final ImageView clearResult = translateView.findViewById(R.id.img_service_clear);
        final EditText editTextOutput = translateView.findViewById(R.id.edt_service_result);
        final EditText editTextInput = translateView.findViewById(R.id.edt_service_input);
        final TextView fromText = translateView.findViewById(R.id.txt_service_first_language);
        final TextView toText = translateView.findViewById(R.id.txt_service_second_language);
        minimizeButton = translateView.findViewById(R.id.iv_minimize);

        // Each entry is split on commas into a label at index 0 and a code at index 1; an entry
        // without a comma would throw here.
        final String[] languageArray = getResources().getStringArray(R.array.google_supported__language_codes);
        final String[] languages = new String[languageArray.length];
        final String[] languageIDs = new String[languageArray.length];

        for (int i = 0; i < languageArray.length; i++) {
            languages[i] = languageArray[i].split(",")[0];
            languageIDs[i] = languageArray[i].split(",")[1];
        }

        // With no saved choice both codes fall back to the first entry, so a fresh install starts
        // with the same source and target code.
        if ("".equals(fromLanguage)) {
            fromLanguage = languageIDs[0];
        }

        if ("".equals(toLanguage)) {
            toLanguage = languageIDs[0];
        }


        // Only two labels exist: a source equal to first_language_id shows first then second, and
        // any other source code is shown as the second language.
        if (fromLanguage.equals(getString(R.string.first_language_id))) {
            fromText.setText(getResources().getString(R.string.first_language));
            toText.setText(getResources().getString(R.string.second_language));
        } else {
            fromText.setText(getResources().getString(R.string.second_language));
            toText.setText(getResources().getString(R.string.first_language));
        }


        final ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        final ImageView rotateLanguage = translateView.findViewById(R.id.img_service_rotate);

        ImageView share = translateView.findViewById(R.id.img_service_share);
        // Shares the output text through a chooser; a service has no activity task, so the chooser
        // must carry FLAG_ACTIVITY_NEW_TASK, and the panel contents collapse afterwards.
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                   Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                   sharingIntent.setType("text/plain");
                   sharingIntent.putExtra(Intent.EXTRA_TEXT, editTextOutput.getText().toString());


                Intent chooser = Intent.createChooser(sharingIntent, getResources().getString(R.string.choose_one));
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                getApplicationContext().startActivity(chooser);

                expandedContainer.setVisibility(View.GONE);
                expanded = false;
            }
        });
        // Swaps the direction: spins the icon for 700 ms, plays the slide animations, swaps the
        // codes and labels, saves both codes, and retranslates the current result in the new
        // direction.
        rotateLanguage.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View view) {

                RotateAnimation rotateAnimation =
                        new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF,
                                .5f, RotateAnimation.RELATIVE_TO_SELF, .5f);
                rotateAnimation.setInterpolator(new LinearInterpolator());
                rotateAnimation.setDuration(700);

                rotateLanguage.startAnimation(rotateAnimation);

                Animation slideInLeft = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_slide_in_left);
                Animation slideOutLeft = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_slide_out_left);
                Animation slideInRight = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_slide_in_right);
                Animation slideOutRight = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_slide_out_right);

                fromText.startAnimation(slideOutLeft);
                fromText.startAnimation(slideInLeft);
                toText.startAnimation(slideOutRight);
                toText.startAnimation(slideInRight);

                // The three-step swap needs the temporary, since assigning either field first
                // would lose its old value.
                String fromTemp = toLanguage;
                toLanguage = fromLanguage;
                fromLanguage = fromTemp;
                if (fromLanguage.equals(getString(R.string.first_language_id))) {
                    fromText.setText(getResources().getString(R.string.first_language));
                    toText.setText(getResources().getString(R.string.second_language));
                } else {
                    fromText.setText(getResources().getString(R.string.second_language));
                    toText.setText(getResources().getString(R.string.first_language));
                }
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("FROM_LANGUAGE", fromLanguage);
                editor.putString("TO_LANGUAGE", toLanguage);
                // apply writes the preferences in the background, so the next service start reads
                // the swapped pair.
                editor.apply();

                // The previous result becomes the new input, so the swap translates it back; with
                // an empty output only the labels and saved codes change.
                if (editTextOutput != null && !"".equals(editTextOutput.getText().toString())) {

                    editTextInput.setText(editTextOutput.getText());

                    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
                    if (netInfo != null && netInfo.isConnectedOrConnecting()) {

                        if ("".equals(editTextInput.getText().toString())) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.prompt_input_empty), Toast.LENGTH_LONG).show();
                        } else {
                            // Built from the just-swapped fields, so the request goes from the old
                            // target back to the old source.
                            String[] params = new String[]{editTextInput.getText().toString(), fromLanguage, toLanguage};
                            translationTask = new TranslationTask(CBTranslatorWatcherService.this);
                            // The thread-pool executor lets this request run alongside any other
                            // AsyncTask instead of waiting in the serial queue.
                            translationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);

                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.internet_not_connected), Toast.LENGTH_LONG).show();

                    }
                }
            }
        });

        // Plays a short show animation on the favorite icon, hides it after 300 ms, and stores the
        // current input and output as a favorite row, whatever the fields hold.
        favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final Animation animationUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.favorite_animation_show);
                final Animation animationDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.favorite_animation_hide);

                favoriteOpen.setImageResource(R.drawable.icn_favorite_one);
                favoriteOpen.startAnimation(animationUp);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        favoriteOpen.startAnimation(animationDown);
                        favoriteOpen.setVisibility(View.INVISIBLE);
                    }
                }, 300);

                historyDatabase.insertHistory(editTextInput.getText().toString(), editTextOutput.getText().toString(),"",
                        fromLanguage, toLanguage, System.currentTimeMillis(), 2);

            }
        });

        // Copies the output under the TRANSLATE_RESULT label; if the clipboard throws
        // SecurityException the copy is dropped and no toast appears.
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    ClipData clipData = ClipData.newPlainText("TRANSLATE_RESULT", editTextOutput.getText().toString());
                    clipboardManager.setPrimaryClip(clipData);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.copied), Toast.LENGTH_LONG).show();
                } catch (SecurityException e) {
                    return;
                }
            }
        });


        // Reads the output aloud in the target language. An engine that reports missing data or an
        // unsupported locale shows a toast; otherwise speech only starts once init succeeded, at
        // the saved rate (default 1.0).
        speakTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Locale locale = new Locale(toLanguage);

                if (textToSpeech.isLanguageAvailable(locale) == TextToSpeech.LANG_MISSING_DATA
                        || textToSpeech.isLanguageAvailable(locale) == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.language_not_supported), Toast.LENGTH_LONG).show();
                } else if (ttsReady) {

                    float rate = preferences.getFloat("preference_speech_rate", 1);
                    textToSpeech.setLanguage(locale);
                    textToSpeech.setSpeechRate(rate);

                    // API 21 added the four-argument speak with an utterance id; null is passed
                    // there, and QUEUE_FLUSH cuts off anything already being spoken.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                        textToSpeech.speak(((EditText) translateView.findViewById(R.id.edt_service_result)).getText().toString(),
                                TextToSpeech.QUEUE_FLUSH, null, null);
                    } else {
                        textToSpeech.speak(((EditText) translateView.findViewById(R.id.edt_service_result)).getText().toString(),
                                TextToSpeech.QUEUE_FLUSH, null);
                    }
                }

            }
        });

        // Same flow as the result speaker, but with the source language and the input field.
        speakInputButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Locale locale = new Locale(fromLanguage);

                if (textToSpeech.isLanguageAvailable(locale) == TextToSpeech.LANG_MISSING_DATA
                        || textToSpeech.isLanguageAvailable(locale) == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.language_not_supported), Toast.LENGTH_LONG).show();
                } else if (ttsReady) {

                    float rate = preferences.getFloat("preference_speech_rate", 1);
                    textToSpeech.setLanguage(locale);
                    textToSpeech.setSpeechRate(rate);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                        textToSpeech.speak(((EditText) translateView.findViewById(R.id.edt_service_input)).getText().toString(),
                                TextToSpeech.QUEUE_FLUSH, null, null);
                    } else {
                        textToSpeech.speak(((EditText) translateView.findViewById(R.id.edt_service_input)).getText().toString(),
                                TextToSpeech.QUEUE_FLUSH, null);
                    }
                }

            }
        });

        // Stops everything: hides the panel contents, stops the bubble ripple and speech, detaches
        // the panel and stops the service; onDestroy checks each view's parent, so the panel is
        // not removed twice.
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                expandedContainer.setVisibility(View.GONE);
                ((RippleBackground) minimizedView.findViewById(R.id.content)).stopRippleAnimation();

                if (textToSpeech.isSpeaking()) {
                    textToSpeech.stop();
                }
                expanded = false;
                if (translateView.getParent() != null) {
                    windowManager.removeView(translateView);
                }

                stopSelf();
            }
        });

        // Detaches the panel if attached and adds the bubble with the same params, so the bubble
        // appears where the panel was; tapping the bubble reverses this.
        minimizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ((RippleBackground) minimizedView.findViewById(R.id.content)).startRippleAnimation();

                if (translateView.getParent() != null) {
                    windowManager.removeView(translateView);
                }

                windowManager.addView(minimizedView, translateLayoutParams);
            }
        });

        // Plays the button animation, then requires a network and non-empty input before starting
        // a new TranslationTask with {input, fromLanguage, toLanguage}.
        resultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Animation zoomRotate = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_rotate);
                resultButton.startAnimation(zoomRotate);


                if (!isNetworkAvailable(getApplicationContext())) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.internet_not_connected), Toast.LENGTH_LONG).show();
                } else if ("".equals(editTextInput.getText().toString())) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.prompt_input_empty), Toast.LENGTH_LONG).show();
                } else {

                    String[] params = new String[]{editTextInput.getText().toString(), fromLanguage, toLanguage};

                    translationTask = new TranslationTask(CBTranslatorWatcherService.this);
                    translationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);


                }

            }
        });


        // Empties both fields without touching history or the selected languages.
        clearResult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                editTextInput.setText("");
                editTextOutput.setText("");

            }
        });

        // Wired last because both listeners look up child views and use windowManager and
        // translateLayoutParams, all created above.
        setupDragListener();
        setupMinimizedTouchListener();
    }


    /**
     * Releases what onCreate acquired; each view is removed only if it still has a parent, because
     * removing a detached view from WindowManager throws.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (translateView != null && translateView.getParent() != null) {
            windowManager.removeView(translateView);
        }

        if (minimizedView != null && minimizedView.getParent() != null) {
            windowManager.removeView(minimizedView);
        }

        if (textToSpeech != null) {
            // stop cuts off current speech and shutdown frees the engine; ttsReady is cleared so
            // no later speak call uses it.
            textToSpeech.stop();
            textToSpeech.shutdown();
            ttsReady = false;
        }

        if (translationTask != null) {
            // Cancelling makes the task's own isCancelled checks skip the network request or the
            // UI update.
            translationTask.cancel(true);
        }

        if (historyDatabase != null) {
            historyDatabase.close();
        }
    }

    

    /**
     * On O and later the service is promoted to foreground with the notification; earlier versions
     * only post the same notification under the same id. START_STICKY asks the system to recreate
     * the service after it is killed, and the intent is never read, so a null restart intent is
     * fine.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String summary = getString(R.string.foreground_content);

        Notification notification = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = buildForegroundNotification(summary);
            startForeground(CBTranslatorWatcherService.notificationId, notification);
        } else {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            notification = buildForegroundNotification(summary);
            notificationManager.notify(CBTranslatorWatcherService.notificationId, notification);
        }

        return START_STICKY;
    }

    /**
     * Returning null makes the service start-only; it cannot be bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
