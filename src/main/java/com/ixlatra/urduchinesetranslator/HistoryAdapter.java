/*
 * Feeds a RecyclerView with saved translation history cards, plus an optional loading row marked
 * by a null entry in the list. Each card row shows truncated input and translation text in the
 * app's language font and an optional thumbnail. Its icons reopen the translation in MainActivity,
 * request deletion, hand the card to an action listener, or speak the input text through one of
 * two text-to-speech engines from SpeechManager. The adapter holds the caller's list and its own
 * TranslatorDatabase, so removeItem and restoreItem change both the visible list and the stored
 * history.
 */
package com.ixlatra.urduchinesetranslator;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.ixlatra.urduchinesetranslator.callback.ItemActionListener;
import com.ixlatra.urduchinesetranslator.database.Flashcard;
import com.ixlatra.urduchinesetranslator.database.TranslatorDatabase;
import com.ixlatra.urduchinesetranslator.util.AppUtils;
import com.ixlatra.urduchinesetranslator.util.SpeechManager;
import com.ixlatra.urduchinesetranslator.util.TextUtils2;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class HistoryAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * The caller's list, held by reference, so removeItem and restoreItem change the same list the
     * caller sees.
     */
    private ArrayList<Flashcard> items;
    /**
     * Shows the stored history count and is refreshed after each removal.
     */
    private TextView counterView;
    /**
     * Opened in the constructor and used for deletes, inserts and counts until close is called.
     */
    private TranslatorDatabase database;
    /**
     * Receives the position of a tapped delete icon; the adapter does not remove the row itself,
     * so the listener decides whether to call removeItem.
     */
    public OnHistoryItemDeleteListener itemDeleteListener;
    /**
     * Optional; when null, a tap on the move-to-folder icon only plays the click animation.
     */
    public ItemActionListener actionListener;

    /**
     * Holder for the loading row; it has no data, so onBindViewHolder leaves it untouched.
     */
    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        public LoadingViewHolder(View itemView) {
            super(itemView);
            ProgressBar progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
        }
    }

    /**
     * Looks up the row's views once per inflated history_item layout, so binding does not search
     * the view tree again.
     */
    public static class HistoryViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout itemLayout;
        public TextView inputText;
        public TextView translatedText;
        public ImageView deleteIcon;
        public ImageView moveToFolderIcon;
        public ImageView speakIcon;
        public ImageView historyIcon;

        public HistoryViewHolder(View itemView) {
            super(itemView);
            itemLayout = (LinearLayout) itemView.findViewById(R.id.history_item);
            inputText = (TextView) itemView.findViewById(R.id.list_item_input_text);
            translatedText = (TextView) itemView.findViewById(R.id.list_item_translate_text);
            deleteIcon = (ImageView) itemView.findViewById(R.id.delete_icon);
            moveToFolderIcon = (ImageView) itemView.findViewById(R.id.listview_move_to_folder);
            speakIcon = (ImageView) itemView.findViewById(R.id.listview_speak);
            historyIcon = (ImageView) itemView.findViewById(R.id.listview_icon);
        }
    }

    public interface OnHistoryItemDeleteListener {
        void onDeleteRequested(int position);
    }

    /**
     * Each adapter instance opens its own TranslatorDatabase here, which close later releases.
     */
    public HistoryAdapter(Context context, ArrayList<Flashcard> items, TextView counterView) {
        this.context = context;
        this.items = items;
        this.database = new TranslatorDatabase(this.context);
        this.counterView = counterView;
    }

    /**
     * For items [card, card, null] the types are 0, 0, 1, and onCreateViewHolder inflates
     * history_item for 0 and item_loading for 1.
     */
    @Override
    public int getItemViewType(int position) {
        // A null entry marks the loading row
        return items.get(position) == null ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Any view type other than 0 gets the loading layout.
        if (viewType == 0) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_item, parent, false);
            return new HistoryViewHolder(view);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
            return new LoadingViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HistoryViewHolder) {
            HistoryViewHolder historyHolder = (HistoryViewHolder) holder;
            final Flashcard item = items.get(position);

            // The font asset is named by the language_font string resource and is loaded again on
            // every bind.
            Typeface urduTypeface = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.language_font));

            historyHolder.inputText.setTypeface(urduTypeface);
            historyHolder.translatedText.setTypeface(urduTypeface);

            // Texts are cut to 120 characters by TextUtils2.truncate; the click extras below still
            // carry the full text.
            String inputText = TextUtils2.truncate(item.getText(), 120);
            String translateText = TextUtils2.truncate(item.getTranslation(), 120);

            historyHolder.inputText.setText(inputText);
            historyHolder.translatedText.setText(translateText);
            // item is captured at bind time, so each listener acts on the card shown when the row
            // was last bound.
            historyHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, MainActivity.class);
                    // CLEAR_TOP returns to an existing MainActivity in the task and finishes
                    // activities above it; NEW_TASK lets the start work when context is not an
                    // Activity, which Android requires for such starts.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // The fromLanguage and toLanguage fields are what this adapter passes as the
                    // from and to language codes.
                    intent.putExtra("FROM_LANGUAGE", item.getFromLanguage());
                    intent.putExtra("TO_LANGUAGE", item.getToLanguage());
                    intent.putExtra("INPUT_TEXT", item.getText());
                    intent.putExtra("TRANSLATE_TEXT", item.getTranslation());

                    context.startActivity(intent);
                }
            });

            // The delete listener must be set before any delete tap, since it is called without a
            // null check.
            historyHolder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.animateClick(context, historyHolder.deleteIcon);
                    // getAdapterPosition reads the row's position at tap time rather than at bind
                    // time, so it stays correct after earlier rows were removed.
                    itemDeleteListener.onDeleteRequested(historyHolder.getAdapterPosition());
                }
            });

            historyHolder.moveToFolderIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.animateClick(context, historyHolder.moveToFolderIcon);
                    // The field is copied to a local before the null check, so the check and the
                    // call use the same reference.
                    ItemActionListener itemActionListener = actionListener;
                    if (itemActionListener != null) {
                        itemActionListener.onItemAction(item);
                    }
                }
            });

            historyHolder.speakIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.animateClick(context, historyHolder.speakIcon);
                    // A rate of 1.0f is the engine's normal speaking speed.
                    speakItem(item, 1.0f);
                }
            });
            // The imageFile field holds a file name relative to the app files directory; the icon
            // shows only when that file exists.
            if (TextUtils2.isEmpty(item.getImageFile())) {
                historyHolder.historyIcon.setVisibility(View.GONE);
            } else {
                // The path is the files directory joined to the stored name with a slash.
                File file = new File(context.getFilesDir() + "/" + item.getImageFile());
                // A name whose file no longer exists hides the icon, the same as an empty name.
                if (file.exists()) {
                    historyHolder.historyIcon.setVisibility(View.VISIBLE);
                    RequestBuilder<Bitmap> requestBuilder = Glide.with(context).asBitmap();
                    requestBuilder.load(Uri.fromFile(file));
                    // The placeholder drawable shows until Glide finishes loading the bitmap into
                    // the icon.
                    requestBuilder.placeholder(R.drawable.icn_imageunavailable).into(historyHolder.historyIcon);
                } else {
                    historyHolder.historyIcon.setVisibility(View.GONE);
                }
            }

        } else if (holder instanceof LoadingViewHolder) {
        }
    }

    /**
     * Chooses the engine by language: the first engine when fromLanguage equals
     * first_language_id, the second for any other. Only the input text is ever spoken, and a
     * missing or unsupported language gives a toast instead.
     */
    private void speakItem(Flashcard item, float speakingRate) {
        if (item == null)
            return;

        // The fromLanguage field is used as the language code for the Locale.
        Locale locale = new Locale(item.getFromLanguage());
        if (item.getFromLanguage().contentEquals(context.getString(R.string.first_language_id))) {
            // isLanguageAvailable reports missing data or no support as these two statuses; any
            // other result is treated as usable.
            if (SpeechManager.getFirstTts().isLanguageAvailable(locale) == TextToSpeech.LANG_MISSING_DATA
                    || SpeechManager.getFirstTts().isLanguageAvailable(locale) == TextToSpeech.LANG_NOT_SUPPORTED) {
                Toast.makeText(context, context.getResources().getString(R.string.language_not_supported), Toast.LENGTH_LONG).show();

            } else {
                // The rate is set before speak so this utterance uses it.
                SpeechManager.getFirstTts().setSpeechRate(speakingRate);

                // In silent mode a short toast replaces speech, so nothing is queued.
                if (AppUtils.isSilentMode(context)) {
                    Toast.makeText(context, context.getString(R.string.volume_is_off), Toast.LENGTH_SHORT).show();

                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // QUEUE_FLUSH drops anything the engine is still saying or has queued; from
                    // Lollipop the four-argument speak is used with no params and no utterance id,
                    // and older releases use the three-argument form.
                    SpeechManager.getFirstTts().speak(item.getText(), TextToSpeech.QUEUE_FLUSH, null, null);

                } else
                    SpeechManager.getFirstTts().speak(item.getText(), TextToSpeech.QUEUE_FLUSH, null);
            }
        } else {
            // The same availability, silent-mode and version checks as for the first engine,
            // applied to the second.
            if (SpeechManager.getSecondTts().isLanguageAvailable(locale) == TextToSpeech.LANG_MISSING_DATA
                    || SpeechManager.getSecondTts().isLanguageAvailable(locale) == TextToSpeech.LANG_NOT_SUPPORTED) {
                Toast.makeText(context, context.getResources().getString(R.string.language_not_supported), Toast.LENGTH_LONG).show();
            } else {
                SpeechManager.getSecondTts().setSpeechRate(speakingRate);

                if (AppUtils.isSilentMode(context)) {
                    Toast.makeText(context, context.getString(R.string.volume_is_off), Toast.LENGTH_SHORT).show();

                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    SpeechManager.getSecondTts().speak(item.getText(), TextToSpeech.QUEUE_FLUSH, null, null);
                else
                    SpeechManager.getSecondTts().speak(item.getText(), TextToSpeech.QUEUE_FLUSH, null);
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty rather than failing.
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    /**
     * Releases the database opened in the constructor; removeItem and restoreItem use it, so close
     * belongs at the end of the adapter's use.
     */
    public void close() {
        if (database != null) {
            database.close();
        }
    }

    public void removeItem(int position) {
        // The card is read before removal so its id is still at hand for the database delete.
        Flashcard flashcard = this.items.get(position);
        this.items.remove(position);
        this.database.deleteHistory(flashcard.getId());
        // notifyItemRemoved animates just this row, and later rows shift up by one.
        notifyItemRemoved(position);
        // The counter is read back from the database after the delete, so it shows the stored
        // count, not the list size.
        this.counterView.setText(this.context.getResources().getString(R.string.counter, this.database.countHistoryType1("", "created_date", "DESC")));
    }

    public void restoreItem(Flashcard flashcard, int position) {
        // The history entry is inserted again from the card's fields, and the list takes the
        // object insertHistoryEntry returns instead of the one passed in, so a later removeItem
        // acts on whatever id that returned object carries.
        Flashcard restored = this.database.insertHistoryEntry(flashcard.getText(), flashcard.getTranslation(), flashcard.getFromLanguage(), flashcard.getToLanguage(), flashcard.getTimestamp(), flashcard.getHistoryType(), flashcard.getImageFile());
        // position must lie between 0 and the list size, as ArrayList.add requires; using the
        // position a removal freed puts the row back where it was.
        this.items.add(position, restored);
        notifyItemInserted(position);
    }
}
