/*
 * Maps a resolvePointResponse of repeated inline point elements and turns each one into a Point.
 * getPointList walks the list in order. mapPointWithPointInfo fills a Point.PointBuilder with the
 * type, id, the pv from AuskunftManager, a usage value and the gps location, and mapFieldsByTyp
 * decides which Point setters receive field1, field2 and referenceId.
 */
package de.norlalin.htd.android.lib.xml.resolvepoint;

import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.hsm.AuskunftManager;
import de.norlalin.htd.android.lib.xml.XmlObject;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "resolvePointResponse", strict = false)
public class ResolvePointResponse extends XmlObject {

    @ElementList(name = "point", entry = "point", inline = true, required = false)
    public List<PointInfo> pointInfoList;

    public ResolvePointResponse() {
    }

    public List<PointInfo> getPointInfoList() {

        return pointInfoList;
    }

    /**
     * Always returns a new list, empty when there are no points, so callers never get null; isFrom
     * applies to every point.
     */
    public List<Point> getPointList(boolean isFrom) {

        List<Point> result = new ArrayList<>();
        if (pointInfoList != null && !pointInfoList.isEmpty()) {
            for (PointInfo pointInfo : pointInfoList) {
                result.add(mapPointWithPointInfo(pointInfo, isFrom));
            }
        }
        return result;
    }

    private Point mapPointWithPointInfo(PointInfo pointInfo, boolean isFrom) {

        // Passed on to mapFieldsByTyp as an int. A point without a type attribute gets type 0
        // and skips mapFieldsByTyp.
        Integer type = pointInfo.getType();

        // The builder is changed in place by each setter, and mapFieldsByTyp returns that same
        // builder, so the chained call below needs no assignment; isFrom gives usage 1, otherwise
        // 2.
        Point.PointBuilder builder = new Point.PointBuilder()
                .setTyp2(type != null ? type : 0);

        (type != null ? mapFieldsByTyp(type, pointInfo, builder) : builder)
                .setNr2(pointInfo.getId())
                .setPv(AuskunftManager.getPv())
                .setUsage2(isFrom ? 1 : 2);

        // A point without a loc element gets no location.
        ResolvePointLocation location = pointInfo.getLocation();
        if (location != null) {
            builder.setLocation2(location.getGps());
        }

        return builder.build();
    }

    /**
     * Example: type 4 with field1 A, field2 B and referenceId 7 sets ortText to A and one-element
     * arrays [B] and [7] for the stop text and id. Any other type, such as 3 or 0, adds no fields.
     */
    private Point.PointBuilder mapFieldsByTyp(int type, PointInfo pointInfo, Point.PointBuilder builder) {

        switch (type) {
            case 2:

                builder.setOrtText2(pointInfo.getField1())
                        .setPoiText2(pointInfo.getField2())
                        .setPoiId2(pointInfo.getReferenceId());
                break;

            case 1:

                builder.setOrtText2(pointInfo.getField1())
                        .setStrasseHausnummerText2(pointInfo.getField2())
                        .setStrasseHausnummerId2(pointInfo.getReferenceId());
                break;

            case 4:

                builder.setOrtText2(pointInfo.getField1())
                        .setHaltestelleText2(new String[]{pointInfo.getField2()})
                        .setHaltestelleId2(new String[]{pointInfo.getReferenceId()});
                break;

            // Only field1 and referenceId are used for type 5; field2 is ignored.
            case 5:

                builder.setOrtText2(pointInfo.getField1())
                        .setOrtHaltestelleId2(new String[]{pointInfo.getReferenceId()});
                break;

            default:
                break;
        }

        return builder;
    }

    public static final class Builder {

        public List<PointInfo> pointInfoList;

        public Builder() {
        }
    }

    public ResolvePointResponse(Builder builder) {

        pointInfoList = builder.pointInfoList;
    }
}
