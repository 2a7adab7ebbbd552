/*
 * Declares a callback that receives the points a lookup produced.
 */
package de.norlalin.htd.android.lib.task;

import de.norlalin.htd.android.lib.dbobj.Point;

import java.util.Vector;

public interface PointsCallback {
    void onPointsLoaded(Vector<Point> points);
}
