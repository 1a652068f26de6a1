/*
 * A SearchView restyled once, in its constructor. It limits its width to the screen width minus a
 * dimension offset, finds the framework's internal child views by their android:id names, and
 * changes their sizes, icons, colors, cursor and background. The separate magnifier icon is
 * hidden, and a search icon is instead drawn at the start of the hint text as an ImageSpan.
 */
package com.ixlatra.urduchinesetranslator;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import java.lang.reflect.Field;

public class CustomSearchView extends SearchView {
    private Context context;

    /**
     * Width of the display in pixels from the resources' DisplayMetrics, not the measured width of
     * this view.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public CustomSearchView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        customizeSearchView();
    }

    private void customizeSearchView() {
        int searchBoxOffset = (int) getResources().getDimension(R.dimen.offset_search_box);
        // For example, a 1080-pixel screen with a 72-pixel offset gives a maximum width of 1008
        // pixels.
        setMaxWidth(getScreenWidth(this.context) - searchBoxOffset);
        // These children belong to the framework's SearchView layout, so their ids are looked up
        // by name at runtime. getIdentifier returns 0 for an unknown name, and the code below
        // relies on each of these children being found.
        int magIconId = this.context.getResources().getIdentifier("android:id/search_mag_icon", null, null);
        int srcTextId = this.context.getResources().getIdentifier("android:id/search_src_text", null, null);
        int closeButtonId = this.context.getResources().getIdentifier("android:id/search_close_btn", null, null);
        int searchPlateId = this.context.getResources().getIdentifier("android:id/search_plate", null, null);
        int editFrameId = this.context.getResources().getIdentifier("android:id/search_edit_frame", null, null);
        int searchButtonId = this.context.getResources().getIdentifier("android:id/search_button", null, null);
        ImageView magIcon = (ImageView) findViewById(magIconId);
        View searchPlate = findViewById(searchPlateId);
        LinearLayout editFrame = (LinearLayout) findViewById(editFrameId);
        ImageView closeButton = (ImageView) findViewById(closeButtonId);
        AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) findViewById(srcTextId);
        ((ImageView) findViewById(searchButtonId)).setColorFilter(ContextCompat.getColor(this.context, R.color.search_icon));
        // Gives the close button a fixed width and height from dimension resources, centered
        // vertically within the row.
        LayoutParams layoutParams = new LayoutParams((int) getResources().getDimension(R.dimen.close_icon_width), (int) getResources().getDimension(R.dimen.search_icon_height));
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        closeButton.setLayoutParams(layoutParams);
        closeButton.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.close));
        // The magnifier icon is collapsed to zero size and hidden; the search icon is shown as part
        // of the hint instead.
        magIcon.setImageDrawable(null);
        magIcon.setLayoutParams(new LayoutParams(0, 0));
        magIcon.setVisibility(View.GONE);
        try {
            // Sets TextView's private cursor drawable field by reflection. Where the field is
            // missing or cannot be set, the exception is swallowed and the default cursor stays.
            Field declaredField = TextView.class.getDeclaredField("mCursorDrawableRes");
            declaredField.setAccessible(true);
            declaredField.set(autoCompleteTextView, Integer.valueOf(R.drawable.cursor_search));
        } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException unused) {
        }
        // Asks input methods that honor this private option to hide emoticon input.
        autoCompleteTextView.setPrivateImeOptions("disableEmoticonInput=true");
        // Suggestions may appear after a single typed character instead of the default threshold.
        autoCompleteTextView.setThreshold(1);
        TextViewCompat.setTextAppearance(autoCompleteTextView, R.style.SearchViewApperance);
        autoCompleteTextView.setHintTextColor(ContextCompat.getColor(this.context, R.color.search_hint_color));
        autoCompleteTextView.setIncludeFontPadding(false);
        autoCompleteTextView.setEllipsize(TextUtils.TruncateAt.END);
        Drawable searchIcon = ContextCompat.getDrawable(this.context, R.drawable.ic_search);
        if (searchIcon != null) {
            // The icon is sized to the text size so that it matches the hint text; for example,
            // 42-pixel text gives a 42×42 icon. MULTIPLY tints it with the hint color.
            int iconSize = (int) autoCompleteTextView.getTextSize();
            searchIcon.setBounds(0, 0, iconSize, iconSize);
            searchIcon.setColorFilter(ContextCompat.getColor(this.context, R.color.search_hint_color), PorterDuff.Mode.MULTIPLY);
        }
        // Two leading spaces: the first is where the icon is drawn and the second separates the
        // icon from the hint words.
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder("  ");
        spannableStringBuilder.append(getResources().getString(R.string.search_hint_text));
        // The span covers only the first character. A null searchIcon is still passed to ImageSpan
        // here.
        spannableStringBuilder.setSpan(new ImageSpan(searchIcon), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        autoCompleteTextView.setHint(spannableStringBuilder);
        // The edit frame and plate fill their parents, so the custom plate background covers the
        // full area of the search field.
        editFrame.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        searchPlate.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            searchPlate.setBackground(ContextCompat.getDrawable(this.context, R.drawable.searchview_custom));
        } else {
            searchPlate.setBackgroundResource(R.drawable.searchview_custom);
        }
    }
}
