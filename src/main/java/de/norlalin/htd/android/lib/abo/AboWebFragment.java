/*
 * Hosts a WebView that loads a configured web page with a bearer token and device headers, and
 * connects that page's downloads, file picking, external links and back navigation to the Android
 * host. The factories put url, token and optionally title into the arguments; onCreate reads them,
 * onCreateView binds the progress bar and WebView, and onActivityCreated wires the clients and
 * starts the load. If no token came in, TokenFetchTask runs and reports back through onSuccess or
 * onError, which switch to the UI thread before touching the dialog or WebView. The token field is
 * shared by the first load, the fetch callback and the 401 refresh path, and all three load
 * through loadUrlWithAuthHeader.
 */
package de.norlalin.htd.android.lib.abo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.api.oauth.Token;
import de.norlalin.htd.android.lib.api.oauth.TokenManager;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.ProgressDialogs;
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.kvp.KvpRegion;
import de.norlalin.htd.android.lib.system.SystemListener;
import de.norlalin.htd.android.lib.util.DeviceInfo;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.payment.logpay.LogPayManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;

import retrofit2.Response;

public class AboWebFragment extends BaseFragment implements AboResultListener {

	/**
	 * Used with String.matches, so the whole URL must fit one alternative: an order status page, a
	 * profile success page, or a contract change-product, terminate or loss success page. For
	 * example, a URL ending in /contract/terminate/success?x=1 matches. A match sets backBlocked.
	 */
	private static String SUCCESS_URL_PATTERN = "(.*order.*/status.*)|(.*profile/success.*)|(.*contract/((change-product)|(terminate)|(loss))/success.*)";
	private String url;
	private String token;
	private String title = "";
	/**
	 * Pending callback from onShowFileChooser; it is answered in onActivityResult for request code
	 * 432 and then cleared, and a new chooser first answers an older one with null.
	 */
	private ValueCallback filePathCallback;
	/**
	 * Answered in onActivityResult for request code 431 with a single Uri, or null when no data or
	 * no RESULT_OK came back.
	 */
	private ValueCallback fileUploadCallback;

	private ProgressBar progressBar = null;
	private WebView webView = null;
	/**
	 * Created in fetchToken and dismissed by onSuccess or onError, so those callbacks rely on
	 * fetchToken having run first.
	 */
	private Dialog loadingDialog;
	/**
	 * Time in milliseconds of the last successful 401 token refresh; starting at 0 lets the first
	 * 401 pass the 60-second check.
	 */
	private long lastTokenRefresh = 0;
	/**
	 * True while the last URL routed through AboWebViewClient matches SUCCESS_URL_PATTERN; then
	 * the key listener lets the back key reach the host instead of going back in WebView history.
	 */
	private boolean backBlocked = false;

	/**
	 * Builds the fragment from the organisation's subscriptions link. The stored access token is
	 * added unless isSecondaryKvp(57) holds and the LogPay session is valid at the same time; in
	 * that case token stays null and onActivityCreated fetches one through TokenFetchTask.
	 */
	public static AboWebFragment newInstance() {
		String url = ProcessDataHandler.getOrganisationFeatures().getPaymentConfig().getSubscriptionsLink();
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		if (!KvpRegion.isSecondaryKvp(57) || !LogPayManager.getInstance().isSessionValid()) {
			bundle.putString("token", AppPrefs.getStoredToken().getAccessToken());
		}
		AboWebFragment aboWebFragment = new AboWebFragment();
		aboWebFragment.setArguments(bundle);
		return aboWebFragment;
	}

	/**
	 * Shows a working dialog, then runs TokenFetchTask with this fragment as listener; the result
	 * arrives on the task's background thread in onSuccess or onError.
	 */
	private void fetchToken() {
		loadingDialog = ProgressDialogs.createWorkingDialog(getContext());
		TokenFetchTask task = new TokenFetchTask(this);
		task.execute();
	}

	@Override
	public void onSuccess(TokenResponse response) {
		// Assigned before the isAdded check, so the token is kept even when the fragment is
		// detached; the load itself waits for the UI thread because WebView calls must run there.
		token = response.getToken();
		if (isAdded() && getActivity() != null) {
			getActivity().runOnUiThread(() -> {
				loadingDialog.dismiss();
				// A reply parsed without a token key gives null here, so the dialog is dismissed
				// and nothing loads.
				if (StringUtils.isValid(url) && token != null) {
					loadUrlWithAuthHeader(webView, url);
				}
			});
		}
	}

	@Override
	public void onError(String errorMessage) {
		// After the error dialog is dismissed, the host's SystemListener, when present, handles it
		// as a back press.
		if (isAdded() && getActivity() != null) {
			getActivity().runOnUiThread(() -> {
				loadingDialog.dismiss();
				ErrorDialogs.showError(new ErrorDialogModel.ErrorDialogBuilder()
						.setContext(getActivity()).setSubMessage("AboToken")
						.setTitle(errorMessage)
						.setMessage(getString(R.string.err_msg_please_try_later))
						.setListener(new DefaultDialogListener() {
							@Override
							public void onDismiss() {
								SystemListener systemListener = getSystemCallbackA();
								if (systemListener != null) {
									systemListener.onBackPressed();
								}
							}
						}).build());
			});
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LogHelper.info("AboWebView", "onActivityCreated");

		// Clients, download listener and settings are all set before the load at the end of this
		// method, so the first page already has JavaScript, progress updates and the custom error
		// and routing handling.
		webView.setWebChromeClient(new AboChromeClient());
		webView.setWebViewClient(new AboWebViewClient());
		webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, size) -> {
			// Without write permission only the permission request is made; this download is not
			// started.
			if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
			} else {
				// A data: URL carries the file inline as base64, which DownloadManager cannot
				// fetch, so it is decoded and written directly.
				if (url.startsWith("data:")) {
					AboWebFragment.this.saveDataUrlAsPdf(url);
				} else {
					DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
					request.setMimeType(mimetype);
					// The WebView's cookies and user agent are copied so the download request is
					// sent with the same session as the page.
					String cookie = CookieManager.getInstance().getCookie(url);
					request.addRequestHeader("cookie", cookie);
					request.addRequestHeader("User-Agent", userAgent);
					request.setDescription(getString(R.string.msg_downloading_file));
					// guessFileName prefers the Content-Disposition name, then the URL and MIME
					// type; the same name serves as notification title and as the file name in
					// Downloads.
					String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
					request.setTitle(filename);
					request.allowScanningByMediaScanner();
					request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
					request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
					DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
					dm.enqueue(request);
					Toast.makeText(getContext(), getString(R.string.msg_downloading_file), Toast.LENGTH_LONG).show();
				}
			}
		});
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setDefaultTextEncodingName("");
		// Lets pages in this WebView set and send cookies for hosts other than the top-level page.
		CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

		progressBar.setProgress(0);
		progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_webview));

        // Consumes the back key only on ACTION_DOWN when the WebView has history and the current
        // page is not a success page; every other case returns false so the host's back handling
        // runs.
        webView.setOnKeyListener((view, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                WebView mWebView = (WebView) view;
                if (keyCode == KeyEvent.KEYCODE_BACK && !backBlocked && mWebView.canGoBack()) {
                    mWebView.goBack();
                    return true;
                }
            }
            return false;
        });
		// Token null leads to fetchToken whatever the url; token non-null with a valid url loads
		// now; an empty token with an invalid url also fetches; a non-empty token with an invalid
		// url does nothing.
		if (StringUtils.isValid(url) && token != null) {
			loadUrlWithAuthHeader(webView, url);
		} else if (TextUtils.isEmpty(token)) {
			fetchToken();
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		// Request codes 431 and 432 separate the single-Uri callback from the Uri[] callback set
		// by onShowFileChooser; each callback is cleared after answering so a later result cannot
		// reach a stale one.
		if (requestCode == 431) {
			if (null == this.fileUploadCallback) {
				return;
			}
			Uri result = null;

			if (intent != null && resultCode == Activity.RESULT_OK) {
				result = intent.getData();
			}
			this.fileUploadCallback.onReceiveValue(result);
			this.fileUploadCallback = null;

		} else if (requestCode == 432) {

			if (null == this.filePathCallback) {
				return;
			}
			// parseResult gives null for a cancelled or empty result, which tells the WebView that
			// nothing was picked.
			this.filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
			this.filePathCallback = null;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		LogHelper.info("AboWebView", "onAttach()");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments must already be set, so the fragment has to come from newInstance or
		// newInstanceWithTitle; newInstance puts no title, which overwrites the "" default with
		// null.
		this.url = getArguments().getString("url");
		this.token = getArguments().getString("token");
		this.title = getArguments().getString("title");
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Only binds the views here; the WebView is configured later in onActivityCreated, once
		// this view exists.
		View result = inflater.inflate(R.layout.frag_webview, container, false);

		this.progressBar = (ProgressBar) result.findViewById(R.id.progressBar);
		this.progressBar.setMax(100);
		this.progressBar.setVisibility(View.VISIBLE);

		this.webView = (WebView) result.findViewById(R.id.webView1);

		return result;
	}

	@Override
	public void onResume() {
		super.onResume();
		LogHelper.verbose("AboWebView", "onResume");
		// Reapplies the title on every resume; it may be null when the fragment was built by
		// newInstance.
		setHeaderTitle(title);
	}

	public static AboWebFragment newInstanceWithTitle(String url, String token, String title) {
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		bundle.putString("token", token);
		bundle.putString("title", title);
		AboWebFragment aboWebFragment = new AboWebFragment();
		aboWebFragment.setArguments(bundle);
		return aboWebFragment;
	}

	@Override
	public String getScreenName() {
		return "AboWebView";
	}

	/**
	 * Fed by AboChromeClient with values 0 to 100; reaching the max of 100 set in onCreateView
	 * hides the bar, and nothing here shows it again for later page loads.
	 */
	public void updateProgress(int value) {
		this.progressBar.setProgress(value);
		if (value >= progressBar.getMax()) {
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Takes everything after the first comma as base64, so data:application/pdf;base64,AAAA yields
	 * AAAA for decoding, writes the bytes as a PDF in the public Downloads folder, registers the
	 * file with the media scanner and offers it to a viewer through the FileProvider.
	 */
	public void saveDataUrlAsPdf(String url) {
		File downloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		// The name embeds the current time in locale format, so saves at different times get
		// different files; an existing file with the same name is overwritten by the
		// FileOutputStream.
		String fileName = "attachment_" + new Date().toLocaleString() + ".pdf";
		File saveLocationFile = new File(downloadFolder, fileName);
		try {
			if (!downloadFolder.exists()) {
				downloadFolder.mkdirs();
			}
			if (!saveLocationFile.exists()) {
				saveLocationFile.createNewFile();
			}
			String base64String = url.substring(url.indexOf(",") + 1);
			// Flag 0 is Base64.DEFAULT.
			byte[] pdfAsBytes = Base64.decode(base64String, 0);
			OutputStream os = new FileOutputStream(saveLocationFile);
			try {
				os.write(pdfAsBytes);
			} finally {
				os.close();
			}
			// Tell the media scanner about the new file so that it is
			// immediately available to the user.
			MediaScannerConnection.scanFile(getContext(), new String[]{saveLocationFile.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
				@Override
				public void onScanCompleted(String path, Uri uri) {
					LogHelper.info("ExternalStorage", "Scanned " + path + ":");
					LogHelper.info("ExternalStorage", "-> uri=" + uri);
				}
			});
			// The authority is the package name plus .htdfileprovider and must match the app's
			// declared FileProvider, otherwise getUriForFile throws IllegalArgumentException.
			openFileIntent("application/pdf", FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".htdfileprovider", saveLocationFile));
		} catch (IOException e) {
			LogHelper.warnWithThrowable("ExternalStorage", "Error writing " + saveLocationFile, e);
			Toast.makeText(getContext(), R.string.err_download_init_data, Toast.LENGTH_LONG).show();
		}
	}

	private void openFileIntent(String type, Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, type);
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// resolveActivity returns null when no installed app can view the type; then nothing opens
		// and no message is shown.
		if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
			getActivity().startActivity(intent);
		}
	}

	private boolean isSuccessUrl(String url) {
		return url.matches(SUCCESS_URL_PATTERN);
	}

	/**
	 * True only when target has the same scheme and host as the fragment's url, compared ignoring
	 * case; port and path are not compared. Used to send the refreshed token only back to the
	 * configured site.
	 */
	private boolean isConfiguredOrigin(Uri target) {
		if (!StringUtils.isValid(url) || target == null) {
			return false;
		}
		Uri base = Uri.parse(url);
		String host = base.getHost();
		String scheme = base.getScheme();
		return host != null && scheme != null
				&& host.equalsIgnoreCase(target.getHost())
				&& scheme.equalsIgnoreCase(target.getScheme());
	}

	/**
	 * Routes navigation: mailto, tel and URLs marked requestType=external leave the WebView
	 * through an Intent, and everything else loads inside and updates backBlocked.
	 */
	private class AboWebViewClient extends WebViewClient {

		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			LogHelper.error("AboWebView", url);
			// The test uses contains while the action uses startsWith, so a web URL with tel: only
			// in its query still gets ACTION_VIEW. The marker text is removed before parsing, so
			// path?requestType=external opens as path? in another app.
			if (url.contains("requestType=external") || url.contains("tel:") || url.contains("mailto:")) {
				Intent intent = new Intent((url.startsWith("mailto:")) ? Intent.ACTION_SENDTO : (url.startsWith("tel:"))
						? Intent.ACTION_DIAL : Intent.ACTION_VIEW, Uri.parse(url.replace("requestType=external", "")));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				// Returning true stops the WebView from loading the URL itself, even when no app
				// could take the intent.
				return true;
			}
			backBlocked = isSuccessUrl(url);
			return false;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			String url = request.getUrl().toString();
			LogHelper.error("TAG", url);
			if (url.contains("requestType=external") || url.contains("tel:") || url.contains("mailto:")) {
				Intent intent = new Intent((url.startsWith("mailto:")) ? Intent.ACTION_SENDTO : (url.startsWith("tel:"))
						? Intent.ACTION_DIAL : Intent.ACTION_VIEW, Uri.parse(url.replace("requestType=external", "")));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				return true;
			}

			backBlocked = isSuccessUrl(url);
			return false;
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			super.onReceivedError(view, request, error);
			ErrorDialogs.showError(new ErrorDialogModel.ErrorDialogBuilder()
					.setContext(getActivity()).setSubMessage("AboWeb")
					.setTitle(getString(R.string.err_msg_please_try_later))
					.setListener(new DefaultDialogListener() {
						@Override
						public void onDismiss() {
							SystemListener systemListener = getSystemCallbackA();
							if (systemListener != null) {
								systemListener.onBackPressed();
							}
						}
					}).build());
		}

		@Override
		public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
			LogHelper.error("AboWebView", "httpError: " + errorResponse.getStatusCode());

			// A refresh is tried only for a 401 on the main frame from the configured origin and
			// at most once per 60000 ms; lastTokenRefresh is set only on success, so after a
			// failed refresh the next 401 tries again at once.
			if (errorResponse.getStatusCode() == 401 && (System.currentTimeMillis() - lastTokenRefresh) > 60000
					&& isConfiguredOrigin(request.getUrl()) && request.isForMainFrame()) {
				// refreshStoredToken does network work, so it runs off the UI thread; view.post
				// returns to the UI thread for the field writes and the reload.
				new Thread(() -> {
					TokenManager manager = new TokenManager();
					Response<Token> response = manager.refreshStoredToken();

					// A null response or body means the refresh failed; the 401 page then stays as
					// it is.
					if (response != null && response.body() != null) {
						final String newToken = response.body().getAccessToken();
						view.post(() -> {
							lastTokenRefresh = System.currentTimeMillis();
							LogHelper.error("AboWebView", "onReceivedHttpError: Token refreshed");
							token = newToken;
							// Reloads the URL that failed, which may differ from the fragment's
							// url, now with the new bearer header.
							loadUrlWithAuthHeader(view, request.getUrl().toString());
						});
					}
				}).start();
			}
		}
	}

	/**
	 * Feeds page progress to the bar and opens the system file picker for file inputs on the page.
	 */
	private class AboChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			updateProgress(newProgress);
			super.onProgressChanged(view, newProgress);
		}

		@Override
		@SuppressLint("NewApi")
		public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePath, WebChromeClient.FileChooserParams fileChooserParams) {
			// Callback used to send a selected file URI list back to the WebView. Make sure to call this object's .onReceiveValue(T value) method, passing in the
			// - uri data for the selected file, or
			// - NULL if the request was cancelled or there was some error.
			// If the filePath parameter is not NULL, cancel it first.

			if (filePathCallback != null) {
				filePathCallback.onReceiveValue(null);
				filePathCallback = null;
			}
			filePathCallback = filePath;

			Intent intent = fileChooserParams.createIntent();
			// Setting the type to any MIME type lets every file type be picked, whatever the
			// page's accept attribute asked for.
			intent.setType("*/*");
			try {
				startActivityForResult(intent, 432);
			} catch (ActivityNotFoundException e) {
				// The callback is dropped and false is returned, so the WebView treats the request
				// as not handled.
				filePathCallback = null;
				Toast.makeText(getActivity(), getString(R.string.err_no_app_to_handle), Toast.LENGTH_LONG).show();
				return false;
			}
			return true;
		}
	}

	/**
	 * Adds app and device descriptors; an exception from DeviceInfo is swallowed, so the headers
	 * put before it stay and the page still loads.
	 */
	private void addApiHeaders(HashMap<String, String> headerMap) {
		DeviceInfo deviceInfo = DeviceInfo.getInstance(getContext());
		try {
			headerMap.put("app-name", deviceInfo.getAppName());
			headerMap.put("app-version", deviceInfo.getLibVersion());
			headerMap.put("device-type", deviceInfo.getDeviceModel());
			headerMap.put("device-id", deviceInfo.getDeviceId());
			headerMap.put("os-version", deviceInfo.getOsVersion());
			headerMap.put("os-type", deviceInfo.getOsName());
			headerMap.put("accept-language", deviceInfo.getLanguage2());
		} catch (Exception ignored) {}
	}

	/**
	 * Builds a fresh header map with the current token on every call; loadUrl sends these headers
	 * with this main request only, not with links followed later.
	 */
	private void loadUrlWithAuthHeader(WebView view, String url) {
		HashMap<String, String> map = new HashMap<>();
		map.put("Authorization", "Bearer " + token);
		addApiHeaders(map);
		view.loadUrl(url, map);
	}
}
