package de.norlalin.htd.android.lib.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import de.norlalin.htd.android.lib.client.api.ResponseHandler;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the validity regions of the named region from the URL the config's urlSources hold under
 * that name: a JSON list of objects with "image" (the map shown on the page) and "name". The handler
 * gets the regions as (image URL, name) pairs, or an empty list when there is no URL or the load
 * fails.
 */
public class RegionLoadTask extends AsyncTask<Void, Void, List<Pair<String, String>>> {

    public final ResponseHandler<List<Pair<String, String>>> handler;
    public final Context context;
    public final String regionName;

    public RegionLoadTask(ResponseHandler<List<Pair<String, String>>> handler, Context context, String regionName) {
        this.handler = handler;
        this.context = context;
        this.regionName = regionName;
    }

    @Override
    protected List<Pair<String, String>> doInBackground(Void... params) {
        List<Pair<String, String>> regions = new ArrayList<>();
        String url = AppConfig.getInstance(context).getUrlSource(regionName);
        if (StringUtils.isBlank(url)) {
            return regions;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            JSONArray list = new JSONArray(out.toString("UTF-8"));
            for (int i = 0; i < list.length(); i++) {
                JSONObject region = list.getJSONObject(i);
                regions.add(new Pair<>(region.optString("image"), region.optString("name")));
            }
        } catch (Exception e) {
            LogHelper.errorWithThrowable("RegionLoadTask", "loading regions failed: " + url, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return regions;
    }

    @Override
    protected void onPostExecute(List<Pair<String, String>> regions) {
        handler.put(regionName, regions);
    }
}
