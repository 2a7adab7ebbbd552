/*
 * A frame layout that shows a coupon dialog's icon, title, message and sub-message. onInflated
 * binds the four views from the inflated layout and tints the title and icon with the theme's
 * button color. The setters below write into those views, so they work only after onInflated has
 * run.
 */
package de.norlalin.htd.android.lib.dialog.view.coupon;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.config.ThemeStyler;
import de.norlalin.htd.android.lib.ui.view.base.InflatedFrameLayout;

public final class CouponDialogView extends InflatedFrameLayout {

	public ImageView iconView;
	public TextView titleView;

	public CouponDialogView(@NonNull Context context) {
		super(context);
	}

	@Override
	public void onInflated(View view, AttributeSet attrs) {
		iconView = view.findViewById(R.id.pcd_icon);

		titleView = view.findViewById(R.id.pcd_title);
		messageView = view.findViewById(R.id.pcd_message);
		subMessageView = view.findViewById(R.id.pcd_sub_message);

		// This must follow the lookups above, because setTint uses titleView and iconView.
		setTint(ThemeStyler.getButtonColor(view.getContext()));
	}

	public TextView messageView;
	public TextView subMessageView;

	@Override
	public int getLayoutId() {
		return R.layout.view_coupon_dialog;
	}

	public void setIcon(int iconRes) {
		iconView.setImageDrawable(getResources().getDrawable(iconRes));
	}

	/**
	 * Setting the message, or the sub-message below, also makes its view visible, so a view that
	 * is never set keeps the visibility it has in the layout.
	 */
	public void setMessage(CharSequence message) {
		messageView.setText(message);
		messageView.setVisibility(VISIBLE);
	}
	public void setSubMessage(String value) {
		subMessageView.setVisibility(VISIBLE);
		subMessageView.setText(value);
	}

	public void setTitle(CharSequence title) {
		titleView.setText(title);
	}

	public CouponDialogView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public CouponDialogView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public final void setTint(int color) {
		titleView.setTextColor(color);
		iconView.setColorFilter(color);
	}
}
