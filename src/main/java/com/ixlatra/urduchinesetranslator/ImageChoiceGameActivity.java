/*
 * Runs a picture quiz over the words of one lesson that have images, asking them one at a time in
 * shuffled order and keeping a tally of right and wrong answers. onCreate loads and shuffles the
 * words and shows the first one in an ImageChoiceView that is built once and reused. Each pick
 * comes back through onAnswer, which updates the tally, plays a short sound if sound is on, and
 * either moves to the next word or shows the result panel. A banner from one of two ad networks,
 * chosen by AdManager, is wired in, and the layout's bottom constraints change when it loads or
 * fails. The lifecycle callbacks pause, stop, rebuild and release the two sound players.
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

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.ixlatra.urduchinesetranslator.database.TranslationPair;
import com.ixlatra.urduchinesetranslator.database.TranslatorDatabase;
import com.ixlatra.urduchinesetranslator.database.Word;
import com.ixlatra.urduchinesetranslator.util.AdManager;
import com.ixlatra.urduchinesetranslator.util.SpeechManager;
import com.ixlatra.urduchinesetranslator.view.ImageChoiceView;
import com.ixlatra.urduchinesetranslator.view.OnAnswerListener;
import com.startapp.sdk.ads.banner.Banner;
import com.startapp.sdk.ads.banner.BannerListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class ImageChoiceGameActivity extends BaseActivity implements OnAnswerListener {

  /**
   * Filled once in onCreate and shuffled in place on every restart; currentIndex points into this
   * list, so its order is the question order.
   */
  private ArrayList<Word> words = new ArrayList<>();
  private int correctCount = 0, wrongCount = 0;
  private boolean soundOn = true;
  private int currentIndex;
  /**
   * Either player may be null when its resource failed to prepare or after releaseSounds, so every
   * use checks for null first.
   */
  private MediaPlayer correctPlayer, wrongPlayer;
  private AdView adView;
  private Banner startAppBanner;
  private ConstraintLayout gameLayout;
  private AdManager adManager = null;
  private Toolbar toolbar;
  private LinearLayout finishLayout;
  private TextView resultText;
  private LinearLayout gameContent;
  private ScrollView contentScroll;
  private Button restartButton;
  private int lessonId;
  private ImageView closeButton;
  private ProgressBar progressBar;
  private TextView progressText;
  private ImageChoiceView quizView = null;
  private ImageView soundToggle;
  private TextView needMoreWordText;
  private Button gotoEditButton;
  private TranslatorDatabase wordRepository;

  /**
   * Percentage of correct answers, truncated by the int cast: 2 right and 1 wrong gives 66.66 and
   * shows "66 %". It is only reached through showResult after onAnswer has counted at least one
   * answer, so the divisor is never zero; "%%" prints a literal percent sign.
   */
  private void updateProgress() {
    int progress = (int) (100.0 * correctCount / (correctCount + wrongCount));
    progressBar.setProgress(progress);
    progressText.setText(String.format("%d %%", progress));
  }

  /**
   * The first call swaps whatever gameContent holds for a new quiz view that reports answers to
   * this activity. Later calls keep that view and only load the next word.
   */
  private void showCurrentQuestion() {
    if (quizView == null) {
      gameContent.removeAllViews();
      quizView = new ImageChoiceView(this, null, wordRepository,true);
      quizView.listener = this;
      gameContent.addView(quizView);
    }
    // The bounds check leaves the view unchanged when the index is outside the list.
    if (currentIndex >= 0 && currentIndex < words.size()) quizView.setQuestion(words.get(currentIndex));
  }

  private void showResult() {
    finishLayout.setVisibility(View.VISIBLE);
    gameContent.setVisibility(View.GONE);
    contentScroll.setVisibility(View.GONE);
    // Only a strict majority of wrong answers gives the bad message, so a tie such as 3 right and
    // 3 wrong counts as good.
    if (correctCount < wrongCount) {
      resultText.setText(getString(R.string.learning_write_result_bad));
    } else {
      resultText.setText(getString(R.string.learning_write_result_good));
    }
    updateProgress();
  }

  /**
   * Sends the same lesson id to the editor, so the user can add words to the lesson that had too
   * few.
   */
  private void openEditLesson() {
    Intent intent = new Intent(this, UpdateLessonActivity.class);
    intent.putExtra("LESSON_ID", lessonId);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(intent);
  }

  /**
   * Only one network's banner stays in the layout: the other is hidden and removed from
   * gameLayout, so later constraint changes only link to the banner that remains.
   */
  private void setupAds() {
    adManager = new AdManager(this);

    // Admob banner (lower banner)
    adView = findViewById(R.id.adView);

    gameLayout = findViewById(R.id.cl_imagechoice_game);
    startAppBanner = findViewById(R.id.startappAdView);
    // For StartApp the banner becomes visible only in onReceiveAd.
    if (adManager.isStartApp()) {
      if (adView != null) {
        adView.setVisibility(View.GONE);
        if (gameLayout != null) gameLayout.removeView(adView);
      }
      if (startAppBanner != null) {
        startAppBanner.setBannerListener(new BannerListener() {
          @Override
          public void onReceiveAd(View view) {
            startAppBanner.setVisibility(View.VISIBLE);
            ConstraintSet set = new ConstraintSet();
            set.clone(gameLayout);
            // Connecting BOTTOM to the banner's TOP anchors the finish panel and the scroll content
            // above the banner so the ad never covers them.
            set.clear(R.id.ll_finish_learning, ConstraintSet.BOTTOM);
            set.connect(R.id.ll_finish_learning, ConstraintSet.BOTTOM, R.id.startappAdView, ConstraintSet.TOP);
            set.clear(R.id.sv_learning_content, ConstraintSet.BOTTOM);
            set.connect(R.id.sv_learning_content, ConstraintSet.BOTTOM, R.id.startappAdView, ConstraintSet.TOP);
            set.applyTo(gameLayout);
          }

          // Clearing the bottom links without adding new ones frees the finish panel and scroll
          // view from the now hidden banner.
          @Override
          public void onFailedToReceiveAd(View view) {
            startAppBanner.setVisibility(View.GONE);
            ConstraintSet set = new ConstraintSet();
            set.clone(gameLayout);
            set.clear(R.id.ll_finish_learning, ConstraintSet.BOTTOM);
            set.clear(R.id.sv_learning_content, ConstraintSet.BOTTOM);
            set.applyTo(gameLayout);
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
      if (adView != null) {
        adView.loadAd(adManager.getAdRequest());
        adView.setAdListener(new AdListener() {
          @Override
          public void onAdLoaded() {
            adView.setVisibility(View.VISIBLE);
            ConstraintSet set = new ConstraintSet();
            set.clone(gameLayout);
            set.clear(R.id.ll_finish_learning, ConstraintSet.BOTTOM);
            set.connect(R.id.ll_finish_learning, ConstraintSet.BOTTOM, R.id.adView, ConstraintSet.TOP);
            set.clear(R.id.sv_learning_content, ConstraintSet.BOTTOM);
            set.connect(R.id.sv_learning_content, ConstraintSet.BOTTOM, R.id.adView, ConstraintSet.TOP);
            set.applyTo(gameLayout);
          }

          // Same handling as the StartApp failure: hide the banner and unlink the content's bottom
          // edges from it.
          @Override
          public void onAdFailedToLoad(LoadAdError adError) {
            adView.setVisibility(View.GONE);
            ConstraintSet set = new ConstraintSet();
            set.clone(gameLayout);
            set.clear(R.id.ll_finish_learning, ConstraintSet.BOTTOM);
            set.clear(R.id.sv_learning_content, ConstraintSet.BOTTOM);
            set.applyTo(gameLayout);
          }
        });
        adView.setVisibility(View.VISIBLE);
      }
      if (startAppBanner != null) {
        startAppBanner.setVisibility(View.GONE);
        if (gameLayout != null) gameLayout.removeView(startAppBanner);
      }
    }
  }

  /**
   * Each player is built only while its field is null, so repeated calls keep players that already
   * exist. Both are prepared synchronously, so they can start at once on the first answer.
   */
  private void prepareSounds() {
    if (correctPlayer == null) {
      correctPlayer = new MediaPlayer();
      correctPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
      AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.correct);
      try {
        correctPlayer.setDataSource(afd.getFileDescriptor(),
                                    afd.getStartOffset(),
                                    afd.getLength());
        afd.close();
        correctPlayer.setVolume(1f, 1f);
        correctPlayer.prepare();
      } catch (IOException e) {
        // A failed player stays null, and the game then runs silently for that kind of answer.
        correctPlayer = null;
      }
    }
    if (wrongPlayer == null) {
      wrongPlayer = new MediaPlayer();
      wrongPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
      AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.wrong);
      try {
        wrongPlayer.setDataSource(afd.getFileDescriptor(),
                                  afd.getStartOffset(),
                                  afd.getLength());
        afd.close();
        wrongPlayer.setVolume(1f, 1f);
        wrongPlayer.prepare();
      } catch (IOException e) {
        wrongPlayer = null;
      }
    }
  }

  private void releaseSounds() {
    if (correctPlayer != null) correctPlayer.release();
    if (wrongPlayer != null) wrongPlayer.release();
    // The fields must be nulled, or prepareSounds would keep the released players instead of
    // building new ones.
    correctPlayer = wrongPlayer = null;
  }

  /**
   * Resets the tallies and index and reshuffles, so a replay asks the same words in a new order,
   * in the quiz view already built.
   */
  private void restartGame() {
    correctCount = wrongCount = 0;
    finishLayout.setVisibility(View.GONE);
    gameContent.setVisibility(View.VISIBLE);
    contentScroll.setVisibility(View.VISIBLE);
    currentIndex = 0;
    Collections.shuffle(words);
    showCurrentQuestion();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_image_choice_game);
    // setupAds must run before onDestroy can use adManager; it is created only here.
    setupAds();
    prepareSounds();
    // The repository must exist before showCurrentQuestion, which hands it to the new quiz view.
    wordRepository = new TranslatorDatabase(getApplicationContext());
    toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    gameContent = findViewById(R.id.rl_game_content);
    contentScroll = findViewById(R.id.sv_learning_content);
    finishLayout = findViewById(R.id.ll_finish_learning);
    restartButton = findViewById(R.id.btn_restart);
    resultText = findViewById(R.id.tv_result);
    progressBar = findViewById(R.id.progress_bar);
    progressText = findViewById(R.id.text_view_progress);
    // Falls back to lesson 1 when the caller sent no id.
    lessonId = getIntent().getIntExtra("LESSON_ID", 1);
    closeButton = findViewById(R.id.iv_close);
    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onBackPressed();
      }
    });
    soundToggle = findViewById(R.id.iv_toggle_sound);
    needMoreWordText = findViewById(R.id.tv_need_more_word);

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
        soundOn = !soundOn;
        // The toggle changes only future answer sounds; a sound already playing is not stopped.
        if (soundOn) soundToggle.setImageResource(R.drawable.ic_baseline_volume_up_72);
        else soundToggle.setImageResource(R.drawable.ic_baseline_volume_off_72);
      }
    });
    // Loads the lesson's words that have images.
    words.addAll(wordRepository.searchWordsWithImages("", this.lessonId, "ASC"));
    // At least two words are needed to start a game; with fewer, the quiz area is hidden and a
    // message, filled in with this minimum, is shown with a button that opens the editor.
    int minWords = 2;
    if (words.size() >= minWords) {
      Collections.shuffle(words);
      currentIndex = 0;
      showCurrentQuestion();
    } else {
      needMoreWordText.setVisibility(View.VISIBLE);
      needMoreWordText.setText(String.format(getString(R.string.need_more_word), minWords));
      gotoEditButton.setVisibility(View.VISIBLE);
      contentScroll.setVisibility(View.GONE);
    }

    restartButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        restartGame();
      }
    });
  }

  /**
   * Listeners are detached and the banners are taken out of the layout before the ad objects are
   * dropped. The AdMob view is also destroyed.
   */
  @Override
  protected void onDestroy() {
    // Admob
    if (adView != null) {
      adView.setAdListener(null);
      if (gameLayout != null) gameLayout.removeView(adView);
      adView.destroy();
    }
    // StartApp
    if (startAppBanner != null) {
      startAppBanner.setBannerListener(null);
      if (gameLayout != null) gameLayout.removeView(startAppBanner);
    }
    adManager.release();
    releaseSounds();
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    // Stops any speech that is playing and pauses the answer sounds while the screen is not in
    // front.
    SpeechManager.getInstance().stop();
    if (correctPlayer != null) correctPlayer.pause();
    if (wrongPlayer != null) wrongPlayer.pause();
    super.onPause();
  }

  @Override
  protected void onStop() {
    SpeechManager.getInstance().stop();
    if (correctPlayer != null) correctPlayer.stop();
    if (wrongPlayer != null) wrongPlayer.stop();
    super.onStop();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // The players stopped in onStop need preparing again before they can start; fresh ones are
    // built in their place.
    releaseSounds();
    prepareSounds();
  }

  /**
   * Called by the quiz view for each answer. With 3 words, the answer at index 2 fails the check 2
   * < 2 and shows the result instead of moving on.
   */
  @Override
  public void onAnswer(TranslationPair answer) {
    if (answer.isCorrect()) {
      ++correctCount;
      if (correctPlayer != null && soundOn) correctPlayer.start();
    } else {
      ++wrongCount;
      if (wrongPlayer != null && soundOn) wrongPlayer.start();
    }
    if (currentIndex < words.size() - 1) {
      ++currentIndex;
      showCurrentQuestion();
    } else {
      showResult();
    }
  }
}
