// Stand-in for belka.us.androidtoggleswitch.widgets.ToggleSwitch (BelkaLab Android-Toggle-Switch), which is not
// served here: a two-position switch usable in XML. The left and right labels come from android:textOff and
// android:textOn (the library's own label attributes are not declared in this build).
package belka.us.androidtoggleswitch.widgets;

import android.content.Context;
import android.util.AttributeSet;

public class ToggleSwitch extends BaseToggleSwitch {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    public ToggleSwitch(Context context, AttributeSet attrs) {
        super(context, attrs, new String[]{label(context, attrs, "textOff"), label(context, attrs, "textOn")});
    }

    private static String label(Context context, AttributeSet attrs, String name) {
        if (attrs == null)
            return "";
        int resId = attrs.getAttributeResourceValue(ANDROID_NS, name, 0);
        if (resId != 0)
            return context.getString(resId);
        String value = attrs.getAttributeValue(ANDROID_NS, name);
        return value == null ? "" : value;
    }
}
