/*
 * Receives the loaded point list; PointSelectFragment implements it to fill its list.
 */
package de.norlalin.htd.android.lib.pauswahl.startapi

import de.norlalin.htd.android.lib.pauswahl.startapi.model.Point

interface PointsCallback {
    fun onPointsLoaded(pointList: List<Point>)
}
