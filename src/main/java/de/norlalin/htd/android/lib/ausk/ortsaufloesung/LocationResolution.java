/*
 * Collects location-search settings from the app configuration into a LocationResolution through a
 * fluent builder. Each static factory first writes the static AuskunftManager usage and pv, then
 * fills the builder. builderAt reads the first VBA config item, and resolveFirst reads the first
 * HSM config item. resolveWithType starts from builderAt and then overrides fields according to
 * the from-behaviour table. build() passes the builder to the constructor, which copies every
 * field across. Each factory call overwrites the usage and pv that earlier calls set.
 */
package de.norlalin.htd.android.lib.ausk.ortsaufloesung;

import android.content.Context;

import de.norlalin.htd.android.lib.ConnectorRouter;
import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.hsm.AuskunftManager;
import de.norlalin.htd.android.lib.hsm.HsmConfig;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.AppContext;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.vba.VbaConfig;

import java.util.Vector;

/**
 * klasse für ortsauflösungsobjekte
 */
public final class LocationResolution {
    public String origin;
    public String district;
    public String code;
    public String place;
    public boolean fixedPoint;
    public boolean complete;
    public String label;
    /**
     * From the factories here, mode is either 4 or 6: modeFor's result, or 4 forced by
     * resolveWithType.
     */
    public int mode;
    public boolean expanded;
    public boolean reversed;
    /**
     * Starts as the builder's empty Vector, and none of the factories here add to it.
     */
    public Vector<Point> points;
    public boolean valid;
    public String text;
    /**
     * Taken from the caller in resolveAt and resolveWithType, and fixed at 1 by resolveFirst.
     */
    public int type;
    public boolean searchNearby;
    public boolean ignoreTime;
    public boolean onlyOrigin;

    /**
     * Shorthand for builderAt(...).build(), so it has the same AuskunftManager side effects and
     * point handling: a null or empty point is replaced by a fresh one.
     */
    public static LocationResolution resolveAt(String text, int type, Point point) {
        return builderAt(text, type, point).build();
    }

    /**
     * Starts from the VBA-based builder with no point, so builderAt always creates a fresh Point.
     * It then forces searchNearby on, expanded off, ignoreTime on and mode 4, and takes fixedPoint
     * and onlyOrigin from the behaviour flags. Example: flags 0x022 with functions bit 0x004 set
     * give fixedPoint from the first HSM item's flag8, onlyOrigin true and usage 1.
     */
    public static LocationResolution resolveWithType(Context context, String text, int type) {

        AppConfig appConfig = AppConfig.getInstance(context);
        // The ticket-type index of the current selection (lowest set bit of bits[0]) is used as a row
        // index into the from-behaviour table. The selection must not be empty, and the value must
        // lie within the table's rows.
        int ticketTypeIndex = AppPrefs.lowestSetBitIndex(ConnectorRouter.getSelection().bits[0]);

        // fixedPoint is cleared here, overriding the VBA bit8 value, so it stays false unless the
        // 0x002 branch below sets it.
        LocationResolution.LocationResolutionBuilder builder = LocationResolution.builderAt(text, type, null)
                .setSearchNearby(true)
                .setFixedPoint(false);
        // Column 0 applies while the builder is valid, a value builderAt took from the VBA item's
        // bit1.
        int fromBehaviourFlags = appConfig.getFromBehaviours()[ticketTypeIndex][0];
        // an invalid builder takes its flags from column 2 of the behaviour table
        if (!builder.getValid(builder))
            fromBehaviourFlags = appConfig.getFromBehaviours()[ticketTypeIndex][2];
        // Bit 0x002 of the behaviour flags and bit 0x004 of the app functions must both be set;
        // with either missing, fixedPoint stays false.
        if ((fromBehaviourFlags & 0x002) == 0x002 && (appConfig.getFunctions() & 0x004) == 0x004)
            builder.setFixedPoint(appConfig.getHstMonItems()[0].hasFlag8());
        if ((fromBehaviourFlags & 0x020) == 0x020) {
            builder.setOnlyOrigin(true);
            // This runs after builderAt has set usage 2, so it replaces that value with 1.
            AuskunftManager.setUsage(1);
        }
        // The point cannot be null here because builderAt got null and created one. Its type is
        // forced to 4 to match the mode set below, whatever builderAt derived.
        builder.getPoint(builder).setTyp(4);

        return builder
                .setExpanded(false)
                .setIgnoreTime(true)
                .setMode(4)
                .build();
    }

    /**
     * Reads only the first HSM config item, so that array must not be empty, and sets usage 2 and
     * pv from that item before building. No point is set, so the builder's point stays null, and
     * place, district and origin keep their empty-string defaults.
     */
    public static LocationResolution resolveFirst(Context context, String text) {
        HsmConfig hsmItem = AppConfig.getInstance(context).getHstMonItems()[0];
        AuskunftManager.setPv(hsmItem.getPv());
        AuskunftManager.setUsage(2);

        return new LocationResolution.LocationResolutionBuilder()
                .setValid(hsmItem.hasFlag1())
                .setType(1)
                .setLabel(hsmItem.getEf1())
                .setCode(hsmItem.getEf2())
                .setComplete(hsmItem.hasFlag2())
                .setFixedPoint(hsmItem.hasFlag8())
                .setReversed(hsmItem.hasFlag16())
                .setMode(modeFor(hsmItem.hasFlag16()))
                .setText(text).setIgnoreTime(true)
                .build();
    }

    /**
     * Maps the reversed flag to a mode, true giving 6 and false giving 4, so mode and reversed
     * stay in step in both config-based factories.
     */
    public static int modeFor(boolean reversed) {
        return reversed ? 6 : 4;
    }

    /**
     * Returns the builder unbuilt so callers can still override fields. It reads the first VBA
     * item, which must exist, and sets usage 2 and pv to that item's version. Bits 1, 2, 4, 8 and
     * 16 of the item become valid, complete, expanded, fixedPoint and reversed.
     */
    public static LocationResolution.LocationResolutionBuilder builderAt(String text, int type, Point point) {
        VbaConfig vbaItem = AppConfig.getInstance(AppContext.getApplication()).getVbaItems()[0];
        AuskunftManager.setUsage(2);
        AuskunftManager.setPv(vbaItem.getVersion());

        LocationResolution.LocationResolutionBuilder builder = new LocationResolutionBuilder()
                .setValid(
                        vbaItem.hasBit1()
                ).setType(type)
                .setLabel(vbaItem.getEf1())
                .setCode(vbaItem.getEf2())
                .setPlace(vbaItem.getRbHst())
                .setDistrict(vbaItem.getRbAdr())
                .setOrigin(vbaItem.getRbPoi())
                .setComplete(
                        vbaItem.hasBit2()
                ).setFixedPoint(vbaItem.hasBit8())
                .setExpanded(vbaItem.hasBit4())
                .setReversed(vbaItem.hasBit16())
                .setMode(modeFor(vbaItem.hasBit16()))
                .setText(text);
        // no usable point given: create one typed after the builder's settings
        if (point == null || point.isEmpty()) {
            Point newPoint = new Point();
            // Since mode came from modeFor(reversed) above, this yields 6 whenever reversed is set
            // and 4 otherwise. For example, reversed true with expanded false gives mode 6 and so
            // type 6.
            newPoint.setTyp(
                    (builder.isReversed(builder) && builder.isExpanded(builder))
                            ? 6 : builder.getMode(builder));
            return builder.setPoint(newPoint);
        } else
            return builder.setPoint(point);
    }

    public String getLabel() {
        return label;
    }

    public String getCode() {
        return code;
    }

    public String getDistrict() {
        return district;
    }

    public String getPlace() {
        return place;
    }

    public String getOrigin() {
        return origin;
    }

    public Vector<Point> getPoints() {
        return points;
    }

    public String getText() {
        return text;
    }

    public int getMode() {
        return mode;
    }

    public int getType() {
        return type;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isReversed() {
        return reversed;
    }

    public boolean isIgnoreTime() {
        return ignoreTime;
    }

    public boolean isOnlyOrigin() {
        return onlyOrigin;
    }

    public boolean isComplete() {
        return complete;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isSearchNearby() {
        return searchNearby;
    }

    public boolean isFixedPoint() {
        return fixedPoint;
    }

    /**
     * Copies each builder field. points refers to the builder's own Vector, so two builds from one
     * builder give results that share one list.
     */
    public LocationResolution(LocationResolutionBuilder builderArg) {
        type = LocationResolution.LocationResolutionBuilder.getType(builderArg);
        label = LocationResolution.LocationResolutionBuilder.getLabel(builderArg);
        code = LocationResolution.LocationResolutionBuilder.getCode(builderArg);
        place = LocationResolution.LocationResolutionBuilder.getPlace(builderArg);
        district = LocationResolution.LocationResolutionBuilder.getDistrict(builderArg);
        origin = LocationResolution.LocationResolutionBuilder.getOrigin(builderArg);
        valid = LocationResolution.LocationResolutionBuilder.getValid(builderArg);
        complete = LocationResolution.LocationResolutionBuilder.isComplete(builderArg);
        fixedPoint = LocationResolution.LocationResolutionBuilder.isFixedPoint(builderArg);
        expanded = LocationResolution.LocationResolutionBuilder.isExpanded(builderArg);
        reversed = LocationResolution.LocationResolutionBuilder.isReversed(builderArg);
        mode = LocationResolution.LocationResolutionBuilder.getMode(builderArg);
        LocationResolution.LocationResolutionBuilder.getPoint(builderArg);
        text = LocationResolution.LocationResolutionBuilder.getText(builderArg);
        points = LocationResolution.LocationResolutionBuilder.getPoints(builderArg);
        ignoreTime = LocationResolution.LocationResolutionBuilder.isIgnoreTime(builderArg);
        onlyOrigin = LocationResolution.LocationResolutionBuilder.isOnlyOrigin(builderArg);
        searchNearby = LocationResolution.LocationResolutionBuilder.isSearchNearby(builderArg);
    }

    /**
     * A bare new builder passes on these defaults: empty origin, district and place; fixedPoint
     * and valid true; an empty points Vector; null code, label and text; and mode and type 0.
     */
    public static final class LocationResolutionBuilder {
        public String origin = "";
        public String district = "";
        public String code;
        public String place = "";
        public Point point = null;
        public boolean fixedPoint = true;
        public boolean complete;
        public String label;
        public int mode;
        public boolean expanded = false;
        public boolean reversed = false;
        public String text;
        public Vector<Point> points = new Vector<>();
        public boolean valid = true;
        public int type;
        public boolean ignoreTime = false;
        public boolean onlyOrigin = false;
        public boolean searchNearby = false;

        /**
         * The getters are static and take the builder explicitly. The constructor reads every
         * field through them, and builderAt and resolveWithType call them through an instance,
         * which Java resolves statically.
         */
        public static boolean getValid(LocationResolutionBuilder builderArg) {
            return builderArg.valid;
        }

        public static boolean isComplete(LocationResolutionBuilder builderArg) {
            return builderArg.complete;
        }

        public static boolean isFixedPoint(LocationResolutionBuilder builderArg) {
            return builderArg.fixedPoint;
        }

        public static boolean isExpanded(LocationResolutionBuilder builderArg) {
            return builderArg.expanded;
        }

        public static boolean isReversed(LocationResolutionBuilder builderArg) {
            return builderArg.reversed;
        }

        public static boolean isIgnoreTime(LocationResolutionBuilder builderArg) {
            return builderArg.ignoreTime;
        }

        public static boolean isOnlyOrigin(LocationResolutionBuilder builderArg) {
            return builderArg.onlyOrigin;
        }

        public static boolean isSearchNearby(LocationResolutionBuilder builderArg) {
            return builderArg.searchNearby;
        }

        public static String getText(LocationResolutionBuilder builderArg) {
            return builderArg.text;
        }

        public static String getLabel(LocationResolutionBuilder builderArg) {
            return builderArg.label;
        }

        public static String getCode(LocationResolutionBuilder builderArg) {
            return builderArg.code;
        }

        public static String getPlace(LocationResolutionBuilder builderArg) {
            return builderArg.place;
        }

        public static String getDistrict(LocationResolutionBuilder builderArg) {
            return builderArg.district;
        }

        public static String getOrigin(LocationResolutionBuilder builderArg) {
            return builderArg.origin;
        }

        public static Vector<Point> getPoints(LocationResolutionBuilder builderArg) {
            return builderArg.points;
        }

        public static Point getPoint(LocationResolutionBuilder builderArg) {
            return builderArg.point;
        }

        public static int getMode(LocationResolutionBuilder builderArg) {
            return builderArg.mode;
        }

        public static int getType(LocationResolutionBuilder builderArg) {
            return builderArg.type;
        }

        /**
         * Each setter overwrites its field and returns this, so calls chain and a later call for
         * the same field wins; resolveWithType relies on this to override builderAt's values.
         */
        public LocationResolution.LocationResolutionBuilder setLabel(String arg) {
            label = arg;
            return this;
        }

        public LocationResolution.LocationResolutionBuilder setType(int arg) {
            type = arg;
            return this;
        }

        public LocationResolution.LocationResolutionBuilder setCode(String arg) {
            code = arg;
            return this;
        }

        public LocationResolution.LocationResolutionBuilder setDistrict(String arg) {
            district = arg;
            return this;
        }

        public LocationResolution.LocationResolutionBuilder setPlace(String arg) {
            place = arg;
            return this;
        }

        public LocationResolution.LocationResolutionBuilder setOrigin(String arg) {
            origin = arg;
            return this;
        }

        public LocationResolution.LocationResolutionBuilder setText(String arg) {
            text = arg;
            return this;
        }

        public LocationResolution.LocationResolutionBuilder setValid(boolean arg) {
            valid = arg;
            return this;
        }

        public LocationResolution.LocationResolutionBuilder setComplete(boolean arg) {
            complete = arg;
            return this;
        }

        public LocationResolution.LocationResolutionBuilder setExpanded(boolean arg) {
            expanded = arg;
            return this;
        }

        public LocationResolution.LocationResolutionBuilder setReversed(boolean arg) {
            reversed = arg;
            return this;
        }

        public LocationResolution.LocationResolutionBuilder setMode(int arg) {
            mode = arg;
            return this;
        }

        public LocationResolution.LocationResolutionBuilder setPoint(Point arg) {
            point = arg;
            return this;
        }

        public LocationResolution.LocationResolutionBuilder setOnlyOrigin(boolean arg) {
            onlyOrigin = arg;
            return this;
        }

        public LocationResolution.LocationResolutionBuilder setIgnoreTime(boolean arg) {
            ignoreTime = arg;
            return this;
        }

        public LocationResolution.LocationResolutionBuilder setSearchNearby(boolean arg) {
            searchNearby = arg;
            return this;
        }

        public LocationResolution.LocationResolutionBuilder setFixedPoint(boolean arg) {
            fixedPoint = arg;
            return this;
        }

        /**
         * Creates a new LocationResolution from the builder's current values on every call,
         * without resetting the builder.
         */
        public LocationResolution build() {
            return new LocationResolution(this);
        }
    }
}
