/*
 * Runs on the UI thread once a search has found a URL. It builds a request from the task's
 * pageHtml and the activity's glideOptions, attaches an ImageSaveListener to store the result, and
 * targets wordImage.
 */
package com.ixlatra.urduchinesetranslator;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import d.a.a.i;

class ImageLoadRunnable implements Runnable {
    final FlashCardActivity.ImageSearchTask searchTask;
    final FlashCardActivity activity;
    ImageLoadRunnable(FlashCardActivity.ImageSearchTask searchTask, FlashCardActivity activity) {
        this.searchTask = searchTask;
        this.activity = activity;
    }

    @Override
    public void run() {
        i<Drawable> builder = d.a.a.c_2
                .u(activity)
                .s(Uri.parse(searchTask.pageHtml))
                .a(activity.glideOptions);
        builder.D0(new ImageSaveListener(this));
        builder.B0(activity.wordImage);
    }
}
