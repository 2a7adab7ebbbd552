/*
 * Extends the shared dialog model with a preferences key, a filter callback, a drawable id and a
 * flag for the cancel button. InfoDialogBuilder collects these on top of the fields of
 * DialogModelBuilder. build() passes the builder to the model constructor, which lets DialogModel
 * copy the shared fields first and then reads the four extra ones through the builder's static
 * getters. The model's fields are final, so the values are fixed once build() returns.
 */
package de.norlalin.htd.android.lib.dialog.model.info;

import androidx.annotation.DrawableRes;

import de.norlalin.htd.android.lib.callback.FilterCallback;
import de.norlalin.htd.android.lib.dialog.model.DialogModel;

/**
 * Adds a prefs key, callback, image and cancel-button flag on top of the fields shared with DialogModel.
 */
public final class InfoDialogModel extends DialogModel {

	public FilterCallback getCallback() {
		return callback;
	}

	public final FilterCallback callback;

	public @DrawableRes
	int getImageRes() {
		return imageRes;
	}

	public final @DrawableRes
	int imageRes;

	public String getPrefsKey() {
		return prefsKey;
	}

	public final String prefsKey;

	public boolean isShowCancel() {
		return showCancel;
	}

	public final boolean showCancel;

	/**
	 * super(builder) must run first, as Java requires, and the extra fields are read from the same
	 * builder afterwards.
	 */
	public InfoDialogModel(InfoDialogBuilder builder) {
		super(builder);
		this.prefsKey = InfoDialogBuilder.getPrefsKey(builder);
		this.callback = InfoDialogBuilder.getCallback(builder);
		this.imageRes = InfoDialogBuilder.getImageRes(builder);
		this.showCancel = InfoDialogBuilder.isShowCancel(builder);
	}

	/**
	 * prefsKey and callback stay null unless they are set, and build() is overridden to return the
	 * narrower InfoDialogModel type.
	 */
	public static final class InfoDialogBuilder extends DialogModelBuilder {
		public String prefsKey;
		public FilterCallback callback;
		/**
		 * Stays 0 unless setImageRes is called.
		 */
		public @DrawableRes
		int imageRes;
		/**
		 * The dialog shows a cancel button unless setShowCancel(false) is called.
		 */
		public boolean showCancel =  true;

		public InfoDialogBuilder setImageRes(@DrawableRes int imageRes) {
			this.imageRes = imageRes;
			return this;
		}

		public InfoDialogBuilder setShowCancel(boolean showCancel) {
			this.showCancel = showCancel;
			return this;
		}

		public static String getPrefsKey(InfoDialogBuilder builder) {
			return builder.prefsKey;
		}

		public static FilterCallback getCallback(InfoDialogBuilder builder) {
			return builder.callback;
		}

		public static int getImageRes(InfoDialogBuilder builder) {
			return builder.imageRes;
		}

		public static boolean isShowCancel(InfoDialogBuilder builder) {
			return builder.showCancel;
		}

		public InfoDialogBuilder setPrefsKey(String prefsKey) {
			this.prefsKey = prefsKey;
			return this;
		}

		public InfoDialogBuilder setCallback(FilterCallback callback) {
			this.callback = callback;
			return this;
		}

		@Override
		public InfoDialogModel build() {
			return new InfoDialogModel(this);
		}
	}
}
