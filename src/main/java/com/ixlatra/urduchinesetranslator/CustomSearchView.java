package com.ixlatra.urduchinesetranslator;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import java.lang.reflect.Field;

/**
 * Restyles the platform SearchView by finding its internal child views through framework ids.
 */
public class CustomSearchView extends SearchView {
    private Context context;

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public CustomSearchView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        customizeSearchView();
    }

    private void customizeSearchView() {
        int dimension = (int) getResources().getDimension(R.dimen.offset_search_box);
        // Limits the expanded width to the screen width minus offset_search_box.
        setMaxWidth(getScreenWidth(this.context) - dimension);
        // These ids are looked up by name at runtime; if one is missing, getIdentifier returns 0
        // and the casts or calls below fail.
        int identifier = this.context.getResources().getIdentifier("android:id/search_mag_icon", null, null);
        int identifier2 = this.context.getResources().getIdentifier("android:id/search_src_text", null, null);
        int identifier3 = this.context.getResources().getIdentifier("android:id/search_close_btn", null, null);
        int identifier4 = this.context.getResources().getIdentifier("android:id/search_plate", null, null);
        int identifier5 = this.context.getResources().getIdentifier("android:id/search_edit_frame", null, null);
        int identifier6 = this.context.getResources().getIdentifier("android:id/search_button", null, null);
        ImageView imageView = (ImageView) findViewById(identifier);
        View searchPlate = findViewById(identifier4);
        LinearLayout linearLayout = (LinearLayout) findViewById(identifier5);
        ImageView imageView2 = (ImageView) findViewById(identifier3);
        AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) findViewById(identifier2);
        ((ImageView) findViewById(identifier6)).setColorFilter(ContextCompat.getColor(this.context, R.color.search_icon));
        LayoutParams layoutParams = new LayoutParams((int) getResources().getDimension(R.dimen.close_icon_width), (int) getResources().getDimension(R.dimen.search_icon_height));
        // 16 is Gravity.CENTER_VERTICAL.
        layoutParams.gravity = 16;
        imageView2.setLayoutParams(layoutParams);
        imageView2.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.close));
        // The magnifier icon is collapsed to zero size and hidden (8 is GONE); the search icon is
        // shown as part of the hint instead.
        LayoutParams layoutParams2 = new LayoutParams(0, 0);
        imageView.setImageDrawable(null);
        imageView.setLayoutParams(layoutParams2);
        imageView.setVisibility(8);
        try {
            // The cursor drawable is set by reflection on a private TextView field; if the field
            // is absent or inaccessible the default cursor stays.
            Field declaredField = TextView.class.getDeclaredField("mCursorDrawableRes");
            declaredField.setAccessible(true);
            declaredField.set(autoCompleteTextView, Integer.valueOf(R.drawable.cursor_search));
        } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException unused) {
        }
        autoCompleteTextView.setPrivateImeOptions("disableEmoticonInput=true");
        // Suggestions appear after a single typed character.
        autoCompleteTextView.setThreshold(1);
        TextViewCompat.setTextAppearance(autoCompleteTextView, R.style.SearchViewApperance);
        autoCompleteTextView.setHintTextColor(ContextCompat.getColor(this.context, R.color.search_hint_color));
        autoCompleteTextView.setIncludeFontPadding(false);
        autoCompleteTextView.setEllipsize(TextUtils.TruncateAt.END);
        Drawable searchIcon = ContextCompat.getDrawable(this.context, R.drawable.ic_search);
        if (searchIcon != null) {
            // The icon is sized to the text size, so a 42px text size gives a 42x42 icon.
            int i = (int) autoCompleteTextView.getTextSize();
            searchIcon.setBounds(0, 0, i, i);
            searchIcon.setColorFilter(ContextCompat.getColor(this.context, R.color.search_hint_color), PorterDuff.Mode.MULTIPLY);
        }
        // The two leading spaces let the first one be replaced by the icon span and the second
        // separate it from the hint text.
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder("  ");
        spannableStringBuilder.append(getResources().getString(R.string.search_hint_text));
        // 33 is SPAN_EXCLUSIVE_EXCLUSIVE, covering only the first character. A null searchIcon is
        // still passed to ImageSpan here.
        spannableStringBuilder.setSpan(new ImageSpan(searchIcon), 0, 1, 33);
        autoCompleteTextView.setHint(spannableStringBuilder);
        linearLayout.setLayoutParams(new LayoutParams(-1, -1));
        searchPlate.setLayoutParams(new LayoutParams(-1, -1));
        if (Build.VERSION.SDK_INT >= 16) {
            searchPlate.setBackground(ContextCompat.getDrawable(this.context, R.drawable.searchview_custom));
        } else {
            searchPlate.setBackgroundResource(R.drawable.searchview_custom);
        }
    }
}
