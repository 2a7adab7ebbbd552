/*
 * Fetches a list of Point objects on a background thread and hands it to a callback on the main
 * thread. doInBackground first asks RouteCache for the URL. Only on an empty cache hit does it
 * issue an HTTP GET and parse the JSON array with Gson. Non-empty results are stored back in the
 * cache under the same URL. Every path, including exceptions and a missing body, returns a
 * non-null list, so onPostExecute always passes a list to the listener.
 */
package de.norlalin.htd.android.lib.pauswahl.startapi;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.norlalin.htd.android.lib.pauswahl.startapi.model.Point;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.StringCodec;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class PointListLoader extends AsyncTask<Void, Void, ArrayList<Point>> {

	private final PointsCallback listener;
	private final String url;

	public PointListLoader(String oldUrl, String url, PointsCallback listener) {
		// Fills the "{tariffZoneStart}" placeholder with the encoded start value before the URL is
		// stored, so the cache key is the final URL.
		url = url.replace("{tariffZoneStart}", StringCodec.encode(oldUrl));
		this.url = url;
		this.listener = listener;
	}

	public PointListLoader(String url, PointsCallback listener) {
		this.listener = listener;
		this.url = url;
	}


	@Override
	protected ArrayList<Point> doInBackground(Void... voids) {
		HttpClient httpClient = null;
		try {
			ArrayList<Point> cachedResult = RouteCache.INSTANCE.getPoints(url);
			// An empty cached list counts as a miss and triggers a network fetch.
			if (cachedResult.size() > 0) {
				return cachedResult;
			}

			BasicHttpParams httpParams = new BasicHttpParams();
			// Allows 30 s to connect and 45 s between received packets.
			HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
			HttpConnectionParams.setSoTimeout(httpParams, 45000);
			httpClient = new DefaultHttpClient(httpParams);
			httpClient.getParams().setParameter("http.useragent", System.getProperty("http.agent"));

			HttpGet httpGet = new HttpGet(url);
			httpGet.setHeader("Content-Type", "application/json");

			httpGet.setHeader("Api-Key", "YOUR_API_KEY");

			HttpResponse httpresponse = httpClient.execute(httpGet);
			HttpEntity httpEntity = httpresponse.getEntity();

			if (httpEntity != null) {
				String responseData = EntityUtils.toString(httpEntity, "UTF-8");
				LogHelper.info("GetWordList", "responseData: " + responseData);
				ArrayList<Point> result = new Gson().fromJson(responseData, new TypeToken<List<Point>>() {
				}.getType());
				// Empty or null parses are not cached, so the next call with this URL fetches
				// again.
				if (result != null && result.size() > 0) {
					RouteCache.INSTANCE.storePoints(url, result);
				} else {
					result = new ArrayList<>();
				}
				return result;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return new ArrayList<Point>();
		} finally {
			// Runs on every exit from the try block, including the early cache return, where the
			// client is still null and nothing is shut down.
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		// Reached only when the response has no entity.
		return new ArrayList<Point>();
	}

	@Override
	protected void onPostExecute(ArrayList<Point> points) {
		super.onPostExecute(points);
		listener.onPointsLoaded(points);
	}
}
