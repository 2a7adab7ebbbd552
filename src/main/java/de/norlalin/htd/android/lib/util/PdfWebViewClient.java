/*
 * Routes links followed inside a WebView: URLs ending in ".pdf" are handed to another app by
 * intent, and everything else loads in the same view. When no PDF viewer exists and the bare URL
 * resolves to exactly one handler, the view and intent are parked in pendingView and
 * pendingIntent. A dialog from InfoDialogs is then shown, and openPendingPdf launches and clears
 * them when it is dismissed. Load errors are only logged.
 */
package de.norlalin.htd.android.lib.util;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dialog.InfoDialogs;
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;

import java.util.List;

public class PdfWebViewClient extends WebViewClient {

    public View pendingView;
    public Intent pendingIntent;

    @Override
    public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
        LogHelper.info("HtdWebViewClient", failingUrl);
    }

    @Override
    public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host, final String realm) {
        LogHelper.info("HtdWebViewClient", host);
        // Default handling runs after logging; WebViewClient's default cancels the request.
        super.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String urlNewString) {
        // The suffix test is case-sensitive and checks the whole URL, so ".PDF" or a query string
        // after ".pdf" takes the in-view branch.
        if (urlNewString.endsWith(".pdf")) {

            Intent intCheckPdfViewer = new Intent(Intent.ACTION_VIEW);
            intCheckPdfViewer.setDataAndType(Uri.parse(urlNewString), "application/pdf");
            PackageManager manager = view.getContext().getPackageManager();

            final List<ResolveInfo> infos = manager.queryIntentActivities(intCheckPdfViewer, 0);
            // At least one activity accepts the application/pdf type, so the intent is started
            // with that type.
            if (!infos.isEmpty()) {
                try {
                    view.getContext().startActivity(intCheckPdfViewer);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Toast tst = Toast.makeText(view.getContext(), view.getContext().getText(R.string.err_kein_pdf_viewer), Toast.LENGTH_LONG);
                    tst.show();
                }
            } else {
                // setData clears the MIME type, so the second query matches handlers for the bare
                // URL, such as browsers.
                intCheckPdfViewer.setData(Uri.parse(urlNewString));
                final List<ResolveInfo> infosBrowser = manager.queryIntentActivities(intCheckPdfViewer, 0);
                // Exactly one match shows the dialog first and delays the launch until it is
                // dismissed. Zero or several matches start the intent right away, and the toast or
                // the system chooser handles those cases.
                if (infosBrowser.size() == 1) {
                    pendingView = view;
                    pendingIntent = intCheckPdfViewer;
                    InfoDialogs.showNightTimetable(view.getContext(), new DefaultDialogListener() {
                        @Override
                        public void onDismiss() {
                            resumePendingPdf(PdfWebViewClient.this);
                        }
                    });
                } else {
                    try {
                        view.getContext().startActivity(intCheckPdfViewer);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        Toast tst = Toast.makeText(view.getContext(), view.getContext().getText(R.string.err_kein_pdf_viewer), Toast.LENGTH_LONG);
                        tst.show();
                    }
                }
            }
        } else {
            // Because true is returned below, WebView does not navigate on its own, so non-PDF
            // URLs must be loaded explicitly here.
            view.loadUrl(urlNewString);
        }
        return true;
    }

    public static void resumePendingPdf(PdfWebViewClient webViewClient) {
        webViewClient.openPendingPdf();
    }

    public final void openPendingPdf() {
        // Runs at most once per parked launch: both fields are cleared afterwards, even when
        // nothing was pending or starting the activity failed.
        if (pendingView != null && pendingIntent != null) {
            try {
                pendingView.getContext().startActivity(pendingIntent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Toast tst = Toast.makeText(pendingView.getContext(), pendingView.getContext().getText(R.string.err_kein_pdf_viewer), Toast.LENGTH_LONG);
                tst.show();
            }
        }
        pendingView = null;
        pendingIntent = null;
    }
}
