/*
 * Full-screen, non-cancelable dialog that loads a given URL in a JavaScript-enabled WebView and
 * reports the outcome to a ResultListener. onCreateView inflates the layout and stores the
 * progress bar and web view, and onActivityCreated then wires them up and starts loading, so it
 * depends on that order. A chrome client passes load progress to updateProgress. A WebViewClient
 * checks each finished page for the reserve confirm or error path, reports SUCCESS or FAIL, and
 * closes the dialog.
 */
package de.norlalin.htd.android.lib.cibo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.payment.logpay.Outcome;
import de.norlalin.htd.android.payment.logpay.ResultListener;

public class ThreeDsFragment extends DialogFragment {

	public final String url;
	public final ResultListener listener;
	public ProgressBar progressBar;
	public WebView webView;

	/**
	 * Used when the system recreates the dialog. Url and listener are gone then, so onCreate
	 * closes it.
	 */
	public ThreeDsFragment() {
		this(null, null);
	}

	public ThreeDsFragment(String url, ResultListener listener) {
		this.url = url;
		this.listener = listener;
		// Back presses and outside touches cannot close the dialog, so it ends only through the
		// dismiss calls in this class.
		this.setCancelable(false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (listener == null) {
			dismiss();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Uses webView and progressBar, which onCreateView must already have assigned.
		webView.setWebChromeClient(new ProgressChromeClient());
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Checked on each finished page. A URL containing the confirm path counts as
				// success and one with the error path as failure; other URLs are ignored. The
				// result text is always empty.
				if (url.contains("api/v1/orders/reserve/confirm") || url.contains("api/v1/orders/reserve/error")) {
					listener.onResult("", url.contains("api/v1/orders/reserve/confirm") ? Outcome.SUCCESS : Outcome.FAIL);
					try {
						// The dialog may already be detached when a page finishes, so dismissal is
						// skipped then, and any exception it throws is swallowed.
						if (ThreeDsFragment.this.isAdded()) {
							ThreeDsFragment.this.dismiss();
						}
					} catch (Exception e) {
						// ignore
					}
				}
			}
		});
		webView.getSettings().setJavaScriptEnabled(true);
		progressBar.setProgress(0);
		progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_webview));

		webView.loadUrl(this.url);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.frag_webview_3ds, container, false);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		webView = (WebView) view.findViewById(R.id.webView1);
		View btnClose = view.findViewById(R.id.btn_close);
		// Dismisses without calling the listener, so no outcome is reported for this path.
		btnClose.setOnClickListener(v -> {
			dismiss();
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
		layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
		getDialog().getWindow().setAttributes(layoutParams);
	}

	/**
	 * Updates the progress bar and hides it once loading is complete.
	 * 
	 * @param newProgress
	 *            The new progress value.
	 */
	public void updateProgress(int newProgress) {
		progressBar.setProgress(newProgress);
		// Hidden once progress reaches the bar's maximum, e.g. 100 of a default max of 100, and
		// nothing here shows it again for later loads.
		if (newProgress >= progressBar.getMax()) {
			progressBar.setVisibility(View.GONE);

		}
	}

	/**
	 * Event which notifies of a change to the progress status of loading a webpage.
	 */
	public class ProgressChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			updateProgress(newProgress);
			super.onProgressChanged(view, newProgress);
		}
	}
}
