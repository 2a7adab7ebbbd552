/*
 * Holds the context, title, message, sub-message and listener for an error dialog as final fields,
 * filled once from a mutable builder. Callers set the builder's fields through its chained setters
 * and then call build(), which passes the builder to the model constructor. The constructor copies
 * each value through the builder's static getters. Nothing is checked, so any field left unset
 * stays null in the model, and changes made to the builder after build() do not reach a model
 * already made.
 */
package de.norlalin.htd.android.lib.dialog.model.error;

import android.content.Context;

import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;

public final class ErrorDialogModel {

	public final Context context;
	public final String title;
	public final String message;
	public final String subMessage;
	public final DefaultDialogListener listener;

	public Context getContext() {
		return context;
	}

	public String getTitle() {
		return title;
	}

	public DefaultDialogListener getListener() {
		return listener;
	}

	public String getMessage() {
		return message;
	}

	public String getSubMessage() {
		return subMessage;
	}

	/**
	 * Reads the builder only at construction time and does not keep a reference to it.
	 */
	public ErrorDialogModel(ErrorDialogBuilder builder) {
		this.context = ErrorDialogBuilder.getContext(builder);
		this.subMessage = ErrorDialogBuilder.getSubMessage(builder);
		this.title = ErrorDialogBuilder.getTitle(builder);
		this.message = ErrorDialogBuilder.getMessage(builder);
		this.listener = ErrorDialogBuilder.getListener(builder);
	}

	/**
	 * The fields are public and can also be set directly, and each setter returns the builder so
	 * that calls can be chained.
	 */
	public static final class ErrorDialogBuilder {
		public Context context;
		public String message;
		public String subMessage;
		public String title;
		public DefaultDialogListener listener;

		public static Context getContext(ErrorDialogBuilder builder) {
			return builder.context;
		}

		public static String getTitle(ErrorDialogBuilder builder) {
			return builder.title;
		}

		public static String getSubMessage(ErrorDialogBuilder builder) {
			return builder.subMessage;
		}

		public static String getMessage(ErrorDialogBuilder builder) {
			return builder.message;
		}

		public static DefaultDialogListener getListener(ErrorDialogBuilder builder) {
			return builder.listener;
		}

		public ErrorDialogBuilder setContext(Context context) {
			this.context = context;
			return this;
		}

		public ErrorDialogBuilder setSubMessage(String subMessage) {
			this.subMessage = subMessage;
			return this;
		}

		public ErrorDialogBuilder setMessage(String message) {
			this.message = message;
			return this;
		}
		public ErrorDialogBuilder setTitle(String title) {
			this.title = title;
			return this;
		}

		public ErrorDialogBuilder setListener(DefaultDialogListener listener) {
			this.listener = listener;
			return this;
		}

		public ErrorDialogModel build() {
			return new ErrorDialogModel(this);
		}
	}
}
