/*
 * Turns an entitlement state string into a finished dialog model. EntitlementTexts picks the
 * message and the positive and negative button labels for the state, and the constructor hands the
 * filled builder to DialogModel. The title is the same for every state, and an unknown state gives
 * an empty message with the platform OK and Cancel labels.
 */
package de.norlalin.htd.android.lib.dialog.model.entitlement;

import android.content.Context;

import androidx.annotation.StringRes;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dialog.model.DialogModel;
import de.norlalin.htd.android.lib.util.StringUtils;

public final class EntitlementDialogModel extends DialogModel {

	public EntitlementDialogModel(Context context, String state) {
		super(EntitlementTexts.buildModel(context, state));
	}

	/**
	 * Maps an entitlement state to the message and button texts of the dialog.
	 */
	public static final class EntitlementTexts {

		public static DialogModelBuilder buildModel(Context context, String state) {
			return new DialogModelBuilder()
					.setTitleRes(R.string.title_Informations)
					.setMessage(getMessage(context, state))
					.setPositiveRes(getPositiveButtonRes(state))
					.setNegativeRes(getNegativeButtonRes(state));
		}

		/**
		 * Both in-check states share one text, formatted with the company name. Any other state
		 * yields an empty string, and a null state throws NullPointerException, as any switch on a
		 * String does.
		 */
		public static String getMessage(Context context, String state) {
			switch (state) {
				case "REJECTED": return context.getString(R.string.ent_rejected);
				case "EXPIRED" : return context.getString(R.string.ent_expired);
				case "EXPIRING": return context.getString(R.string.ent_expiring);
				case "AWAITING": return context.getString(R.string.ent_not_valid_yet);
				case "INCHECK": return context.getString(R.string.ent_being_checked, StringUtils.getCompanyName());
				case "EXPIRINGANDINCHECK": return context.getString(R.string.ent_being_checked, StringUtils.getCompanyName());
				default: return "";
			}
		}

		/**
		 * Expiring states lead to ticket purchase and expired or rejected ones to a new upload,
		 * while a state such as "AWAITING" falls through to OK.
		 */
		@StringRes
		public static int getPositiveButtonRes(String state) {
			switch (state) {
				case "EXPIRING":
				case "EXPIRINGANDINCHECK": return R.string.btn_lbl_to_ticket_purchase;
				case "EXPIRED":
				case "REJECTED":
					return R.string.ent_upload_again;
				default: return android.R.string.ok;
			}
		}

		/**
		 * For example, "EXPIRINGANDINCHECK" gets delete as its negative button, while "EXPIRED"
		 * and "REJECTED" fall through to Cancel.
		 */
		@StringRes
		public static int getNegativeButtonRes(String state) {
			switch (state) {
				case "INCHECK":
				case "EXPIRINGANDINCHECK": return R.string.ent_delete;
				case "EXPIRING": return R.string.ent_upload_title;
				default: return android.R.string.cancel;
			}
		}
	}
}
