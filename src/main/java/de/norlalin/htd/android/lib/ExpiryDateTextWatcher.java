package de.norlalin.htd.android.lib;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class ExpiryDateTextWatcher implements TextWatcher {

	public EditText editText;
	public int previousLength;

	public ExpiryDateTextWatcher(EditText editText) {
		this.editText = editText;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		/* remember old length here */
		previousLength = editText.getText().length();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		editText.setError(null);
	}

	@Override
	public void afterTextChanged(Editable s) {

		/* compare current and old length for detection of DELETE or BACKSPACE */
		boolean deleting = previousLength > editText.getText().length();

		/* if user wants to delete separator character, then prevent that behavior */
		if (deleting && s.toString().startsWith("/")) {
			return;
		}

		/*
		 * If first char is not a number, then we replace the input with '01/'
		 */
		if (s.length() == 1 && !containsDigit(String.valueOf(s.charAt(0)))) {
			editText.setText("01/");
		}
		/*
		 * If we don't have a valid month here, then we put an implicit '0'
		 */
		else if (s.length() == 1 && !isMonthDigitValid(s.charAt(0))) {
			editText.setText("0" + String.valueOf(s.charAt(0)) + "/");
		}
		/*
		 * If there a separator '/' at the end, then put an implicit '0' before and do nothing
		 * else
		 */
		else if (s.length() == 2 && String.valueOf(s.charAt(s.length() - 1)).equals("/")) {
			editText.setText("0" + s);
		}
		/* If we have 2 digits (month) entered, than we append '/' at the end of it */
		else if (!deleting && s.length() == 2
				&& !String.valueOf(s.charAt(s.length() - 1)).equals("/")) {
			editText.setText(editText.getText().toString() + "/");
		}
		/* If 3 characters were entered without '/' at the end and we didn't delete something, insert '/' after the month */
		else if (s.length() == 3 && !String.valueOf(s.charAt(s.length() - 1)).equals("/")
				&& !deleting) {
			s.insert(2, "/");
			editText.setText(String.valueOf(s));
		}

		/*
		 * If the length > 3 and a month digit is invalid, then we put an '0' before, otherwise we accept that
		 * month digit and do nothing
		 */
		else if (s.length() > 3 && !isMonthDigitValid(s.charAt(0))) {
			editText.setText("0" + s);
		}

		/* Afterwards set cursor to the end */
		if (!deleting) {
			editText.setSelection(editText.getText().toString().length());
			/* If we have full entered valid date */
			if (editText.getText().length() == "01/0000".length())
				hideKeyboard(editText);
		}
	}

	/** Hide keyboard if finished */
	public final void hideKeyboard(View view) {
		if (view != null) {
			InputMethodManager imm =
					(InputMethodManager) view.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Regex to check for digit
	 * 
	 * @param someString
	 * @return true if the string contains a digit
	 */
	public final boolean containsDigit(String someString) {
		return someString.matches(".*\\d.*");
	}

	/**
	 * 
	 * @param monthDigit
	 * @return true if monthDigit can start a two-digit month (0, 1 or no digit)
	 */
	public final boolean isMonthDigitValid(char monthDigit) {
		 int digit = 0;
		 if(Character.isDigit(monthDigit))
		 {
		    digit = Integer.parseInt(String.valueOf(monthDigit));
		 }
		return digit <= 1;
	}
}
