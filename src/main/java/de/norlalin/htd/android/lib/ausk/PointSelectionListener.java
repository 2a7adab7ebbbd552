package de.norlalin.htd.android.lib.ausk;

import de.norlalin.htd.android.lib.dbobj.Point;

/**
 * Contains events for point selection
 *
 */
public interface PointSelectionListener {

    /**
     * Called when the given point should be used for further processing
     */
    void onPointSelected(Point point);

    /**
     * Pass the resolved, yet to be checked, point to the caller
     */
    void onPointUpdated(Point point);
}
