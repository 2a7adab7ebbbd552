/*
 * Gathers trip and purchase details as parameters, chained through the builder. The entries are
 * later copied into NavigationParams for a purchase event.
 */
package de.norlalin.htd.android.lib.analytics.params;

public final class TravelParams extends Params {

    private TravelParams(TravelParamsBuilder builder) {
        super(builder.entries);
    }

    public static final class TravelParamsBuilder extends ParamsBuilder {

        /**
         * Only this entry keeps a Double value. The others hold strings, and
         * AnalyticsUtils.parseDecimal can produce this Double from text such as "12,5".
         */
        public TravelParamsBuilder withValue(Double value) {
            entries.add(new Param<>("value", value));
            return this;
        }

        public TravelParamsBuilder withDestination(String destination) {
            entries.add(new Param<>("destination", destination));
            return this;
        }

        /**
         * Dates are stored as the given text with no parsing or format check.
         */
        public TravelParamsBuilder withEndDate(String endDate) {
            entries.add(new Param<>("end_date", endDate));
            return this;
        }

        public TravelParamsBuilder withOrigin(String origin) {
            entries.add(new Param<>("origin", origin));
            return this;
        }

        public TravelParamsBuilder withStartDate(String startDate) {
            entries.add(new Param<>("start_date", startDate));
            return this;
        }

        public TravelParamsBuilder withCurrency(String currency) {
            entries.add(new Param<>("currency", currency));
            return this;
        }

        /**
         * The boolean is stored as the string "true" or "false", not as a Boolean.
         */
        public TravelParamsBuilder withFavorite(boolean favorite) {

            entries.add(new Param<>("is_favorite", favorite ? "true" : "false"));
            return this;
        }

        public TravelParams build() {
            return new TravelParams(this);
        }
    }
}
