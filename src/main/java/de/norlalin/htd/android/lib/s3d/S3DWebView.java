/*
 * A WebView that runs a page flow with JavaScript enabled and, once a page whose URL starts with
 * targetUrl begins loading, reads that page's HTML through a JavaScript bridge. It then extracts
 * the MD and PaRes input values with regular expressions and reports them to the
 * AuthorizationListener. The WebViewClient decides when to capture, JsBridge carries the HTML back
 * into Java, and parseAndNotify does the extraction. Progress, and errors outside targetUrl, go to
 * the same listener. The waiting flag is shared state: once set, onPageStarted ignores every later
 * page.
 */
package de.norlalin.htd.android.lib.s3d;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class S3DWebView extends WebView {

    /**
     * The injected javascript: URL calls window.<this name>.processHTML, so it must match the name
     * JsBridge is registered under.
     */
    private static String javascriptInterfaceName = "D3SJS";
    /**
     * Set when capture starts; while it is true, onPageStarted does nothing for any URL.
     */
    private boolean waiting = false;
    private boolean debugMode = false;
    /**
     * While empty, no page is captured and every load error reaches the listener.
     */
    private String targetUrl = "";

    private AuthorizationListener authorizationListener = null;
    private static final Pattern downFormPattern = Pattern.compile(".*?(<form[^<>]* name=\\\"downloadForm\\\"[^<>]*>).*?",
            Pattern.DOTALL);

    /**
     * Each field pattern needs a space before name="..." and puts the whole input tag in group 1.
     * For example, <input type="hidden" name="MD" value="abc"> yields that full tag, and
     * valuePattern then reduces it to abc.
     */
    private static final Pattern mdPattern = Pattern.compile(".*?(<input[^<>]* name=\\\"MD\\\"[^<>]*>).*?",
            Pattern.DOTALL);
    private static final Pattern paReqPattern = Pattern.compile(".*?(<input[^<>]* name=\\\"PaReq\\\"[^<>]*>).*?",
            Pattern.DOTALL);
    private static final Pattern termUrlPattern = Pattern.compile(".*?(<input[^<>]* name=\\\"TermUrl\\\"[^<>]*>).*?",
            Pattern.DOTALL);
    private static final Pattern paResPattern = Pattern.compile(".*?(<input[^<>]* name=\\\"PaRes\\\"[^<>]*>).*?",
            Pattern.DOTALL);

    /**
     * Takes the first value="..." after a space, non-greedily, so value="abc" gives abc even when
     * later attributes follow.
     */
    private static final Pattern valuePattern = Pattern.compile(".*? value=\\\"(.*?)\\\"", Pattern.DOTALL);
    private static final Pattern urlPattern = Pattern.compile(".*? action=\\\"(.*?)\\\"", Pattern.DOTALL);

    public S3DWebView(Context context) {
        super(context);
        initWebView();
    }

    public S3DWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebView();
    }

    public S3DWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWebView();
    }

    /**
     * privateBrowsing is not used; this behaves like the three-argument constructor.
     */
    public S3DWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
        super(context, attrs, defStyle);
        initWebView();
    }

    public void setAuthorizationListener(AuthorizationListener listener) {
        this.authorizationListener = listener;
    }

    public void setDebugMode(boolean mode) {
        debugMode = mode;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setBuiltInZoomControls(false);
        // Registered before any page loads, so the injected script can find window.D3SJS.
        addJavascriptInterface(new JsBridge(), javascriptInterfaceName);

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (!waiting) {
                    if (!TextUtils.isEmpty(targetUrl) && url.startsWith(targetUrl)) {
                        // Passes the innerHTML of the first html element, meaning the head and
                        // body markup without the html tag itself, to JsBridge.processHTML.
                        view.loadUrl(String.format("javascript:window.%s.processHTML(" +
                                "document.getElementsByTagName('html')[0].innerHTML);", javascriptInterfaceName));
                        //stop loading
                        waiting = true;
                        // waiting is already true at this point, so the onPageStarted call for
                        // this placeholder page is ignored rather than triggering another capture.
                        view.stopLoading();
                        view.loadData("<html><head></head><body>Bitte warten...</body></html>", "text/html", "UTF-8");
                    } else {
                        super.onPageStarted(view, url, favicon);
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Errors from URLs under targetUrl are not reported, since capture stops those
                // loads itself.
                if (TextUtils.isEmpty(targetUrl) || !failingUrl.startsWith(targetUrl)) {
                    if (authorizationListener != null) {
                        authorizationListener.onError(errorCode, description, failingUrl);
                    }
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                if (debugMode && isDebuggableApp(view.getContext())) {
                    handler.proceed();
                } else {
                    super.onReceivedSslError(view, handler, error);
                }
            }
        });

        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Forwards the 0 to 100 progress value unchanged.
                if (authorizationListener != null) {
                    authorizationListener.onProgress(progress);
                }
            }
        });

    }

    public static String getJavascriptInterfaceName() {
        return javascriptInterfaceName;
    }

    private static boolean isDebuggableApp(Context context) {
        // A null context counts as not debuggable.
        return context != null
                && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public class JsBridge {
        @JavascriptInterface
        public void processHTML(final String html) {
            // Runs on the WebView's JavaScript thread, not the main thread, so onAuthorized is
            // delivered on that thread.
            handleHtml(S3DWebView.this, html);
        }

    }

    private static void handleHtml(S3DWebView webView, String html) {
        webView.parseAndNotify(html);
    }

    // Extracts the MD and PaRes input values from the page and hands them to the listener.
    private void parseAndNotify(String html) {
        String MD = "";
        String PaRes = "";
        Matcher matcherMd = mdPattern.matcher(html);

        if (matcherMd.find()) {
            MD = matcherMd.group(1);
        }

        Matcher matcherPaRes = paResPattern.matcher(html);
        if (matcherPaRes.find()) {
            PaRes = matcherPaRes.group(1);
        }
        // If no MD input was found, MD stays "". If the tag was found but has no value attribute,
        // MD keeps the whole tag text.
        if (!TextUtils.isEmpty(MD)) {
            Matcher matcherMdValue = valuePattern.matcher(MD);
            if (matcherMdValue.find()) {
                MD = matcherMdValue.group(1);
            }
        }

        if (!TextUtils.isEmpty(PaRes)) {
            Matcher matcherPaResValue = valuePattern.matcher(PaRes);
            if (matcherPaResValue.find()) {
                PaRes = matcherPaResValue.group(1);
            }
        }

        // Called even when both values are empty; the listener has to check them itself.
        if (authorizationListener != null) {
            authorizationListener.onAuthorized(MD, PaRes, targetUrl);
        }
    }

}
