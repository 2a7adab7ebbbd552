/*
 * Builds one-line display strings for the start and destination points of a product parameter.
 * getStartText and getZielText return an empty string when the parameter or its point is missing,
 * and otherwise pass the point to formatPoint, which uses prefixSeparator to attach the stop name.
 */
package de.norlalin.htd.android.lib.ausk;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import de.norlalin.htd.android.lib.ausk.produktParameter.ProduktParameter;
import de.norlalin.htd.android.lib.dbobj.Point;

/**
 * Helferklasse für die Textdarstellung von Start und Ziel.
 */
public final class AddressText {

    public final ProduktParameter parameter;

    public AddressText(ProduktParameter parameter) {
        this.parameter = parameter;
    }

    public String getZielText() {
        if(parameter == null || parameter.getZiel() == null){
            return "";
        }

        return formatPoint(parameter.getZiel());
    }

    public String getStartText() {
        if(parameter == null || parameter.getStart() == null){
            return "";
        }

        return formatPoint(parameter.getStart());
    }

    /**
     * Prefers the combined Ort-Haltestelle text. Otherwise it joins Ort and Haltestelle: Ort "X"
     * with Haltestelle "Y" gives "X, Y", and with an empty Haltestelle it gives just "X". With no
     * Ort, a Haltestelle alone is not shown and the result is empty.
     */
    @NonNull
    public final String formatPoint(Point point) {
        String ortText = point.getOrtText();
        String firstHaltestelleText = point.getFirstHaltestelleText();
        String firstOrtHaltestelleText = point.getFirstOrtHaltestelleText();

        if (!TextUtils.isEmpty(firstOrtHaltestelleText)) {
            return firstOrtHaltestelleText;
        }

        if (!TextUtils.isEmpty(ortText)) {
            return ortText + prefixSeparator(firstHaltestelleText);
        }

        return "";
    }

    @NonNull
    public final String prefixSeparator(String firstHaltestelleText) {
        // The separator is added only when there is text to follow it, so an Ort never ends with a
        // trailing comma.
        return TextUtils.isEmpty(firstHaltestelleText) ? "" : ", " + firstHaltestelleText;
    }
}
