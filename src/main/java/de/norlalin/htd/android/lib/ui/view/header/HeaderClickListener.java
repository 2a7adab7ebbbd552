package de.norlalin.htd.android.lib.ui.view.header;

/**
 * Receives clicks on the header title; HeaderView reports the title as index 0.
 */
public interface HeaderClickListener {
  void onTitleClicked(int index);
}
