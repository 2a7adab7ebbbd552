/*
 * Static helpers that fill an AppCompat AlertDialog.Builder from a DialogModel and adjust an
 * AlertDialog after it is built. The listener, link and tint helpers post their work to the dialog
 * window's decor view. That work then runs later on the UI thread rather than at call time, when
 * the buttons and message view may not exist yet.
 */
package de.norlalin.htd.android.lib.dialog.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.config.ThemeStyler;
import de.norlalin.htd.android.lib.dialog.model.DialogModel;

public final class DialogUtils {

	/**
	 * A nonzero string resource wins over the text. For example, messageRes 0 with the text "Hi"
	 * sets "Hi", while 0 with null or empty text leaves the builder's message untouched.
	 */
	public static void applyMessage(AlertDialog.Builder builder, DialogModel dialogModel) {
		final CharSequence message = dialogModel.getMessage();
		final int messageRes = dialogModel.getMessageRes();
		if (messageRes != 0) {
			builder.setMessage(messageRes);
		} else if (!TextUtils.isEmpty(message)) {
			builder.setMessage(message);
		}
	}

	/**
	 * Follows the same rule as applyMessage: the resource id comes first, then any non-empty text,
	 * and otherwise no title is set.
	 */
	public static void applyTitle(AlertDialog.Builder builder, DialogModel dialogModel) {
		final CharSequence title = dialogModel.getTitle();
		final int titleRes = dialogModel.getTitleRes();
		if (titleRes != 0) {
			builder.setTitle(titleRes);
		} else if (!TextUtils.isEmpty(title)) {
			builder.setTitle(title);
		}
	}

	public static void setNeutralButtonListener(final AlertDialog dialog,
										 final View.OnClickListener listener) {
		setButtonListener(dialog, DialogInterface.BUTTON_NEUTRAL, listener);
	}

	public static void setPositiveButtonListener(final AlertDialog dialog,
												 final View.OnClickListener listener) {
		setButtonListener(dialog, DialogInterface.BUTTON_POSITIVE, listener);
	}

	/**
	 * Setting a View.OnClickListener directly on the button replaces the button's own click
	 * handling, so a click does not dismiss the dialog unless the listener does it. Nothing
	 * happens if the dialog has no window or decor view yet.
	 */
	public static void setButtonListener(final AlertDialog dialog, final int buttonId,
										  final View.OnClickListener listener) {
		Window window = dialog.getWindow();
		if (window != null) {
			View decorView = window.getDecorView();
			if (decorView != null) {
				// The listener is set in a task posted to the decor view, not right away
				decorView.post(new Runnable() {

					@Override
					public void run() {
						final Button button = dialog.getButton(buttonId);
						button.setOnClickListener(listener);
					}
				});
			}
		}
	}

	/**
	 * Makes links in the dialog's message text clickable.
	 *
	 * @param dialog: The Dialog
	 */
	public static void enableLinkMovement(final AlertDialog dialog) {
		Window window = dialog.getWindow();
		if (window != null) {
			View decorView = window.getDecorView();
			// The message view is looked up in a task posted to the decor view
			decorView.post(new Runnable() {

				@Override
				public void run() {
					// android.R.id.message is the platform id of an AlertDialog's message view. It
					// is null when no message was set, and then nothing changes.
					final TextView textView = dialog.findViewById(android.R.id.message);
					if (textView != null) {
						textView.setMovementMethod(LinkMovementMethod.getInstance());
					}
				}
			});
		}
	}

	/**
	 * Adds only horizontal margins, taken from a dimension resource rounded to whole pixels, on
	 * both sides of the custom view. setView with spacing arguments is a restricted API, hence the
	 * lint suppression.
	 */
	@SuppressLint("RestrictedApi")
	public static AlertDialog.Builder applyDialogMargins(AlertDialog.Builder builder, View view) {
		final int margin;
		margin = builder.getContext().getResources().getDimensionPixelSize(R.dimen.dialog_horizontal_margin);
		return builder.setView(view, margin, 0, margin, 0);
	}

	public static void tintButtons(final Context context, AlertDialog dialog) {
		Window window = dialog.getWindow();
		if (window == null)
			return;

		final View decorView = window.getDecorView();
		decorView.post(new Runnable() {

			@Override
			public void run() {
				// button1, button2 and button3 are the platform ids of the positive, negative and
				// neutral buttons, and any button the dialog lacks is skipped.
				Button button = decorView.findViewById(android.R.id.button1);
				if (button != null) {
					button.setTextColor(ThemeStyler.getButtonColor(context));
				}
				button = decorView.findViewById(android.R.id.button2);
				if (button != null) {
					button.setTextColor(ThemeStyler.getButtonColor(context));
				}
				button = decorView.findViewById(android.R.id.button3);
				if (button != null) {
					button.setTextColor(ThemeStyler.getButtonColor(context));
				}
			}
		});
	}


}
