/*
 * Shows a payment web page in a WebView and reacts to the URLs the page navigates to. The
 * overriding WebViewClient reads kundeId and orgName from confirm or cancel redirects and launches
 * a confirm or cancel network request. Completion pages report success or failure to the
 * ResultCallback and close the fragment. Network results arrive in onResult, which clears the
 * stored ID_TO_SEND; it then pops two fragments after a confirm, or passes a back press to the
 * system listener after a cancel. Arguments are read in onCreate, views are bound in onCreateView,
 * and the WebView is configured and loaded in onActivityCreated.
 */
package de.norlalin.htd.android.lib;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.network.DownloadCallback;
import de.norlalin.htd.android.lib.network.RequestLauncher;
import de.norlalin.htd.android.lib.network.data.NetworkRequest;
import de.norlalin.htd.android.lib.network.data.ProcessRequestFactory;
import de.norlalin.htd.android.lib.system.SystemListener;
import de.norlalin.htd.android.lib.util.CredentialStore;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.PdfWebViewClient;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.payment.logpay.ResultCallback;

import java.util.Set;

public class PaymentWebViewFragment extends BaseFragment implements DownloadCallback {

    private String title="";
    private String url="";
    /**
     * Set only from the "paymentMethod" argument; when present, it is logged as payment info after
     * a successful confirm.
     */
    private String paymentMethod="";
    private ProgressBar progressBar = null;
    private WebView webView = null;
    /**
     * Optional; it is given true on the success page and false on the fail page.
     */
    private ResultCallback<Boolean> resultCallback;
    private PdfWebViewClient webViewClient=null;


    /**
     * Returns "" when no ID_TO_SEND is stored; logBackPressed uses a non-blank value to send a
     * cancel instead of leaving.
     */
    private String getStoredId(){
        return AppPrefs.getPreferences().getString("ID_TO_SEND", "");
    }

    private void popFragment(){
        final FragmentActivity activity = getActivity();
        if(activity != null){
            // Any exception from popBackStack is ignored, so a completion redirect that cannot pop
            // leaves the screen open rather than crashing.
            try {
                activity.getSupportFragmentManager().popBackStack();
            } catch(Exception e){

            }
        }
    }

    private void clearStoredId(){
        AppPrefs.getPreferences().edit().remove("ID_TO_SEND").apply();
    }

    /**
     * Removes this fragment and the one beneath it from the back stack; used once a confirm has
     * succeeded.
     */
    private void popTwoFragments(){
        final FragmentActivity activity = getActivity();
        if(activity != null){
            activity.getSupportFragmentManager().popBackStack();
            activity.getSupportFragmentManager().popBackStack();
        }
    }

    public class ProgressChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView webView, int p) {
            // Forwards page load progress, 0 to 100, to the bar.
            updateProgress(p);
            super.onProgressChanged(webView, p);
        }
    }

    /**
     * Built by ProcessRequestFactory.cancelCustomer with this fragment as session, so the outcome
     * comes back in onResult.
     */
    private void sendRequest(final String confirmKey){
        final NetworkRequest.NetworkRequestBuilder requestBuilder = ProcessRequestFactory.cancelCustomer(this, confirmKey);
        final NetworkRequest networkRequest = requestBuilder.build();
        RequestLauncher.launch(networkRequest);
    }

    /**
     * Prefers "kundeId" over "kunde_id" and returns "" when neither is present; for example
     * ".../confirm?kundeId=42" gives "42".
     */
    private String getKundeId(String url){
        final Uri uri = Uri.parse(url);
        final Set<String> parameters = uri.getQueryParameterNames();
        String result = "";
        if(parameters.contains("kundeId")){
            result = uri.getQueryParameter("kundeId");
        } else if(parameters.contains("kunde_id")){
            result = uri.getQueryParameter("kunde_id");
        }
        return result;
    }

    private String getOrgName(String url){
        final Uri uri = Uri.parse(url);
        final Set<String> parameters = uri.getQueryParameterNames();
        String result = "";
        if(parameters.contains("orgName")){
            result = uri.getQueryParameter("orgName");
        } else if(parameters.contains("org_name")){
            result = uri.getQueryParameter("org_name");
        }
        // Lowercased only when StringUtils.isValid accepts it, so a missing parameter stays "";
        // for example orgName=ABC becomes "abc".
        if(StringUtils.isValid(result)){
            result = result.toLowerCase();
        }
        return result;
    }

    private String getPaymethodType(final String url){
        final Uri uri = Uri.parse(url);
        // Uri.getQueryParameter yields null when the URL has no paymethod_type.
        final String result = uri.getQueryParameter("paymethod_type");
        return result;
    }

    public void updateProgress(int progress) {
        progressBar.setProgress(progress);
        // Max is 100 from onCreateView, so the bar disappears once a page has fully loaded.
        // Nothing here makes it visible again.
        if (progress >= progressBar.getMax()) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogHelper.info("PaymentWebView", "onActivityCreated");

        webViewClient = new PdfWebViewClient();

        webView.setWebChromeClient(new ProgressChromeClient());
        webView.setWebViewClient(webViewClient);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDefaultTextEncodingName("");

        webView.setWebViewClient(new PdfWebViewClient() {

            // Returning true keeps the WebView from loading the URL and lets the app handle it. A
            // confirm is either a "/confirm?kundeId" URL or a PaymentMethodsProcess flow URL that
            // carries kunde_id.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // the payment page redirects to confirm or cancel URLs carrying the customer id
                if (url.contains("/confirm?kundeId")
                    || (url.contains("web.PaymentMethodsProcess.flow?")
                        && url.contains("kunde_id"))) {
                    final String kundeId = getKundeId(url);
                    final String orgName = getOrgName(url);
                    // The confirm response arrives in onResult, which then closes this fragment
                    // and the previous one.
                    sendConfirmRequest(kundeId, orgName);
                    return true;
                } else if (url.contains("/cancel?kundeId")) {
                    final String kundeId = getKundeId(url);
                    // On cancel, kundeId is passed as the confirm key of the cancel request.
                    sendRequest(kundeId);
                    return true;
                } else if (url.contains("/portals/web/mobile")
                        || url.contains("CCDPSuccess.html")
                        || url.contains("CCDPFail.html")) {
                    //success, zurück zur vorigen fragment
                    if (resultCallback != null) {
                        // The "/portals/web/mobile" URL reports nothing to the callback; only the
                        // CCDP pages carry success or failure.
                        if (url.contains("CCDPSuccess.html")) {
                            resultCallback.onResult(true);
                        } else if(url.contains("CCDPFail.html")){
                            resultCallback.onResult(false);
                        }
                    }
                    // isAdded skips the analytics call and the pop when the redirect arrives after
                    // the fragment was removed from its activity.
                    if (isAdded()) {
                        AnalyticsEvents.logAddPaymentInfo(getPaymethodType(url));
                        popFragment();
                    }
                    // false lets the WebView go on loading the completion page while the fragment
                    // is being popped.
                    return false;
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }
        });


        progressBar.setProgress(0);
        progressBar.setProgressDrawable(getResources()
                .getDrawable(R.drawable.progressbar_webview));
        // An empty url argument leaves the WebView blank.
        if(StringUtils.isValid(url)) {
            webView.loadUrl(url);
        }

        // getSystemCallbackA may return null; when a listener is present it is handed this
        // fragment here and reset again in onPause.
        final SystemListener systemListener = getSystemCallbackA();
        if(systemListener != null){
            systemListener.handleResult(this);
        }
    }

    @Override
    public void onAttach(Activity activiy) {
        super.onAttach(activiy);
        LogHelper.info("PaymentWebView","onAttach()");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Defaults to "" because newInstance leaves empty values out of the bundle.
            url = bundle.getString("url", "");
            if(bundle.containsKey("paymentMethod")){
                paymentMethod = bundle.getString("paymentMethod", "");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.frag_webview, container, false);
        progressBar = ((ProgressBar)view.findViewById(R.id.progressBar));
        progressBar.setMax(100);
        progressBar.setVisibility(View.VISIBLE);
        webView = ((WebView)view.findViewById(R.id.webView1));
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        final SystemListener systemListener = getSystemCallbackA();
        if(systemListener != null){
            systemListener.reset();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LogHelper.verbose("PaymentWebView", "onResume");
        setHeaderTitle(title);
    }

    @Override
    public void logBackPressed() {
        super.logBackPressed();
        // Back first steps through the WebView history and leaves only from the first page. If an
        // ID_TO_SEND is stored, a cancel request is sent and the fragment closes through onResult,
        // not through a direct back press.
        if (!webView.canGoBack()) {
            final SystemListener systemListener = getSystemCallbackA();
            if(systemListener != null){
                systemListener.reset();
            }
            final String clientId = getStoredId();
            if(!StringUtils.isBlank(clientId)) {
                sendRequest(clientId);
            } else {
                getActivity().onBackPressed();
            }

            return;
        }
        webView.goBack();
    }

    public static PaymentWebViewFragment createWithUrl(String url) {
        return newInstance(url, null);
    }

    /**
     * Null or empty values are left out of the bundle, so onCreate falls back to "" and an empty
     * url is never loaded.
     */
    public static PaymentWebViewFragment newInstance(String url, String paymentMethod) {
        Bundle bundle = new Bundle();
        if(!TextUtils.isEmpty(paymentMethod)) {
            bundle.putString("paymentMethod", paymentMethod);
        }
        if(!TextUtils.isEmpty(url)) {
            bundle.putString("url", url);
        }
        PaymentWebViewFragment frag = new PaymentWebViewFragment();
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public String getScreenName() {
        return "PaymentWebView";
    }

    @Override
    public void onResult(String processName) {
        String err;
        err = ProcessDataHandler.takeErrorText();
        // A non-empty error text means the process failed. An error dialog titled with it is
        // shown, and neither the stored id nor the back stack is touched.
        if(!TextUtils.isEmpty(err)){
            ErrorDialogModel.ErrorDialogBuilder builder = new ErrorDialogModel.ErrorDialogBuilder();

            ErrorDialogModel errorDialogModel = builder.setContext(getActivity())
                    .setSubMessage(processName)
                    .setTitle(err)
                    .build();

            ErrorDialogs.showError(errorDialogModel);
            return;
        }
        if(processName.equals("logpay.CancelCustomerProcess")
                || processName.equals("generic.ConfirmCustomerProcess")){
            // Both processes end the pending flow, so a later back press must no longer send a
            // cancel for the stored id.
            clearStoredId();
            final SystemListener systemListener = getSystemCallbackA();
            if("generic.ConfirmCustomerProcess".equals(processName)){
                if(!TextUtils.isEmpty(paymentMethod)) {
                    AnalyticsEvents.logAddPaymentInfo(paymentMethod);
                }
                // After a confirm, this fragment and the one that opened it are popped; after a
                // cancel, the system listener handles the back navigation.
                popTwoFragments();
            } else if(systemListener != null) {
                systemListener.onBackPressed();
            }
        }
    }

    public void setResultCallback(ResultCallback<Boolean> resultCallback) {
        this.resultCallback = resultCallback;
    }


    private void sendConfirmRequest(final String kundeId
            , final String orgName) {
        // String.valueOf turns a null value into "null", and htmlEncode escapes markup characters
        // inside the XML payload; for example orgName "a&b" becomes "a&amp;b".
        final String payload = "<kundeId>" + TextUtils.htmlEncode(String.valueOf(kundeId)) + "</kundeId>"
                + "<orgName>" + TextUtils.htmlEncode(String.valueOf(orgName)) + "</orgName>";
        final NetworkRequest.NetworkRequestBuilder requestBuilder = new NetworkRequest.NetworkRequestBuilder();
        requestBuilder.setSession(this);
        requestBuilder.setProcessName("generic.ConfirmCustomerProcess");
        requestBuilder.setPayload(payload);
        // The stored PIN is sent as the request's client id.
        String clientId = CredentialStore.getStoredPin();
        requestBuilder.setClientId(clientId);
        RequestLauncher.launch(requestBuilder.build());
    }
}
