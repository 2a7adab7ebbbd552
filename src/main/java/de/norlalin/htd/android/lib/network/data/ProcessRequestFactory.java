/*
 * Creates preset NetworkRequestBuilders for named server processes. Each preset combines the
 * caller's callback with a fixed process name. Most presets also add an XML-style payload and use
 * CredentialStore.getStoredPin() as the client id. The factories return builders rather than
 * requests, so callers can still set a target, a method or flags before build(). Organisation ids
 * come from VerbundHolder.getVerbundId() at the moment of the call, not when the request is built.
 */
package de.norlalin.htd.android.lib.network.data;

import de.norlalin.htd.android.lib.network.DownloadCallback;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket2;
import de.norlalin.htd.android.lib.network.data.NetworkRequest.NetworkRequestBuilder;
import de.norlalin.htd.android.lib.util.CredentialStore;
import de.norlalin.htd.android.lib.util.VerbundHolder;

public final class ProcessRequestFactory {

    /**
     * The payload wraps the current VerbundHolder id in a selectedOrgId element. The next two
     * factories use the same payload shape and client id and differ only in process name.
     */
    public static NetworkRequestBuilder fetchCiboPaymentMethods(final DownloadCallback callback) {
        final String payload = "<selectedOrgId>" + VerbundHolder.getVerbundId() + "</selectedOrgId>";
        return new NetworkRequestBuilder()
                .setSession(callback)
                .setProcessName("cibo.FetchCiboPaymentMethodsProcess")
                .setPayload(payload)
                .setClientId(CredentialStore.getStoredPin());
    }

    public static NetworkRequestBuilder fetchFlexTicketPaymentMethods(final DownloadCallback callback) {
        final String payload = "<selectedOrgId>" + VerbundHolder.getVerbundId() + "</selectedOrgId>";
        return new NetworkRequestBuilder()
                .setSession(callback)
                .setProcessName("flexticket.FetchFlexTicketSubscriptionPaymentMethodsProcess")
                .setPayload(payload)
                .setClientId(CredentialStore.getStoredPin());
    }

    public static NetworkRequestBuilder fetchPaymentMethodsUnified(final DownloadCallback callback) {
        final String payload = "<selectedOrgId>" + VerbundHolder.getVerbundId() + "</selectedOrgId>";
        return new NetworkRequestBuilder()
                .setSession(callback)
                .setProcessName("web.FetchPaymentMethodsUnifiedProcess")
                .setPayload(payload)
                .setClientId(CredentialStore.getStoredPin());
    }

    /**
     * This factory uses an orgId element instead of selectedOrgId, sets no client id and enables
     * caching.
     */
    public static NetworkRequestBuilder fetchControlQuestion(final DownloadCallback callback) {
        final String payload = "<orgId>" + VerbundHolder.getVerbundId() + "</orgId>";
        return new NetworkRequestBuilder()
                .setSession(callback)
                .setProcessName("generic.FetchControlQuestionProcess")
                .setPayload(payload)
                .enableCache();
    }

    /**
     * This is the only factory without a payload. It sets a method name instead, enables caching
     * and leaves the client id null.
     */
    public static NetworkRequestBuilder listOrganisations(final DownloadCallback callback) {
        return new NetworkRequestBuilder()
                .setSession(callback)
                .setProcessName("generic.ListOrganisationProzess")
                .setMethod("listOrganisations")
                .enableCache();
    }

    public static NetworkRequestBuilder requestPriceInfo(final DownloadCallback callback, final int fhgCode) {

        // Only the second element of the pair from a new Ticket2 is used. It is inserted into the
        // payload verbatim, between the portal element and ts.
        final String trackingParams = new Ticket2().toTrackingParams().second;

        final StringBuilder b = new StringBuilder();

        b.append("<fbe>");
        b.append("<ausgabePortal><handyTicketPortal /></ausgabePortal>");
        b.append(trackingParams);
        b.append("<ts>70</ts>");
        // fhgCode is appended as a decimal number, so fhgCode 5 produces <u t="0"
        // fhgCode="5">1</u>.
        b.append("<users><u t=\"0\" fhgCode=\"");
        b.append(fhgCode);
        b.append("\">1</u></users>");
        b.append("<area>-1</area>");
        b.append("<time>-2</time>");
        b.append("</fbe>");

        return new NetworkRequestBuilder()
                .setSession(callback)
                .setProcessName("generic.PreisAuskunftProzess")
                .setPayload(b.toString())
                .setClientId(CredentialStore.getStoredPin());
    }

    /**
     * kundeId is appended as is. A null id becomes the text "null" inside the element, because
     * StringBuilder.append(String) writes "null" for null.
     */
    public static NetworkRequestBuilder cancelCustomer(final DownloadCallback callback, final String kundeId) {

        final StringBuilder b = new StringBuilder();

        b.append("<kundeId>");
        b.append(kundeId);
        b.append("</kundeId>");

        return new NetworkRequestBuilder()
                .setSession(callback)
                .setProcessName("logpay.CancelCustomerProcess")
                .setPayload(b.toString())
                .setClientId(CredentialStore.getStoredPin());
    }

}
