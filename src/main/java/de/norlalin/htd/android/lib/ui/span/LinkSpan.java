/*
 * Clickable text span that hands its stored text to a LinkClickListener when tapped, and draws in
 * the paint's link color with an underline only on request.
 */
package de.norlalin.htd.android.lib.ui.span;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

public final class LinkSpan extends ClickableSpan {

	public String text;

	/**
	 * setting underlined to false will not place underline
	 */
	public boolean underlined;
	public LinkClickListener listener;

	public LinkSpan(String previewText, boolean underlined, LinkClickListener listener) {
		this.text = previewText;
		this.underlined = underlined;
		this.listener = listener;
	}

	@Override
	public void onClick(@NonNull View widget) {
		listener.onLinkClicked(this.text);
	}

	public interface LinkClickListener {
		void onLinkClicked(String data);
	}

	@Override
	public void updateDrawState(@NonNull TextPaint textPaint) {
		// super is not called, so ClickableSpan's default underline is skipped; when underlined is
		// false the paint's underline flag stays as it was.
		textPaint.setColor(textPaint.linkColor);
		if (underlined) {
			textPaint.setUnderlineText(true);
		}
	}
}
