/*
 * Runs a timed vocabulary test for one lesson. onCreate reads the lesson id, the enabled question
 * types and the question count from the launching intent, then loads and shuffles the lesson's
 * words and keeps the first questionCount of them. Each question appears in a multiple-choice view
 * or a writing view, picked at random among the enabled types. The next button reads the answer
 * from whichever view is active and passes it to onAnswer, which records it, tallies it, and
 * either moves on or stops the timer and shows the result panel. A Handler-driven runnable updates
 * the elapsed-time text every 10 ms, and setupAds places a banner and moves the finish panel and
 * next button around it.
 */
package com.ixlatra.urduchinesetranslator;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.ixlatra.urduchinesetranslator.database.TranslationPair;
import com.ixlatra.urduchinesetranslator.database.TranslatorDatabase;
import com.ixlatra.urduchinesetranslator.database.Word;
import com.ixlatra.urduchinesetranslator.util.AdManager;
import com.ixlatra.urduchinesetranslator.view.ChoiceTestView;
import com.ixlatra.urduchinesetranslator.view.OnAnswerListener;
import com.ixlatra.urduchinesetranslator.view.WritingTestView;
import com.startapp.sdk.ads.banner.Banner;
import com.startapp.sdk.ads.banner.BannerListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * Registers itself as the answer listener of the multiple-choice view, and also receives answers
 * from the next button.
 */
public class TestActivity extends BaseActivity implements OnAnswerListener {


    private TextView progressText, correctText, mistakeText, timerText, resultText;
    private LinearLayout learningContent, finishLayout;
    private ProgressBar progressBar;
    private TextView progressPercentText;
    private Button viewResultButton;

    private int lessonId;

    private Toolbar toolbar;
    private ImageView closeIcon;
    private Button nextButton;

    /**
     * allWords holds every word of the lesson in shuffled order. testWords is the leading part of
     * it used for the current run, and questionIndex points into testWords.
     */
    private ArrayList<Word> allWords, testWords;
    private int questionIndex;

    private ChoiceTestView multiChoiceView;
    private WritingTestView writingView;
    /**
     * While a question is shown, exactly one of these is non-null and marks the view showing it.
     * The next button reads the answer from that view.
     */
    private ChoiceTestView activeMultiChoice;
    private WritingTestView activeWriting;

    /**
     * Both come from the intent, and at least one must be true. showCurrentQuestion draws the type
     * with Random.nextInt, which rejects a bound of zero.
     */
    private boolean multiChoiceEnabled, writingEnabled;
    private Button restartButton;
    private int correctCount = 0;
    private int mistakeCount = 0;

    /**
     * Timer state: hundredths counts 10 ms ticks from 0 to 99, and elapsedSeconds counts whole
     * seconds. TimerRunnable reads and advances both.
     */
    private int elapsedSeconds = 0;
    private int hundredths = 0;
    private Handler handler = new Handler();
    /**
     * Requested number of questions. When it is larger than the lesson's word count, the run uses
     * every word instead.
     */
    private int questionCount = 0;

    private TranslatorDatabase database;

    /**
     * Holds one pair per answered question, in answer order. It is sent to the result screen and
     * cleared on restart.
     */
    private ArrayList<TranslationPair> answers = new ArrayList<>();

    private AdManager adHelper = null;
    private AdView adView;
    private Banner startAppBanner;
    private RelativeLayout testLayout;

    /**
     * Shows the share of correct answers as a truncated whole percent: 3 correct and 1 mistake
     * give 300.0 / 4 = 75. With no answers, 0.0 / 0 is NaN, which the int cast turns into 0.
     */
    private void updateProgress() {
        int total = correctCount + mistakeCount;
        int percent = (int) (100.0 * correctCount / total);
        progressBar.setProgress(percent);
        progressPercentText.setText(String.format("%d %%", percent));
    }

    /**
     * Puts the question at questionIndex into learningContent using a randomly chosen view type.
     * When the index is outside testWords, for example with an empty word list, it only clears the
     * content.
     */
    private void showCurrentQuestion() {
        Random random = new Random();
        // number of enabled question types
        int typeCount = multiChoiceEnabled ? 1 : 0;
        typeCount = writingEnabled ? typeCount + 1 : typeCount;

        // With both types on, typeChoice is 0 or 1; with one type on, typeChoice is always 0, so
        // the branches below also test which type is enabled.
        int typeChoice = random.nextInt(typeCount);

        // Clearing first detaches the view used for the previous question. A view that still has a
        // parent cannot be added again, so reuse depends on this step.
        learningContent.removeAllViews();
        if (questionIndex >= 0 && questionIndex < testWords.size()) {
            if (typeChoice == 0 && multiChoiceEnabled) {
                // Built on first use. Later questions reuse it and pass the new word to
                // setQuestion.
                if (multiChoiceView == null) {
                    multiChoiceView = new ChoiceTestView(this, null, database, false);
                    multiChoiceView.answerListener = this;

                }
                learningContent.addView(multiChoiceView);
                multiChoiceView.setQuestion(testWords.get(questionIndex));
                activeMultiChoice = multiChoiceView;
                activeWriting = null;

            } else if ((typeChoice == 0 && !multiChoiceEnabled && writingEnabled)
                    || (typeChoice == 1 && writingEnabled)) {
                // Built on first use and reused like the multiple-choice view, but no answer
                // listener is set on it here.
                if (writingView == null) {
                    writingView = new WritingTestView(this, null);
                }
                learningContent.addView(writingView);
                writingView.setWord(testWords.get(questionIndex));
                activeWriting = writingView;
                activeMultiChoice = null;
            }

            // The counter is one-based: index 0 of 10 words is shown as question 1 of 10, in the
            // string resource's format.
            progressText.setText(
                    String.format(getString(R.string.learning_test_progress), questionIndex + 1, testWords.size()));


            if (questionIndex < testWords.size()) {
                nextButton.setVisibility(View.VISIBLE);
            }

        }

    }

    /**
     * Replaces the question area with the finish panel and fills it in. onAnswer calls it after
     * the last answer, so updateProgress divides by at least one answer.
     */
    private void showResult() {
        learningContent.setVisibility(View.GONE);
        finishLayout.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.GONE);
        updateProgress();

        correctText.setText(String.format(getString(R.string.learning_test_result_correct), correctCount));
        mistakeText.setText(String.format(getString(R.string.learning_test_result_mistake), mistakeCount));

        // Ties count as a good result: 5 correct and 5 mistakes show the good message, while 4 and
        // 5 show the bad one.
        if (correctCount < mistakeCount) {
            resultText.setText(getString(R.string.learning_write_result_bad));
        } else {
            resultText.setText(getString(R.string.learning_write_result_good));
        }

    }


    /**
     * Lays out the finish panel and next button for whichever banner is in use. Without a loaded
     * banner they sit at the bottom of the parent; once one loads they are placed above it. A
     * banner that loads or fails after the last answer leaves next hidden.
     */
    private void setupAds() {
        adHelper = new AdManager(this);
        adView = findViewById(R.id.adView);
        startAppBanner = findViewById(R.id.startappAdView);
        nextButton.setVisibility(View.GONE);
        testLayout = findViewById(R.id.rl_test);

        // AdManager decides which network is used. The StartApp path removes the Google Mobile Ads
        // view from the layout, and the other path loads that view and removes the StartApp
        // banner, so only one banner stays attached.
        if (adHelper.isStartApp()) {
            if (adView != null) {
                adView.setVisibility(View.GONE);
                if (testLayout != null)
                    testLayout.removeView(adView);
            }
            if (startAppBanner != null) {

                ((RelativeLayout.LayoutParams) finishLayout.getLayoutParams()).removeRule(RelativeLayout.ABOVE);
                RelativeLayout.LayoutParams nextParams = (RelativeLayout.LayoutParams) nextButton.getLayoutParams();
                nextParams.removeRule(RelativeLayout.ABOVE);
                nextParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, R.id.rl_test);

                startAppBanner.setVisibility(View.GONE);
                nextButton.setVisibility(View.VISIBLE);
                startAppBanner.setBannerListener(new BannerListener() {
                    @Override
                    public void onReceiveAd(View view) {
                        startAppBanner.setVisibility(View.VISIBLE);
                        // A received ad replaces the bottom pin with an ABOVE rule on the banner,
                        // for next and for the finish panel. ALIGN_PARENT_BOTTOM is removed so the
                        // two rules do not both apply.
                        RelativeLayout.LayoutParams nextParams = (RelativeLayout.LayoutParams) nextButton.getLayoutParams();
                        nextParams.removeRule(RelativeLayout.ABOVE);
                        nextParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        nextParams.addRule(RelativeLayout.ABOVE, R.id.startappAdView);
                        RelativeLayout.LayoutParams finishParams = (RelativeLayout.LayoutParams) finishLayout.getLayoutParams();
                        finishParams.removeRule(RelativeLayout.ABOVE);
                        finishParams.addRule(RelativeLayout.ABOVE, R.id.startappAdView);
                        if (finishLayout.getVisibility() != View.VISIBLE)
                            nextButton.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onFailedToReceiveAd(View view) {
                        ((RelativeLayout.LayoutParams) finishLayout.getLayoutParams()).removeRule(RelativeLayout.ABOVE);
                        // A failed ad restores the layout used without a banner and hides the
                        // banner.
                        RelativeLayout.LayoutParams nextParams = (RelativeLayout.LayoutParams) nextButton.getLayoutParams();
                        nextParams.removeRule(RelativeLayout.ABOVE);
                        nextParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, R.id.rl_test);
                        startAppBanner.setVisibility(View.GONE);
                        if (finishLayout.getVisibility() != View.VISIBLE)
                            nextButton.setVisibility(View.VISIBLE);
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
                adView.loadAd(adHelper.getAdRequest());
                ((RelativeLayout.LayoutParams) finishLayout.getLayoutParams()).removeRule(RelativeLayout.ABOVE);
                RelativeLayout.LayoutParams nextParams = (RelativeLayout.LayoutParams) nextButton.getLayoutParams();
                nextParams.removeRule(RelativeLayout.ABOVE);
                nextParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, R.id.rl_test);
                // The banner stays hidden, with next and the finish panel at the bottom, until
                // onAdLoaded moves them above it.
                adView.setVisibility(View.GONE);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        if (finishLayout.getVisibility() != View.VISIBLE)
                            nextButton.setVisibility(View.VISIBLE);
                        ((RelativeLayout.LayoutParams) finishLayout.getLayoutParams()).removeRule(RelativeLayout.ABOVE);
                        RelativeLayout.LayoutParams nextParams = (RelativeLayout.LayoutParams) nextButton.getLayoutParams();
                        nextParams.removeRule(RelativeLayout.ABOVE);
                        nextParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, R.id.rl_test);
                        adView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAdLoaded() {
                        adView.setVisibility(View.VISIBLE);
                        if (finishLayout.getVisibility() != View.VISIBLE)
                            nextButton.setVisibility(View.VISIBLE);
                        // Same layout switch as the StartApp branch, anchored on adView instead.
                        RelativeLayout.LayoutParams finishParams = (RelativeLayout.LayoutParams) finishLayout.getLayoutParams();
                        finishParams.removeRule(RelativeLayout.ABOVE);
                        finishParams.addRule(RelativeLayout.ABOVE, R.id.adView);
                        RelativeLayout.LayoutParams nextParams = (RelativeLayout.LayoutParams) nextButton.getLayoutParams();
                        nextParams.removeRule(RelativeLayout.ABOVE);
                        nextParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        nextParams.addRule(RelativeLayout.ABOVE, R.id.adView);

                    }
                });
            }
            if (startAppBanner != null) {
                startAppBanner.setVisibility(View.GONE);
                if (testLayout != null)
                    testLayout.removeView(startAppBanner);
            }
        }
    }

    /**
     * Starts a fresh run from the same lesson: reshuffles, takes a new word subset and resets the
     * counters, answers and timer.
     */
    private void restartTest() {
        answers.clear();
        activeMultiChoice = null;
        activeWriting = null;
        finishLayout.setVisibility(View.GONE);
        learningContent.setVisibility(View.VISIBLE);
        Collections.shuffle(allWords);
        testWords.clear();
        // Same subset rule as in onCreate, applied to the newly shuffled list.
        if (questionCount <= allWords.size()) {
            testWords.addAll(allWords.subList(0, questionCount));
        } else {
            testWords.addAll(allWords);
        }
        questionIndex = 0;
        mistakeCount = 0;
        correctCount = 0;
        showCurrentQuestion();
        elapsedSeconds = 0;
        hundredths = 0;
        // Starts the timer ticking from zero again, as onCreate does.
        handler.postDelayed(timerTask, 10);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        nextButton = findViewById(R.id.btn_next_question);
        finishLayout = findViewById(R.id.ll_finish_test);

        // setupAds runs after nextButton and finishLayout are looked up, because every branch of
        // it edits their layout params.
        setupAds();

        database = new TranslatorDatabase(this);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        closeIcon = findViewById(R.id.iv_close);
        learningContent = findViewById(R.id.ll_learning_content);
        restartButton = findViewById(R.id.btn_restart);
        LinearLayout timerLayout = findViewById(R.id.ll_timer);
        progressText = findViewById(R.id.tv_test_progress);
        correctText = findViewById(R.id.tv_correct);
        mistakeText = findViewById(R.id.tv_mistake);
        timerText = findViewById(R.id.tv_timer);
        resultText = findViewById(R.id.tv_result);
        progressBar = findViewById(R.id.progress_bar);
        progressPercentText = findViewById(R.id.text_view_progress);
        viewResultButton = findViewById(R.id.btn_view_result);


        // TestSettingActivity sets these same keys. Missing extras default to lesson 0, no
        // question types and zero questions, and zero questions leaves testWords empty.
        lessonId = getIntent().getIntExtra("LESSON_ID", 0);
        multiChoiceEnabled = getIntent().getBooleanExtra("TEST_QUESTION_MULTI_CHOICE", false);
        writingEnabled = getIntent().getBooleanExtra("TEST_QUESTION_WRITING", false);
        questionCount = getIntent().getIntExtra("TEST_N_OF_QUESTION", 0);

        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes back to the detail screen for the same lesson. CLEAR_TOP removes activities
                // stacked above an existing instance of it.
                Intent upIntent = new Intent(TestActivity.this, LessonDetailActivity.class);
                upIntent.putExtra("LESSON_ID", lessonId);
                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                upIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(upIntent);
            }
        });

        viewResultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TestActivity.this, TestResultActivity.class);
                // putParcelableArrayListExtra needs TranslationPair to be Parcelable. The list
                // holds every answer given so far, in order.
                intent.putParcelableArrayListExtra("LIST_TEST_RESULT", answers);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });


        // The shuffle that follows means the requested sort order does not decide which words are
        // picked.
        allWords = database.searchWordsInLesson("", lessonId, "ASC");
        Collections.shuffle(allWords);
        testWords = new ArrayList<>();
        // For example, 20 words and a count of 5 keep the first five shuffled words. A count of 30
        // keeps all 20, because subList would throw past the end of the list.
        if (questionCount <= allWords.size()) {
            testWords.addAll(allWords.subList(0, questionCount));
        } else {
            testWords.addAll(allWords);
        }

        questionIndex = 0;
        showCurrentQuestion();

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The answer is read in onAnimationEnd, once the fade on the button finishes, not
                // at the moment of the click.
                Animation anim = AnimationUtils.loadAnimation(TestActivity.this, R.anim.fade_in);
                v.startAnimation(anim);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Reads the answer from whichever view shows the current question.
                        // showCurrentQuestion sets exactly one of the two whenever it shows a
                        // question.
                        TranslationPair pair = activeMultiChoice != null ?
                                activeMultiChoice.getAnswer()
                                : activeWriting.getAnswer();
                        onAnswer(pair);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });


            }
        });

        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                restartTest();
            }
        });

        // Schedules the timer's first tick 10 ms after creation.
        handler.postDelayed(timerTask, 10);

    }

    @Override
    public void onDestroy() {
        if (database != null) {
            database.close();
        }

        // Clearing the listener drops the anonymous listener, which holds a reference to this
        // activity. The view is then detached and destroyed.
        if (adView != null) {
            adView.setAdListener(null);
            if (testLayout != null)
                testLayout.removeView(adView);
            adView.destroy();


        }

        if ( startAppBanner != null){
            startAppBanner.setBannerListener(null);
            if (testLayout != null)
                testLayout.removeView( startAppBanner);
        }
        // adHelper is created in setupAds during onCreate, so it is set by the time this runs.
        adHelper.release();

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The Google Mobile Ads view is paused and resumed with the activity. In the StartApp path
        // it was removed from the layout, but the field still refers to it.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (adView != null) {
            adView.resume();
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Removes pending ticks so the runnable stops reposting itself.
        if (timerTask != null && handler != null) {
            handler.removeCallbacks(timerTask);
        }
        super.onStop();
    }

    /**
     * Records an answer and advances. With 5 test words, answers at indexes 0 to 3 move on to the
     * next question, and the answer at index 4 ends the run.
     */
    @Override
    public void onAnswer(TranslationPair pair) {
        answers.add(pair);
        // A pair counts as correct when isCorrect returns true.
        if (pair.isCorrect()) {
            correctCount++;
        } else {
            mistakeCount++;
        }
        if (questionIndex < testWords.size() - 1) {
            questionIndex++;
            showCurrentQuestion();
        } else {
            nextButton.setVisibility(View.GONE);
            // Stops the timer, so the time shown is the time of the last answer.
            handler.removeCallbacks(timerTask);
            showResult();
        }
    }

    /**
     * Holds the activity through a WeakReference, so a tick waiting in the Handler queue does not
     * by itself keep the activity in memory. Once the activity is collected, run does nothing and
     * the chain of reposts ends.
     */
    private static class TimerRunnable implements Runnable {

        private WeakReference<TestActivity> activityRef;

        public TimerRunnable(TestActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            TestActivity activity = activityRef.get();
            if (activity != null) {
                // hundredths counts 10 ms ticks and rolls over at 100 into elapsedSeconds. For
                // example, 3 and 7 show as "3,07 s".
                activity.timerText.setText(String.format("%d,%02d s", activity.elapsedSeconds, activity.hundredths));
                activity.hundredths++;
                if (activity.hundredths == 100) {
                    activity.hundredths = 0;
                    activity.elapsedSeconds++;
                }
                // Reposts itself, so ticks continue until onAnswer or onStop removes the
                // callbacks. Handler delays are minimums, so the shown time counts ticks and can
                // fall behind the clock.
                activity.handler.postDelayed(activity.timerTask, 10);
            }
        }
    }

    /**
     * Initialized with the instance, so it exists before onCreate posts it. The runnable reaches
     * both the handler and this field through its activity reference.
     */
    private Runnable timerTask = new TimerRunnable(this);

}
