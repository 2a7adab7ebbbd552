/*
 * Static helpers for turning text and colours into display values. They read EditText contents
 * without failing on null, convert colours to and from hex strings, and parse HTML. They also make
 * one substring of a text a clickable LinkSpan, with applyHighlight building on buildHighlighted.
 */
package de.norlalin.htd.android.lib.util;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;

import de.norlalin.htd.android.lib.ui.span.LinkSpan;
import de.norlalin.htd.android.lib.ui.view.branded.BrandedTextView;
import de.norlalin.htd.android.lib.util.param.TextParams;

public final class HtmlUtils {

    @NonNull
    public static String getText(final EditText et) {
        if (et == null) {
            return "";
        }
        return et.getText().toString();
    }


    public static String colorToHex(@ColorInt int res) {
        // Masks out the top bit before formatting eight upper-case hex digits, so opaque
        // 0xFF336699 prints as "#7F336699".
        return String.format("#%08X", (0x7FFFFFFF & res));
    }

    @NonNull
    public static SpannableStringBuilder highlight(String containingText, String textToHighlight, LinkSpan.LinkClickListener linkClickListener) {
        // containingText becomes the title, which buildHighlighted searches for and links;
        // textToHighlight becomes the spannable text that is searched.
        return buildHighlighted(new TextParams.Builder()
                .setTitle(containingText)
                .setSpannableText(textToHighlight)
                .setSpan(linkClickListener)
                .build());
    }

    @NonNull
    public static SpannableStringBuilder buildHighlighted(@NonNull TextParams params) {
        // Only the first occurrence of the title is linked: title "terms" in "Accept the terms"
        // spans 11 to 16. The title must occur in the text, because indexOf returns -1 otherwise.
        final int startPos = params.getText().toString().indexOf(params.getTitle());
        final int endPos = startPos + params.getTitle().length();

        final SpannableStringBuilder spannable = new SpannableStringBuilder().append(params.getText());
        spannable.setSpan(new LinkSpan(params.getTitle(), params.isColorDefault(), params.getSpan()), startPos, endPos, 0);
        return spannable;
    }

    public static BrandedTextView applyHighlight(@NonNull BrandedTextView tv, TextParams params) {
        // LinkMovementMethod makes the span respond to clicks, and the transparent highlight
        // colour hides the selection highlight drawn on press.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setBrandedLinkTextColor(params.getTextColor());
        tv.setHighlightColor(Color.TRANSPARENT);

        tv.setText(buildHighlighted(params));
        return tv;
    }

    public static Spanned fromHtml(String html) {
        Spanned result;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            // Legacy mode on N and later matches the parsing of the one-argument call used before
            // N.
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }


    public static int dpToPx(final Activity activity, int dp) {
        final DisplayMetrics metrics = new DisplayMetrics();
        if (activity != null) {
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Scales by display density and truncates, so 10 dp at density 2.75 gives 27. Without
            // an activity, the dp value is returned unscaled.
            return (int) (dp * (metrics.density));
        } else {
            return dp;
        }
    }

    public static void setTint(View view, ColorStateList colors) {
        ViewCompat.setBackgroundTintList(view, colors);
    }

    public static int hexToColor(int backgroundColorSelected) {
        // Goes through colorToHex, so the top alpha bit is cleared: 0xFF000000 comes back as
        // 0x7F000000.
        return Color.parseColor(colorToHex(backgroundColorSelected));
    }
}
