/*
 * Header bar inflated from R.layout.header, with a title area, a bottom strip and a logo image.
 * onInflated looks up these views and registers the header as the title's click handler; until it
 * runs, the view fields are null. applyBranding and loadLogo style and fill the views afterwards.
 * Title taps are forwarded to the HeaderClickListener set through setHeaderClickListener.
 */
package de.norlalin.htd.android.lib.ui.view.header;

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
import de.norlalin.htd.android.lib.util.LogoLoader;

public class HeaderView extends InflatedFrameLayout implements View.OnClickListener {

  public View titleView;
  public TextView titleText;
  public View bottomView;
  public ImageView logoView;
  /**
   * Null until setHeaderClickListener is called; while it is null, onClick returns without doing
   * anything.
   */
  public HeaderClickListener clickListener;

  public HeaderView(@NonNull Context context) {
    super(context);
  }

  public HeaderView(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
  }

  public HeaderView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  public void onInflated(View layout, @Nullable AttributeSet attrs) {
    // Only the title area gets this view as its click listener, so onClick handles no other ids.
    titleView = layout.findViewById(R.id.header_title);
    titleView.setOnClickListener(this);
    titleText = layout.findViewById(R.id.text_title);
    bottomView = layout.findViewById(R.id.header_bottom);
    logoView = layout.findViewById(R.id.region_Logo);
  }

  public void setBottomVisible(boolean visible) {
    bottomView.setVisibility(visible ? VISIBLE : GONE);
  }

  /**
   * Unlike the other setters, this one checks for null, so it can be called before onInflated has
   * filled titleText.
   */
  public void setTitleText(String titleText) {
    if (this.titleText != null) {
      this.titleText.setText(titleText);
    }
  }

  /**
   * Passing false leaves the visibility unchanged. hideBottomView or setBottomVisible(false) is
   * needed to hide the strip.
   */
  public void showBottomView(boolean visible) {
    if (visible) {
      bottomView.setVisibility(VISIBLE);
    }
  }

  public void hideBottomView() {
    bottomView.setVisibility(GONE);
  }

  public void applyBranding() {
    ThemeStyler.setButtonBackground(getContext(), titleView);
    ThemeStyler.setTextWhite(getContext(), titleText);
    ThemeStyler.setWhiteBackground(getContext(), bottomView);
  }

  public void loadLogo() {
    // A new LogoLoader is created on every call, so repeated calls each start their own
    // asynchronous load.
    LogoLoader logoLoader = new LogoLoader(getContext(), logoView);
    logoLoader.loadLogoAsync();
  }

  @Override
  public int getLayoutId() {
    return R.layout.header;
  }

  @Override
  public void onClick(View v) {
    if (clickListener == null) {
      return;
    }

    if (R.id.header_title == v.getId()) {
      // The title tap is always reported with the fixed argument 0.
      clickListener.onTitleClicked(0);
    }
  }

  public void setHeaderClickListener(HeaderClickListener callback) {
    this.clickListener = callback;
  }

}
