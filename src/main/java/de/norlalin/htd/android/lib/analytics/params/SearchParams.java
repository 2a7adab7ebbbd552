/*
 * Wraps a single search-term parameter. AnalyticsEvents copies its entries into NavigationParams
 * before logging.
 */
package de.norlalin.htd.android.lib.analytics.params;

public final class SearchParams extends Params {

    private SearchParams(SearchParamsBuilder builder) {
        super(builder.entries);
    }

    public static final class SearchParamsBuilder extends ParamsBuilder {

        /**
         * Adds the term under the key search_term.
         */
        public SearchParamsBuilder withSearchTerm(String searchTerm) {
            entries.add(new Param<>("search_term", searchTerm));
            return this;
        }

        public SearchParams build() {
            return new SearchParams(this);
        }
    }
}
