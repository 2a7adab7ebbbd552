/*
 * Carries the callbacks and numbers that a PIN entry dialog needs on top of the shared dialog
 * model. PinDialogBuilder collects an input callback, a cancel callback, the PIN length and an
 * attempt count. build() hands the builder to the model constructor, which copies the shared
 * fields through DialogModel and the rest through static getters.
 */
package de.norlalin.htd.android.lib.dialog.model.pin;

import de.norlalin.htd.android.lib.callback.PinChangeCallback;
import de.norlalin.htd.android.lib.callback.StringCallback;
import de.norlalin.htd.android.lib.dialog.model.DialogModel;

public class PinDialogModel extends DialogModel {

	public final StringCallback inputCallback;
	public final PinChangeCallback cancelCallback;
	/**
	 * Unlike the other fields, attempts is not final, so any holder of the model can change it
	 * after construction.
	 */
	public int attempts;
	public final int pinLength;

	public PinDialogModel(PinDialogBuilder builder) {
		super(builder);
		this.inputCallback = PinDialogBuilder.getInputCallback(builder);
		this.pinLength = PinDialogBuilder.getPinLength(builder);
		this.attempts = PinDialogBuilder.getAttempts(builder);
		this.cancelCallback = PinDialogBuilder.getCancelCallback(builder);
	}

	public PinChangeCallback getCancelCallback() {
		return cancelCallback;
	}

	public StringCallback getInputCallback() {
		return inputCallback;
	}

	public int getAttempts() {
		return attempts;
	}

	public int getPinLength() {
		return pinLength;
	}

	public static final class PinDialogBuilder extends DialogModelBuilder {

		public StringCallback inputCallback;
		public PinChangeCallback cancelCallback;
		/**
		 * pinLength stays 0 unless setPinLength is called, attempts also starts at 0, and neither
		 * value is range-checked.
		 */
		public int pinLength;
		public int attempts = 0;

		public PinDialogBuilder setInputCallback(StringCallback callback) {
			this.inputCallback = callback;
			return this;
		}

		public PinDialogBuilder setCancelCallback(PinChangeCallback callback) {
			this.cancelCallback = callback;
			return this;
		}

		public PinDialogBuilder setAttempts(int attempts) {
			this.attempts = attempts;
			return this;
		}

		public PinDialogBuilder setPinLength(int pinLength) {
			this.pinLength = pinLength;
			return this;
		}

		/**
		 * Overridden to return PinDialogModel, so a chain of this builder's own setters ends in
		 * the specific model type.
		 */
		@Override
		public PinDialogModel build() {
			return new PinDialogModel(this);
		}

		public static StringCallback getInputCallback(PinDialogBuilder builder) {
			return builder.inputCallback;
		}
		public static int getPinLength(PinDialogBuilder builder) {
			return builder.pinLength;
		}
		public static int getAttempts(PinDialogBuilder builder) {
			return builder.attempts;
		}
		public static PinChangeCallback getCancelCallback(PinDialogBuilder builder) {
			return builder.cancelCallback;
		}
	}
}
