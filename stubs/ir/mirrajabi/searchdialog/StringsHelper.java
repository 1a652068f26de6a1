// Stand-in for ir.mirrajabi.searchdialog.StringsHelper (mirrajabi search-dialog), which is not served here:
// colours, in the text, the characters of the longest common subsequence of text and query (case-insensitive).
package ir.mirrajabi.searchdialog;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

public final class StringsHelper {
    private StringsHelper() {
    }

    public static SpannableStringBuilder highlightLCS(String text, String query, int color) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        if (query == null || query.isEmpty())
            return builder;
        String a = text.toLowerCase();
        String b = query.toLowerCase();
        int n = a.length(), m = b.length();
        int[][] lcs = new int[n + 1][m + 1];
        for (int i = n - 1; i >= 0; i--)
            for (int j = m - 1; j >= 0; j--)
                lcs[i][j] = a.charAt(i) == b.charAt(j) ? lcs[i + 1][j + 1] + 1 : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
        int i = 0, j = 0;
        while (i < n && j < m) {
            if (a.charAt(i) == b.charAt(j)) {
                builder.setSpan(new ForegroundColorSpan(color), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                i++;
                j++;
            } else if (lcs[i + 1][j] >= lcs[i][j + 1]) {
                i++;
            } else {
                j++;
            }
        }
        return builder;
    }
}
