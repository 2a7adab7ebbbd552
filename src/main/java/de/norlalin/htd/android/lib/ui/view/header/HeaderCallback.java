/*
 * Set of five callbacks for retry, title change, back, menu and settings events.
 */
package de.norlalin.htd.android.lib.ui.view.header;

public interface HeaderCallback {
  public void onRetry();

  public void onTitleChanged(String title);

  public void onBackClicked();

  public void onMenuClicked();

  public void onSettingsClicked();
}
