/*
 * Adds one coupon callback to the shared dialog model. build() passes the builder to the
 * constructor, which lets DialogModel copy the shared fields and then copies the callback.
 */
package de.norlalin.htd.android.lib.dialog.model.purchasecoupon;

import de.norlalin.htd.android.lib.callback.VoidCallback;
import de.norlalin.htd.android.lib.dialog.model.DialogModel;

public class PurchaseCouponDialogModel extends DialogModel {

	/**
	 * Public and not final, so it can be replaced after construction, and it is null if the
	 * builder's callback was never set.
	 */
	public VoidCallback couponCallback;

	public VoidCallback getCouponCallback() {
		return couponCallback;
	}

	public PurchaseCouponDialogModel(PurchaseCouponDialogBuilder builder) {
		super(builder);
		this.couponCallback = PurchaseCouponDialogBuilder.getCouponCallback(builder);
	}

	public static final class PurchaseCouponDialogBuilder extends DialogModelBuilder {
		public VoidCallback couponCallback;

		public static VoidCallback getCouponCallback(PurchaseCouponDialogBuilder builder) {
			return builder.couponCallback;
		}

		public PurchaseCouponDialogBuilder setCouponCallback(VoidCallback callback) {
			this.couponCallback = callback;
			return this;
		}

		@Override
		public PurchaseCouponDialogModel build() {
			return new PurchaseCouponDialogModel(this);
		}
	}
}
