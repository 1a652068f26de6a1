/*
 * Runs a drag-and-drop quiz over the picture words of one lesson, whose id arrives in the intent
 * under "LESSON_ID". onCreate loads and shuffles those words, then showCurrentQuestion hands them
 * one at a time to a single reused ImageDndView, which reports each answer back through onAnswer.
 * onAnswer updates the correct and wrong tallies, plays a cue sound if enabled, and either moves
 * to the next word or shows the finish panel with the score; restartGame resets that shared state
 * for another round. AdManager chooses between a Google Mobile Ads banner and a StartApp banner,
 * and the content panels are re-anchored to whichever banner loads. The cue players are built in
 * onCreate, stopped in onStop, rebuilt in onRestart and released in onDestroy.
 */
package com.ixlatra.urduchinesetranslator;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.ixlatra.urduchinesetranslator.database.TranslationPair;
import com.ixlatra.urduchinesetranslator.database.TranslatorDatabase;
import com.ixlatra.urduchinesetranslator.database.Word;
import com.ixlatra.urduchinesetranslator.util.AdManager;
import com.ixlatra.urduchinesetranslator.util.SpeechManager;
import com.ixlatra.urduchinesetranslator.view.ImageDndView;
import com.ixlatra.urduchinesetranslator.view.OnAnswerListener;
import com.startapp.sdk.ads.banner.Banner;
import com.startapp.sdk.ads.banner.BannerListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class DragnDropGameActivity extends BaseActivity implements OnAnswerListener {
    private LinearLayout gameContentLayout;
    private Toolbar toolbar;

    private ScrollView learningScrollView;
    private LinearLayout finishLayout;
    private ProgressBar progressBar;
    private ConstraintLayout gameLayout;
    private TextView progressText;
    private TextView resultText;
    private Button restartButton;
    /**
     * Read from the intent in onCreate and passed back unchanged when the lesson editor is opened.
     */
    private int lessonId;
    private TranslatorDatabase wordDao;
    private ArrayList<Word> words = new ArrayList<>();
    private int correctCount = 0;
    private int wrongCount = 0;
    /**
     * Position in the shuffled words list of the question on screen; it stays between 0 and
     * words.size() - 1 while a round runs.
     */
    private int currentIndex;
    /**
     * Checked only when an answer arrives, so toggling it never stops a cue that is already
     * playing.
     */
    private boolean soundEnabled = true;
    private ImageView soundToggleButton;
    private MediaPlayer correctSoundPlayer;
    private MediaPlayer wrongSoundPlayer;
    private AdManager adHelper = null;
    private AdView adView;
    private Banner startAppBanner;
    private TextView needMoreWordText;
    private Button gotoEditButton;
    /**
     * Created on the first question and reused for every later one, including after a restart.
     */
    private ImageDndView questionView = null;
    private ImageView closeButton;

    /**
     * Shows the share of correct answers as a whole percent, e.g. 3 correct and 1 wrong gives
     * 300.0 / 4 = 75. It is called only from showResult, which only runs after at least one answer
     * has been counted, so the divisor is at least 1.
     */
    private void updateProgress() {
        int progress = (int) (correctCount * 100.0d / (this.correctCount + this.wrongCount));
        this.progressBar.setProgress(progress);
        this.progressText.setText(String.format("%d %%", progress));
    }

    /**
     * The view is built only once; later calls only swap the word it shows. Callers must keep
     * currentIndex inside the words list.
     */
    private void showCurrentQuestion() {

        if(null==questionView)
        {
            // Clears whatever the content layout held before the first question view is added.
            gameContentLayout.removeAllViews();
            questionView = new ImageDndView(this, null, wordDao, true);
            // Routes each answer the view reports to onAnswer in this activity.
            questionView.listener = this;
            gameContentLayout.addView(questionView);
        }
        questionView.setQuestion(words.get(currentIndex));
    }

    /**
     * Hides the quiz and shows the finish panel, which holds the restart button.
     */
    private void showResult() {
        this.finishLayout.setVisibility(View.VISIBLE);
        this.gameContentLayout.setVisibility(View.GONE);
        this.learningScrollView.setVisibility(View.GONE);
        // A tie counts as a good result, e.g. 2 correct and 2 wrong shows the good message.
        if (this.correctCount < this.wrongCount) {
            this.resultText.setText(getString(R.string.learning_write_result_bad));
        } else {
            this.resultText.setText(getString(R.string.learning_write_result_good));
        }
        updateProgress();
    }

    private void openEditLesson() {
        Intent intent = new Intent(this, UpdateLessonActivity.class);
        // Uses the same key that onCreate reads, so the editor opens the lesson this game was
        // playing.
        intent.putExtra("LESSON_ID", lessonId);
        // FLAG_ACTIVITY_CLEAR_TOP brings an editor already in the back stack forward with the
        // activities above it closed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The editor is also started with FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Only one ad network is used per run: the banner that is not chosen is hidden and removed
     * from the layout, and only the chosen one gets a listener.
     */
    private void setupAds() {
        adHelper = new AdManager(this);
        adView = (AdView) findViewById(R.id.adView);
        gameLayout = (ConstraintLayout) findViewById(R.id.cl_dragndrop_game);

        startAppBanner = (Banner) findViewById(R.id.startappAdView);

        if (adHelper.isStartApp()) {
            if (null != adView) {
                adView.setVisibility(View.GONE);
                if (null != gameLayout) {
                    gameLayout.removeView(adView);
                }
            }
            if (null != startAppBanner) {
                startAppBanner.setBannerListener(new BannerListener() {
                    @Override
                    public void onReceiveAd(View view) {
                        startAppBanner.setVisibility(View.VISIBLE);
                        // When a banner arrives, the content and finish panels are re-anchored so
                        // their bottom edge sits on the banner's top edge and the banner does not
                        // cover them.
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
                        // Without a banner the bottom anchors of both panels are cleared, so they
                        // no longer point at a view that is gone.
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
            if (null != adView) {
                // This path is the Google Mobile Ads banner; its listener repeats the StartApp
                // re-anchoring using adView as the bottom edge.
                adView.loadAd(adHelper.getAdRequest());
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        adView.setVisibility(View.GONE);
                        ConstraintSet constraintSet = new ConstraintSet();
                        constraintSet.clone(gameLayout);
                        constraintSet.clear(R.id.ll_finish_learning, ConstraintSet.BOTTOM);
                        constraintSet.clear(R.id.sv_learning_content, ConstraintSet.BOTTOM);
                        constraintSet.applyTo(gameLayout);
                    }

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
                });
                // The banner is shown at once, before the load result arrives; the listener hides
                // it again if loading fails.
                adView.setVisibility(View.VISIBLE);
            }
            if (null != startAppBanner) {
                startAppBanner.setVisibility(View.GONE);
                if (null != gameLayout) {
                    gameLayout.removeView(startAppBanner);
                }
            }
        }
    }

    /**
     * Each player is built only when its field is null, so the method can run again without
     * replacing a working player. Both players are prepared synchronously here, before they are
     * first started.
     */
    private void prepareSounds() {
        if (correctSoundPlayer == null) {
            correctSoundPlayer = new MediaPlayer();
            correctSoundPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            AssetFileDescriptor fd = this.getResources().openRawResourceFd(R.raw.correct);
            try {
                correctSoundPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
                // MediaPlayer volumes are scaled from 0.0 to 1.0; both channels play at full volume.
                correctSoundPlayer.setVolume(1f, 1f);
                correctSoundPlayer.prepare();
            } catch (IOException e) {
                // On a read failure the player stays null; onAnswer and the lifecycle methods
                // check for null, so the game goes on without that sound.
                correctSoundPlayer = null;
            }
        }

        if (wrongSoundPlayer == null) {
            wrongSoundPlayer = new MediaPlayer();
            wrongSoundPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            AssetFileDescriptor fd = this.getResources().openRawResourceFd(R.raw.wrong);
            try {
                wrongSoundPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
                wrongSoundPlayer.setVolume(1f, 1f);
                wrongSoundPlayer.prepare();
            } catch (IOException e) {
                wrongSoundPlayer = null;
            }
        }
    }

    /**
     * Nulling the fields after release lets prepareSounds rebuild them and makes the null checks
     * elsewhere skip released players.
     */
    private void releaseSounds() {
        if (correctSoundPlayer != null) {
            correctSoundPlayer.release();
            correctSoundPlayer = null;
        }
        if (wrongSoundPlayer != null) {
            wrongSoundPlayer.release();
            wrongSoundPlayer = null;
        }
    }


    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The layout must be set before setupAds, because setupAds looks up the banner views and
        // the constraint layout.
        setContentView(R.layout.activity_dragn_drop_game);
        setupAds();
        prepareSounds();
        // The database must exist before the word search further down and before the first
        // question view, which is given it.
        wordDao = new TranslatorDatabase(getApplicationContext());
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        gameContentLayout = findViewById(R.id.rl_game_content);
        learningScrollView = findViewById(R.id.sv_learning_content);
        finishLayout = findViewById(R.id.ll_finish_learning);

        restartButton = findViewById(R.id.btn_restart);

        resultText = findViewById(R.id.tv_result);
        progressBar = findViewById(R.id.progress_bar);

        progressText = findViewById(R.id.text_view_progress);

        soundToggleButton = findViewById(R.id.iv_toggle_sound);
        needMoreWordText = findViewById(R.id.tv_need_more_word);
        gotoEditButton = findViewById(R.id.btn_goto_edit);


        gotoEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditLesson();
            }
        });

        soundToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon is switched to match the new state on each tap.
                soundEnabled = !soundEnabled;
                if (soundEnabled) {
                    soundToggleButton.setImageResource(R.drawable.ic_baseline_volume_up_72);
                } else {
                    soundToggleButton.setImageResource(R.drawable.ic_baseline_volume_off_72);
                }
            }
        });

        // Falls back to lesson 1 when the intent carries no lesson id.
        lessonId = getIntent().getIntExtra("LESSON_ID", 1);
        closeButton = findViewById(R.id.iv_close);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Only words that have images are loaded; their order does not matter because the list is
        // shuffled before play.
        words.addAll(wordDao.searchWordsWithImages("", lessonId, "ASC"));

        // the game needs at least two words
        if (words.size() >= 2) {
            Collections.shuffle(words);
            currentIndex = 0;
            showCurrentQuestion();
        } else {
            needMoreWordText.setVisibility(View.VISIBLE);
            // The 2 fills the number placeholder in the need_more_word message, matching the
            // minimum checked above.
            needMoreWordText.setText(String.format(getString(R.string.need_more_word), 2));
            gotoEditButton.setVisibility(View.VISIBLE);
            // With too few words the quiz area stays hidden and the user is offered the button
            // that opens the lesson editor.
            learningScrollView.setVisibility(View.GONE);
        }

        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartGame();
            }
        });
    }

    /**
     * Resets the counters and panels, rewinds to the first word and reshuffles, so each round asks
     * the same words in a new order while reusing the existing question view.
     */
    private void restartGame() {
        wrongCount = 0;
        correctCount = 0;
        finishLayout.setVisibility(View.GONE);
        gameContentLayout.setVisibility(View.VISIBLE);
        learningScrollView.setVisibility(View.VISIBLE);
        currentIndex = 0;
        Collections.shuffle(words);
        showCurrentQuestion();
    }


    /**
     * Ad listeners are cleared before the banners are removed, so no ad callback reaches this
     * activity's layout after this point.
     */
    @Override
    protected void onDestroy() {
        if (null != adView) {
            adView.setAdListener(null);
            if (null != gameLayout) {
                gameLayout.removeView(adView);
            }
            adView.destroy();
        }
        if (null != startAppBanner) {
            startAppBanner.setBannerListener(null);
            if (null != gameLayout) {
                gameLayout.removeView(startAppBanner);
            }
        }
        // adHelper is always set here, because setupAds creates it unconditionally in onCreate.
        adHelper.release();
        releaseSounds();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Speech from the shared SpeechManager is stopped along with the cue sounds whenever the
        // activity leaves the foreground.
        SpeechManager.getInstance().stop();
        if (correctSoundPlayer != null) {
            correctSoundPlayer.pause();
        }
        if (wrongSoundPlayer != null) {
            wrongSoundPlayer.pause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        SpeechManager.getInstance().stop();
        if (correctSoundPlayer != null) {
            // stop() leaves a player needing prepare() before it can be started again, so
            // onRestart builds fresh players.
            correctSoundPlayer.stop();
        }
        if (wrongSoundPlayer != null) {
            wrongSoundPlayer.stop();
        }
        super.onStop();
    }

    @Override
    protected void onRestart() {
        // Runs when the stopped activity comes back; the stopped players are released and new
        // prepared ones are built.
        super.onRestart();
        releaseSounds();
        prepareSounds();
    }

    @Override
    public void onAnswer(TranslationPair answer) {
        // A pair marked correct counts as a correct answer; anything else counts as wrong.
        if (answer.isCorrect()) {
            correctCount++;
            if (correctSoundPlayer != null && soundEnabled) {
                correctSoundPlayer.start();
            }
        } else {
            wrongCount++;
            if (wrongSoundPlayer != null && soundEnabled) {
                wrongSoundPlayer.start();
            }
        }

        // Each word is asked once per round: with 5 words, the answer at index 3 moves on to index
        // 4, and the answer at index 4 shows the result.
        if (currentIndex < words.size() - 1) {
            currentIndex++;
            showCurrentQuestion();
        } else {
            showResult();
        }
    }

}
