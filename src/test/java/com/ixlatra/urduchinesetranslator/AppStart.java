/*
 * Runs the app once under Robolectric at a fixed 360x640dp xhdpi screen. It builds an intent from
 * system properties, starts the activity with StandInServer running, and lets queued work run for
 * about two seconds. It then draws the window into a bitmap, saves it as a PNG named after the
 * activity, and prints every visible non-empty text in tree order.
 */
package com.ixlatra.urduchinesetranslator;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;

import standin.server.StandInServer;

/**
 * The app's start on this machine (README): opens the launcher activity, or -Dactivity=.Name with
 * -Dextras=KEY=value,... (whole numbers are ints, true/false booleans, the rest strings), with the
 * stand-in server up; writes target/screens/Name.png and prints the texts on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        // Started before the activity is built, since setup() runs the activity's start-up code.
        StandInServer.ensureStarted();
        // the media player's part: each sound the app opens plays for half a second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        String name = System.getProperty("activity", "");
        String app = RuntimeEnvironment.getApplication().getPackageName();
        // No activity property means the launcher intent. A name starting with a dot gets the
        // package prefixed, so .TestResultActivity becomes the package name plus
        // .TestResultActivity; any other name is used as the full class name.
        Intent intent = name.isEmpty()
                ? RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(app)
                : new Intent().setClassName(app, name.startsWith(".") ? app + name : name);
        for (String pair : System.getProperty("extras", "").split(",")) {
            if (!pair.contains("="))
                continue;
            // The key ends at the first '=', so the value may contain more of them. For example,
            // LESSON_ID=3,FLAG=true,NAME=a=b gives int 3, boolean true and the string a=b. Entries
            // without '=', including the single empty entry from an empty property, are skipped. A
            // run of digits too large for an int makes parseInt throw.
            String key = pair.substring(0, pair.indexOf('=')), value = pair.substring(pair.indexOf('=') + 1);
            if (value.matches("-?\\d+"))
                intent.putExtra(key, Integer.parseInt(value));
            else if (value.equals("true") || value.equals("false"))
                intent.putExtra(key, Boolean.parseBoolean(value));
            else
                intent.putExtra(key, value);
        }
        // The class comes from the intent's component, so the launcher case works too; asSubclass
        // throws if the class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        // Twenty rounds of 100 ms of real time let background threads finish, and draining the
        // main looper after each round runs whatever they posted back.
        for (int i = 0; i < 20; i++) {   // let background work (network, database) land
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        View root = activity.getWindow().getDecorView();
        // 720x1280 pixels is 360x640dp at xhdpi's factor of 2, the size set in @Config.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screens/" + type.getSimpleName() + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("Screen: " + out.getAbsolutePath());
        printTexts(root);
    }

    private static void printTexts(View view) {
        // isShown also checks the ancestors, so a hidden view cuts off its whole subtree; texts
        // print depth-first, including TextView subclasses such as buttons.
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
