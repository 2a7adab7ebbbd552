package de.norlalin.htd.android.lib;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * This EditText is a drop in replacement for normal
 * EditText the only difference is that it works
 * with the credit card formatter.
 */
public class CreditCardEditText extends EditText {

    public CardNumberFormatter textWatcher;

    public CreditCardEditText(Context context) {
        super(context);
    }

    public CreditCardEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CreditCardEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        super.addTextChangedListener(watcher);
        if (watcher instanceof CardNumberFormatter) {
            setTextWatcher((CardNumberFormatter) watcher);
        }
    }

    public CardNumberFormatter getTextWatcher() {
        return textWatcher;
    }

    /**
     * This will pause the formatter, apply the text, and then unpause formatting.
     */
    public void setCopyPastedText(CharSequence text) {
        textWatcher.setLocked(true);
        this.setText(text);
        textWatcher.setLocked(false);
    }

    /**
     * Sets the CardNumberFormatter to this EditText. It's the same TextWatcher that you add as a TextChangeListener.
     * You'll need the reference if you want to use the setLocked method {@link #setCopyPastedText(CharSequence)}
     */
    public void setTextWatcher(CardNumberFormatter textWatcher) {
        this.textWatcher = textWatcher;
    }
}
