/*
 * Exercises the history and favorites screens: rows go straight into the database with a type, 1
 * for history and 2 for favorites in these tests, the screen is opened, and the list's laid-out
 * rows are read back. Helpers fake a left swipe with raw touch events, scroll to trigger paging,
 * and compare what the list shows with what searchHistoryByType still stores. The paging tests
 * rely on a first page of 15 rows, a loading row appended when the 15th row is reached, and the
 * next page arriving within 2500 ms. Other tests cover sorting, search, undo through the snackbar,
 * late deletion of a row's image, moving a row into a lesson and opening the translator with a
 * row's texts.
 */
package com.ixlatra.urduchinesetranslator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ixlatra.urduchinesetranslator.database.Flashcard;
import com.ixlatra.urduchinesetranslator.database.Phrase;
import com.ixlatra.urduchinesetranslator.database.Word;
import com.ixlatra.urduchinesetranslator.util.SpeechManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The fixed 480x800 dp qualifiers pin the screen size that row positions, swipe coordinates and
 * the number of laid-out rows depend on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class HistoryFavoritesTest extends TestSupport {

    /** Saves a row the way the translator screen does; the dates keep the order of the calls. */
    private void save(String urdu, String chinese, int type, long date) {
        // Rows are Urdu to Chinese with an empty pronunciation; the date decides the default
        // newest-first order the tests expect.
        db.insertHistory(urdu, chinese, "", "ur", "zh", date, type);
    }

    private <T extends Activity> T open(Class<T> cls) {
        Intent intent = new Intent(context, cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        T activity = start(cls, intent);
        // The 100 ms idle lets the screen finish its first load before the test reads the list or
        // counter.
        idle(100);
        return activity;
    }

    private static RecyclerView list(Activity a) {
        RecyclerView rv = a.findViewById(a instanceof HistoryActivity ? R.id.rv_history : R.id.rv_favorite);
        // Running pending main-looper work first makes the adapter's latest changes laid out
        // before children are read.
        idle();
        return rv;
    }

    /** The input texts the list shows, top to bottom. */
    private static List<String> shown(Activity a) {
        RecyclerView rv = list(a);
        List<String> texts = new ArrayList<>();
        // Only laid-out children are read, so the result is the visible rows; a child without the
        // input text view, such as the loading row, is skipped.
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView tv = rv.getChildAt(i).findViewById(R.id.list_item_input_text);
            if (tv != null) texts.add(tv.getText().toString());
        }
        return texts;
    }

    private static View row(Activity a, int index, int viewId) {
        return list(a).getChildAt(index).findViewById(viewId);
    }

    private List<String> stored(int type) {
        List<String> texts = new ArrayList<>();
        // An empty query returns every stored row of the type, in the order the database gives.
        for (Flashcard f : db.searchHistoryByType("", type)) texts.add(f.getText());
        return texts;
    }

    private static void swipeLeft(Activity a, int index) {
        RecyclerView rv = list(a);
        View child = rv.getChildAt(index);
        // The swipe runs along the row's vertical middle, from 20 px inside the right edge to x =
        // 10 in ten equal moves of (width − 30) / 10 px, 10 ms apart.
        float y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        float x = rv.getWidth() - 20;
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * (x - 10) / 10, y, 0));
        }
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 10, y, 0));
        // The 1 s idle lets the swipe animation end and the row's removal reach the database
        // before asserts.
        idle(1000);
    }

    /** Scrolls to the 15th row, so the second page is asked for and its loading row shows. */
    private static RecyclerView askForPageTwo(Activity a) {
        RecyclerView rv = list(a);
        // Reaching position 14, the 15th row, appends the loading row: 15 rows plus 1 gives 16,
        // while the page itself is still pending.
        rv.scrollToPosition(14);
        list(a);
        assertEquals(16, rv.getAdapter().getItemCount());
        return rv;
    }

    private static View snackbarAction(Activity a) {
        // The snackbar's action view is Material's snackbar_action; tapping it is the undo.
        return a.findViewById(com.google.android.material.R.id.snackbar_action);
    }

    // ---- jobs ----

    @Test
    public void historyAndFavoritesListTheirOwnType() {
        save("سلام", "你好", 1, 1000);
        save("شکریہ", "谢谢", 1, 2000);
        save("پانی", "水", 2, 3000);

        HistoryActivity history = open(HistoryActivity.class);
        // Only type 1 rows appear, newest first: date 2000 before 1000, while the favorite dated
        // 3000 is left out.
        assertEquals(List.of("شکریہ", "سلام"), shown(history));
        assertEquals("2", text(history, R.id.txt_history_counter));

        FavoriteActivity favorites = open(FavoriteActivity.class);
        assertEquals(List.of("پانی"), shown(favorites));
        assertEquals("1", text(favorites, R.id.txt_favorite_counter));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() {
        for (int i = 0; i < 20; i++) save("word" + i, "词" + i, 1, 1000 + i);
        HistoryActivity history = open(HistoryActivity.class);
        RecyclerView rv = list(history);
        // Twenty rows, but the first page holds 15.
        assertEquals(15, rv.getAdapter().getItemCount());

        rv.scrollToPosition(14);
        list(history);
        idle(2500);
        // After the page arrives the loading row is gone: 15 + 5 = 20 rows.
        assertEquals(20, rv.getAdapter().getItemCount());
        rv.scrollToPosition(19);
        TextView last = list(history).getChildAt(rv.getChildCount() - 1).findViewById(R.id.list_item_input_text);
        // word0 has the oldest date, 1000, so in newest-first order it is the last row.
        assertEquals("word0", last.getText().toString());

        // A row of the second page is restored as history too.
        swipeLeft(history, rv.getChildCount() - 1);
        assertEquals(19, stored(1).size());
        snackbarAction(history).performClick();
        idle(100);
        assertEquals(20, stored(1).size());
        assertTrue(stored(1).contains("word0"));
    }

    @Test
    public void aFavoriteOfTheSecondPageIsDeletedWhenSwiped() {
        // Sixteen favorites put exactly one row, the oldest fav0, on the second page.
        for (int i = 0; i < 16; i++) save("fav" + i, "词" + i, 2, 1000 + i);
        FavoriteActivity favorites = open(FavoriteActivity.class);
        RecyclerView rv = list(favorites);
        rv.scrollToPosition(14);
        list(favorites);
        idle(2500);
        rv.scrollToPosition(15);
        list(favorites);

        // Swiping that row deletes fav0 from storage, leaving 15 favorites.
        swipeLeft(favorites, rv.getChildCount() - 1);
        assertEquals(15, stored(2).size());
        assertFalse(stored(2).contains("fav0"));
    }

    @Test
    public void searchFiltersAndNoMatchShowsAnEmptyList() {
        save("سلام", "你好", 2, 1000);
        save("پانی", "水", 2, 2000);
        FavoriteActivity favorites = open(FavoriteActivity.class);
        CustomSearchView search = favorites.findViewById(R.id.sv_search_favorite);

        search.setQuery("پان", false);
        // The query matches part of the text, and the counter follows the filtered count, not the
        // stored one.
        assertEquals(List.of("پانی"), shown(favorites));
        assertEquals("1", text(favorites, R.id.txt_favorite_counter));

        search.setQuery("nothing", false);
        // A query that matches nothing leaves no rows and a counter of 0.
        assertEquals(List.of(), shown(favorites));
        assertEquals("0", text(favorites, R.id.txt_favorite_counter));
    }

    @Test
    public void sortByNameAndDate() {
        save("b", "乙", 1, 1000);
        save("C", "丙", 1, 2000);
        save("a", "甲", 1, 3000);
        HistoryActivity history = open(HistoryActivity.class);
        Spinner sort = history.findViewById(R.id.spinner_sort_by);
        // With no sort chosen, rows are newest first: a (3000), C (2000), b (1000).
        assertEquals(List.of("a", "C", "b"), shown(history));

        sort.setSelection(2);
        idle(100);
        // Position 2 sorts by name ignoring case; plain code-point order would put C before a and
        // b.
        assertEquals(List.of("a", "b", "C"), shown(history));
        sort.setSelection(3);
        idle(100);
        // Position 3 is the same name order reversed.
        assertEquals(List.of("C", "b", "a"), shown(history));
        sort.setSelection(1);
        idle(100);
        // Position 1 is oldest first by date.
        assertEquals(List.of("b", "C", "a"), shown(history));
    }

    @Test
    public void swipeDeletesAndUndoBringsTheRowBackInTheSameList() {
        save("سلام", "你好", 2, 1000);
        save("پانی", "水", 2, 2000);
        FavoriteActivity favorites = open(FavoriteActivity.class);

        // The top row is پانی, the newer one, so the swipe deletes it from the list and from
        // storage.
        swipeLeft(favorites, 0);
        assertEquals(List.of("سلام"), shown(favorites));
        assertEquals(List.of("سلام"), stored(2));

        snackbarAction(favorites).performClick();
        idle(100);
        // Undo puts the row back in the same list at its old place, newest first, with the counter
        // back to 2.
        assertEquals(List.of("پانی", "سلام"), shown(favorites));
        assertEquals(List.of("پانی", "سلام"), stored(2));
        assertEquals("2", text(favorites, R.id.txt_favorite_counter));
    }

    @Test
    public void swipedRowLosesItsImageWhenTheSnackbarTimesOut() throws Exception {
        save("سلام", "你好", 1, 1000);
        // The row id is needed to attach the image file name to the stored row.
        int id = db.searchHistoryByType("", 1).get(0).getId();
        File image = new File(context.getFilesDir(), "img-1");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(new byte[]{1, 2, 3});
        }
        db.updateHistoryImage(id, "img-1");
        HistoryActivity history = open(HistoryActivity.class);

        swipeLeft(history, 0);
        // The swipe removes the row from storage at once, but its image file stays while undo is
        // still possible.
        assertEquals(List.of(), stored(1));
        assertTrue(image.exists());
        // After the snackbar has timed out, within these 4 s, the image file is deleted.
        idle(4000);
        assertFalse(image.exists());
    }

    @Test
    public void deleteIconRemovesThatRow() {
        save("سلام", "你好", 1, 1000);
        save("پانی", "水", 1, 2000);
        save("شکریہ", "谢谢", 1, 3000);
        HistoryActivity history = open(HistoryActivity.class);

        // The top row is deleted twice: first شکریہ (3000), then پانی (2000), leaving the oldest.
        row(history, 0, R.id.delete_icon).performClick();
        idle(500);
        row(history, 0, R.id.delete_icon).performClick();
        idle(500);
        assertEquals(List.of("سلام"), shown(history));
        assertEquals(List.of("سلام"), stored(1));
        assertEquals("1", text(history, R.id.txt_history_counter));
    }

    @Test
    public void moveRowIntoALessonThroughTheSearchDialog_keepingItsPronunciation() {
        Phrase other = db.insertLesson("Food");
        Phrase greetings = db.insertLesson("Greetings");
        // Unlike save, this row carries a pronunciation, which the move must copy into the lesson
        // word.
        db.insertHistory("سلام", "你好", "nǐhǎo", "ur", "zh", 1000, 1);    // as a translation saves it
        HistoryActivity history = open(HistoryActivity.class);

        row(history, 0, R.id.listview_move_to_folder).performClick();
        idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(history.getString(R.string.select_history_type),
                ((TextView) dialog.findViewById(R.id.txt_title)).getText().toString());
        ((TextView) dialog.findViewById(R.id.txt_search)).setText("gree");
        idle(100);
        RecyclerView lessons = dialog.findViewById(R.id.rv_items);
        assertEquals(1, lessons.getChildCount());
        // Choosing the lesson closes the dialog and moves the row: it leaves history and becomes a
        // word of Greetings only.
        lessons.getChildAt(0).performClick();
        idle(100);

        assertFalse(dialog.isShowing());
        assertEquals(List.of(), shown(history));
        assertEquals(List.of(), stored(1));
        // An empty query with ascending order lists every word of the lesson.
        List<Word> words = db.searchWordsInLesson("", greetings.getId(), "ASC");
        assertEquals(1, words.size());
        assertEquals("你好", words.get(0).getTranslation());
        assertEquals("nǐhǎo", words.get(0).getPronunciation());
        assertEquals(0, db.searchWordsInLesson("", other.getId(), "ASC").size());
    }

    @Test
    public void withNoLessonTheMoveLeadsToLessons() {
        save("پانی", "水", 2, 1000);
        FavoriteActivity favorites = open(FavoriteActivity.class);

        row(favorites, 0, R.id.listview_move_to_folder).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // With no lesson stored the move opens an alert with the do_not_have_lesson message.
        assertEquals(favorites.getString(R.string.do_not_have_lesson),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button leads to the lessons screen, and the favorite itself stays stored.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        Intent next = shadowOf(favorites).getNextStartedActivity();
        assertEquals(YourLessonsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(List.of("پانی"), stored(2));
    }

    @Test
    public void clearAllAfterConfirmEmptiesOnlyThatList() {
        save("سلام", "你好", 1, 1000);
        save("پانی", "水", 2, 2000);
        HistoryActivity history = open(HistoryActivity.class);

        history.findViewById(R.id.img_delete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button cancels, so the history row is still stored.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertEquals(List.of("سلام"), stored(1));

        history.findViewById(R.id.img_delete).performClick();
        confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming clears only type 1 rows; the favorite survives.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(List.of(), shown(history));
        assertEquals(List.of(), stored(1));
        assertEquals(List.of("پانی"), stored(2));
        assertEquals("0", text(history, R.id.txt_history_counter));
    }

    @Test
    public void tappingARowOpensTheTranslatorWithItsTexts() {
        // A Chinese to Urdu row, so the intent must carry the row's own languages rather than the
        // default direction.
        db.insertHistory("谢谢", "شکریہ", "", "zh", "ur", 1000, 1);
        HistoryActivity history = open(HistoryActivity.class);

        row(history, 0, R.id.history_item).performClick();
        // The intent is read from the application context's shadow.
        Intent next = shadowOf(context).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("zh", next.getStringExtra("FROM_LANGUAGE"));
        assertEquals("ur", next.getStringExtra("TO_LANGUAGE"));
        assertEquals("谢谢", next.getStringExtra("INPUT_TEXT"));
        assertEquals("شکریہ", next.getStringExtra("TRANSLATE_TEXT"));

        // Starting the translator with that intent shows both texts, Chinese as the first
        // language, and the copy icon.
        MainActivity main = start(MainActivity.class, next);
        idle();
        assertEquals("Chinese", text(main, R.id.txt_first_language));
        assertEquals("谢谢", text(main, R.id.edt_input));
        assertEquals("شکریہ", text(main, R.id.edt_result));
        assertEquals(View.VISIBLE, main.findViewById(R.id.img_copy).getVisibility());
    }

    @Test
    public void speakerSpeaksTheRowWithItsLanguageEngine() {
        save("سلام", "你好", 2, 1000);
        // SpeechManager is initialised with nulls, and Urdu is marked available on the shadow
        // engine, so a speak request is accepted.
        SpeechManager.getInstance().init(context, null, null, null, null);
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ur"));
        FavoriteActivity favorites = open(FavoriteActivity.class);

        row(favorites, 0, R.id.listview_speak).performClick();
        // The spoken text is read from the first engine SpeechManager holds, and it is the row's
        // Urdu input.
        assertEquals("سلام", shadowOf(SpeechManager.getFirstTts()).getLastSpokenText());
    }

    @Test
    public void aSortOrSearchDuringTheHistoryPagingDelayKeepsTheNewList() {
        for (int i = 0; i < 20; i++) save("word" + i, "词" + i, 1, 1000 + i);
        HistoryActivity history = open(HistoryActivity.class);
        RecyclerView rv = askForPageTwo(history);
        Spinner sort = history.findViewById(R.id.spinner_sort_by);
        // The sort is changed while page two is still pending.
        sort.setSelection(2);
        idle(2500);
        // the page asked for under the old sort is dropped, and the name order stays whole
        assertEquals(15, rv.getAdapter().getItemCount());
        assertEquals("word4", history.historyItems.get(14).getText());
        // and paging goes on from the new list
        rv.scrollToPosition(0);
        // Scrolling to the top and back to row 15 asks for the next page of the new order, which
        // ends with word9 at index 19.
        list(history);
        rv.scrollToPosition(14);
        list(history);
        idle(2500);
        assertEquals(20, rv.getAdapter().getItemCount());
        assertEquals("word9", history.historyItems.get(19).getText());

        // a search finding nothing while a page waits leaves an empty list
        CustomSearchView search = history.findViewById(R.id.sv_search);
        // The search is set first so a page can be requested for its results before the next
        // search replaces it.
        search.setQuery("word", false);
        askForPageTwo(history);
        search.setQuery("nothing", false);
        idle(2500);
        // A search that finds nothing while that page waits leaves 0 rows, without the late page
        // or the loading row.
        assertEquals(0, rv.getAdapter().getItemCount());
    }

    @Test
    public void aSearchDuringTheFavoritesPagingDelayKeepsEveryMatch() {
        for (int i = 0; i < 20; i++) save("fav" + i, "词" + i, 2, 1000 + i);
        FavoriteActivity favorites = open(FavoriteActivity.class);
        RecyclerView rv = askForPageTwo(favorites);
        ((CustomSearchView) favorites.findViewById(R.id.sv_search_favorite)).setQuery("fav1", false);
        idle(2500);
        // fav19 to fav10 and fav1: none of them is lost to the loading row
        assertEquals(11, rv.getAdapter().getItemCount());
        rv.scrollToPosition(10);
        TextView last = list(favorites).getChildAt(rv.getChildCount() - 1).findViewById(R.id.list_item_input_text);
        // In newest-first order fav1, the oldest match, is the last row.
        assertEquals("fav1", last.getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aLessonWithoutIconShowsNoOtherLessonsIcon() throws Exception {
        Bitmap icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "food.png"))) {
            icon.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        db.insertLessonWithIcon("Food", "food.png");
        db.insertLesson("Greetings");
        save("سلام", "你好", 1, 1000);
        HistoryActivity history = open(HistoryActivity.class);

        row(history, 0, R.id.listview_move_to_folder).performClick();
        idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView lessons = dialog.findViewById(R.id.rv_items);
        // waitFor waits until the first row, Food, shows its icon before the filter is applied.
        waitFor(() -> ((ImageView) lessons.getChildAt(0).findViewById(R.id.image)).getDrawable() != null);
        ((TextView) dialog.findViewById(R.id.txt_search)).setText("gree");
        idle(100);
        assertEquals(1, lessons.getChildCount());
        assertEquals("Greetings", text(lessons.getChildAt(0), R.id.text));
        // After filtering, the first row is Greetings, which has no icon, so its image view must
        // hold no drawable even though that row showed Food's icon before.
        assertNull(((ImageView) lessons.getChildAt(0).findViewById(R.id.image)).getDrawable());
    }
}
