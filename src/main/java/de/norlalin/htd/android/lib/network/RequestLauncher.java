/*
 * Starts a DownloadTask for a NetworkRequest. It shows progress for authenticated requests, resets
 * ProcessDataHandler for silent ones, and passes the payload, method, optional target and client
 * id as the task's positional arguments.
 */
package de.norlalin.htd.android.lib.network;

import android.os.AsyncTask;

import de.norlalin.htd.android.lib.network.data.NetworkRequest;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;

/**
 * Converts the given NetworkRequest data into a ServiceRequest & executes it.
 */
public class RequestLauncher {

    public static void launch(NetworkRequest networkRequest) {
        DownloadCallback callback = networkRequest.getSession();

        // Show proca flow progress
        if (networkRequest.isAuthenticated() && callback != null) {
            callback.onProgress(networkRequest.getProcessName());
        }

        if (networkRequest.isSilent()) {
            ProcessDataHandler.reset();
        }

        // The cacheable flag becomes the task's plain flag, which builds the request without uid
        // or PIN.
        AsyncTask<String, Integer, Void> task = new DownloadTask(
                callback, networkRequest.getProcessName(),
                networkRequest.isCacheable());

        // A null target sends three arguments, which DownloadTask reads as having no uid.
        if (networkRequest.getTarget() == null) {
            task.execute(networkRequest.getPayload(),
                    networkRequest.getMethod(),
                    networkRequest.getClientId());
        } else {
            task.execute(networkRequest.getPayload(),
                    networkRequest.getMethod(),
                    networkRequest.getTarget(),
                    networkRequest.getClientId());
        }
    }
}
