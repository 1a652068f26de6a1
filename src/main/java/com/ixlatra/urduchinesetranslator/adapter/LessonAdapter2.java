/*
 * Shows lessons in a RecyclerView, with a loading row for each null entry, and lets the user open,
 * edit, delete or multi-select a lesson. onBindViewHolder reads each Phrase from the shared
 * lessons list, asks the database for its word count, loads its icon from app storage, and wires
 * up the row, the icon and the more-actions button. Each lesson's selection is kept on the Phrase
 * itself. selectionMode, longClickTriggered, popupMenu and dialog are adapter-wide fields that
 * every row shares. Deleting a lesson removes it from the database, then deletes its image files,
 * then removes its list entry. release() dismisses any open popup or dialog and closes the
 * database that binding and deleting rely on.
 */
package com.ixlatra.urduchinesetranslator.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.ixlatra.urduchinesetranslator.LessonDetailActivity;
import com.ixlatra.urduchinesetranslator.R;
import com.ixlatra.urduchinesetranslator.UpdateLessonActivity;
import com.ixlatra.urduchinesetranslator.callback.ToggleListener;
import com.ixlatra.urduchinesetranslator.database.Phrase;
import com.ixlatra.urduchinesetranslator.database.TranslatorDatabase;
import com.ixlatra.urduchinesetranslator.database.Word;
import com.ixlatra.urduchinesetranslator.util.AppUtils;
import com.ixlatra.urduchinesetranslator.util.TextUtils2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the lesson list. A null entry in lessons is shown as a loading row (view type 1),
 * and every other entry as a lesson row (view type 0). The "selected" flag on each Phrase marks it
 * as selected in multi-select mode.
 */
public class LessonAdapter2 extends RecyclerView.Adapter {

    /**
     * Used for string resources, the files directory, Glide, dialogs and starting activities. It
     * must be valid for every one of those uses.
     */
    private Context context;
    /**
     * This is the caller's list itself, not a copy, so a delete made here also removes the entry
     * from the caller's list.
     */
    private ArrayList<Phrase> lessons;

    /**
     * Opened in the constructor and closed in release(). Each bind queries it for a word count,
     * and each confirmed delete writes to it.
     */
    private TranslatorDatabase database;
    /**
     * Holds only the most recently shown popup. Each more-actions tap replaces it, and release()
     * dismisses just this one.
     */
    private PopupMenu popupMenu;
    /**
     * Holds the last delete confirmation dialog, so that release() can dismiss it if it is still
     * showing.
     */
    private AlertDialog dialog;

    /**
     * Becomes true as soon as at least one lesson is selected and false once none are. While it is
     * true, taps toggle selection instead of opening the lesson.
     */
    private boolean selectionMode = false;
    /**
     * May be null. Both toggle paths check for null before calling it, and it is called only when
     * selectionMode flips.
     */
    private ToggleListener selectionListener;

    /**
     * Keeps a reference to the given list and opens a TranslatorDatabase on the same context. Call
     * release() to close it.
     */
    public LessonAdapter2(Context context, ArrayList<Phrase> lessons) {
        this.context = context;
        this.lessons = lessons;
        this.database = new TranslatorDatabase(context);
    }

    /**
     * Deselects every lesson and leaves selection mode. It does not call selectionListener, so the
     * caller has to update its own selection UI.
     */
    public void clearSelection() {
        // A null loading entry in the list is skipped, as in getSelectedLessons.
        for (Phrase lesson : lessons) {
            if (lesson != null) {
                lesson.setSelected(false);
            }
        }
        selectionMode = false;
        notifyDataSetChanged();
    }

    /**
     * Scans the whole list on every call, skipping null loading entries, and returns a new list in
     * adapter order. It returns an empty list when nothing is selected. The click handlers use its
     * size to decide whether selection mode stays on.
     */
    public List<Phrase> getSelectedLessons() {
        List<Phrase> selectedLessons = new ArrayList<>();
        for (Phrase lesson : lessons) {
            if (lesson != null && lesson.isSelected()) {
                selectedLessons.add(lesson);
            }
        }
        return selectedLessons;
    }

    /**
     * Each step is guarded, so calling this when no popup or dialog was ever created is fine. Only
     * the latest popup and dialog are dismissed, because each tap overwrites those fields.
     */
    public void release() {
        if (popupMenu != null) {
            popupMenu.dismiss();
        }

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        if (database != null) {
            database.close();
        }
    }

    /**
     * Stores the callback that receives the new selectionMode each time it switches on or off
     * through a row tap or long press.
     */
    public void setSelectionListener(ToggleListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Only sets the flag. It neither changes any lesson's selected state, nor rebinds rows, nor
     * calls selectionListener.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    /**
     * Holds the views of one recycle_lesson_item row. Its itemView field hides the inherited one
     * but is set to the same root view, and the click handlers attach to that root.
     */
    public static class LessonViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public TextView descriptionView;
        private ImageView moreActionsButton;
        private ImageView iconView;
        private View itemView;
        private View backgroundView;
        private ImageView selectedIndicator;

        public LessonViewHolder(View pView) {
            super(pView);
            this.itemView = pView;

            ConstraintLayout lessonItem = (ConstraintLayout)
                    pView.findViewById(R.id.lesson_item);

            this.titleView = (TextView)
                    pView.findViewById(R.id.lesson_title);

            this.descriptionView = (TextView)
                    pView.findViewById(R.id.lesson_description);

            this.moreActionsButton = (ImageView)
                    pView.findViewById(R.id.iv_more_actions);

            this.iconView = (ImageView) pView.findViewById(R.id.iv_lesson_icon);
            this.selectedIndicator = (ImageView) pView.findViewById(R.id.img_lesson_selected);
            this.backgroundView = pView.findViewById(R.id.view_background);
        }
    }

    /**
     * Used for null entries. onBindViewHolder sets nothing on it, so the inflated item_loading
     * layout shows as it is.
     */
    private class LessonLoadingViewHolder extends RecyclerView.ViewHolder {

        public LessonLoadingViewHolder(View pView) {
            super(pView);

            ProgressBar progressBar = (ProgressBar)
                    pView.findViewById(R.id.progressBar);
        }
    }

    @Override
    public int getItemCount() {

        // A null list counts as zero rows, so RecyclerView never asks for a position in it.
        return lessons == null ? 0 : lessons.size();
    }

    @Override
    public int getItemViewType(int position) {

        // For example, the list [lessonA, null] gives type 0 for position 0 and type 1 for
        // position 1, and onCreateViewHolder inflates the matching layout.
        return (lessons.get(position) == null) ? 1 : 0;
    }

    /**
     * One flag for the whole adapter, not one per row. It ties a long press to the click that
     * Android delivers right after it on the same view.
     */
    boolean longClickTriggered = false;
    /**
     * Every listener is set again on each bind so that it captures this position's lesson and
     * holder. A recycled holder therefore never acts on the lesson it showed before.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder pHolder, int pPosition) {

        if (pHolder instanceof LessonViewHolder) {
            final LessonViewHolder holder = (LessonViewHolder) pHolder;

            final Phrase lesson = lessons.get(pPosition);

            // Number of words stored in this lesson
            int wordsInLesson = database.countWordsInLesson(lesson.getId());

            // The word count goes into the format placeholder of learning_title_definition. The
            // database is queried on every bind, on the thread that runs the bind.
            holder.descriptionView.setText(String.format(context.getString(
                    R.string.learning_title_definition),
                    wordsInLesson)
            );

            holder.titleView.setText(lesson.getName());

            // Display more actions action
            holder.moreActionsButton.setVisibility(View.VISIBLE);
            // Outside selection mode, tapping the icon opens the lesson just as a row tap does. In
            // selection mode it forwards to the row's click handler.
            holder.iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!selectionMode) {
                        /*FadeIn Animation*/
                        AppUtils.fadeIn200(context, v);

                        /*Goto Lesson Details*/
                        Intent intent = new Intent(context, LessonDetailActivity.class);
                        // The lesson's getId() value is its database id. It is not its index
                        // in the adapter.
                        intent.putExtra("LESSON_ID", lesson.getId());

                        // NEW_TASK is needed when context is not an Activity, since starting an
                        // activity from a non-Activity context requires it. CLEAR_TOP brings an
                        // existing LessonDetailActivity in the task forward and closes the
                        // activities above it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        context.startActivity(intent);
                    } else {
                        // In selection mode the icon toggles the row's selection like the row does.
                        holder.itemView.performClick();
                    }
                }
            });

            // Each tap builds a fresh PopupMenu and stores it in popupMenu. The menu item handlers
            // then act on the lesson captured at bind time.
            holder.moreActionsButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    /*FadeIn Animation*/
                    AppUtils.fadeIn(context, holder.moreActionsButton);

                    /*Display Menu*/
                    popupMenu = new PopupMenu(context, v);

                    popupMenu.getMenuInflater().inflate(R.menu.menu_context_lesson,
                            popupMenu.getMenu());

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {

                            // Returning true marks the edit and delete items as handled. Any other
                            // item id returns false and stays unhandled here.
                            switch (menuItem.getItemId()) {
                                case R.id.action_edit: {

                                    // Update current lesson
                                    Intent editIntent = new Intent(context,
                                            UpdateLessonActivity.class);

                                    // Gives UpdateLessonActivity the lesson's database id, as the
                                    // detail intent does, and uses the same task flags.
                                    editIntent.putExtra("LESSON_ID", lesson.getId());

                                    editIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    editIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(editIntent);

                                    return true;
                                }
                                case R.id.action_delete: {

                                    // Nothing is deleted until the positive button is pressed.
                                    // Cancel only closes the dialog.
                                    AlertDialog.Builder alertDialog =
                                            new AlertDialog.Builder(context);

                                    alertDialog.setMessage(String.format(context.getString(
                                            R.string.remove_lesson), lesson.getName()));
                                    alertDialog.setPositiveButton(context.getResources()
                                                    .getString(R.string.ok_button),
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface pDialogInterface,
                                                                    int pI) {

                                                    // Collect the lesson's words before the lesson is deleted
                                                    List<Word> wordsInLesson =
                                                            database.searchWordsInLesson("",
                                                                    lesson.getId(), "ASC");

                                                    // Remove lesson from database
                                                    database.deleteLesson(lesson.getId());

                                                    // Only attempt to remove if the filenames are valid
                                                    List<String> filenames = new ArrayList<>();

                                                    /*We delete the lesson image file along with the word image files*/
                                                    if (!TextUtils2.isEmpty(
                                                            lesson.getIconFile())) {
                                                        // getIconFile() holds the lesson image
                                                        // filename, relative to getFilesDir(), as
                                                        // the image loading below also shows.
                                                        filenames.add(lesson.getIconFile());
                                                    }

                                                    // A word whose image file is null or empty adds no
                                                    // name, so the delete loop below only builds paths
                                                    // for real filenames.
                                                    for (Word word : wordsInLesson) {
                                                        if (!TextUtils2.isEmpty(word.getImageFile())) {
                                                            filenames.add(word.getImageFile());
                                                        }
                                                    }
                                                    // Remove the word image files and lesson image file
                                                    // from the directory
                                                    for (String filename : filenames) {
                                                        // This one loop removes both the lesson image and the
                                                        // word images. A missing file is skipped, and the result
                                                        // of delete() is ignored.
                                                        File image = new File(
                                                                context.getFilesDir() + "/" + filename);
                                                        if (image.exists()) {
                                                            image.delete();
                                                        }
                                                    }

                                                    // The list entry goes last, after the database and
                                                    // the files. remove(Object) drops the first element
                                                    // equal to this lesson, and notifyDataSetChanged
                                                    // rebinds every row, so the positions after it shift
                                                    // up.
                                                    lessons.remove(lesson);
                                                    notifyDataSetChanged();
                                                }
                                            }
                                    );

                                    // The cancel path changes nothing and just closes the dialog.
                                    alertDialog.setNegativeButton(context.getResources()
                                                    .getString(R.string.cancel_button),
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface pDialogInterface,
                                                                    int i) {

                                                    pDialogInterface.dismiss();
                                                }
                                            }
                                    );

                                    // The builder's show() creates and shows the dialog. The
                                    // reference is kept so that release() can dismiss it.
                                    dialog = alertDialog.show();
                                    // The dialog runs on its own. The menu click is reported as
                                    // handled as soon as the dialog is shown, not when the user
                                    // answers.
                                    return true;
                                }
                                default: {
                                    return false;
                                }
                            }
                        }
                    });

                    // The popup is anchored to the tapped more-actions view passed in as v.
                    popupMenu.show();
                }
            });

            // Each of the three branches sets both the scale type and the image. A recycled
            // holder's icon from an earlier lesson is therefore always replaced.
            if (!TextUtils2.isEmpty(lesson.getIconFile())) {
                holder.iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                File imgFile = new File(
                        context.getFilesDir() + "/" + lesson.getIconFile());
                // Existence is checked before the load is handed to Glide. A named file that is
                // missing falls back to the unavailable icon, just like a lesson with no icon.
                if (imgFile.exists()) {

                    // Load the lesson image from app storage
                    RequestBuilder<android.graphics.Bitmap> requestBuilder = Glide.with(context).asBitmap();
                    // Loads from a file Uri. The placeholder call sets the placeholder drawable used if
                    // loading fails.
                    requestBuilder.load(Uri.fromFile(imgFile));
                    requestBuilder.placeholder(
                            R.drawable.icn_imageunavailable).into(holder.iconView);
                } else {
                    holder.iconView.setScaleType(ImageView.ScaleType.CENTER);
                    holder.iconView.setImageResource(R.drawable.icn_imageunavailable);
                }
            } else {
                holder.iconView.setScaleType(ImageView.ScaleType.CENTER);
                holder.iconView.setImageResource(R.drawable.icn_imageunavailable);
            }

            // Cleared on every bind, so a long press on one row can't leave a stale flag behind
            // for a row bound later.
            longClickTriggered = false;
            // A long press toggles the lesson's selected flag and updates the row's indicator and
            // background directly, with no rebind, whether or not selection mode is already on.
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {

                    if (lesson.isSelected()) {
                        holder.selectedIndicator.setVisibility(View.GONE);
                        holder.backgroundView.setBackgroundResource(
                                R.drawable.lesson_background);
                        lesson.setSelected(false);
                    } else {
                        holder.selectedIndicator.setVisibility(View.VISIBLE);
                        holder.backgroundView.setBackgroundResource(
                                R.drawable.lesson_selected_background);
                        lesson.setSelected(true);
                    }

                    // Selection mode follows whether any lesson is selected. The listener is only
                    // told when that state actually flips, for example when the first item is
                    // selected or the last one is cleared.
                    boolean selectionOn = getSelectedLessons().size() != 0;
                    if (selectionOn != selectionMode) {
                        selectionMode = selectionOn;
                        if (selectionListener != null) {
                            selectionListener.onToggle(selectionMode);
                        }
                    }

                    // Returning false leaves the long press unconsumed, so Android still delivers
                    // the click when the finger lifts. This flag makes that click skip its work
                    // once.
                    longClickTriggered = true;

                    return false;
                }
            });

            // If the click follows a long press, it only clears the flag. Outside selection mode
            // it opens the lesson. In selection mode it toggles the lesson and updates selection
            // mode the same way the long press does.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // For example, a long press selects lesson A and sets the flag. The click that
                    // follows on release sees true, clears it and leaves A selected, instead of
                    // toggling it straight back.
                    if (!longClickTriggered) {
                        if (!selectionMode) {
                            /*FadeIn Animation*/
                            AppUtils.fadeIn200(context, v);

                            /*Goto Lesson Details*/
                            Intent intent = new Intent(context, LessonDetailActivity.class);
                            intent.putExtra("LESSON_ID", lesson.getId());

                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            context.startActivity(intent);
                        } else {
                            // Inside this branch selectionMode is always true, so the check comes
                            // down to whether the lesson is selected.
                            if (lesson.isSelected() && selectionMode) {
                                holder.selectedIndicator.setVisibility(View.GONE);
                                holder.backgroundView.setBackgroundResource(
                                        R.drawable.lesson_background);
                                lesson.setSelected(false);
                            } else {
                                holder.selectedIndicator.setVisibility(View.VISIBLE);
                                holder.backgroundView.setBackgroundResource(
                                        R.drawable.lesson_selected_background);
                                lesson.setSelected(true);
                            }

                            // Deselecting the last selected lesson here makes selectionOn false.
                            // selectionMode then turns off and the listener receives false, so the
                            // next tap opens the lesson again.
                            boolean selectionOn = getSelectedLessons().size() != 0;
                            if (selectionOn != selectionMode) {
                                selectionMode = selectionOn;
                                if (selectionListener != null) {
                                    selectionListener.onToggle(selectionMode);
                                }
                            }
                        }
                    } else {
                        // Resetting here makes sure only the single click that came from the long
                        // press is skipped.
                        longClickTriggered = false;
                    }
                }
            });

            // The selection visuals are set again from the Phrase on every bind, because a
            // recycled holder keeps the indicator and background of whatever row it showed last.
            if (lesson.isSelected()) {
                holder.selectedIndicator.setVisibility(View.VISIBLE);
                holder.backgroundView.setBackgroundResource(
                        R.drawable.lesson_selected_background);
            } else {
                holder.selectedIndicator.setVisibility(View.GONE);
                holder.backgroundView.setBackgroundResource(R.drawable.lesson_background);
            }
        } else if (pHolder instanceof LessonLoadingViewHolder) {
        }
    }

    /**
     * View type 0 inflates a lesson row. Any other type, which getItemViewType gives only as 1,
     * inflates the shared item_loading layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup pParent, int pViewType) {

        RecyclerView.ViewHolder viewHolder;
        if (pViewType == 0) {
            View lesson = LayoutInflater.from(pParent.getContext()).inflate(
                    R.layout.recycle_lesson_item, pParent, false);
            viewHolder = new LessonViewHolder(lesson);
        } else {
            View loading = LayoutInflater.from(pParent.getContext()).inflate(
                    R.layout.item_loading, pParent, false);
            viewHolder = new LessonLoadingViewHolder(loading);
        }

        return viewHolder;
    }
}
