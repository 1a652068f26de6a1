/*
 * Drives the lesson screens as a user would: the lesson list, the lesson detail screen with its
 * tiles, the add and update editors, the package installer and the image chooser. Tests store
 * lessons directly through db, start a screen, click and type, and then check both the views and
 * the stored rows and files. Flows that fetch data (image search, translation suggestions,
 * packages and first-visit seeding) first call StandInServer.ensureStarted and then poll with
 * waitFor, because their work finishes on other threads. Screens are not chained automatically:
 * each test takes the intent that one screen started and starts the next screen from it.
 */
package com.ixlatra.urduchinesetranslator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.ixlatra.urduchinesetranslator.database.Phrase;
import com.ixlatra.urduchinesetranslator.database.Word;
import com.ixlatra.urduchinesetranslator.database.WordRecord;
import com.ixlatra.urduchinesetranslator.util.SpeechManager;
import com.ixlatra.urduchinesetranslator.view.DefinitionItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** Lessons: the list, the lesson screen, the editor and packages, as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class LessonsTest extends TestSupport {
    /** The sample seed and the package offer are done, as after a first visit. */
    private void seeded() {
        // Marks the first-visit work as done, so the list opens without seeding sample lessons and
        // without showing the package offer, which keeps row counts exact.
        AppPreferences preferences = new AppPreferences(context);
        // true marks the samples as installed; the first-visit test shows that seeding sets this
        // same flag.
        preferences.setInstallSampleData(true);
        // false keeps the package offer dialog from appearing.
        preferences.setShowInstallPackageDialog(false);
    }

    /**
     * Returns the item view of a list row: idle lets pending adapter updates land, and a forced
     * 1080 by 1920 measure and layout makes the RecyclerView bind rows before the holder is looked
     * up.
     */
    private static View row(Activity a, int position) {
        RecyclerView list = a.findViewById(R.id.lesson_list);
        idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // findViewHolderForAdapterPosition gives null for a row that was not laid out, so a
        // position beyond the laid-out area fails here.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The word cards are the children of ll_words, in order, one card per word.
     */
    private static DefinitionItemView card(Activity editor, int index) {
        return (DefinitionItemView) ((LinearLayout) editor.findViewById(R.id.ll_words)).getChildAt(index);
    }

    /**
     * setText fires the field's text watchers just as typing would, which is what triggers the
     * searches and checks the screens make.
     */
    private static void type(View card, int id, String text) {
        ((EditText) card.findViewById(id)).setText(text);
    }

    @Test
    public void editor_newLessonOfThreeWords_showsInListAndLessonScreen() throws Exception {
        // The image search and the translation suggestions for the cards are fetched from the
        // server.
        standin.server.StandInServer.ensureStarted();
        // Without seeding, the list holds only the lesson made here, which is checked as row 0
        // further down.
        seeded();
        YourLessonsActivity list = start(YourLessonsActivity.class, new Intent(context, YourLessonsActivity.class));
        // The add button starts AddLessonActivity, and the test starts that screen itself from the
        // recorded intent.
        list.findViewById(R.id.fab_add_lesson).performClick();
        Intent addIntent = shadowOf(list).getNextStartedActivity();
        assertEquals(AddLessonActivity.class.getName(), addIntent.getComponent().getClassName());
        AddLessonActivity editor = start(AddLessonActivity.class, addIntent);

        type(editor, R.id.edt_new_lesson_name, "Fruits");
        // The editor opens with one card, so two clicks make the three cards filled below.
        editor.findViewById(R.id.btn_add_word).performClick();
        editor.findViewById(R.id.btn_add_word).performClick();
        String[] words = {"سیب", "بلی", "پانی"};
        for (int i = 0; i < 3; i++) {
            type(card(editor, i), R.id.edt_word, words[i]);
        }
        // each card finds its own image for its word
        for (int i = 0; i < 3; i++) {
            // Each card fetches an image for its word off the main thread; waitFor polls until
            // every card has a file.
            final DefinitionItemView c = card(editor, i);
            waitFor(() -> c.getSelectedItem().getImageFile() != null);
        }

        // the first card's definition comes from its translation suggestions
        DefinitionItemView first = card(editor, 0);
        // Focusing the first card's definition field loads translation suggestions for its word
        // into lv_suggest.
        first.findViewById(R.id.edt_definition).requestFocus();
        ListView suggestions = first.findViewById(R.id.lv_suggest);
        waitFor(() -> suggestions.getVisibility() == View.VISIBLE);
        // Choosing suggestion 0 fills the definition with "苹果".
        suggestions.performItemClick(suggestions.getAdapter().getView(0, null, suggestions), 0, 0);
        assertEquals("苹果", text(first, R.id.edt_definition));
        type(card(editor, 1), R.id.edt_definition, "猫");
        type(card(editor, 2), R.id.edt_definition, "水");

        // the third card's image is picked in the image chooser
        DefinitionItemView third = card(editor, 2);
        // Remembers the searched image, so the test can see the chooser's pick replace it.
        String searchedImage = third.getSelectedItem().getImageFile();
        third.findViewById(R.id.tv_edit_image).performClick();
        // The edit-image link starts the chooser for a result, passing the card's word in
        // INPUT_TEXT and its language in FROM_LANGUAGE.
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals("پانی", pick.intent.getStringExtra("INPUT_TEXT"));
        assertEquals("ur", pick.intent.getStringExtra("FROM_LANGUAGE"));
        GoogleImageChooserActivity chooser = start(GoogleImageChooserActivity.class, pick.intent);
        // A BitmapDrawable in the first slot means its image has finished downloading.
        waitFor(() -> ((android.widget.ImageView) chooser.findViewById(R.id.iv_google_image_1)).getDrawable()
                instanceof android.graphics.drawable.BitmapDrawable);
        chooser.findViewById(R.id.iv_google_image_1).performClick();
        // The click sets the chooser's result, which carries IMAGE_URL; receiveResult hands it
        // back to the editor as the framework would on return.
        Intent chosen = shadowOf(chooser).getResultIntent();
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, chosen);
        // The editor downloads the chosen image into a new file, so the test waits until the file
        // name changes.
        waitFor(() -> !searchedImage.equals(third.getSelectedItem().getImageFile()));
        assertEquals(chosen.getStringExtra("IMAGE_URL"), third.getSelectedItem().getImageUrl());

        // Saving stores the lesson and its words and then opens the detail screen with the new
        // LESSON_ID.
        editor.findViewById(R.id.btn_save).performClick();
        Intent detailIntent = shadowOf(editor).getNextStartedActivity();
        assertEquals(LessonDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
        Phrase saved = db.findLessonByName("Fruits");
        assertEquals((int) saved.getId(), detailIntent.getIntExtra("LESSON_ID", -1));
        List<Word> stored = db.searchWordsInLesson("", saved.getId(), "ASC");
        assertEquals(3, stored.size());
        for (Word w : stored) {
            // Every stored word must point to a non-empty image file in the app's files directory.
            assertTrue(new File(context.getFilesDir(), w.getImageFile()).length() > 0);
        }
        // The third word's stored file must be the picked image, not the one found by the search.
        assertEquals(third.getSelectedItem().getImageFile(), db.findWord(saved.getId(), "پانی").getImageFile());

        LessonDetailActivity detail = start(LessonDetailActivity.class, detailIntent);
        assertEquals("Fruits", text(detail, R.id.tv_lesson_name));
        // The description counts the words as "N words".
        assertEquals("3 words", text(detail, R.id.tv_lesson_desc));

        // A freshly started list shows the new lesson as its first row, and a tap on that row
        // opens its detail screen.
        YourLessonsActivity list2 = start(YourLessonsActivity.class, new Intent(context, YourLessonsActivity.class));
        View row = row(list2, 0);
        assertEquals("Fruits", text(row, R.id.lesson_title));
        assertEquals("3 words", text(row, R.id.lesson_description));
        row.performClick();
        Intent open = shadowOf(list2).getNextStartedActivity();
        assertEquals(LessonDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals((int) saved.getId(), open.getIntExtra("LESSON_ID", -1));
    }

    @Test
    public void editor_onExistingLesson_changesAndDeletesWords() {
        // lesson takes a name followed by term and translation pairs, so this lesson holds two
        // words.
        int id = lesson("Colors", "سرخ", "红", "نیلا", "蓝");
        LessonDetailActivity detail = start(LessonDetailActivity.class, lessonIntent(LessonDetailActivity.class, id));
        // The edit icon opens UpdateLessonActivity for this lesson, with cards filled from the
        // stored words.
        detail.findViewById(R.id.img_edit).performClick();
        Intent editIntent = shadowOf(detail).getNextStartedActivity();
        assertEquals(UpdateLessonActivity.class.getName(), editIntent.getComponent().getClassName());
        UpdateLessonActivity editor = start(UpdateLessonActivity.class, editIntent);

        assertEquals("Colors", text(editor, R.id.edt_new_lesson_name));
        assertEquals("سرخ", text(card(editor, 0), R.id.edt_word));
        // Changing card 0 to "赤" and deleting card 1, then saving, must leave one word with the
        // new translation.
        type(card(editor, 0), R.id.edt_definition, "赤");
        card(editor, 1).findViewById(R.id.iv_delete_definition).performClick();
        editor.findViewById(R.id.btn_save).performClick();

        List<Word> stored = db.searchWordsInLesson("", id, "ASC");
        assertEquals(1, stored.size());
        assertEquals("赤", stored.get(0).getTranslation());
        LessonDetailActivity after = start(LessonDetailActivity.class, shadowOf(editor).getNextStartedActivity());
        // The description keeps the plural form even for a single word.
        assertEquals("1 words", text(after, R.id.tv_lesson_desc));
    }

    @Test
    public void editor_nameOfAnotherLesson_isRefusedWithMessage() {
        int other = lesson("Animals", "بلی", "猫");
        int id = lesson("Colors", "سرخ", "红");
        UpdateLessonActivity editor = start(UpdateLessonActivity.class, lessonIntent(UpdateLessonActivity.class, id));
        // Giving this lesson the name of the other lesson must be refused: an error on the name
        // field, no screen started, and both lessons unchanged.
        type(editor, R.id.edt_new_lesson_name, "Animals");
        editor.findViewById(R.id.btn_save).performClick();

        EditText name = editor.findViewById(R.id.edt_new_lesson_name);
        assertEquals(context.getString(R.string.lesson_name_exists), name.getError().toString());
        assertNull(shadowOf(editor).getNextStartedActivity());
        assertEquals("Colors", db.getLesson(id).getName());
        assertEquals(1, db.countWordsInLesson(other));
    }

    /**
     * Overload that types into a field of the activity itself instead of a card.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void packages_installFromServer_withWordsAndImages_andAgainWithoutDuplicates() throws Exception {
        standin.server.StandInServer.ensureStarted();
        YourPackagesActivity a = start(YourPackagesActivity.class, new Intent(context, YourPackagesActivity.class));
        ViewPager2 pager = a.findViewById(R.id.packagesViewPager);
        // The package list arrives asynchronously, and the server offers two packages.
        waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getItemCount() == 2);
        // The first child of ViewPager2 is its inner RecyclerView; measuring and laying out the
        // pager binds page 0 so its views can be read.
        RecyclerView pages = (RecyclerView) pager.getChildAt(0);
        pager.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 1080, 1500);
        View page = pages.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Animals", text(page, R.id.txtPackageName));
        assertEquals("3 words", text(page, R.id.txtWordCount));
        // The rating is shown with one decimal place.
        assertEquals("5.0", text(page, R.id.txtStarRating));

        View install = a.findViewById(R.id.ll_download_package);
        // Installing shows the progress bar; waitFor then polls until the button is enabled again
        // and the bar is gone.
        install.performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.pb_installing).getVisibility());
        waitFor(() -> install.isEnabled() && a.findViewById(R.id.pb_installing).getVisibility() == View.GONE);

        Phrase animals = db.findLessonByName("Animals");
        // The package icon is saved as a file and linked to the new lesson.
        assertTrue(new File(context.getFilesDir(), animals.getIconFile()).length() > 0);
        List<Word> words = db.searchWordsInLesson("", animals.getId(), "ASC");
        assertEquals(3, words.size());
        for (Word w : words) {
            // The word text is the assertion message, to tell which word lacks an image.
            assertTrue(w.getText(), new File(context.getFilesDir(), w.getImageFile()).length() > 0);
        }
        assertEquals("猫", db.findWord(animals.getId(), "بلی").getTranslation());

        // Installed again: only the icon is fetched, and the screen unlocks with no word added twice.
        install.performClick();
        // After a second install the lesson still holds three words.
        waitFor(() -> install.isEnabled() && a.findViewById(R.id.pb_installing).getVisibility() == View.GONE);
        assertEquals(3, db.searchWordsInLesson("", animals.getId(), "ASC").size());
    }

    @Test
    public void lessonScreen_everyTileOpensItsScreenWithTheLesson() {
        int id = lesson("Animals", "بلی", "猫", "کتا", "狗", "سیب", "苹果");
        LessonDetailActivity a = start(LessonDetailActivity.class, lessonIntent(LessonDetailActivity.class, id));
        // Each row pairs a clickable view with the screen it must start; every started intent must
        // carry this lesson's LESSON_ID.
        Object[][] tiles = {
                {R.id.ll_learning, LearningActivity.class}, {R.id.ll_memorycard, MemoryCardActivity.class},
                {R.id.ll_matchgame, MatchGameActivity.class}, {R.id.ll_test, TestSettingActivity.class},
                {R.id.ll_write, LearnWritingActivity.class}, {R.id.ll_listening, ListeningActivity.class},
                {R.id.ll_flashcard, FlashCardActivity.class}, {R.id.ll_dragndrop, DragnDropGameActivity.class},
                {R.id.ll_imagechoice, ImageChoiceGameActivity.class},
                {R.id.ll_imagematchinggame, ImageMatchingGameActivity.class},
                {R.id.img_edit, UpdateLessonActivity.class}};
        for (Object[] tile : tiles) {
            a.findViewById((Integer) tile[0]).performClick();
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(((Class<?>) tile[1]).getName(), next.getComponent().getClassName());
            assertEquals(id, next.getIntExtra("LESSON_ID", -1));
        }
        // The test tile also passes the lesson's word count, 3 here.
        a.findViewById(R.id.ll_test).performClick();
        assertEquals(3, shadowOf(a).getNextStartedActivity().getIntExtra("LESSON_WORD_COUNT", -1));
    }

    @Test
    public void lessonScreen_titleListSwitchesLesson() {
        int animals = lesson("Animals", "بلی", "猫", "کتا", "狗");
        int fruits = lesson("Fruits", "سیب", "苹果");
        LessonDetailActivity a = start(LessonDetailActivity.class, lessonIntent(LessonDetailActivity.class, animals));
        View root = a.getWindow().getDecorView();
        assertEquals("Animals", text(root, R.id.tv_lesson_title));

        // Tapping the title shows the lesson list lv_lessons along with its filter field.
        a.findViewById(R.id.lesson_spinner).performClick();
        ListView lessons = a.findViewById(R.id.lv_lessons);
        assertEquals(View.VISIBLE, lessons.getVisibility());
        // Typing "Fru" narrows the list to the single Fruits lesson.
        type(a, R.id.edt_lesson_name, "Fru");
        assertEquals(1, lessons.getAdapter().getCount());
        // Picking it hides the list and loads Fruits into the title, the description, and the
        // LESSON_ID that the tiles pass on.
        lessons.performItemClick(lessons.getAdapter().getView(0, null, lessons), 0, 0);

        assertEquals(View.GONE, lessons.getVisibility());
        assertEquals("Fruits", text(root, R.id.tv_lesson_title));
        assertEquals("1 words", text(root, R.id.tv_lesson_desc));
        a.findViewById(R.id.ll_learning).performClick();
        assertEquals(fruits, shadowOf(a).getNextStartedActivity().getIntExtra("LESSON_ID", -1));
    }

    @Test
    public void lessonList_multiSelectDelete_removesLessonsWordsAndFiles() throws Exception {
        seeded();
        int keep = lesson("Keep", "بلی", "猫");
        int gone1 = lesson("Gone one", "کتا", "狗");
        int gone2 = lesson("Gone two", "سیب", "苹果");
        // giveImages gives "کتا" an image file, so the test can check that deleting the lesson
        // removes the file as well.
        giveImages(gone1, "کتا");
        File image = new File(context.getFilesDir(), db.findWord(gone1, "کتا").getImageFile());
        assertTrue(image.exists());

        YourLessonsActivity a = start(YourLessonsActivity.class, new Intent(context, YourLessonsActivity.class));
        // newest first: Gone two, Gone one, Keep. A long press starts selection (its click is swallowed).
        View first = row(a, 0);
        first.performLongClick();
        first.performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_bottom_bar).getVisibility());
        // The click on row 1 adds "Gone one", so both Gone lessons are selected and Keep is not.
        row(a, 1).performClick();

        a.findViewById(R.id.ll_delete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming deletes the selected lessons with their words and image files; idle runs the
        // follow-up work on the main thread.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertNull(db.getLesson(gone1));
        assertNull(db.getLesson(gone2));
        assertEquals(0, db.countWordsInLesson(gone1));
        assertNotNull(db.getLesson(keep));
        assertTrue(!image.exists());
        // Selection mode ends, and Keep becomes row 0.
        assertEquals(View.GONE, a.findViewById(R.id.ll_bottom_bar).getVisibility());
        assertEquals("Keep", text(row(a, 0), R.id.lesson_title));
    }

    @Test
    public void lessonList_rowMenu_editsOrDeletesTheLesson() {
        seeded();
        int id = lesson("Animals", "بلی", "猫");
        YourLessonsActivity a = start(YourLessonsActivity.class, new Intent(context, YourLessonsActivity.class));
        RecyclerView list = a.findViewById(R.id.lesson_list);
        row(a, 0).findViewById(R.id.iv_more_actions).performClick();
        // The adapter keeps the last opened menu in its popupMenu field; the test reads that menu
        // and its click listener by reflection and chooses items through the listener.
        androidx.appcompat.widget.PopupMenu menu = ReflectionHelpers.getField(list.getAdapter(), "popupMenu");
        androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener choose =
                ReflectionHelpers.getField(menu, "mMenuItemClickListener");

        // Edit starts UpdateLessonActivity with this lesson's LESSON_ID.
        choose.onMenuItemClick(menu.getMenu().findItem(R.id.action_edit));
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(UpdateLessonActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(id, edit.getIntExtra("LESSON_ID", -1));

        // Delete first asks for confirmation, and the message quotes the lesson name.
        choose.onMenuItemClick(menu.getMenu().findItem(R.id.action_delete));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Remove the lesson \"Animals\"?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(db.getLesson(id));
        // the emptied list asks for a next page (a loading row for 2 s), which brings nothing
        idle(3000);
        // After 3000 ms, not even the loading row is left.
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void lessonList_search_filtersByName() {
        seeded();
        lesson("Animals", "بلی", "猫");
        lesson("Fruits", "سیب", "苹果");
        lesson("Colors", "سرخ", "红");
        YourLessonsActivity a = start(YourLessonsActivity.class, new Intent(context, YourLessonsActivity.class));
        RecyclerView list = a.findViewById(R.id.lesson_list);
        assertEquals(3, list.getAdapter().getItemCount());

        ((SearchView) a.findViewById(R.id.sv_search)).setQuery("Fru", false);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Fruits", text(row(a, 0), R.id.lesson_title));
    }

    @Test
    public void lessonList_firstVisit_seedsSamplesThenOffersPackages() throws Exception {
        // Seeding the samples and loading the package offer both use the server.
        standin.server.StandInServer.ensureStarted();
        YourLessonsActivity a = start(YourLessonsActivity.class, new Intent(context, YourLessonsActivity.class));
        // Polls until seeding has set its flag and the offer dialog is showing.
        waitFor(() -> new AppPreferences(context).isInstallSampleData() && ShadowDialog.getLatestDialog() != null);

        // The sample lesson "Greetings" must have an icon and three words, and the list holds two
        // rows.
        Phrase greetings = db.findLessonByName("Greetings");
        assertNotNull(greetings);
        assertNotEquals(null, greetings.getIconFile());
        assertEquals(3, db.countWordsInLesson(greetings.getId()));
        assertEquals(2, ((RecyclerView) a.findViewById(R.id.lesson_list)).getAdapter().getItemCount());

        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.install_package_content),
                ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        // Accepting the offer opens YourPackagesActivity and clears the flag, so the offer is not
        // shown again.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(YourPackagesActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(!new AppPreferences(context).isShowInstallPackageDialog());
    }

    @Test
    public void packages_contentDownloadFails_unlocksScreenWithMessage() throws Exception {
        standin.server.StandInServer.ensureStarted();
        YourPackagesActivity a = start(YourPackagesActivity.class, new Intent(context, YourPackagesActivity.class));
        ViewPager2 pager = a.findViewById(R.id.packagesViewPager);
        waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getItemCount() == 2);
        // The screen's packages field is read by reflection, and the first package's content
        // address is changed to one the server does not serve.
        List<WordRecord> packages = ReflectionHelpers.getField(a, "packages");
        packages.get(0).contentUrl = "https://data.translator.example/packages/missing.json";

        View install = a.findViewById(R.id.ll_download_package);
        install.performClick();
        // After the failed download the screen unlocks, a toast reports no connection, and no
        // Animals lesson is stored.
        waitFor(() -> install.isEnabled() && a.findViewById(R.id.pb_installing).getVisibility() == View.GONE);
        assertEquals(context.getString(R.string.internet_not_connected), ShadowToast.getTextOfLatestToast());
        assertNull(db.findLessonByName("Animals"));
    }

    @Test
    public void imageChooser_leftDuringSearch_searchesAgainOnReturn() throws Exception {
        standin.server.StandInServer.ensureStarted();
        Intent pick = new Intent(context, GoogleImageChooserActivity.class)
                .putExtra("INPUT_TEXT", "پانی").putExtra("FROM_LANGUAGE", "ur");
        // the screen is left before the main thread could take the search's result
        ActivityController<GoogleImageChooserActivity> c = Robolectric.buildActivity(GoogleImageChooserActivity.class, pick);
        // The screen is started without visible() and is stopped right after resuming.
        GoogleImageChooserActivity a = c.create().start().resume().get();
        View spinner = a.findViewById(R.id.pb_image_searching);
        c.pause().stop();
        // A real sleep gives the background search time to finish, and idle then runs whatever it
        // posted; the spinner must still show, because the stopped screen did not take the result.
        Thread.sleep(1000);
        idle();
        assertEquals(View.VISIBLE, spinner.getVisibility());

        // On return the search runs again; once the spinner is gone, the image list and the first
        // image must be visible.
        c.restart().resume().visible();
        waitFor(() -> spinner.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, a.findViewById(R.id.sv_image_list).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_google_image_1).getVisibility());
    }

    @Test
    public void lessonScreen_noWordInASpokenLanguage_listeningStaysOff() {
        // Only Urdu (Pakistan) has a voice here, while the lesson's single term is Chinese with an
        // Urdu translation, so the listening tile must stay disabled.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ur", "PK"));
        // init with nulls creates the engines, and ttsReady marks the first one as initialised.
        SpeechManager.getInstance().init(context, null, null, null, null);
        ttsReady(SpeechManager.getFirstTts());
        int id = db.insertLesson("Chinese words").getId();
        db.saveWord(id, 0, "猫", "بلی", "zh", "ur", 1000, "", null);

        LessonDetailActivity a = start(LessonDetailActivity.class, lessonIntent(LessonDetailActivity.class, id));
        assertTrue(!a.findViewById(R.id.ll_listening).isEnabled());
    }

    @Test
    public void lessonScreen_titleListAtBottom_loadsOnePageAtATime() {
        // Forty lessons named "Lesson 01" to "Lesson 40", each holding one word.
        for (int i = 1; i <= 40; i++) {
            lesson(String.format("Lesson %02d", i), "بلی", "猫");
        }
        // Opens lesson id 1, which is expected to be the first lesson inserted.
        LessonDetailActivity a = start(LessonDetailActivity.class, lessonIntent(LessonDetailActivity.class, 1));
        ListView lessons = a.findViewById(R.id.lv_lessons);
        // The filter "Lesson" matches all forty lessons, but the list shows only a first page of
        // 15.
        type(a, R.id.edt_lesson_name, "Lesson");
        assertEquals(15, lessons.getAdapter().getCount());

        // the bottom is reached; the loading footer then adds a row and the list reports again
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(lessons, "mOnScrollListener");
        // The arguments are the list, the first visible row, the visible count and the total: 15
        // of 15 visible reaches the bottom and adds a loading footer, and the two reports at 16
        // that follow must not add a second footer.
        scroll.onScroll(lessons, 0, 15, 15);
        scroll.onScroll(lessons, 0, 16, 16);
        scroll.onScroll(lessons, 0, 16, 16);
        assertEquals(1, lessons.getFooterViewsCount());
        // 300 ms lets the delayed load run, adding the next page to reach 30.
        idle(300);
        assertEquals(30, lessons.getAdapter().getCount());
    }

    /** Sixteen lessons on the list, scrolled to its end: a loading row waits for the second page. */
    private YourLessonsActivity listWaitingForPage() {
        seeded();
        for (int i = 1; i <= 16; i++) {
            lesson(String.format("Lesson %02d", i), "بلی", "猫");
        }
        YourLessonsActivity a = start(YourLessonsActivity.class, new Intent(context, YourLessonsActivity.class));
        // Lays out row 0, then scrolls to row 14 and lays it out, so the list reaches its end and
        // appends a null loading item: 15 lessons plus that item make 16.
        RecyclerView list = a.findViewById(R.id.lesson_list);
        row(a, 0);
        list.scrollToPosition(14);
        row(a, 14);
        assertEquals(16, list.getAdapter().getItemCount());
        assertNull(a.lessons.get(15));
        return a;
    }

    @Test
    public void lessonList_searchWhileNextPageLoads_keepsTheFoundLessons() {
        YourLessonsActivity a = listWaitingForPage();
        ((SearchView) a.findViewById(R.id.sv_search)).setQuery("Lesson 1", false);
        idle(3000);
        assertEquals(7, ((RecyclerView) a.findViewById(R.id.lesson_list)).getAdapter().getItemCount());
        assertEquals("Lesson 10", a.lessons.get(6).getName());
    }

    @Test
    public void lessonList_cancelSelectionWhileNextPageLoads_clearsIt() {
        YourLessonsActivity a = listWaitingForPage();
        // A long press on row 14 starts selection; cancel must hide the bar and clear the
        // selection while the null loading item is still in the list.
        row(a, 14).performLongClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_bottom_bar).getVisibility());
        a.findViewById(R.id.ll_cancel).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.ll_bottom_bar).getVisibility());
        assertEquals(0, a.lessonAdapter.getSelectedLessons().size());
    }

    @Test
    public void lessonList_leftAndReopenedDuringFirstSeeding_seedsOnce() throws Exception {
        standin.server.StandInServer.ensureStarted();
        ActivityController<YourLessonsActivity> c =
                Robolectric.buildActivity(YourLessonsActivity.class, new Intent(context, YourLessonsActivity.class));
        // Stopping and restarting during the first visit runs the start callbacks twice; the test
        // checks that the sample lessons are still seeded only once.
        c.create().start().stop().restart().resume().visible();
        YourLessonsActivity a = c.get();
        // shutdown lets the tasks already queued finish, awaitTermination waits for them, and idle
        // then runs what they posted to the main thread.
        a.executor.shutdown();
        assertTrue(a.executor.awaitTermination(60, TimeUnit.SECONDS));
        idle();

        // every stored picture belongs to a lesson or a word: none was copied twice
        Set<String> used = new HashSet<>();
        // Collects every icon and image file name that a lesson or a word refers to.
        for (Phrase lesson : db.getAllLessons()) {
            used.add(lesson.getIconFile());
            for (Word w : db.searchWordsInLesson("", lesson.getId(), "ASC")) {
                used.add(w.getImageFile());
            }
        }
        assertEquals(2, db.getAllLessons().size());
        // With two lessons seeded, the number of files in the files directory must equal the
        // number of distinct names referred to, so no picture was stored twice or left without an
        // owner.
        assertEquals(used.size(), context.getFilesDir().list().length);
    }
}
