/*
 * Hosts a WebView that loads url with JavaScript and DOM storage enabled, drives a progress bar
 * from page progress and shows title as header on each resume. onCreateView finds the views and
 * onActivityCreated then wires the clients and loads the page, so setUrl must be called before
 * that step. Links to http or https pages load in place, while PDF links and other schemes go to
 * an external app through ACTION_VIEW.
 */
package de.norlalin.htd.android.lib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.PdfWebViewClient;
import de.norlalin.htd.android.lib.util.StringUtils;

public class WebFragment extends BaseFragment {
	public String title = "";
	public String url = "";
	public ProgressBar progressBar = null;
	public WebView webView = null;
	public PdfWebViewClient webClient = null;

	/**
	 * Receives 0 to 100 from the chrome client; at the maximum of 100 set in onCreateView the bar
	 * is hidden, and it stays hidden until the view is created again.
	 */
	public void updateProgress(int progress) {
		progressBar.setProgress(progress);
		if (progress >= progressBar.getMax()) {
			progressBar.setVisibility(View.GONE);
		}
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LogHelper.info("WebView", "onActivityCreated");

		webClient = new PdfWebViewClient();
		webView.setWebChromeClient(new ProgressChromeClient());
		webView.setWebViewClient(webClient);

		webView.getSettings().setJavaScriptEnabled(true);

		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDefaultTextEncodingName("");

		// Returning false lets the WebView load ordinary web pages itself; true means the URL was
		// handed to another app or dropped. Any URL containing .pdf, even over https, is opened
		// with the application/pdf type, and when no app accepts the intent only PDFs get a toast
		// while other links are ignored silently.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean isPdf = url.contains(".pdf");
				if ((url.startsWith("http:") || url.startsWith("https:")) && !isPdf) {
					return false;
				} else {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try {
						if (isPdf) {
							i.setDataAndType(Uri.parse(url), "application/pdf");
						}
						startActivity(i);
						return true;
					} catch (ActivityNotFoundException e) {
						if (isPdf) {
							Toast.makeText(getActivity(), getText(R.string.err_kein_pdf_viewer), Toast.LENGTH_LONG)
									.show();
						}
						return true;
					}
				}
			}
		});

		progressBar.setProgress(0);
		progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_webview));

		// The page loads only here, so a URL set after this point is not loaded.
		if (StringUtils.isValid(url)) {
			webView.loadUrl(url);
		}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		LogHelper.info("WebView", "onAttach()");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		super.onCreateView(inflater, container, bundle);
		
		View view = inflater.inflate(R.layout.frag_webview, container, false);

		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		progressBar.setMax(100);
		progressBar.setVisibility (View.VISIBLE);
		webView = (WebView) view.findViewById(R.id.webView1);

		return view;
	}			

	@Override
	public void onResume() {
		super.onResume();
		LogHelper.verbose("WebView", "onResume");
		// Applied on every resume, so a later setTitle shows up the next time the fragment
		// resumes.
		setHeaderTitle(title);
	}

	/**
	 * Forwards each progress change to the outer fragment's updateProgress before the default
	 * handling.
	 */
	public class ProgressChromeClient extends WebChromeClient {

		public ProgressChromeClient() {
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			updateProgress(newProgress);
			super.onProgressChanged(view, newProgress);
		}
	}

	@Override
	public String getScreenName() {
		return "WebView";
	}
}
