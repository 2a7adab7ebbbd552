/*
 * Shows one disruption message in a WebView, loading its URL when valid and otherwise its inline
 * HTML. onCreateView finds the progress bar and the WebView, and onActivityCreated wires the
 * clients and starts the load. ProgressChromeClient passes load progress to setProgressValue,
 * which hides the bar once it is full. url and html are saved in onSaveInstanceState so a
 * recreated fragment can load the same content.
 */
package de.norlalin.htd.android.lib;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import de.norlalin.htd.android.lib.ausk.AuskunftMessage;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.PdfWebViewClient;
import de.norlalin.htd.android.lib.util.StringUtils;

public class DisruptionWebFragment extends BaseFragment {
	public String title = "Störungsmeldung";
	public String url = null;
	public String html = null;

	public ProgressBar progressBar = null;
	public WebView webView = null;
	public PdfWebViewClient client = null;

	@Override
	public String getScreenName() {
		return "StoerungsMeldungenWebView";
	}

	/**
	 * The framework recreates fragments with this no-argument constructor, which leaves url and
	 * html null until they are restored from saved state.
	 */
	public DisruptionWebFragment() {
	}

	/**
	 * url and html are set here from the message, or restored from the saved state.
	 * onActivityCreated loads the url when valid, else the html.
	 */
	@Deprecated
	public DisruptionWebFragment(final AuskunftMessage stoermeldung) {
		url = stoermeldung.getUrl();
		html = stoermeldung.getHtml();
	}

	/**
	 * sets the progress value of the progress bar. hide progress bar if 100%
	 */
	public void setProgressValue(int nv) {
		progressBar.setProgress(nv);
		// With the maximum of 100 set in onCreateView, a progress report of 100 hides the bar;
		// lower values only move it.
		if (nv >= progressBar.getMax()) {
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * sets the navigation title
	 */
	public void setTitle(String string) {
		this.title = string;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LogHelper.info("StoerungsMeldungenWebView", "onActivityCreated");

		// Restoring here replaces the constructor values, which a recreated fragment would not
		// have.
		if (savedInstanceState != null) {
			url = savedInstanceState.getString("url");
			html = savedInstanceState.getString("html");
		}

		client = new PdfWebViewClient();
		webView.setWebChromeClient(new ProgressChromeClient());
		webView.setWebViewClient(client);

		webView.getSettings().setJavaScriptEnabled(true);

		progressBar.setProgress(0);
		progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_webview));

		if (StringUtils.isValid(url)) {
			webView.loadUrl(url);
		} else {
			// Reached whenever url is not valid, including a message that carries only HTML. No
			// base URL is supplied.
			webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("url", url);
		outState.putString("html", html);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		LogHelper.info("StoerungsMeldungenWebView", "onAttach()");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Inflate the layout container.
		View v = inflater.inflate(R.layout.frag_webview, container, false);

		progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
		progressBar.setMax(100);
		progressBar.setVisibility(View.VISIBLE);
		webView = (WebView) v.findViewById(R.id.webView1);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		LogHelper.verbose("StoerungsMeldungenWebView", "onResume");

		// A title set through setTitle before navigation appears in the header on every resume.
		setHeaderTitle(title);
	}

	/**
	 * Internal class to track the loading progress
	 */
	public class ProgressChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int progress) {
			// Forwards to the enclosing fragment, so the bar is updated before the default client
			// handling runs.
			setProgressValue(progress);
			super.onProgressChanged(view, progress);
		}

	}

}
