package de.norlalin.htd.android.lib.ui.view.produktreadyview;

/**
 * Receives the position of a button or row tapped on the purchase views.
 */
public interface PositionListener {

    void onPositionSelected(int position);
}
