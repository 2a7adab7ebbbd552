/*
 * Keeps loaded point lists in memory per URL with the time they were stored, and returns them only
 * while they are under a day old.
 */
package de.norlalin.htd.android.lib.pauswahl.startapi

import de.norlalin.htd.android.lib.pauswahl.startapi.model.Point

object RouteCache {
    private val cache: HashMap<String, Pair<List<Point>, Long>> = HashMap()

    fun storePoints(url: String, points: List<Point>) {
        cache[url] = Pair(points, System.currentTimeMillis())
    }

    /**
     * Missing or stale entries give a new empty list and stay in the map; stored lists are cast to
     * ArrayList, so storePoints needs one.
     */
    fun getPoints(url: String): ArrayList<Point> {
        if (cache.containsKey(url)) {
            val cachedPair = cache[url]
            if (cachedPair != null) {
                val cacheTime = cachedPair.second
                val currentTime = System.currentTimeMillis()
                val ageInMillis = currentTime - cacheTime

                // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
                val maxCacheAgeMillis = (24 * 60 * 60 * 1000).toLong()
                if (ageInMillis < maxCacheAgeMillis) {
                    return cachedPair.first as ArrayList<Point>
                }
            }
        }
        return ArrayList()
    }
}
