/*
 * Shows a payment page in a full-screen, non-cancelable dialog WebView and reports the outcome to
 * a ResultListener. The page loads in onActivityCreated, and every navigation is checked. A URL
 * matching the PSP…html pattern ends the flow: its payId query parameter and an outcome go to the
 * listener, and the dialog closes. Page load progress drives the progress bar through
 * ProgressChromeClient and setProgress.
 */
package de.norlalin.htd.android.payment.logpay.ui;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.payment.logpay.Outcome;
import de.norlalin.htd.android.payment.logpay.ResultListener;

public class ThreeDsDialogFragment extends DialogFragment {

    /**
     * Used when the system recreates the dialog. Url and listener are gone then, so onCreate
     * closes it.
     */
    public ThreeDsDialogFragment() {
        this(null, null);
    }

    /**
     * The dialog cannot be cancelled, so only the close button or a matching result URL closes it.
     */
    public ThreeDsDialogFragment(String url, ResultListener listener) {

        this.url = url;
        this.listener = listener;

        setCancelable(false);
    }

    /**
     * Null only when the no-argument constructor was used.
     */
    public ResultListener listener;
    public String url;

    public ProgressBar progressBar;
    public WebView webView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a listener no result could be reported, so the dialog closes right away.
        if (listener == null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.frag_webview_3ds, container, false);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        webView = (WebView) rootView.findViewById(R.id.webView1);

        // The close button dismisses the dialog without calling the listener.
        rootView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        webView.setWebChromeClient(new ProgressChromeClient());

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                String newUrl = request.getUrl().toString();

                // Matches "PSP", then letters, then ".html" anywhere in the URL. For example,
                // ".../PSPSuccess.html?payId=42" gives SUCCESS with payId "42", while
                // ".../PSPError.html" gives FAIL.
                if (newUrl.matches("(.*)PSP[a-zA-Z]+([.]html)(.*)")) {

                    Uri uri = Uri.parse(newUrl);

                    // Null when the URL has no payId parameter; the listener receives it as is.
                    String payId = uri.getQueryParameter("payId");

                    Outcome outcome = Outcome.FAIL;

                    // Only a URL containing "PSPSuccess" counts as success; any other matching URL
                    // is FAIL.
                    if (newUrl.contains("PSPSuccess"))
                        outcome = Outcome.SUCCESS;

                    listener.onResult(payId, outcome);

                    // Dismisses only while the fragment is attached, and any exception from
                    // dismiss is swallowed.
                    try {
                        if (isAdded())
                            dismiss();

                    } catch (Exception exc) {
                        // a failed dismiss is ignored
                    }

                    // Returning true keeps the WebView from loading the result page, while false
                    // lets any other URL load normally.
                    return true;
                }

                return false;
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);

        // Starts the bar at 0 before the load begins.
        progressBar.setProgress(0);
        progressBar.setProgressDrawable(
                getResources().getDrawable(R.drawable.progressbar_webview));

        webView.loadUrl(url);
    }

    @Override
    public void onResume() {

        super.onResume();

        // Resizes the dialog window to match its parent on every resume.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes(params);
    }

    /**
     * Hides the bar once progress reaches its max; nothing in this class shows it again.
     */
    public void setProgress(int progress) {

        progressBar.setProgress(progress);

        if (progress >= progressBar.getMax()) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Passes WebView load progress to setProgress.
     */
    public class ProgressChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(final WebView view, final int newProgress) {

            setProgress(newProgress);

            super.onProgressChanged(view, newProgress);
        }
    }
}
