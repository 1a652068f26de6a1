package com.ixlatra.urduchinesetranslator.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlatra.urduchinesetranslator.R;
import com.ixlatra.urduchinesetranslator.database.TranslationPair;
import com.ixlatra.urduchinesetranslator.database.Word;

/**
 * Writing quiz item that shows a word and checks the typed text against the word's translation.
 */
public class WritingTestView extends LinearLayout{

    private TextView termView;
    private EditText inputField;
    private Word word;

    /**
     * Passes a null context, so this constructor fails.
     */
    public WritingTestView() {
        super(null);
    }

    public WritingTestView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.writing_test_view, this, true);

        termView = view.findViewById(R.id.tv_word);
        inputField = view.findViewById(R.id.edt_definition);
    }

    public boolean isCorrect(){

        // A word with no translation is never correct. Only the stored translation is trimmed, not
        // the typed input. This needs setWord to have been called first.
        return (word.getTranslation() == null)? false : word.getTranslation().trim().contentEquals(inputField.getText().toString());
    }

    public void setWord(Word word){
        this.word = word;
        termView.setText(word.getText());
        inputField.setText("");
    }

    /**
     * Wraps the typed text as the translation of a new Word and sets the correct flag to whether it
     * is correct, using mode 2.
     */
    public TranslationPair getAnswer(){
        TranslationPair answer = new TranslationPair();
        Word target = new Word();
        target.setTranslation(inputField.getText().toString());
        answer.setSource(this.word);
        answer.setTarget(target);
        answer.setCorrect(isCorrect());
        answer.setMode(2);
        return answer;
    }
}
