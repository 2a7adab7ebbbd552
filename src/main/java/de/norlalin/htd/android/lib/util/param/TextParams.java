/*
 * Immutable set of text display options (color, title, styled text and a link click listener)
 * assembled through a fluent Builder. The constructor reads the Builder's public fields through
 * its static getters once, so later changes to the Builder do not affect an instance that was
 * already built.
 */
package de.norlalin.htd.android.lib.util.param;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

import androidx.annotation.ColorInt;

import de.norlalin.htd.android.lib.ui.span.LinkSpan;

public final class TextParams {

    @ColorInt
    public final int textColor;
    public final String title;
    public final Spanned text;
    public final LinkSpan.LinkClickListener span;

    /**
     * Public, so a Builder can be passed in directly as well as through build(); a null builder
     * throws on the first getter call.
     */
    public TextParams(Builder builder) {
        this.textColor = Builder.getTextColor(builder);
        this.title = Builder.getTitle(builder);
        this.text = Builder.getText(builder);
        this.span = Builder.getSpan(builder);
    }

    @ColorInt
    public int getTextColor() {
        return textColor;
    }

    public String getTitle() {
        return title;
    }

    public Spanned getText() {
        return text;
    }

    public LinkSpan.LinkClickListener getSpan() {
        return span;
    }

    /**
     * -1 is the Builder's unset value, so this is true both when no color was given and when -1
     * was set explicitly.
     */
    public boolean isColorDefault() {
        return getTextColor() == -1;
    }

    public static final class Builder {
        @ColorInt
        public int textColor = -1;
        public String title;
        public Spanned text;
        public LinkSpan.LinkClickListener span;


        public static int getTextColor(Builder builder) {
            return builder.textColor;
        }

        public static String getTitle(Builder builder) {
            return builder.title;
        }

        public static Spanned getText(Builder builder) {
            return builder.text;
        }

        public static LinkSpan.LinkClickListener getSpan(Builder builder) {
            return builder.span;
        }

        public Builder setTextColor(@ColorInt int colorId) {
            this.textColor = colorId;
            return this;
        }

        /**
         * Wraps the plain string as spannable text and shares the text field with setText, so
         * whichever of the two is called last wins.
         */
        public Builder setSpannableText(String text) {
            this.text = SpannableStringBuilder.valueOf(text);
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setText(Spanned text) {
            this.text = text;
            return this;
        }

        public Builder setSpan(LinkSpan.LinkClickListener span) {
            this.span = span;
            return this;
        }

        public TextParams build() {
            return new TextParams(this);
        }

    }
}
