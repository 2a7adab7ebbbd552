/*
 * A PIN entry view that runs either as a single PIN field (type 0) or as a change-PIN form with
 * old, new and confirmation fields (type 1). onInflated binds the child views, focuses the PIN
 * field and schedules showKeyboardTask. It then applies the type read from the pin_dialog_type XML
 * attribute. inputMethodManager is only set in onAttachedToWindow, and the delayed keyboard task
 * relies on that having happened first. validate runs validateField on the PIN and new-PIN fields
 * and compares new and confirmation text. It marks each failing field's layout with an error
 * message.
 */
package de.norlalin.htd.android.lib.dialog.view.pin;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.google.android.material.textfield.TextInputLayout;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.callback.StringPredicate;
import de.norlalin.htd.android.lib.ui.view.base.InflatedFrameLayout;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.ViewUtils;

public class PinDialogView extends InflatedFrameLayout {

    public TextView messageView;

    public EditText pinInput;
    /**
     * This stays null until onAttachedToWindow; showKeyboardTask dereferences it.
     */
    public InputMethodManager inputMethodManager;
    public TextInputLayout pinLayout;

    public EditText newPinInput;
    public TextInputLayout newPinLayout;

    public EditText confirmPinInput;
    public TextInputLayout confirmPinLayout;

    public CheckBox storePinBox;

    public PinDialogView(@NonNull Context context) {
        super(context);
    }

    public PinDialogView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PinDialogView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_pin_dialog;
    }

    @Override
    public void onInflated(View root, @Nullable AttributeSet attrs) {
        this.messageView = root.findViewById(R.id.pin_message);

        this.pinInput = root.findViewById(R.id.input_pin_dialog);
        this.pinInput.requestFocus();
        // The 500 ms delay lets onAttachedToWindow set inputMethodManager before showKeyboardTask
        // runs, so the view must be attached by then.
        this.pinInput.postDelayed(showKeyboardTask, 500L);

        this.pinLayout = root.findViewById(R.id.input_pin_dialog_layout);

        this.newPinInput = root.findViewById(R.id.input_new_pin);
        this.newPinLayout = root.findViewById(R.id.input_new_pin_layout);

        this.confirmPinInput = root.findViewById(R.id.input_confirm_new_pin);
        this.confirmPinLayout = root.findViewById(R.id.input_confirm_new_pin_layout);

        this.storePinBox = root.findViewById(R.id.store_pin);

        // setType touches all three layouts, so this call must stay after every findViewById
        // above.
        setType(readDialogType(attrs));
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public String getPin() {
        // Before inflation this returns an empty string rather than failing.
        return pinInput == null ? "" : pinInput.getText().toString();
    }

    public final Runnable showKeyboardTask = new Runnable() {
        @Override
        public void run() {
            inputMethodManager.showSoftInput(pinInput, 0);
        }
    };

    public String getNewPin() {
        return newPinInput == null ? "" : newPinInput.getText().toString();
    }

    public boolean isStorePinChecked() {
        return storePinBox.isChecked();
    }

    public void setPinError(@StringRes int errorRes) {
        pinLayout.setError(getContext().getString(errorRes));
    }

    public void setPinMessage(CharSequence message) {
        messageView.setText(message);
        // A null or empty message hides the view entirely; init relies on this by passing null.
        messageView.setVisibility(TextUtils.isEmpty(message) ? GONE : VISIBLE);
    }

    /**
     * Type 1 relabels the first field as the old PIN and shows the new and confirmation fields.
     * Type 0 hides them. Any other value leaves the views unchanged.
     */
    public void setType(int type) {
        switch (type) {
            case 1:
                pinLayout.setHint(getContext().getString(R.string.lbl_AltePIN));
                newPinLayout.setVisibility(VISIBLE);
                confirmPinLayout.setVisibility(VISIBLE);
                break;
            case 0:
                pinLayout.setHint(getContext().getString(R.string.lbl_PIN));
                newPinLayout.setVisibility(GONE);
                confirmPinLayout.setVisibility(GONE);
                break;
        }
    }

    public void hideStorePin() {
        storePinBox.setVisibility(GONE);
    }

    /**
     * Sets up the view for an embedded single PIN input: one field, no store checkbox and no
     * message until setPinMessage is called.
     */
    public void init() {
        setType(0);
        hideStorePin();
        setPinMessage(null);
    }

    public final int readDialogType(@Nullable AttributeSet attributeSet) {
        // When attrs is null, as it can be from onInflated, or the attribute is absent, getInt
        // falls back to type 0. The finally block recycles the TypedArray even if getInt throws.
        final TypedArray array = getContext().getTheme().obtainStyledAttributes(attributeSet, R.styleable.PinDialog, 0, 0);
        try {
            return array.getInt(R.styleable.PinDialog_pin_dialog_type, 0);
        } finally {
            array.recycle();
        }
    }

    //region validation

    /**
     * @param callback the particular callback to check the pin value
     * @return a {@link Boolean} flag if the values are valid
     */
    public boolean validate(StringPredicate callback) {
        boolean validPin = true;
        boolean validNewPin = true;
        boolean validConfirmation = true;

        // first validate pinInput itself
        final String validatePin = validateField(callback, pinInput);
        if (!StringUtils.isBlank(validatePin)) {
            validPin = false;
            pinLayout.setError(validatePin);
        }

        // check new pin if available
        final String validateNewPin = validateField(callback, newPinInput);
        // The new PIN is checked in both modes, but a failure only counts while its layout is
        // visible. For example, in type 0 an empty new field yields the enter-PIN message, yet
        // validNewPin stays true.
        if (StringUtils.isBlank(validateNewPin) || newPinLayout.getVisibility() == GONE) {
            validNewPin = true;
        } else {
            validNewPin = false;
            newPinLayout.setError(validateNewPin);
        }

        // check confirmations if they are visible
        if (ViewUtils.toContent(newPinInput).equals(ViewUtils.toContent(confirmPinInput))
                || confirmPinLayout.getVisibility() == GONE) {
            validConfirmation = true;
        } else {
            validConfirmation = false;
            confirmPinLayout.setError(getContext().getString(R.string.msg_NeuePINsUngleich));
        }

        return validPin && validNewPin && validConfirmation;
    }

    /**
     * This returns an empty string when the field is valid. Otherwise it returns the first failing
     * message, checked in order: blank, shorter than four, rejected by the callback. The callback
     * receives the raw getText() string, while the first two checks use ViewUtils.toContent.
     */
    public final String validateField(StringPredicate callback, EditText field) {
        final Context context = getContext();
        if (StringUtils.isBlank(ViewUtils.toContent(field))) {
            return context.getString(R.string.lbl_pin_eingeben);
        }
        if (!isLongEnough(field)) {
            return context.getString(R.string.msg_PINzuKurz);
        }
        if (!callback.test(field.getText().toString())) {
            return context.getString(R.string.err_pin_ungueltig);
        }
        return "";
    }

    public final boolean isLongEnough(EditText field) {
        // The minimum is four characters: "123" fails and "1234" passes.
        return ViewUtils.toContent(field).length() >= 4;
    }
    //endregion
}
