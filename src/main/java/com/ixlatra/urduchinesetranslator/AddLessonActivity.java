/*
 * Edits one lesson as a column of word cards: onCreate loads the lesson named by LESSON_ID and one
 * card per saved word, or starts with a single blank card, and saveLesson writes everything back
 * before opening the lesson screen. The cards list and the children of wordsLayout are kept in
 * step by addCard and removeCard, and the activity registers itself as every listener of each
 * card. Deleted saved words wait in removedWords until save, while a move to another lesson is
 * written at once. pickingCard carries the card whose image was requested across the image chooser
 * round trip.
 */
package com.ixlatra.urduchinesetranslator;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.ixlatra.urduchinesetranslator.callback.ItemBindListener;
import com.ixlatra.urduchinesetranslator.database.Phrase;
import com.ixlatra.urduchinesetranslator.database.TranslatorDatabase;
import com.ixlatra.urduchinesetranslator.database.Word;
import com.ixlatra.urduchinesetranslator.util.SpeechManager;
import com.ixlatra.urduchinesetranslator.util.TextUtils2;
import com.ixlatra.urduchinesetranslator.view.DefinitionItemView;
import com.ixlatra.urduchinesetranslator.view.OnChoiceListener;
import com.ixlatra.urduchinesetranslator.view.OnItemActionListener;
import com.ixlatra.urduchinesetranslator.view.OnReviewListener;
import com.ixlatra.urduchinesetranslator.view.OnSubmitListener;
import com.ixlatra.urduchinesetranslator.view.Question;
import com.ixlatra.urduchinesetranslator.view.RegionSelectionListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lesson editor: a lesson name and one DefinitionItemView card per word. Without LESSON_ID it makes
 * a new lesson; UpdateLessonActivity is this screen opened on the lesson LESSON_ID names.
 */
public class AddLessonActivity extends BaseActivity implements RegionSelectionListener, OnChoiceListener,
        OnItemActionListener, OnReviewListener, OnSubmitListener, ItemBindListener {

    /**
     * Request code for the image chooser; onActivityResult ignores results carrying any other
     * code.
     */
    private static final int PICK_IMAGE = 1;

    private EditText lessonNameEdit;
    private LinearLayout wordsLayout;
    /**
     * Opened in onCreate and closed in onDestroy, after the cards are released.
     */
    private TranslatorDatabase database;
    /**
     * Null until a new lesson is saved.
     */
    private Phrase lesson;
    /**
     * Cards in screen order, matching the views added to wordsLayout; the first card sets the
     * language pair for cards added later.
     */
    private List<DefinitionItemView> cards = new ArrayList<>();
    /**
     * Saved words whose cards were deleted; they leave the database on save.
     */
    private List<Word> removedWords = new ArrayList<>();
    /**
     * Set in onChoose and read in onActivityResult, because the chosen URL arrives in a later
     * callback; it is not cleared after use.
     */
    private DefinitionItemView pickingCard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_lesson);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.add_lesson));
        // Sets up the shared speech engines with no callbacks; speak later only asks whether each
        // language is available.
        SpeechManager.getInstance().init(getApplicationContext(), null, null, null, null);

        database = new TranslatorDatabase(this);
        lessonNameEdit = findViewById(R.id.edt_new_lesson_name);
        wordsLayout = findViewById(R.id.ll_words);

        // With no LESSON_ID the id is 0; a null result keeps the screen in new-lesson mode, with
        // the add title and lesson left null.
        lesson = database.getLesson(getIntent().getIntExtra("LESSON_ID", 0));
        if (lesson != null) {
            getSupportActionBar().setTitle(getString(R.string.edit_lesson));
            lessonNameEdit.setText(lesson.getName());
            // Each word the search returns for this lesson gets a card in ascending order, showing
            // its stored image file.
            for (Word word : database.searchWordsInLesson("", lesson.getId(), "ASC")) {
                DefinitionItemView card = new DefinitionItemView(this, null, word, database);
                card.setImage(word.getImageFile());
                addCard(card);
            }
        }
        // The editor never opens empty: a new lesson, or a lesson whose search returned no words,
        // gets one blank card in the first language.
        if (cards.size() == 0) {
            addCard(new DefinitionItemView(this, null, getString(R.string.first_language_id)));
        }

        findViewById(R.id.btn_add_word).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new card takes the language pair of the first card, so a lesson keeps one
                // direction.
                String language = cards.size() > 0 ? cards.get(0).getSelectedItem().getFromLanguage() : getString(R.string.first_language_id);
                addCard(new DefinitionItemView(AddLessonActivity.this, null, language));
            }
        });
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveLesson();
            }
        });
    }

    /**
     * Every card must come through here, so that its delete, move, icon and image callbacks reach
     * this activity and it is both listed and shown.
     */
    private void addCard(DefinitionItemView card) {
        card.deleteListener = this;
        card.moveListener = this;
        card.endIconListener = this;
        card.definitionIconListener = this;
        card.wordIconListener = this;
        card.imagePickListener = this;
        cards.add(card);
        wordsLayout.addView(card);
    }

    private void removeCard(DefinitionItemView card) {
        // Released before it leaves the list, because onDestroy releases only the cards still in
        // cards.
        card.release();
        cards.remove(card);
        wordsLayout.removeView(card);
    }

    /**
     * The name must be set and not taken by another lesson (the name index is unique). Cards with
     * no word are skipped. Ends on the lesson screen of the saved lesson.
     */
    private void saveLesson() {
        // Trimmed, so a name made only of spaces is rejected as empty.
        String name = lessonNameEdit.getText().toString().trim();
        if (TextUtils2.isEmpty(name)) {
            lessonNameEdit.setError(getString(R.string.lesson_name_empty));
            return;
        }
        Phrase sameName = database.findLessonByName(name);
        // Only a lesson with another id blocks the save. Editing lesson 5 named Food and keeping
        // the name finds lesson 5 itself and passes. A new lesson (lesson null) is blocked by any
        // match.
        if (sameName != null && (lesson == null || sameName.getId() != lesson.getId())) {
            lessonNameEdit.setError(getString(R.string.lesson_name_exists));
            return;
        }
        if (lesson == null) {
            // A new lesson is inserted without an icon; from here on lesson is non-null, so its id
            // can be used for the words.
            lesson = database.insertLessonWithIcon(name, null);
        } else {
            // An existing lesson keeps its current icon file and only its name may change.
            database.updateLesson(lesson.getId(), name, lesson.getIconFile());
        }

        // Queued deletions run before the cards are saved, and each one also removes the word's
        // image from the app files directory by its stored name.
        for (Word word : removedWords) {
            database.deleteWord(word.getId());
            if (!TextUtils2.isEmpty(word.getImageFile())) {
                new File(getFilesDir() + "/" + word.getImageFile()).delete();
            }
        }
        // Cleared so the same ids are not deleted a second time.
        removedWords.clear();

        for (DefinitionItemView card : cards) {
            Word word = card.getSelectedItem();
            // A card with empty word text is skipped and nothing is written for it.
            if (TextUtils2.isEmpty(word.getText())) continue;
            // The card's word id is passed unchanged (0 for a card never saved, the same test
            // onDelete uses), and each row is stamped with the current time.
            database.saveWord(lesson.getId(), word.getId(), word.getText(), word.getTranslation(), word.getFromLanguage(),
                    word.getToLanguage(), new Date().getTime(), word.getPronunciation(), word.getImageFile());
        }

        Intent intent = new Intent(this, LessonDetailActivity.class);
        intent.putExtra("LESSON_ID", lesson.getId());
        // CLEAR_TOP brings back a LessonDetailActivity already in the task and drops the screens
        // above it; finish() then closes this editor.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    // delete button of a card
    @Override
    public void onDelete(Question question) {
        // The cast holds because only DefinitionItemView cards are registered as listeners in
        // addCard.
        DefinitionItemView card = (DefinitionItemView) question;
        // Id 0 means the word was never stored, so there is nothing to delete. Other words are
        // only queued, and they leave the database only if the lesson is saved.
        if (card.getSelectedItem().getId() != 0) {
            removedWords.add(card.getSelectedItem());
        }
        removeCard(card);
    }

    // image of a card: pick one from the image search screen
    @Override
    public void onChoose(Question question) {
        pickingCard = (DefinitionItemView) question;
        Intent intent = new Intent(this, GoogleImageChooserActivity.class);
        // The card's current word text and source language become the image search query.
        intent.putExtra("INPUT_TEXT", pickingCard.getSelectedItem().getText());
        intent.putExtra("FROM_LANGUAGE", pickingCard.getSelectedItem().getFromLanguage());
        startActivityForResult(intent, PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, missing data or missing IMAGE_URL leaves the card's image unchanged.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null
                && data.getStringExtra("IMAGE_URL") != null && pickingCard != null) {
            pickingCard.setImageUrl(data.getStringExtra("IMAGE_URL"));
        }
    }

    // end icons clear the field: 1 the word, 2 the definition
    @Override
    public void onItemAction(Question question, int action) {
        DefinitionItemView card = (DefinitionItemView) question;
        // Action 1 clears the word; any other value clears the definition.
        if (action == 1) {
            card.setWord("");
        } else {
            card.setDefinition("");
        }
    }

    // start icon of the definition speaks it
    @Override
    public void onReview(Question question) {
        Word word = ((DefinitionItemView) question).getSelectedItem();
        // The definition is spoken in the card's target language.
        speak(word.getTranslation(), word.getToLanguage());
    }

    // start icon of the word speaks it
    @Override
    public void onSubmit(Question question) {
        Word word = ((DefinitionItemView) question).getSelectedItem();
        speak(word.getText(), word.getFromLanguage());
    }

    private void speak(String text, String language) {
        // A language equal to the first language id uses the first engine, and any other code uses
        // the second engine. Either way, an engine that reports the language unavailable shows a
        // toast instead of speaking.
        boolean first = getString(R.string.first_language_id).equals(language);
        if (first ? SpeechManager.getInstance().isFirstLanguageAvailable() : SpeechManager.getInstance().isSecondLanguageAvailable()) {
            TextToSpeech tts = first ? SpeechManager.getFirstTts() : SpeechManager.getSecondTts();
            // QUEUE_FLUSH cuts off anything still being spoken.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
        } else {
            Toast.makeText(this, getString(R.string.language_not_supported), Toast.LENGTH_SHORT).show();
        }
    }

    // move button of a saved word: moves it to another lesson
    @Override
    public void onMove(final Word word, final DefinitionItemView card) {
        final List<Phrase> others = new ArrayList<>();
        for (Phrase other : database.getAllLessons()) {
            // The lesson being edited is left out; for an unsaved lesson (null) every lesson is
            // offered.
            if (lesson == null || other.getId() != lesson.getId()) others.add(other);
        }
        // names keeps the order of others, so the dialog's which index picks the matching lesson.
        String[] names = new String[others.size()];
        for (int i = 0; i < others.size(); i++) {
            names[i] = others.get(i).getName();
        }
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.move_word))
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The move is written immediately. The card is removed without being
                        // queued in removedWords, so saving later does not delete the moved word.
                        database.saveWordToLesson(word, others.get(which));
                        removeCard(card);
                    }
                })
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Releases the cards still shown before the database is closed.
        for (DefinitionItemView card : cards) {
            card.release();
        }
        database.close();
        super.onDestroy();
    }
}
