/*
 * Collects content-type and item-id parameters in insertion order, and build hands the builder's
 * own set to the new object.
 */
package de.norlalin.htd.android.lib.analytics.params;

public final class ContentParams extends Params {
    private ContentParams(ContentParamsBuilder builder){
        super(builder.entries);
    }

    public static final class ContentParamsBuilder extends ParamsBuilder {

        /**
         * Each with-call adds one Param under a fixed key and returns the builder, so calls can be
         * chained.
         */
        public ContentParamsBuilder withContentType(String contentType) {
            entries.add(new Param<>("content_type", contentType));
            return this;
        }

        public ContentParamsBuilder withItemId(String itemId) {
            entries.add(new Param<>("item_id", itemId));
            return this;
        }

        public ContentParams build() {
            return new ContentParams(this);
        }
    }
}
