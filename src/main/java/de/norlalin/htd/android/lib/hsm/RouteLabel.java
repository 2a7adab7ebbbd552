/*
 * Immutable pair of display texts for the two ends of a route, filled through RouteLabelBuilder.
 * Each end shows its name, with ", town" appended when a town is set, and falls back to the
 * fallback text when the name is empty. Each end is cut to at most 43 characters, and describe
 * joins both ends into one line.
 */
package de.norlalin.htd.android.lib.hsm;

import android.text.TextUtils;

import androidx.annotation.NonNull;

/**
 * Builds a "from ... to ..." label from the names, towns and fallback texts of both ends.
 */
public final class RouteLabel {

    // Names and towns of both ends
    public final String fromName;
    public final String fromTown;
    public final String toName;
    public final String toTown;

    // Fallback fields
    public final String fromFallback;
    public final String toFallback;

    /**
     * Mutable holder whose setters return the builder for chaining. Fields left unset stay null,
     * which the label methods treat like empty strings.
     */
    public static final class RouteLabelBuilder {

        public String fromName;
        public String fromTown;
        public String toName;
        public String toTown;
        public String fromFallback;
        public String toFallback;

        public RouteLabelBuilder setToTown(String toTown) {
            this.toTown = toTown;
            return this;
        }

        public RouteLabelBuilder setFromTown(String fromTown) {
            this.fromTown = fromTown;
            return this;
        }

        public RouteLabelBuilder setToFallback(String toFallback) {
            this.toFallback = toFallback;
            return this;
        }

        public RouteLabelBuilder setFromFallback(String fromFallback) {
            this.fromFallback = fromFallback;
            return this;
        }

        public RouteLabelBuilder setToName(String toName) {
            this.toName = toName;
            return this;
        }

        public RouteLabelBuilder setFromName(String fromName) {
            this.fromName = fromName;
            return this;
        }

        /**
         * @return label pair representation for Departure and destination (from and to)
         */
        public RouteLabel build() {
            return new RouteLabel(this);
        }
    }

    public RouteLabel(RouteLabelBuilder builder) {
        fromName = builder.fromName;
        fromTown = builder.fromTown;
        toName = builder.toName;
        toTown = builder.toTown;
        fromFallback = builder.fromFallback;
        toFallback = builder.toFallback;
    }

    /**
     * Inputs of 43 or more characters are cut to their first 43, so a 50-character label keeps 43.
     * The input must not be null, which fromLabel and toLabel ensure.
     */
    @NonNull public final String truncate(String input) {
        return input.length() >= 43 ? input.substring(0, 43) : input;
    }

    @NonNull public final String fromTownSuffix() {
        return TextUtils.isEmpty(fromTown) ? "" : ", " + fromTown;
    }

    @NonNull public final String toTownSuffix() {
        return TextUtils.isEmpty(toTown) ? "" : ", " + toTown;
    }

    /**
     * The town is used only together with a name. For example, name Hbf and town Kiel give "Hbf,
     * Kiel", while an empty name ignores the town and uses the fallback or "".
     */
    public final String fromLabel() {
        return truncate(!TextUtils.isEmpty(fromName)
                ? fromName + fromTownSuffix()
                : !TextUtils.isEmpty(fromFallback) ? fromFallback : "");
    }

    public final String toLabel() {
        return truncate(!TextUtils.isEmpty(toName)
                ? toName + toTownSuffix()
                : !TextUtils.isEmpty(toFallback) ? toFallback : "");
    }

    /**
     * Always yields both angle-bracket slots; an end with neither name nor fallback appears as
     * "<>".
     */
    public String describe() {
        return String.format("from <%1$s> to <%2$s>", fromLabel(), toLabel());
    }
}
