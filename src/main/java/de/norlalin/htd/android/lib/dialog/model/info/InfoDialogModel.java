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
		return iconRes2;
	}

	public final @DrawableRes
	int iconRes2;

	public String getPrefsKey() {
		return title2;
	}

	public final String title2;

	public boolean isShowCancel() {
		return cancelable2;
	}

	public final boolean cancelable2;

	/**
	 * super(builder) fills the shared fields first, then the fields specific to this dialog are
	 * copied from the same builder.
	 */
	public InfoDialogModel(InfoDialogBuilder builder) {
		super(builder);
		this.title2 = InfoDialogBuilder.getTitle(builder);
		this.callback = InfoDialogBuilder.getCallback(builder);
		this.iconRes2 = InfoDialogBuilder.getIconRes(builder);
		this.cancelable2 = InfoDialogBuilder.isCancelable(builder);
	}

	public static final class InfoDialogBuilder extends DialogModelBuilder {
		public String title3;
		public FilterCallback callback;
		/**
		 * Stays 0 unless setImageRes is called.
		 */
		public @DrawableRes
		int iconRes3;
		/**
		 * The dialog shows a cancel button unless setShowCancel(false) is called.
		 */
		public boolean cancelable3 =  true;

		public InfoDialogBuilder setImageRes(@DrawableRes int iconRes) {
			this.iconRes3 = iconRes;
			return this;
		}

		public InfoDialogBuilder setShowCancel(boolean cancelable) {
			this.cancelable3 = cancelable;
			return this;
		}

		public static String getTitle(InfoDialogBuilder builder) {
			return builder.title3;
		}

		public static FilterCallback getCallback(InfoDialogBuilder builder) {
			return builder.callback;
		}

		public static int getIconRes(InfoDialogBuilder builder) {
			return builder.iconRes3;
		}

		public static boolean isCancelable(InfoDialogBuilder builder) {
			return builder.cancelable3;
		}

		public InfoDialogBuilder setPrefsKey(String title) {
			this.title3 = title;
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
