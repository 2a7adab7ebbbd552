/*
 * Holds the parameter set that the manager and trackers accept with events and errors. Other
 * Params types are merged into it through the builder's add methods. After build, the manager can
 * still add a navigation_stack entry, because the entries set stays mutable. toString renders
 * every entry as one "key = value;" line for logging.
 */
package de.norlalin.htd.android.lib.analytics.params;

import java.util.Collection;
import java.util.Set;

import de.norlalin.htd.android.lib.analytics.util.AnalyticsUtils;

public final class NavigationParams extends Params {

    private NavigationParams(NavigationParamsBuilder builder) {
        super(builder.entries);
    }

    /**
     * Adds to the already built object's live set. The path is cut to its last 100 characters by
     * truncateValue.
     */
    public void setNavigationStack(String stack) {
        getEntries().add(new Param<>("navigation_stack", AnalyticsUtils.truncateValue(stack)));
    }

    @Override
    public String toString() {
        return format(getEntries());
    }

    /**
     * Follows the set's iteration order. For example, item_name Foo gives "item_name = Foo;\n",
     * and an empty set gives "".
     */
    private String format(Collection<Param> params) {
        StringBuilder stringBuilder = new StringBuilder();
        for (Param param : params) {
            stringBuilder.append(param.getKey()).append(" = ").append(param.getValue()).append(";\n");
        }

        return stringBuilder.toString();
    }

    public static final class NavigationParamsBuilder extends ParamsBuilder {

        public NavigationParamsBuilder withItemName(String itemName) {

            entries.add(new Param<>("item_name", itemName));
            return this;
        }

        public NavigationParamsBuilder withProcessName(String processName) {

            entries.add(new Param<>("process_name", processName));
            return this;
        }

        /**
         * The number is stored as a plain string value with no formatting.
         */
        public NavigationParamsBuilder withUserTelephoneNumber(String userTelephoneNumber) {

            entries.add(new Param<>("user_telephone_number", userTelephoneNumber));
            return this;
        }

        public NavigationParamsBuilder withItemCategory(String itemCategory) {

            entries.add(new Param<>("item_category", itemCategory));
            return this;
        }

        /**
         * addEntries, addAllEntries and addContentEntries all copy every Param of the given set
         * into this builder, and differ only in name.
         */
        public NavigationParamsBuilder addEntries(Set<Param> entries) {

            this.entries.addAll(entries);
            return this;
        }

        public NavigationParamsBuilder addAllEntries(Set<Param> entries) {

            this.entries.addAll(entries);
            return this;
        }

        public NavigationParamsBuilder addContentEntries(Set<Param> entries) {

            this.entries.addAll(entries);
            return this;
        }

        public NavigationParamsBuilder withPaymentMethod(String paymentMethod) {

            entries.add(new Param<>("payment_method", paymentMethod));
            return this;
        }

        /**
         * The built object shares the builder's set rather than a copy, so later builder calls
         * would change it too.
         */
        public NavigationParams build() {
            return new NavigationParams(this);
        }
    }
}
