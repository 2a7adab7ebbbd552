/*
 * Gives one static entry point per user action and turns each into a named event or an error on
 * the shared AnalyticsManager. Each method builds NavigationParams, copying in entries from
 * another Params type where needed, because the manager only accepts NavigationParams.
 * AnalyticsManager.initialize must have run first, or getInstance returns null and each call
 * throws NullPointerException. A null or empty errorMessage means success.
 */
package de.norlalin.htd.android.lib.analytics.util;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import static de.norlalin.htd.android.lib.analytics.AnalyticsManager.getInstance;
import de.norlalin.htd.android.lib.analytics.params.ContentParams.ContentParamsBuilder;
import de.norlalin.htd.android.lib.analytics.params.NavigationParams.NavigationParamsBuilder;
import de.norlalin.htd.android.lib.analytics.params.Params;
import de.norlalin.htd.android.lib.analytics.params.SearchParams;
import de.norlalin.htd.android.lib.analytics.params.TravelParams;

public final class AnalyticsEvents {

    /**
     * Null searchParams gives an event with no search entries. With an errorMessage such as
     * "timeout", the same builder also gets process_name set to tag before onError.
     */
    public static void logSearchResults(String tag, String errorMessage, SearchParams searchParams) {
        NavigationParamsBuilder builder = new NavigationParamsBuilder();

        if (searchParams != null) {
            builder.addEntries(searchParams.getEntries());
        }

        if (TextUtils.isEmpty(errorMessage)) {
            getInstance().logEvent("view_search_results", builder.build());
        } else {
            getInstance().onError(errorMessage, builder.withProcessName(tag).build());
        }
    }

    /**
     * The telephone number goes into both branches. tag is only added as process_name on the error
     * path.
     */
    public static void logSignUp(String tag, String errorMessage, @NonNull String telephoneNumber) {
        if (TextUtils.isEmpty(errorMessage)) {
            getInstance().logEvent("sign_up", new NavigationParamsBuilder().withUserTelephoneNumber(telephoneNumber)
                    .build());
        } else {
            getInstance().onError(errorMessage, new NavigationParamsBuilder().withProcessName(tag)
                    .withUserTelephoneNumber(telephoneNumber)
                    .build());
        }
    }

    public static void logViewItem(String itemName) {
        getInstance().logEvent("view_item", new NavigationParamsBuilder().withItemName(itemName).build());
    }

   /**
    * Logs view_item_list with the category as item_category.
    */
   public static void logViewItemList(String itemCategory) {
        getInstance().logEvent("view_item_list", new NavigationParamsBuilder().withItemCategory(itemCategory).build());
    }

    /**
     * The success branch sends the copied travel entries as ecommerce_purchase. The error branch
     * builds fresh parameters holding only process_name.
     */
    public static void logPurchase(String tag, String errorMessage, TravelParams travelParams) {
        NavigationParamsBuilder builder = new NavigationParamsBuilder();
        if (travelParams != null) {
            builder.addAllEntries(travelParams.getEntries());
        }

        if (TextUtils.isEmpty(errorMessage)) {
            getInstance().logEvent("ecommerce_purchase", builder.build());
        } else {
            getInstance().onError(errorMessage, new NavigationParamsBuilder().withProcessName(tag).build());
        }
    }

    /**
     * Builds its parameters the same way as logSignUp but under the event name login.
     */
    public static void logLogin(String tag, String errorMessage, @NonNull String telephoneNumber) {
        if (TextUtils.isEmpty(errorMessage)) {
            getInstance().logEvent("login", new NavigationParamsBuilder().withUserTelephoneNumber(telephoneNumber)
                    .build());
        } else {
            getInstance().onError(errorMessage, new NavigationParamsBuilder().withProcessName(tag)
                    .withUserTelephoneNumber(telephoneNumber)
                    .build());
        }
    }

    public static void logAddPaymentInfo(String paymentMethod) {
        getInstance().logEvent("add_payment_info", new NavigationParamsBuilder().withPaymentMethod(paymentMethod).build());
    }

    /**
     * The content entries are built as ContentParams, item_id first and then content_type, and
     * copied into NavigationParams so that the manager can accept them.
     */
    public static void logSelectContent(String contentType, String itemId) {
        ContentParamsBuilder builder = new ContentParamsBuilder();
        Params contentParams = builder.withItemId(itemId).withContentType(contentType).build();
        getInstance().logEvent("select_content", new NavigationParamsBuilder().addContentEntries(contentParams.getEntries()).build());
    }
}
