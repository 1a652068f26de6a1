/*
 * Runs a picture-matching game for one lesson. Words that have images are loaded from the
 * database, shuffled, and shown three at a time as a row of texts and a separately shuffled row of
 * images. Tapping a text and an image, in either order, records their positions in selectedTerm
 * and selectedImage; once both are set, the two words' texts are compared. A match hides both
 * views and plays confetti and a sound, while a miss clears the highlights and plays another
 * sound. pendingPairs counts the matches left in a round; at zero, a delayed task loads the next
 * three words or, once the last word in the list has been used, shows a restart button that
 * reshuffles. Lifecycle callbacks pause, stop and rebuild the two MediaPlayers and tear down
 * whichever banner ad setupAds chose.
 */
package com.ixlatra.urduchinesetranslator;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.ixlatra.urduchinesetranslator.database.TranslatorDatabase;
import com.ixlatra.urduchinesetranslator.database.Word;
import com.ixlatra.urduchinesetranslator.util.AdManager;
import com.ixlatra.urduchinesetranslator.util.SpeechManager;
import com.ixlatra.urduchinesetranslator.util.TextUtils2;
import com.startapp.sdk.ads.banner.Banner;
import com.startapp.sdk.ads.banner.BannerListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import nl.dionsegijn.konfetti.KonfettiView;
import nl.dionsegijn.konfetti.ParticleSystem;

/**
 * The activity keeps all game state in fields shared by loadRound, nextRound and the two inner
 * click listeners; the click listeners and the delayed round change all run on the main thread.
 */
public class ImageMatchingGameActivity extends BaseActivity {

    private Toolbar toolbar;
    private ScrollView contentScroll;
    private TranslatorDatabase database;

    /**
     * Words of the lesson that have images, in the order set by Collections.shuffle; wordIndex
     * walks through this list round by round.
     */
    private ArrayList<Word> terms;

    private TextView termView1, termView2, termView3;
    private ImageView imageView1, imageView2, imageView3;
    private CardView cardView1, cardView2, cardView3;

    /**
     * Holds the same three Word objects as imageItems, in an independently shuffled order.
     * Position i of termItems backs termView(i+1) and position i of imageItems backs
     * imageView(i+1), so equal indices usually refer to different words.
     */
    private ArrayList<Word> termItems = new ArrayList<>();
    private ArrayList<Word> imageItems = new ArrayList<>();

    /**
     * Index 0 to 2 into termItems of the tapped text, or -1 when none is selected; both selections
     * are reset to -1 after every comparison, match or not.
     */
    private int selectedTerm = -1;
    /**
     * Same as selectedTerm, but it indexes imageItems.
     */
    private int selectedImage = -1;

    /**
     * Matches still needed in the current round; loadRound sets it to 3 and each match lowers it,
     * so reaching 0 schedules the round change.
     */
    private int pendingPairs = 0;

    private boolean soundEnabled = true;

    /**
     * Position in terms of the word being taken. After loadRound it points at the third word of
     * the round, not past it, which is why nextRound advances it once before loading.
     */
    private int wordIndex = 0;
    /**
     * Set when a round includes the last entry of terms; it tells the end-of-round task to show
     * the restart button instead of loading more words.
     */
    private boolean wordsExhausted = false;

    private TextView needMoreWordView;
    private Button gotoEditButton;
    private int lessonId;

    private ImageView closeButton, soundToggle;

    private KonfettiView konfettiView;
    private Button restartButton;

    /**
     * Short clips for a match and a miss. Either is null when preparation failed or after
     * releaseSounds, and every playback checks for null first.
     */
    private MediaPlayer correctPlayer, wrongPlayer;

    // Banner ads
    private AdView adView;
    private Banner startAppBanner;
    private AdManager adManager = null;
    private ConstraintLayout gameLayout;

    /**
     * Takes three consecutive words from terms, starting at wordIndex and wrapping around, then
     * shuffles each list and binds the texts and images. Example with five words and wordIndex 3:
     * it takes words 3, 4 and 0, sets wordsExhausted when it reaches index 4, and leaves wordIndex
     * at 0.
     */
    private void loadRound() {

        // A round needs three words; with fewer, the content area is hidden instead.
        if (terms.size() >= 3) {

            pendingPairs = 3;
            termItems.clear();
            imageItems.clear();

            for (int i = 0; i < 3; i++) {
                // The check runs before the word is taken, so a round is flagged when the final
                // list entry is its first, second or third word.
                if (wordIndex == terms.size() - 1) {
                    wordsExhausted = true;
                }
                termItems.add(terms.get(wordIndex));
                imageItems.add(terms.get(wordIndex));
                // Only the first two words advance the cursor, leaving wordIndex on the third
                // word; nextRound supplies the missing step.
                if (i < 2) {
                    wordIndex = (wordIndex + 1) % terms.size();
                }
            }

            // Each list is shuffled on its own, so the rows are in different orders and the
            // pairing is recovered only by comparing word texts.
            Collections.shuffle(termItems);
            Collections.shuffle(imageItems);

            // The text views show termItems by position, matching the indices that
            // TermClickListener reports.
            termView1.setText(termItems.get(0).getText());
            termView2.setText(termItems.get(1).getText());
            termView3.setText(termItems.get(2).getText());

            // The image path comes from getImageFile() and is resolved under the app's private
            // files directory. If the file is missing, the view shows the image-unavailable icon;
            // if the value is empty, the view is not updated.
            if (!TextUtils2.isEmpty(imageItems.get(0).getImageFile())) {
                File imgFile = new File(getFilesDir() + "/" + imageItems.get(0).getImageFile());
                if (imgFile.exists()) {
                    com.bumptech.glide.Glide.with(this).load(Uri.fromFile(imgFile)).into(imageView1);
                } else {
                    com.bumptech.glide.Glide.with(this).load(R.drawable.icn_imageunavailable).into(imageView1);
                }
            }
            if (!TextUtils2.isEmpty(imageItems.get(1).getImageFile())) {
                File imgFile = new File(getFilesDir() + "/" + imageItems.get(1).getImageFile());
                if (imgFile.exists()) {
                    com.bumptech.glide.Glide.with(this).load(Uri.fromFile(imgFile)).into(imageView2);
                } else {
                    com.bumptech.glide.Glide.with(this).load(R.drawable.icn_imageunavailable).into(imageView2);
                }
            }
            if (!TextUtils2.isEmpty(imageItems.get(2).getImageFile())) {
                File imgFile = new File(getFilesDir() + "/" + imageItems.get(2).getImageFile());
                if (imgFile.exists()) {
                    com.bumptech.glide.Glide.with(this).load(Uri.fromFile(imgFile)).into(imageView3);
                } else {
                    com.bumptech.glide.Glide.with(this).load(R.drawable.icn_imageunavailable).into(imageView3);
                }
            }

        } else {
            // With fewer than three words, the whole scrolling game area is removed from the
            // layout.
            contentScroll.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the ad listeners, whose callbacks edit gameLayout's constraints, and then removes the
     * banners from gameLayout. Only the AdMob view has destroy called. adManager is created by
     * setupAds at the start of onCreate, so it is set here once onCreate has run.
     */
    @Override
    protected void onDestroy() {

        if (adView != null) {
            adView.setAdListener(null);
            if (gameLayout != null) {
                gameLayout.removeView(adView);
            }
            adView.destroy();
        }
        if (startAppBanner != null) {
            startAppBanner.setBannerListener(null);
            if (gameLayout != null) {
                gameLayout.removeView(startAppBanner);
            }
        }

        // Releases the ad helper and both MediaPlayers; releaseSounds nulls the fields, so later
        // checks see no player.
        adManager.release();
        releaseSounds();

        super.onDestroy();
    }

    /**
     * Stops any speech from SpeechManager and pauses the clips, so sound does not continue while
     * the activity is out of the foreground.
     */
    @Override
    protected void onPause() {
        SpeechManager.getInstance().stop();
        if (correctPlayer != null) {
            correctPlayer.pause();
        }
        if (wrongPlayer != null) {
            wrongPlayer.pause();
        }

        super.onPause();
    }

    @Override
    protected void onStop() {
        // Drops the SpeechManager listeners when the activity is no longer visible.
        SpeechManager.getInstance().releaseListeners();

        // After stop() a MediaPlayer must be prepared again before start() will play, so
        // onRestart builds fresh players.
        if (correctPlayer != null) {
            correctPlayer.stop();
        }
        if (wrongPlayer != null) {
            wrongPlayer.stop();
        }

        super.onStop();
    }

    /**
     * Pairs with onStop: the stopped players are released and replaced by freshly prepared ones,
     * because prepareSounds only builds a player when its field is null.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        releaseSounds();
        prepareSounds();
    }

    /**
     * Advances past the third word of the finished round, makes every text and card visible again
     * and loads the next three words. Example with five words after a round of 0, 1 and 2:
     * wordIndex goes from 2 to 3, so the next round shows words 3, 4 and 0.
     */
    private void nextRound() {
        wordIndex = (wordIndex + 1) % terms.size();
        termView1.setVisibility(View.VISIBLE);
        termView2.setVisibility(View.VISIBLE);
        termView3.setVisibility(View.VISIBLE);

        cardView1.setVisibility(View.VISIBLE);
        cardView2.setVisibility(View.VISIBLE);
        cardView3.setVisibility(View.VISIBLE);
        loadRound();
    }

    /**
     * Plays the match clip only when sound is on, but shows the confetti burst in every case.
     */
    private void playCorrectEffect() {
        if (correctPlayer != null && soundEnabled) {
            correctPlayer.start();
        }

        konfettiView.setVisibility(View.VISIBLE);

        ParticleSystem party = konfettiView.build();
        party.addColors(Color.YELLOW, Color.GREEN, Color.MAGENTA);
        // A direction range of 0 to 359 degrees spreads particles all around. A time to live of
        // 1000 ms keeps the burst shorter than the 1200 ms wait before the next round.
        party.setDirection(0.0, 359.0);
        party.setSpeed(1f, 5f);
        party.setFadeOutEnabled(true);
        party.setTimeToLive(1000L);
        party.addShapes(nl.dionsegijn.konfetti.models.Shape.Square.INSTANCE, nl.dionsegijn.konfetti.models.Shape.Circle.INSTANCE);
        party.addSizes(new nl.dionsegijn.konfetti.models.Size(12, 5f));
        // Emits from the centre of konfettiView, using its position within its parent plus half
        // its width and height.
        party.setPosition(konfettiView.getX() + konfettiView.getWidth() / 2, konfettiView.getY() + konfettiView.getHeight() / 2);
        // burst(100) releases 100 particles at once rather than a continuous stream.
        party.burst(100);
    }

    /**
     * Hides the texts and image cards with INVISIBLE, which keeps their space in the layout. It is
     * used when there are too few words and when the end of the list is reached.
     */
    private void hideRound() {
        termView1.setVisibility(View.INVISIBLE);
        termView2.setVisibility(View.INVISIBLE);
        termView3.setVisibility(View.INVISIBLE);

        cardView1.setVisibility(View.INVISIBLE);
        cardView2.setVisibility(View.INVISIBLE);
        cardView3.setVisibility(View.INVISIBLE);
    }

    /**
     * Inverse of hideRound; the restart button calls it before a new round is loaded.
     */
    private void showRound() {
        termView1.setVisibility(View.VISIBLE);
        termView2.setVisibility(View.VISIBLE);
        termView3.setVisibility(View.VISIBLE);

        cardView1.setVisibility(View.VISIBLE);
        cardView2.setVisibility(View.VISIBLE);
        cardView3.setVisibility(View.VISIBLE);
    }

    /**
     * Chooses one banner network through AdManager.isStartApp and removes the other banner view
     * from gameLayout. In either branch, a loaded ad re-anchors the bottoms of ll_finish_learning
     * and sv_learning_content to the top of the banner. A failed load hides the banner and clears
     * those bottom constraints.
     */
    private void setupAds() {
        adManager = new AdManager(this);
        adView = findViewById(R.id.adView);
        gameLayout = findViewById(R.id.cl_imagematching_game);
        startAppBanner = findViewById(R.id.startappAdView);

        if (adManager.isStartApp()) {
            if (adView != null) {
                adView.setVisibility(View.GONE);
                if (gameLayout != null) {
                    gameLayout.removeView(adView);
                }
            }
            if (startAppBanner != null) {

                startAppBanner.setBannerListener(new BannerListener() {
                    @Override
                    public void onReceiveAd(View view) {
                        startAppBanner.setVisibility(View.VISIBLE);
                        // Clones the current constraints so that only the two bottom anchors
                        // change; applyTo then writes the set back to gameLayout.
                        ConstraintSet constraintSet = new ConstraintSet();
                        constraintSet.clone(gameLayout);
                        constraintSet.clear(R.id.ll_finish_learning, ConstraintSet.BOTTOM);
                        constraintSet.connect(R.id.ll_finish_learning, ConstraintSet.BOTTOM, R.id.startappAdView, ConstraintSet.TOP);

                        constraintSet.clear(R.id.sv_learning_content, ConstraintSet.BOTTOM);
                        constraintSet.connect(R.id.sv_learning_content, ConstraintSet.BOTTOM, R.id.startappAdView, ConstraintSet.TOP);
                        constraintSet.applyTo(gameLayout);
                    }

                    @Override
                    public void onFailedToReceiveAd(View view) {
                        // On failure the bottom constraints are cleared rather than reconnected,
                        // leaving those views without a bottom anchor.
                        startAppBanner.setVisibility(View.GONE);
                        ConstraintSet constraintSet = new ConstraintSet();
                        constraintSet.clone(gameLayout);
                        constraintSet.clear(R.id.ll_finish_learning, ConstraintSet.BOTTOM);
                        constraintSet.clear(R.id.sv_learning_content, ConstraintSet.BOTTOM);
                        constraintSet.applyTo(gameLayout);
                    }

                    @Override
                    public void onImpression(View view) {

                    }

                    @Override
                    public void onClick(View view) {
                    }
                });
            }
        } else {
            // AdMob path: the request comes from AdManager, the banner is made visible at once,
            // and the listener callbacks adjust the layout when the load finishes.
            if (adView != null) {
                adView.loadAd(adManager.getAdRequest());
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        adView.setVisibility(View.VISIBLE);
                        ConstraintSet constraintSet = new ConstraintSet();
                        constraintSet.clone(gameLayout);
                        constraintSet.clear(R.id.ll_finish_learning, ConstraintSet.BOTTOM);
                        constraintSet.connect(R.id.ll_finish_learning, ConstraintSet.BOTTOM, R.id.adView, ConstraintSet.TOP);

                        constraintSet.clear(R.id.sv_learning_content, ConstraintSet.BOTTOM);
                        constraintSet.connect(R.id.sv_learning_content, ConstraintSet.BOTTOM, R.id.adView, ConstraintSet.TOP);
                        constraintSet.applyTo(gameLayout);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        adView.setVisibility(View.GONE);
                        ConstraintSet constraintSet = new ConstraintSet();
                        constraintSet.clone(gameLayout);
                        constraintSet.clear(R.id.ll_finish_learning, ConstraintSet.BOTTOM);
                        constraintSet.clear(R.id.sv_learning_content, ConstraintSet.BOTTOM);
                        constraintSet.applyTo(gameLayout);
                    }
                });

                adView.setVisibility(View.VISIBLE);
            }

            // In this branch the StartApp banner is removed from the layout, so it takes no space.
            if (startAppBanner != null) {
                startAppBanner.setVisibility(View.GONE);
                if (gameLayout != null) {
                    gameLayout.removeView(startAppBanner);
                }
            }
        }
    }

    /**
     * Builds each player only when its field is null, reading the raw resource through an
     * AssetFileDescriptor and preparing it synchronously, so start() can play at once. On
     * IOException the field is set to null and that clip is skipped.
     */
    private void prepareSounds() {
        if (correctPlayer == null) {
            correctPlayer = new MediaPlayer();
            correctPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.correct);
            try {
                correctPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor can be closed once setDataSource has been given its offset and
                // length.
                afd.close();
                // MediaPlayer volume is a scalar from 0 to 1; both channels play at full volume.
                correctPlayer.setVolume(1f, 1f);
                correctPlayer.prepare();
            } catch (IOException e) {
                // A null player makes the later start() guards skip this clip.
                correctPlayer = null;
            }
        }

        if (wrongPlayer == null) {
            wrongPlayer = new MediaPlayer();
            wrongPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.wrong);
            try {
                wrongPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                wrongPlayer.setVolume(1f, 1f);
                wrongPlayer.prepare();
            } catch (IOException e) {
                wrongPlayer = null;
            }
        }
    }

    /**
     * Frees both players and nulls the fields, so prepareSounds will build new ones.
     */
    private void releaseSounds() {
        if (correctPlayer != null) {
            correctPlayer.release();
            correctPlayer = null;
        }
        if (wrongPlayer != null) {
            wrongPlayer.release();
            wrongPlayer = null;
        }
    }

    /**
     * setupAds runs first, so adManager exists for onDestroy. prepareSounds then loads the clips,
     * after which the views are bound, listeners attached and the lesson's words queried. The game
     * starts only when at least three words with images exist; otherwise a message and a link to
     * the lesson editor replace it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_matching_game);

        setupAds();

        prepareSounds();

        database = new TranslatorDatabase(getApplicationContext());
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        contentScroll = findViewById(R.id.sv_learning_content);

        termView1 = findViewById(R.id.tv_term_1);
        termView2 = findViewById(R.id.tv_term_2);
        termView3 = findViewById(R.id.tv_term_3);

        imageView1 = findViewById(R.id.iv_image_1);
        imageView2 = findViewById(R.id.iv_image_2);
        imageView3 = findViewById(R.id.iv_image_3);

        cardView1 = findViewById(R.id.cv_image_1);
        cardView2 = findViewById(R.id.cv_image_2);
        cardView3 = findViewById(R.id.cv_image_3);

        konfettiView = findViewById(R.id.correct_konfetti);

        soundToggle = findViewById(R.id.iv_toggle_sound);
        restartButton = findViewById(R.id.btn_restart);

        // Each listener carries the fixed position 0, 1 or 2 of its view, which indexes termItems
        // or imageItems.
        termView1.setOnClickListener(new TermClickListener(0));
        termView2.setOnClickListener(new TermClickListener(1));
        termView3.setOnClickListener(new TermClickListener(2));

        imageView1.setOnClickListener(new ImageClickListener(0));
        imageView2.setOnClickListener(new ImageClickListener(1));
        imageView3.setOnClickListener(new ImageClickListener(2));

        needMoreWordView = findViewById(R.id.tv_need_more_word);
        gotoEditButton = findViewById(R.id.btn_goto_edit);
        gotoEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditLesson();
            }
        });

        soundToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only playback checks soundEnabled; the players stay prepared while sound is off.
                soundEnabled = !soundEnabled;
                if (soundEnabled) {
                    soundToggle.setImageResource(R.drawable.ic_baseline_volume_up_72);
                } else {
                    soundToggle.setImageResource(R.drawable.ic_baseline_volume_off_72);
                }
            }
        });

        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restarting clears the end flag, reshuffles the full list and starts again from
                // index 0, so the word order generally differs from the previous pass.
                wordsExhausted = false;
                Collections.shuffle(terms);
                wordIndex = 0;
                restartButton.setVisibility(View.GONE);

                showRound();
                loadRound();
            }
        });

        // The lesson id comes from the intent and defaults to 1 when the extra is absent; it
        // selects the words and is passed on to the edit screen.
        lessonId = getIntent().getIntExtra("LESSON_ID", 1);
        closeButton = findViewById(R.id.iv_close);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        // Queries with empty search text, the lesson id and "ASC" order; the shuffle below
        // replaces that order.
        terms = database.searchWordsWithImages("", lessonId, "ASC");

        if (terms.size() >= 3) {
            Collections.shuffle(terms);
            wordIndex = 0;
            loadRound();
        } else {
            needMoreWordView.setVisibility(View.VISIBLE);
            // The format argument 3 is the minimum word count the game needs.
            needMoreWordView.setText(String.format(getString(R.string.need_more_word), 3));
            gotoEditButton.setVisibility(View.VISIBLE);

            hideRound();
        }
    }

    /**
     * Opens UpdateLessonActivity for the same lesson; FLAG_ACTIVITY_CLEAR_TOP clears the
     * activities above an existing instance in the task.
     */
    private void openEditLesson() {
        Intent intent = new Intent(this, UpdateLessonActivity.class);
        intent.putExtra("LESSON_ID", lessonId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_imagematching_game, menu);
        return true;
    }

    /**
     * Handles a tap on image 0, 1 or 2: it records the index, moves the selection highlight to
     * that image and, if a text is already selected, compares the two words. TermClickListener
     * mirrors this with the roles swapped, so the pair can be picked in either order.
     */
    private final class ImageClickListener implements View.OnClickListener {

        private int index;

        public ImageClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            selectedImage = index;
            // All three backgrounds are cleared first, so only one image is highlighted at a time.
            imageView1.setBackground(null);
            imageView2.setBackground(null);
            imageView3.setBackground(null);
            switch (index) {
                case 0:
                    imageView1.setBackgroundResource(R.drawable.image_matching_term_corner_selected);
                    break;
                case 1:
                    imageView2.setBackgroundResource(R.drawable.image_matching_term_corner_selected);
                    break;
                case 2:
                    imageView3.setBackgroundResource(R.drawable.image_matching_term_corner_selected);
                    break;
            }

            // A comparison needs both sides; a lone image tap just waits for a text tap.
            if (selectedTerm != -1) {
                Word term = termItems.get(selectedTerm);
                Word image = imageItems.get(selectedImage);

                // Words match when their texts are equal, checked with contentEquals, so two words
                // with the same text count as a match either way round.
                if (term.getText().contentEquals(image.getText())) {
                    // On a match, the text view and the image card are hidden and their highlights
                    // reset, so the next round starts with plain backgrounds.
                    switch (selectedTerm) {
                        case 0:
                            termView1.setVisibility(View.INVISIBLE);
                            termView1.setBackgroundResource(R.drawable.image_matching_term_corner);
                            break;
                        case 1:
                            termView2.setVisibility(View.INVISIBLE);
                            termView2.setBackgroundResource(R.drawable.image_matching_term_corner);
                            break;
                        case 2:
                            termView3.setVisibility(View.INVISIBLE);
                            termView3.setBackgroundResource(R.drawable.image_matching_term_corner);
                            break;
                    }
                    switch (selectedImage) {
                        case 0:
                            cardView1.setVisibility(View.INVISIBLE);
                            imageView1.setBackground(null);
                            break;
                        case 1:
                            cardView2.setVisibility(View.INVISIBLE);
                            imageView2.setBackground(null);
                            break;
                        case 2:
                            cardView3.setVisibility(View.INVISIBLE);
                            imageView3.setBackground(null);
                            break;
                    }
                    selectedTerm = -1;
                    selectedImage = -1;

                    playCorrectEffect();

                    // After the third match pendingPairs is 0, and a Handler posts the round
                    // change 1200 ms later, after the 1000 ms confetti burst. The restart button
                    // shows instead when wordsExhausted is set.
                    pendingPairs--;
                    if (pendingPairs == 0) {
                        // Handler() with no Looper binds to the current thread, here the main
                        // thread handling the click.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                if (wordsExhausted) {
                                    hideRound();
                                    restartButton.setVisibility(View.VISIBLE);
                                } else {
                                    nextRound();
                                }
                            }
                        }, 1200);
                    }

                } else {
                    // On a miss, both highlights are removed and the selections reset, so a new
                    // pair must be picked.
                    switch (selectedTerm) {
                        case 0:
                            termView1.setBackgroundResource(R.drawable.image_matching_term_corner);
                            break;
                        case 1:
                            termView2.setBackgroundResource(R.drawable.image_matching_term_corner);
                            break;
                        case 2:
                            termView3.setBackgroundResource(R.drawable.image_matching_term_corner);
                            break;
                    }

                    switch (selectedImage) {
                        case 0:
                            imageView1.setBackground(null);
                            break;
                        case 1:
                            imageView2.setBackground(null);
                            break;
                        case 2:
                            imageView3.setBackground(null);
                            break;
                    }

                    selectedTerm = -1;
                    selectedImage = -1;

                    // The miss clip plays only when it was prepared and sound is on.
                    if (wrongPlayer != null && soundEnabled) {
                        wrongPlayer.start();
                    }
                }
            }

        }
    }

    /**
     * Handles a tap on text 0, 1 or 2, following the same flow as ImageClickListener but checking
     * selectedImage instead.
     */
    private final class TermClickListener implements View.OnClickListener {

        private int index;

        public TermClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            selectedTerm = index;
            // Resets all three text backgrounds before highlighting the tapped one.
            termView1.setBackgroundResource(R.drawable.image_matching_term_corner);
            termView2.setBackgroundResource(R.drawable.image_matching_term_corner);
            termView3.setBackgroundResource(R.drawable.image_matching_term_corner);

            switch (index) {
                case 0:
                    termView1.setBackgroundResource(R.drawable.image_matching_term_corner_selected);
                    break;
                case 1:
                    termView2.setBackgroundResource(R.drawable.image_matching_term_corner_selected);
                    break;
                case 2:
                    termView3.setBackgroundResource(R.drawable.image_matching_term_corner_selected);
                    break;
            }

            // If an image was picked first, this tap completes the pair.
            if (selectedImage != -1) {
                Word term = termItems.get(selectedTerm);
                Word image = imageItems.get(selectedImage);

                // Same match rule as for images: the texts of the two Word objects must be equal.
                if (term.getText().contentEquals(image.getText())) {
                    switch (selectedTerm) {
                        case 0:
                            termView1.setVisibility(View.INVISIBLE);
                            termView1.setBackgroundResource(R.drawable.image_matching_term_corner);
                            break;
                        case 1:
                            termView2.setVisibility(View.INVISIBLE);
                            termView2.setBackgroundResource(R.drawable.image_matching_term_corner);
                            break;
                        case 2:
                            termView3.setVisibility(View.INVISIBLE);
                            termView3.setBackgroundResource(R.drawable.image_matching_term_corner);
                            break;
                    }
                    switch (selectedImage) {
                        case 0:
                            cardView1.setVisibility(View.INVISIBLE);
                            imageView1.setBackground(null);
                            break;
                        case 1:
                            cardView2.setVisibility(View.INVISIBLE);
                            imageView2.setBackground(null);
                            break;
                        case 2:
                            cardView3.setVisibility(View.INVISIBLE);
                            imageView3.setBackground(null);
                            break;
                    }
                    selectedTerm = -1;
                    selectedImage = -1;

                    playCorrectEffect();

                    // Same countdown as in ImageClickListener; the third match schedules the next
                    // round or the restart button.
                    pendingPairs--;
                    if (pendingPairs == 0) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                if (wordsExhausted) {
                                    hideRound();
                                    restartButton.setVisibility(View.VISIBLE);
                                } else {
                                    nextRound();
                                }
                            }
                        }, 1200);
                    }

                } else {
                    // On a miss, the highlights are cleared and the selection reset, as in
                    // ImageClickListener.
                    switch (selectedTerm) {
                        case 0:
                            termView1.setBackgroundResource(R.drawable.image_matching_term_corner);
                            break;
                        case 1:
                            termView2.setBackgroundResource(R.drawable.image_matching_term_corner);
                            break;
                        case 2:
                            termView3.setBackgroundResource(R.drawable.image_matching_term_corner);
                            break;
                    }

                    switch (selectedImage) {
                        case 0:
                            imageView1.setBackground(null);
                            break;
                        case 1:
                            imageView2.setBackground(null);
                            break;
                        case 2:
                            imageView3.setBackground(null);
                            break;
                    }

                    selectedTerm = -1;
                    selectedImage = -1;

                    if (wrongPlayer != null && soundEnabled) {
                        wrongPlayer.start();
                    }
                }
            }
        }
    }

}
