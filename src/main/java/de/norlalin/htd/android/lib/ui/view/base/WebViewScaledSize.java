/*
 * Frame holding a WebView set up with JavaScript, default caching, no scroll bars and
 * single-column layout. Its client forwards page completion to the PageFinishedListener and lets
 * the PathListener claim URLs. onPathSelected decides whether a URL is claimed, and a claimed URL
 * goes to onPathChanged instead of being loaded. Both listeners are read when events fire, so they
 * can be set any time after construction.
 */
package de.norlalin.htd.android.lib.ui.view.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ui.listener.PathListener;

public class WebViewScaledSize extends InflatedFrameLayout {

    public PageFinishedListener webClient;
    public PathListener overrideUrlListener;
    public WebView webView;

    public WebViewScaledSize(@NonNull Context context) {
        super(context);
    }

    public WebViewScaledSize(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public WebViewScaledSize(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onInflated(View inflated, AttributeSet attrs) {
        webView = (WebView) inflated.findViewById(R.id.web_view);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                if (webClient != null) {
                    webClient.onPageFinished();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from navigating. Returning false, including
                // when no listener is set, lets it load the URL itself.
                if (overrideUrlListener != null && overrideUrlListener.onPathSelected(url)) {
                    overrideUrlListener.onPathChanged(url);
                    return true;
                }

                return false;
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_web_scale_size;
    }

    public void loadScaledUrl(String ticketInfoUrl) {
        // The URL is passed straight to the WebView, and the layout settings from onInflated apply
        // to it.
        webView.loadUrl(ticketInfoUrl);
    }

    public void setWebClient(PageFinishedListener webClient) {
        this.webClient = webClient;
    }

    public void setOverrideUrlListener(PathListener overrideUrlLoadListener) {
        this.overrideUrlListener = overrideUrlLoadListener;
    }

    public interface PageFinishedListener {
        void onPageFinished();
    }
}
