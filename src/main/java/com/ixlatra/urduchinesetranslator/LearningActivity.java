/*
 * Runs a quiz over one lesson's words: it shuffles them, shows one at a time in a ChoiceTestView,
 * tallies right and wrong answers, and ends on a finish panel with a score percentage. onCreate
 * finds the views, sets up a banner from one of two ad networks, loads the lesson's words and
 * shows the first. Each answer comes back through onAnswer, which either moves to the next word or
 * shows the finish panel. Restart reshuffles the same list and clears the tallies, and the ad
 * callbacks re-anchor the quiz and finish layouts above whichever banner loads.
 */
package com.ixlatra.urduchinesetranslator;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.ixlatra.urduchinesetranslator.database.TranslatorDatabase;
import com.ixlatra.urduchinesetranslator.database.TranslationPair;
import com.ixlatra.urduchinesetranslator.database.Word;
import com.ixlatra.urduchinesetranslator.util.AdManager;
import com.ixlatra.urduchinesetranslator.view.ChoiceTestView;
import com.ixlatra.urduchinesetranslator.view.OnAnswerListener;
import com.startapp.sdk.ads.banner.Banner;
import com.startapp.sdk.ads.banner.BannerListener;

import java.util.ArrayList;
import java.util.Collections;

public class LearningActivity extends BaseActivity implements OnAnswerListener {
    private RelativeLayout learningLayout;
    private TextView progressLabel;
    private TranslatorDatabase database;
    private ArrayList<Word> words;
    private ChoiceTestView questionView;
    /**
     * Position in the shuffled words list of the word on screen; only onAnswer advances it and
     * restart resets it.
     */
    private int currentIndex;
    private Button restartButton;
    private ImageView closeButton;
    private TextView resultText;
    private LinearLayout contentLayout;
    private LinearLayout finishLayout;
    private ScrollView contentScroll;
    private TextView progressText;
    private ProgressBar progressBar;
    private int lessonId;
    private Toolbar toolbar;
    /**
     * Tallies for the current round, raised only in onAnswer and zeroed by restart.
     */
    private int correctCount = 0;
    private int wrongCount = 0;


    /**
     * Truncates the share of correct answers to a whole percent, e.g. 2 correct and 1 wrong gives
     * 66.67, shown as 66 and "66 %". It is called only from showFinish, which runs after the last
     * answer, so the sum is at least one.
     */
    private void updateProgress() {
        double progress = (correctCount * 100.0) / (correctCount + wrongCount);
        int percent = (int) progress;
        progressBar.setProgress(percent);
        progressText.setText(String.format("%d %%", percent));
    }

    /**
     * Builds the question view only on first use, clearing the placeholder content and registering
     * this activity for answers; later calls reuse it. currentIndex must point into words, and the
     * label shows it 1-based, e.g. index 0 of 10 reads as 1 of 10.
     */
    private void showCurrentWord() {
        if (questionView == null) {
            contentLayout.removeAllViews();
            questionView = new ChoiceTestView(this, null, database, true);
            questionView.answerListener = this;
            contentLayout.addView(questionView);
        }

        questionView.setQuestion(words.get(currentIndex));
        progressLabel.setText(String.format(getString(R.string.learning_write_progress), currentIndex + 1, words.size()));

    }

    /**
     * Hides the quiz and shows the finish panel; the result reads bad only when wrong answers
     * strictly outnumber correct ones, so a tie counts as good.
     */
    private void showFinish() {
        finishLayout.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
        contentScroll.setVisibility(View.GONE);
        progressLabel.setText(getString(R.string.learning_finish));
        if (correctCount < wrongCount) {
            resultText.setText(getString(R.string.learning_write_result_bad));
        } else {
            resultText.setText(getString(R.string.learning_write_result_good));
        }
        updateProgress();
    }

    private AdView adView;
    private Banner startAppBanner;
    private AdManager adManager = null;

    /**
     * isStartApp picks the network; the banner of the other network is hidden and removed from the
     * layout so it takes no space.
     */
    private void setupAds() {
        adManager = new AdManager(this);
        adView = findViewById(R.id.adView);
        startAppBanner = findViewById(R.id.startappAdView);
        learningLayout = findViewById(R.id.rl_learning);

        if (adManager.isStartApp()) {
            if (adView != null) {
                adView.setVisibility(View.GONE);
                if (learningLayout != null) {
                    learningLayout.removeView(adView);
                }
            }

            if (startAppBanner != null) {
                startAppBanner.setBannerListener(new BannerListener() {
                    @Override
                    public void onReceiveAd(View view) {
                        startAppBanner.setVisibility(View.VISIBLE);
                        // Drops the old ABOVE rule before adding the new one, so the scroll area
                        // and finish panel sit directly above the loaded banner.
                        RelativeLayout.LayoutParams layoutParamsScroll = (RelativeLayout.LayoutParams) contentScroll.getLayoutParams();
                        layoutParamsScroll.removeRule(RelativeLayout.ABOVE);
                        layoutParamsScroll.addRule(RelativeLayout.ABOVE, R.id.startappAdView);
                        RelativeLayout.LayoutParams layoutParamsFinish = (RelativeLayout.LayoutParams) finishLayout.getLayoutParams();
                        layoutParamsFinish.removeRule(RelativeLayout.ABOVE);
                        layoutParamsFinish.addRule(RelativeLayout.ABOVE, R.id.startappAdView);
                    }

                    @Override
                    public void onFailedToReceiveAd(View view) {
                        // With no banner, the ABOVE rule is removed without a replacement, letting
                        // the content reach the bottom of the layout.
                        RelativeLayout.LayoutParams layoutParamsScroll = (RelativeLayout.LayoutParams) contentScroll.getLayoutParams();
                        layoutParamsScroll.removeRule(RelativeLayout.ABOVE);


                        RelativeLayout.LayoutParams layoutParamsFinish = (RelativeLayout.LayoutParams) finishLayout.getLayoutParams();
                        layoutParamsFinish.removeRule(RelativeLayout.ABOVE);

                        startAppBanner.setVisibility(View.GONE);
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
                        // Same re-anchoring as the other network, but against the AdMob view's id.
                        RelativeLayout.LayoutParams layoutParamsScroll = (RelativeLayout.LayoutParams) contentScroll.getLayoutParams();
                        layoutParamsScroll.removeRule(RelativeLayout.ABOVE);
                        layoutParamsScroll.addRule(RelativeLayout.ABOVE, R.id.adView);
                        RelativeLayout.LayoutParams layoutParamsFinish = (RelativeLayout.LayoutParams) finishLayout.getLayoutParams();
                        layoutParamsFinish.removeRule(RelativeLayout.ABOVE);
                        layoutParamsFinish.addRule(RelativeLayout.ABOVE, R.id.adView);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        RelativeLayout.LayoutParams layoutParamsScroll = (RelativeLayout.LayoutParams) contentScroll.getLayoutParams();
                        layoutParamsScroll.removeRule(RelativeLayout.ABOVE);


                        RelativeLayout.LayoutParams layoutParamsFinish = (RelativeLayout.LayoutParams) finishLayout.getLayoutParams();
                        layoutParamsFinish.removeRule(RelativeLayout.ABOVE);

                        adView.setVisibility(View.GONE);
                    }
                });
                // The view is shown before any load result; onAdFailedToLoad hides it again and
                // onAdLoaded keeps it visible.
                adView.setVisibility(View.VISIBLE);

            }

            if (startAppBanner != null) {
                startAppBanner.setVisibility(View.GONE);
                if (learningLayout != null) {
                    learningLayout.removeView(startAppBanner);
                }
            }
        }
    }

    /**
     * Reuses the list loaded in onCreate rather than querying the database again, reshuffling it
     * so the new round gets a fresh order.
     */
    private void restart() {
        wrongCount = 0;
        correctCount = 0;
        finishLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        contentScroll.setVisibility(View.VISIBLE);
        currentIndex = 0;
        Collections.shuffle(words);
        showCurrentWord();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_learning);
        contentLayout = findViewById(R.id.ll_learning_content);
        finishLayout = findViewById(R.id.ll_finish_learning);
        contentScroll = findViewById(R.id.sv_learning_content);
        // Must follow the lookups of the content, finish and scroll layouts, because the ad
        // callbacks change those views' layout params.
        setupAds();

        database = new TranslatorDatabase(getApplicationContext());

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        restartButton = findViewById(R.id.btn_restart);
        progressLabel = findViewById(R.id.tv_progress);
        resultText = findViewById(R.id.tv_result);
        progressBar = findViewById(R.id.progress_bar);
        progressText = findViewById(R.id.text_view_progress);
        Intent intent = getIntent();
        // Falls back to lesson 1 when the launching intent carries no lesson id.
        lessonId = intent.getIntExtra("LESSON_ID", 1);
        closeButton = findViewById(R.id.iv_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        words = database.searchWordsInLesson("", lessonId, "ASC");
        // The shuffle replaces the ascending order the query asked for.
        Collections.shuffle(words);
        currentIndex = 0;

        // Shows the word at index 0 of the shuffled list, creating the question view on this first
        // call.
        showCurrentWord();

        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                restart();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Releases the database first; the ad listeners are then detached so no late ad callback
        // touches layouts of a destroyed activity.
        if (database != null) {
            database.close();
        }

        if (adView != null) {
            adView.setAdListener(null);
            if (learningLayout != null) {
                learningLayout.removeView(adView);
            }
            // Only the AdMob view is destroyed; the other banner is just unhooked and removed.
            adView.destroy();
        }
        if (startAppBanner != null) {
            startAppBanner.setBannerListener(null);
            if (learningLayout != null) {
                learningLayout.removeView(startAppBanner);
            }
        }
        // adManager is created in setupAds, which onCreate always runs, so it is set here.
        adManager.release();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Pauses the AdMob view with the activity; the other banner has no pause call here.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Resumes the AdMob view that onPause paused.
        if (adView != null) {
            adView.resume();
        }
        super.onResume();
    }

    @Override
    public void onAnswer(TranslationPair pair) {
        // The count that isCorrect() feeds decides the result: correctCount only grows on true,
        // wrongCount on false, and each answer raises exactly one of them.
        if (pair.isCorrect()) {
            correctCount += 1;

        } else {
            wrongCount += 1;
        }

        // Advances while a next word exists; with 5 words, an answer at index 4 fails 4 < 4 and
        // shows the finish panel instead.
        if (currentIndex < words.size() - 1) {
            currentIndex += 1;
            showCurrentWord();
        } else {
            showFinish();
        }
    }
}
