/*
 * Runs on the UI thread once a search has found a URL. It builds a request from the task's
 * pageHtml and the activity's glideOptions, attaches an ImageSaveListener to store the result, and
 * targets wordImage.
 */
package com.ixlatra.urduchinesetranslator;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

class ImageLoadRunnable implements Runnable {
    final FlashCardActivity.ImageSearchTask searchTask;
    final FlashCardActivity activity;
    ImageLoadRunnable(FlashCardActivity.ImageSearchTask searchTask, FlashCardActivity activity) {
        this.searchTask = searchTask;
        this.activity = activity;
    }

    @Override
    public void run() {
        RequestBuilder<Drawable> builder = Glide
                .with(activity)
                .load(Uri.parse(searchTask.pageHtml))
                .apply(activity.glideOptions);
        builder.listener(new ImageSaveListener(this));
        builder.into(activity.wordImage);
    }
}
