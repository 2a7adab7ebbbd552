/*
 * Runs one image download off the main thread. doInBackground streams the URL's body into a cache
 * file named by the last URL path segment, without the query. onPostExecute then passes the
 * response's content type and that file to the handler on the main thread. The content type is
 * kept in a field because it is read in the background step but only needed in the later callback.
 */
package de.norlalin.htd.android.lib.adapter;

import android.content.Context;
import android.os.AsyncTask;

import de.norlalin.htd.android.lib.client.api.ResponseHandler;
import de.norlalin.htd.android.lib.util.FileUtils;
import de.norlalin.htd.android.lib.util.LogHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image into the cache file named after its URL and hands that file to the handler.
 * On failure the handler still gets the cache file, which then cannot be decoded.
 */
public class ImageDownloadTask extends AsyncTask<Void, Void, File> {

    public final ResponseHandler<File> handler;
    public final Context context;
    public final String url;
    /**
     * Stays "" when the connection cannot be opened; otherwise it holds whatever getContentType
     * returned.
     */
    public String contentType = "";

    public ImageDownloadTask(ResponseHandler<File> handler, Context context, String url) {
        this.handler = handler;
        this.context = context;
        this.url = url;
    }

    @Override
    protected File doInBackground(Void... params) {
        File file = FileUtils.getCacheFile(context, FileUtils.nameFromUrl(url));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            contentType = connection.getContentType();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
        } catch (Exception e) {
            LogHelper.errorWithThrowable("ImageDownloadTask", "download failed: " + url, e);
            // Removes the partly written file so that a broken download does not leave truncated
            // bytes under that name.
            file.delete();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return file;
    }

    @Override
    protected void onPostExecute(File file) {
        handler.put(contentType, file);
    }
}
