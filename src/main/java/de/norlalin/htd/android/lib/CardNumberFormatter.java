package de.norlalin.htd.android.lib;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

public abstract class CardNumberFormatter {
	public enum CardType {
		AMERICAN_EXPRESS, OTHERS
	}

	public EditText editText;
	public String separator = "";
	/**
	 * Set before inserting a separator, so a watcher can tell its own edit from typed input.
	 */
	public boolean inserting = false;

	public boolean locked = false;

	/**
	 * Inserts a space at the given index if the character is a digit and the text has at most three groups.
	 */
	public void insertSpaceIfDigit(final Editable editable, int index, char c) {
		// is digit?
		if (Character.isDigit(c) && TextUtils.split(editable.toString(), String.valueOf(' ')).length <= 3) {
			inserting = true;
			editable.insert(index, String.valueOf(' '));
		}
	}

	/**
	 * Sets the text again and restores the previous selection.
	 */
	public final void reapplyCursor() {
		int start = editText.getSelectionStart();
		int end = editText.getSelectionEnd();

		// Setting the text again re-runs the new watcher and filters. The selection is read first
		// and restored, so the cursor does not jump.
		editText.setText(editText.getText());

		int length = editText.length();
		editText.setSelection(Math.min(start, length), Math.min(end, length));
	}

	/**
	 * Numbers starting with 34 or 37 are American Express cards.
	 */
	public CardType detectCardType(String string) {
		CardType result = CardType.OTHERS;

		if (string.startsWith("34") || string.startsWith("37")) {
			result = CardType.AMERICAN_EXPRESS;
		}

		return result;
	}

	/**
	 * Switches watcher and length filter when the detected card type changes.
	 *
	 * @return true if the current formatting fits the entered number
	 */
	public boolean applyFormatting(Editable editable, TextWatcher oldWatcher) {
		final CardType currentType = currentCardType();
		final CardType newType = detectCardType(editable.toString());

		// skip to many asterix
		if (editable.toString().contains("*")) {
			return false;
		}
		// if format fits old watcher -> don't change
		if (newType == currentType) {
			return true;
		}

		// apply new formatting
		if (newType == CardType.OTHERS) {
			editText.removeTextChangedListener(oldWatcher);
			editText.addTextChangedListener(new DigitGroupingWatcher(editText));
			editText.setFilters(new InputFilter[] {
					new InputFilter.LengthFilter(16 + 3)
			});
			reapplyCursor();
		} else if (newType == CardType.AMERICAN_EXPRESS) {
			editText.removeTextChangedListener(oldWatcher);
			editText.addTextChangedListener(new GroupedDigitWatcher(editText));

			editText.setFilters(new InputFilter[] {
					new InputFilter.LengthFilter(15 + 2)
			});
			reapplyCursor();
		}

		// After a switch the new watcher owns the text, so false tells the old one to stop.
		return false;
	}

	/**
	 * The type follows from the subclass; any other subclass counts as OTHERS.
	 */
	public final CardType currentCardType() {
		if (this instanceof GroupedDigitWatcher) {
			return CardType.AMERICAN_EXPRESS;
		} else if (this instanceof DigitGroupingWatcher) {
			return CardType.OTHERS;
		}

		return CardType.OTHERS;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

}
