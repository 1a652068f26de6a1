/*
 * Shows one editable card for a word entry, with a word field, a definition field, a suggestion
 * list and an image, and keeps them in step with a Word object that getSelectedItem returns.
 * Typing in the word field writes the text into that Word and starts a background image search.
 * The found image is fetched with Glide, saved as a JPEG with a random UUID name in the app's
 * files directory, and recorded on the Word. Focusing the definition field starts a background
 * translation request, whose JSON reply becomes a clickable suggestion list. Icon and button
 * clicks go to public listener fields that the owner sets after construction and clears with
 * release.
 */
package com.ixlatra.urduchinesetranslator.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import com.ixlatra.urduchinesetranslator.R;
import com.ixlatra.urduchinesetranslator.TranslationUrls;
import com.ixlatra.urduchinesetranslator.callback.ItemBindListener;
import com.ixlatra.urduchinesetranslator.database.TranslatorDatabase;
import com.ixlatra.urduchinesetranslator.database.Word;
import com.ixlatra.urduchinesetranslator.util.ImageSearch;
import com.ixlatra.urduchinesetranslator.util.TextUtils2;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Both constructors inflate the same layout and wire the same focus, text and click listeners. The
 * first takes over a given Word and shows its text. The second keeps a fresh Word, sets its
 * language pair from a language id and hides the move button.
 */
public class DefinitionItemView extends LinearLayout implements Question {
    private TextInputEditText wordEdit;
    private TextInputEditText definitionEdit;
    private ListView suggestList;
    private ImageView deleteButton;
    private ImageView moveButton;

    private TextInputLayout wordLayout;
    private TextInputLayout definitionLayout;
    private CircleImageView imageView;

    /**
     * Callbacks the owner assigns after construction; each click handler checks its listener for
     * null first, so an unset listener makes that click do nothing.
     */
    public RegionSelectionListener deleteListener;
    public ItemBindListener moveListener;

    public OnItemActionListener endIconListener;
    public OnReviewListener definitionIconListener;
    public OnSubmitListener wordIconListener;
    public OnChoiceListener imagePickListener;
    private TextView editImageText;

    /**
     * The Word this view edits. It starts as a new empty Word; the first constructor replaces it
     * with the caller's Word, and the second keeps it and fills in its languages. Text watchers,
     * the suggestion click and the image saves all write into whatever object this field holds
     * when they run.
     */
    private Word entry = new Word();
    /**
     * The most recently started tasks, kept so release and a new word edit can cancel them, and so
     * a finished image load can tell whether a newer search has taken its place.
     */
    private DefinitionItemView.SuggestionTask suggestTask;
    private DefinitionItemView.ImageSearchTask imageSearchTask;

    /**
     * Returns the field itself, so later edits in the text fields keep changing the object the
     * caller already holds.
     */
    public Word getSelectedItem() {
        return entry;
    }

    /**
     * Cancels whichever tasks were started and clears the callback fields other than
     * deleteListener, so a discarded view stops reporting those events. With cancel(true),
     * AsyncTask interrupts a running background thread, and a cancelled task gets onCancelled
     * instead of onPostExecute.
     */
    public void release() {
        if (imageSearchTask != null) {
            imageSearchTask.cancel(true);
        }
        if (suggestTask != null) {
            suggestTask.cancel(true);
        }

        wordIconListener = null;
        definitionIconListener = null;
        endIconListener = null;
        moveListener = null;
        imagePickListener = null;
    }

    // Requests translation suggestions for the word and lists them under the definition field
    private class SuggestionTask extends AsyncTask<String, String, Void> {


        // ----------- Fields -------------
        String responseText = "";
        /**
         * Held as fields so the read step can use the stream opened in the first try block, and
         * the finally block can disconnect. responseText stays "" when nothing is read, and
         * parsing "" in onPostExecute throws a JSONException that is caught, so no suggestions
         * appear.
         */
        InputStream inputStream = null;
        HttpURLConnection conn = null;
        /**
         * A weak reference, so a pending request does not keep a removed view reachable; each step
         * checks it for null before touching the view.
         */
        WeakReference<DefinitionItemView> viewRef;

        public SuggestionTask(DefinitionItemView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        protected void onPreExecute() {

        }

        // ----------- Background request -------------
        @Override
        protected Void doInBackground(String... args) {

            // Arguments arrive in a fixed order from the focus listeners: the word, the source
            // language and then the target language.
            String word = args[0];
            String fromLanguage = args[1];
            String toLanguage = args[2];
            // The view is checked before any network work, so a request for a view that is already
            // gone is dropped at once.
            DefinitionItemView view = viewRef.get();
            if (view == null) return null;
            if (isCancelled()) return null;
            try {
                // The shared URL template has {1} and {2} slots for the two languages, and the
                // UTF-8 URL-encoded word is appended at the end. For example, "new book" is
                // appended as "new+book".
                String targetUrl = TranslationUrls.translateUrl
                        .replace("{1}", fromLanguage)
                        .replace("{2}", toLanguage);
                URL url = new URL(targetUrl + URLEncoder.encode(word, "UTF-8"));

                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");

                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                // Both timeouts are 10 seconds. A slow or unreachable server makes connect or
                // getInputStream throw, which is swallowed and leaves inputStream null.
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(10000);

                conn.connect();
                inputStream = conn.getInputStream();

            } catch (Exception ex) {
            }

            // If opening the connection failed, inputStream is null and building the
            // InputStreamReader throws. That exception is caught below, so responseText stays ""
            // and only the disconnect in finally runs.
            try {


                // Each line is appended with a trailing newline; the 8 is the reader's buffer size
                // in characters.
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }

                inputStream.close();
                responseText = sb.toString();


            } catch (Exception e) {

            } finally {
                // Closes the connection and its stream on every path, a failed read included.
                if (conn != null) {
                    conn.disconnect();
                }
            }

            return null;
        }


        // ----------- onPostExecute method for handling result when background task is finished -------------
        @Override
        protected void onPostExecute(Void result) {

            // The reply is read as nested JSON arrays. Element 0 lists translated segments, each
            // an array whose index 0 holds text. Element 1, when present, lists parts whose index
            // 1 is an array of extra candidate words. A reply of any other shape throws and is
            // caught at the end, leaving the list untouched.
            try {
                JSONArray items = new JSONArray(responseText);
                JSONArray baseElement = items.getJSONArray(0);
                StringBuilder sb = new StringBuilder();
                ArrayList<String> suggestions = new ArrayList<>();

                // joins the translated segments of the first array
                for (int i = 0; i < baseElement.length(); i++) {
                    // A segment equal to "" ends the scan, and a segment whose text is "" or
                    // "null" adds nothing. For example, segments [["Good",...],[" morning",...]]
                    // join into the single suggestion "Good morning".
                    if ("".equals(baseElement.get(i))) {
                        break;
                    }
                    JSONArray element = baseElement.getJSONArray(i);
                    if (!"".contentEquals(element.getString(0)) && !"null".contentEquals(element.getString(0))) {
                        sb.append(element.getString(0));
                    }
                }

                String suggestedPronunciation = "";
                try {
                    // The pronunciation is read from index 3 of the second segment. It is only used when
                    // that index exists and is neither empty nor "null"; otherwise it stays "".
                    JSONArray sugElem = baseElement.getJSONArray(1);
                    if ((sugElem.length() > 3) && !"".contentEquals(sugElem.getString(3)) && !"null".contentEquals(sugElem.getString(3))) {
                        suggestedPronunciation = sugElem.getString(3);
                    }
                } catch (Exception ex) {

                }
                // The pronunciation is written even when it is "", which clears any pronunciation
                // from an earlier lookup.
                entry.setPronunciation(suggestedPronunciation);
                // The joined translation, when not empty, becomes the first suggestion, so it
                // always sits above the extra candidates.
                if (!"".equals(sb.toString()))
                    suggestions.add(sb.toString());

                // Extra candidates are trimmed, and any that are empty or already listed are
                // dropped, so "book" and " book " give one row. A malformed part throws into the
                // inner catch, which stops collecting there but keeps what was already gathered.
                if (items.length() > 1) {
                    try {
                        JSONArray uiPart = items.getJSONArray(1);
                        for (int j = 0; j < uiPart.length(); j++) {
                            JSONArray partSug = uiPart.getJSONArray(j).getJSONArray(1);
                            for (int k = 0; k < partSug.length(); k++) {
                                String maybeSuggestion = partSug.getString(k);
                                if (!"".contentEquals(maybeSuggestion.trim()) && !suggestions.contains(maybeSuggestion.trim()))
                                    suggestions.add(maybeSuggestion.trim());
                            }

                        }
                    } catch (Exception ex) {

                    }
                }
                // The weak reference is checked only now, after parsing, because the list widgets
                // belong to the view.
                DefinitionItemView view = viewRef.get();
                if (view == null) return;
                if (isCancelled()) return;
                // With no suggestions the list keeps its earlier adapter and visibility; it is
                // hidden again when the definition field loses focus.
                if (suggestions.size() > 0) {
                    ArrayAdapter adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, suggestions);
                    view.suggestList.setAdapter(adapter);
                    view.suggestList.setVisibility(View.VISIBLE);
                    // The list height is min(count, 3) times the row height, so 5 suggestions show
                    // 3 rows and the rest scroll, while 2 suggestions show 2 rows.
                    view.suggestList.getLayoutParams().height = ((3 > suggestions.size() ? suggestions.size() : 3) * getResources().getDimensionPixelSize(R.dimen.item_suggest_word_height));
                    view.suggestList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            String suggestion = suggestions.get(position);
                            // Picking a suggestion replaces the definition text and stores it as
                            // the entry's translation.
                            definitionEdit.setText(suggestion);
                            entry.setTranslation(definitionEdit.getText().toString());
                        }
                    });
                }

            } catch (JSONException ex) {
            }
        }
    }

    // Looks up an image for the word and saves it to the app's files directory
    private class ImageSearchTask extends AsyncTask<String, String, Void> {


        // ----------- Fields -------------
        WeakReference<DefinitionItemView> viewRef;
        /**
         * Stays "" unless the page download and parse set it; onPostExecute then returns without
         * changing the image.
         */
        String imageUrl = "";

        public ImageSearchTask(DefinitionItemView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        protected void onPreExecute() {

        }

        // ----------- Background request -------------
        @Override
        protected Void doInBackground(String... args) {

            // Arguments are the word and the language value that is placed into the search URL's
            // lang_ parameter.
            String word = args[0];
            String language = args[1];
            DefinitionItemView view = viewRef.get();
            if (view == null) return null;
            try {
                // The word is URL-encoded as UTF-8 and appended after q=. Whatever
                // ImageSearch.firstImageUrl returns for the fetched page becomes imageUrl.
                String targetUrl = ("https://www.google.com/search?tbm=isch&source=lnms&tbm=isch&sa=X&lr=lang_{1}&q=")
                        .replace("{1}", language);
                String content = ImageSearch.downloadPage(targetUrl + URLEncoder.encode(word, "UTF-8"));
                this.imageUrl = ImageSearch.firstImageUrl(content);
            } catch (UnsupportedEncodingException e) {

            }
            return null;
        }


        // ----------- onPostExecute method for handling result when background task is finished -------------
        @Override
        protected void onPostExecute(Void result) {
            // An empty address means the search produced nothing, so the current image and the
            // entry's image file stay as they were.
            if ("".contentEquals(imageUrl)) {
                return;
            }
            DefinitionItemView view = viewRef.get();
            if (view == null) return;
            try {
                Context context = view.getContext();
                // centerCrop fills the target, and the same drawable is used while loading and
                // when the load fails.
                RequestOptions options = new RequestOptions()
                        .centerCrop()
                        .placeholder(R.drawable.icn_imageunavailable)
                        .error(R.drawable.icn_imageunavailable);

                RequestManager requestManager = Glide.with(context);
                RequestBuilder<Bitmap> requestBuilder = requestManager.asBitmap();
                requestBuilder.load(Uri.parse(imageUrl));

                // A CustomTarget receives the bitmap instead of Glide setting it into the
                // ImageView directly, so the bitmap can be written to a file before it is shown.
                requestBuilder.apply(options)
                        .into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                // The image of a search that a newer one has replaced arrives too
                                // late to be kept.
                                if (view.imageSearchTask != ImageSearchTask.this) {
                                    return;
                                }
                                // The mutable copy is what gets compressed to disk, while Glide's
                                // own resource is what is displayed.
                                Bitmap newBitmap = resource.copy(resource.getConfig(), true);
                                String uuid = UUID.randomUUID().toString();
                                File imageFile = new File(view.getContext().getFilesDir() + "/" + uuid);

                                // A random UUID names the file, and the loop draws again until no
                                // file of that name exists, so an earlier saved image is never
                                // overwritten.
                                while (imageFile.exists()) {
                                    uuid = UUID.randomUUID().toString();
                                    imageFile = new File(view.getContext().getFilesDir() + "/" + uuid);
                                }


                                // The entry records the file name only after the write finishes
                                // without an IOException. On failure a low-storage toast shows,
                                // and the entry keeps its previous image file.
                                try (FileOutputStream out = new FileOutputStream(imageFile)) {
                                    newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                    entry.setImageFile(uuid);


                                } catch (IOException e) {
                                    Toast.makeText(getContext(), getContext().getString(R.string.low_storage_error), Toast.LENGTH_SHORT).show();
                                }

                                // The bitmap is shown whether or not saving succeeded.
                                view.imageView.setImageBitmap(resource);
                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {

                            }
                        });
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Stores the address on the entry at once, then loads and saves the bitmap with the same steps
     * as the image search. There is no check against a newer load, so whichever load finishes last
     * sets both the entry's image file and the shown picture.
     */
    public void setImageUrl(String url) {
        entry.setImageUrl(url);
        RequestOptions options = new RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.icn_imageunavailable)
                .error(R.drawable.icn_imageunavailable);

        RequestManager requestManager = Glide.with(getContext());
        RequestBuilder<Bitmap> requestBuilder = requestManager.asBitmap();
        requestBuilder.load(Uri.parse(url));

        requestBuilder.apply(options)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        // Same save steps as ImageSearchTask: a mutable copy, a UUID name not yet
                        // taken, JPEG at quality 100, and the name recorded only after a
                        // successful write.
                        Bitmap newBitmap = resource.copy(resource.getConfig(), true);
                        String uuid = UUID.randomUUID().toString();
                        File imageFile = new File(getContext().getFilesDir() + "/" + uuid);


                        while (imageFile.exists()) {
                            uuid = UUID.randomUUID().toString();
                            imageFile = new File(getContext().getFilesDir() + "/" + uuid);
                        }

                        try (FileOutputStream out = new FileOutputStream(imageFile)) {
                            newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            entry.setImageFile(uuid);


                        } catch (IOException e) {
                            Toast.makeText(getContext(), getContext().getString(R.string.low_storage_error), Toast.LENGTH_SHORT).show();
                        }

                        imageView.setImageBitmap(resource);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }
                });

    }


    /**
     * Fills the definition field and the entry's translation together.
     */
    public void setDefinition(String text) {
        // setText already fires the definition watcher, which copies the text into the
        // translation; the direct call below sets the same value again.
        definitionEdit.setText(text);
        entry.setTranslation(text);
    }

    /**
     * Records the name even when it is empty or the file is gone. The picture loads only when the
     * name is non-empty and the file exists in the files directory; otherwise the ImageView keeps
     * what it showed.
     */
    public void setImage(String fileName) {
        entry.setImageFile(fileName);
        if (!TextUtils2.isEmpty(fileName)) {
            File file = new File(getContext().getFilesDir() + "/" + fileName);
            if (file.exists()) {
                Glide.with(getContext())
                        .asBitmap()
                        .load(Uri.fromFile(file))
                        .placeholder(R.drawable.icn_imageunavailable)
                        .into(imageView);
            }
        }

    }

    /**
     * setText fires the word watcher, which also writes the entry's text and cancels any running
     * image search before starting a new one for this word.
     */
    public void setWord(String text) {
        wordEdit.setText(text);
        entry.setText(text);
    }

    /**
     * Takes over the given Word. Its text and translation are shown before the text watchers are
     * attached, so displaying an existing entry starts no image search and does not rewrite the
     * Word.
     */
    public DefinitionItemView(Context context, AttributeSet attrs, Word word, TranslatorDatabase database) {
        super(context, attrs);


        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated into this view itself, so the ids below are looked up among its
        // own children.
        View view = inflater.inflate(R.layout.definition_item, this, true);
        definitionEdit = view.findViewById(R.id.edt_definition);
        wordEdit = view.findViewById(R.id.edt_word);

        wordLayout = view.findViewById(R.id.til_word);
        definitionLayout = view.findViewById(R.id.til_definition);

        deleteButton = view.findViewById(R.id.iv_delete_definition);
        moveButton = view.findViewById(R.id.iv_move_definition);

        suggestList = view.findViewById(R.id.lv_suggest);
        imageView = view.findViewById(R.id.edt_image);
        editImageText = view.findViewById(R.id.tv_edit_image);
        // The label and the image both open the picker, but only once a word is typed and a picker
        // listener is set.
        editImageText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((imagePickListener != null) && !"".contentEquals(wordEdit.getText().toString())) {
                    imagePickListener.onChoose(DefinitionItemView.this);
                }
            }
        });


        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((imagePickListener != null) && !"".contentEquals(wordEdit.getText().toString())) {
                    imagePickListener.onChoose(DefinitionItemView.this);
                }
            }
        });

        setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams =
                new LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT);
        // Margins and padding come from dimension resources and are the same on all four sides.
        int margin = getResources().getDimensionPixelSize(R.dimen.result_margin);
        int padding = getResources().getDimensionPixelSize(R.dimen.result_padding);
        layoutParams.setMargins(margin, margin, margin, margin);

        setLayoutParams(layoutParams);


        setPadding(padding, padding, padding, padding);
        setBackgroundResource(R.drawable.lesson_corner);


        // These calls run before any watcher exists, so they only display the stored values.
        wordEdit.setText(word.getText());
        definitionEdit.setText(word.getTranslation());


        definitionEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    suggestTask = new SuggestionTask(DefinitionItemView.this);
                    // Every time the definition field gains focus, a fresh suggestion request
                    // starts for the current word. Suggestions go from the entry's fromLanguage
                    // to its toLanguage.
                    suggestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{wordEdit.getText().toString(), entry.getFromLanguage(), entry.getToLanguage()});

                } else {
                    // Losing focus hides the suggestion list; gaining it again starts a new
                    // request rather than reusing the old list.
                    suggestList.setVisibility(View.GONE);
                }
            }
        });

        // From here on, every edit, picked suggestion and saved image lands in the caller's Word.
        // The listeners registered above read this field when they fire, so they see this Word
        // too.
        entry = word;

        definitionEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (entry != null) {
                    // Every definition edit is copied straight into the entry's translation.
                    entry.setTranslation(s.toString());
                }
            }
        });

        wordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each change, down to every typed character, cancels the previous image search
                // and starts a new one for the whole current text.
                if (entry != null) {
                    entry.setText(s.toString());
                    if (imageSearchTask != null) {
                        imageSearchTask.cancel(true);
                    }
                    String language = entry.getFromLanguage();
                    imageSearchTask = new DefinitionItemView.ImageSearchTask(DefinitionItemView.this);
                    // The search uses the entry's fromLanguage value as its language.
                    imageSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{s.toString(), language});
                }
            }
        });
        // Delete passes only this view, while move passes both the entry and this view.
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deleteListener != null) {
                    deleteListener.onDelete(DefinitionItemView.this);
                }
            }
        });

        moveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (moveListener != null) {
                    moveListener.onMove(entry, DefinitionItemView.this);
                }
            }
        });

        // The start icons map to different callbacks: the definition field's icon calls onReview,
        // and the word field's icon calls onSubmit.
        definitionLayout.setStartIconOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (definitionIconListener != null) {
                    definitionIconListener.onReview(DefinitionItemView.this);
                }
            }
        });
        wordLayout.setStartIconOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (wordIconListener != null) {
                    wordIconListener.onSubmit(DefinitionItemView.this);
                }
            }
        });
        // Both end icons share one listener and are told apart by the second argument: 1 for the
        // word field and 2 for the definition field.
        wordLayout.setEndIconOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (endIconListener != null) {
                    endIconListener.onItemAction(DefinitionItemView.this, 1);
                }
            }
        });
        definitionLayout.setEndIconOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (endIconListener != null) {
                    endIconListener.onItemAction(DefinitionItemView.this, 2);
                }
            }
        });
    }

    /**
     * Builds an item for a new entry. The Word stays the fresh one created with the field, and its
     * language pair is chosen from langChoice.
     */
    public DefinitionItemView(Context context, AttributeSet attrs, String langChoice) {
        super(context, attrs);


        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.definition_item, this, true);
        definitionEdit = view.findViewById(R.id.edt_definition);
        wordEdit = view.findViewById(R.id.edt_word);

        wordLayout = view.findViewById(R.id.til_word);
        definitionLayout = view.findViewById(R.id.til_definition);

        deleteButton = view.findViewById(R.id.iv_delete_definition);
        moveButton = view.findViewById(R.id.iv_move_definition);

        suggestList = view.findViewById(R.id.lv_suggest);
        imageView = view.findViewById(R.id.edt_image);
        editImageText = view.findViewById(R.id.tv_edit_image);
        editImageText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((imagePickListener != null) && !"".contentEquals(wordEdit.getText().toString())) {
                    imagePickListener.onChoose(DefinitionItemView.this);
                }
            }
        });


        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((imagePickListener != null) && !"".contentEquals(wordEdit.getText().toString())) {
                    imagePickListener.onChoose(DefinitionItemView.this);
                }
            }
        });

        setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams =
                new LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT);
        int margin = getResources().getDimensionPixelSize(R.dimen.result_margin);
        int padding = getResources().getDimensionPixelSize(R.dimen.result_padding);
        layoutParams.setMargins(margin, margin, margin, margin);
        setLayoutParams(layoutParams);
        setPadding(padding, padding, padding, padding);

        // For example, if langChoice equals the first language id, the entry goes from the first
        // language to the second. Any other value, the second id included, gives second to first.
        if (getResources().getString(R.string.first_language_id).contentEquals(langChoice)) {
            entry.setFromLanguage(getResources().getString(R.string.first_language_id));
            entry.setToLanguage(getResources().getString(R.string.second_language_id));
        } else {
            entry.setFromLanguage(getResources().getString(R.string.second_language_id));
            entry.setToLanguage(getResources().getString(R.string.first_language_id));
        }
        setBackgroundResource(R.drawable.lesson_corner);


        // The wiring below matches the first constructor, and suggestions and image searches read
        // the languages set just above.
        definitionEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    suggestTask = new SuggestionTask(DefinitionItemView.this);
                    suggestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{wordEdit.getText().toString(), entry.getFromLanguage(), entry.getToLanguage()});

                } else {
                    suggestList.setVisibility(View.GONE);
                }
            }
        });

        definitionEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (entry != null) {
                    entry.setTranslation(s.toString());
                }
            }
        });

        wordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (entry != null) {
                    entry.setText(s.toString());
                    if (imageSearchTask != null) {
                        imageSearchTask.cancel(true);
                    }
                    String language = entry.getFromLanguage();
                    imageSearchTask = new DefinitionItemView.ImageSearchTask(DefinitionItemView.this);
                    imageSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{s.toString(), language});
                }
            }
        });
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deleteListener != null) {
                    deleteListener.onDelete(DefinitionItemView.this);
                }
            }
        });

        moveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (moveListener != null) {
                    moveListener.onMove(entry, DefinitionItemView.this);
                }
            }
        });

        // Only this constructor hides the move button, although its click listener is still set
        // just above.
        moveButton.setVisibility(GONE);
        definitionLayout.setStartIconOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (definitionIconListener != null) {
                    definitionIconListener.onReview(DefinitionItemView.this);
                }
            }
        });
        wordLayout.setStartIconOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (wordIconListener != null) {
                    wordIconListener.onSubmit(DefinitionItemView.this);
                }
            }
        });
        wordLayout.setEndIconOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (endIconListener != null) {
                    endIconListener.onItemAction(DefinitionItemView.this, 1);
                }
            }
        });
        definitionLayout.setEndIconOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (endIconListener != null) {
                    endIconListener.onItemAction(DefinitionItemView.this, 2);
                }
            }
        });
    }
}
