/*
 * Receives the downloaded image for the card that an ImageSearchTask was started for. It writes
 * the image as a JPEG under a new random name in the activity's files directory and links that
 * file to the matching database row. The row depends on the activity's mode at the time the image
 * arrives: a lesson word looked up by the task's itemId, or a fixed-list history row. A row is
 * updated only when its stored type still equals the task's itemType; after that, the previous
 * image file is deleted and, if the card is the one on screen, the in-memory card is updated as
 * well.
 */
package com.ixlatra.urduchinesetranslator;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import com.ixlatra.urduchinesetranslator.database.Flashcard;
import com.ixlatra.urduchinesetranslator.database.Word;
import com.ixlatra.urduchinesetranslator.util.TextUtils2;

class ImageSaveListener implements RequestListener<Drawable> {
    final ImageLoadRunnable runnable;
    ImageSaveListener(ImageLoadRunnable runnable) {
        this.runnable = runnable;
    }

    /**
     * The onLoadFailed override does nothing and returns false.
     */
    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        // Results that arrive after the activity is gone are ignored. The Drawable must be a
        // BitmapDrawable for the cast below.
        if(runnable.activity == null || runnable.activity.isDestroyed()) return false;
        Bitmap bitmap = ((BitmapDrawable)resource).getBitmap();
        // Random names are drawn until one is free, so an existing image is never overwritten.
        String lastImage = UUID.randomUUID().toString();
        File file = new File(runnable.activity.getFilesDir() + "/" + lastImage);
        while (file.exists()) {
            lastImage = UUID.randomUUID().toString();
            file = new File(runnable.activity.getFilesDir() + "/" + lastImage);
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // An IOException from opening or closing the file skips every database change and
            // shows the low-storage toast.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            Word card;
            Flashcard flashcard;
            int itemType;
            if(runnable.activity.currentLessonId != -1 && runnable.activity.currentLessonId != -2){
                card = runnable.activity.database.getWord(Integer.parseInt(runnable.searchTask.itemId));
                // The word's getLessonId must still equal the type the search started with;
                // otherwise the new file stays unlinked.
                if(card != null && runnable.searchTask.itemType == card.getLessonId()){
                    runnable.activity.database.updateWordImage(Integer.parseInt(runnable.searchTask.itemId), lastImage);
                    if(card.getId() != 0){
                        if(!TextUtils2.isEmpty(card.getImageFile())) {
                            final File previousFile = new File(runnable.activity.getFilesDir() + "/" + card.getImageFile());
                            if (previousFile.exists()) {
                                previousFile.delete();
                            }
                        }
                        // Only the card on screen is patched in memory, so the next showCard of
                        // that word finds the file without reloading the list.
                        if(runnable.activity.currentIndex < runnable.activity.cards.size() && card.getId()
                                == runnable.activity.cards.get(runnable.activity.currentIndex).getId()){
                            runnable.activity.cards.get(runnable.activity.currentIndex).setImageFile(lastImage);
                        }
                    }
                }
            }else{
                int itemId = Integer.parseInt(runnable.searchTask.itemId);
                flashcard = runnable.activity.database.getHistory(itemId);
                // Maps -1 to history type 1 and anything else to 2, reversing the encoding that
                // showCard used.
                itemType = runnable.searchTask.itemType == -1? 1:2;
                if(flashcard != null && itemType == flashcard.getHistoryType()){
                    if(runnable.searchTask.itemType == -1 || runnable.searchTask.itemType == -2){
                        runnable.activity.database.updateHistoryImage(itemId, lastImage);
                        if(!TextUtils2.isEmpty(flashcard.getImageFile())){
                            final File previousFile = new File(runnable.activity.getFilesDir() + "/" + flashcard.getImageFile());
                            if(previousFile.exists()) previousFile.delete();
                        }

                        if(runnable.activity.currentIndex < runnable.activity.flashCards.size() && flashcard.getId()
                                == runnable.activity.flashCards.get(runnable.activity.currentIndex).getId())
                            runnable.activity.flashCards.get(runnable.activity.currentIndex).setImageFile(lastImage);
                    }
                }
            }
        } catch (IOException ioe) {
            Toast.makeText(runnable.activity, runnable.activity.getString(R.string.low_storage_error), Toast.LENGTH_SHORT).show();
        }
        // Returns false on every path.
        return false;
    }
}
