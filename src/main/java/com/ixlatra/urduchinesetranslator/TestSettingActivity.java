/*
 * Collects the settings for a lesson test (which question types to use and how many questions) and
 * launches TestActivity with them as intent extras. The lesson id and word count arrive as extras,
 * and the word count fills in the question-count text, which a dialog can replace. The start
 * button is enabled only while at least one of the two type switches is on, and this is rechecked
 * whenever either switch changes. The count itself is checked only when start is pressed.
 */
package com.ixlatra.urduchinesetranslator;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.ixlatra.urduchinesetranslator.util.TextUtils2;

public class TestSettingActivity extends BaseActivity {

    private Button startButton;
    private Switch multiChoiceSwitch;
    private Switch writingSwitch;
    private TextView questionCountText;
    private LinearLayout questionCountRow;

    private int lessonId;
    /**
     * Number of words in the lesson, from the launching intent. It serves as the default question
     * count and is 0 when the extra is missing.
     */
    private int wordCount;
    private Toolbar toolbar;

    /**
     * Both switch listeners call this. With both switches off, start is disabled, so this button
     * cannot open a test with no question type enabled.
     */
    private void updateStartButton() {
        if (multiChoiceSwitch.isChecked() || writingSwitch.isChecked()) {
            startButton.setEnabled(true);
        } else {
            startButton.setEnabled(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_setting);
        toolbar = findViewById(R.id.toolbar);
        startButton = findViewById(R.id.btn_start_test);
        multiChoiceSwitch = findViewById(R.id.sw_multichoice);
        writingSwitch = findViewById(R.id.sw_writing);
        questionCountText = findViewById(R.id.txt_nofquestion);
        questionCountRow = findViewById(R.id.ll_textnofquestion);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.activity_test_setting));

        lessonId = getIntent().getIntExtra("LESSON_ID", 0);
        wordCount = getIntent().getIntExtra("LESSON_WORD_COUNT", 0);
        // The count is kept as text in this view and parsed only when start is pressed.
        questionCountText.setText(String.valueOf(wordCount));

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank text is refused with a toast, and so is text that is not a count above
                // zero. The count is sent on as the question count.
                if (TextUtils2.isEmpty(questionCountText.getText().toString()) == false) {
                    Intent intent = new Intent(TestSettingActivity.this, TestActivity.class);
                    intent.putExtra("LESSON_ID", lessonId);
                    intent.putExtra("TEST_QUESTION_MULTI_CHOICE", multiChoiceSwitch.isChecked());
                    intent.putExtra("TEST_QUESTION_WRITING", writingSwitch.isChecked());
                    try {
                        // Parsing follows Integer.valueOf: "12" sends 12, while "abc" or a value
                        // beyond the int range throws NumberFormatException and shows the toast. A
                        // count above the lesson's word count is accepted here.
                        int count = Integer.valueOf(questionCountText.getText().toString());
                        if (count < 1) throw new NumberFormatException();
                        intent.putExtra("TEST_N_OF_QUESTION", count);
                    } catch (NumberFormatException ex) {
                        Toast.makeText(TestSettingActivity.this, getString(R.string.test_setting_number_of_question_invalid), Toast.LENGTH_SHORT).show();
                        // Returning here skips the launch, and the partly filled intent is
                        // dropped.
                        return;
                    }

                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    Toast.makeText(TestSettingActivity.this, getString(R.string.test_setting_number_of_question_invalid), Toast.LENGTH_SHORT).show();
                }
            }
        });

        multiChoiceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateStartButton();
            }
        });

        writingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateStartButton();
            }
        });

        // Opens a dialog to edit the question count, filled in with the current text.
        questionCountRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(TestSettingActivity.this);
                ViewGroup viewGroup = findViewById(android.R.id.content);
                View dialogView = LayoutInflater.from(TestSettingActivity.this).inflate(R.layout.nofquestion_dialog, viewGroup, false);
                builder.setView(dialogView);
                final AlertDialog dialog = builder.create();
                // Touches outside the dialog do not close it.
                dialog.setCanceledOnTouchOutside(false);
                // Makes the window background transparent, so only the inflated layout's own
                // background shows.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.show();
                Button buttonOk = dialogView.findViewById(R.id.dialog_btn_ok);
                Button buttonCancel = dialogView.findViewById(R.id.dialog_btn_cancel);
                final EditText inputField = dialogView.findViewById(R.id.dialog_txt_nofquestion);
                inputField.setText(questionCountText.getText());

                buttonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // OK copies the typed text unchanged. Checking it is left to the start
                        // button.
                        questionCountText.setText(inputField.getText());
                        dialog.dismiss();
                    }
                });
                buttonCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();

            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow, enabled in onCreate, behaves like the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
