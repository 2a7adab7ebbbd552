/*
 * Downloads an image off the UI thread and shows it in an ImageView, falling back to a given
 * bitmap when the download yields nothing. The URL comes from the constructor, so execute needs no
 * parameters; the static downloadBitmap can also be called on its own from any background thread.
 */
package de.norlalin.htd.android.lib.abo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import de.norlalin.htd.android.lib.util.LogHelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {

	private final WeakReference<ImageView> imageViewRef;
	private String url;
	/**
	 * Used when the result is null; when it is null too, the ImageView is left unchanged.
	 */
	private Bitmap fallbackBitmap;

	public BitmapLoadTask(String url, ImageView imageView, Bitmap fallbackBitmap) {
		// Use a WeakReference to ensure the ImageView can be garbage collected
		imageViewRef = new WeakReference<ImageView>(imageView);
		this.url = url;
		this.fallbackBitmap = fallbackBitmap;
	}

	// Decode image in background.
	@Override
	protected Bitmap doInBackground(String... params) {
		return downloadBitmap(url);
	}

	// Once complete, see if ImageView is still around and set bitmap.
	@Override
	protected void onPostExecute(Bitmap bitmap) {

		if (isCancelled()) {
			bitmap = null;
		}

		if(bitmap == null){
			if(fallbackBitmap != null){
				bitmap = fallbackBitmap;
			}
		}

		if (bitmap != null) {
			ImageView imageView = imageViewRef.get();
			if (imageView != null) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * Returns null on any IOException, including error statuses where getInputStream throws;
	 * decodeStream also returns null for data it cannot decode. Stream and connection are closed
	 * on every path.
	 */
	public static Bitmap downloadBitmap(String myUrl)
	{
		HttpURLConnection connection = null;
		InputStream input = null;
		try {
			connection = (HttpURLConnection)new URL(myUrl).openConnection();
			connection.setDoInput(true);
			connection.connect();
			input = connection.getInputStream();
			Bitmap b = BitmapFactory.decodeStream(input);
			return b;
		} catch (IOException e) {
			// Log exception
			e.printStackTrace();
			LogHelper.error("getBmpFromUrl error: ", String.valueOf(e.getMessage()));
			return null;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException ignored) {
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
