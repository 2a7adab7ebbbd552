/*
 * Obtains a single high-accuracy location fix for an Activity. fetchLocation either queues the
 * listener and asks for fine-location permission, or calls requestUpdates. requestUpdates first
 * checks the device location settings, then registers a lifecycle watcher and subscribes to fused
 * location updates. The first result goes to the given listener and to every queued one, after
 * which the subscription, the watcher and the progress dialog are all released. If the Activity is
 * destroyed before a fix arrives, the watcher does the same teardown instead, so queued listeners
 * wait for whatever later requestUpdates call delivers a fix.
 */
package de.norlalin.htd.android.lib.location;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.ProgressDialogs;
import de.norlalin.htd.android.lib.util.LogHelper;

import java.util.ArrayList;
import java.util.List;

public final class LocationFetcher {
    public static final String TAG = "de.norlalin.htd.android.lib.location.a";
    /**
     * Listeners parked while permission is missing; the first location result of any later
     * requestUpdates call drains them. The list is not synchronized and is read in the location
     * callback, which is bound to the looper of the thread running onSuccess.
     */
    public List<OnLocationReceived> pendingListeners = new ArrayList<>();
    public FusedLocationProviderClient fusedClient;
    public SettingsClient settingsClient;
    public Activity activity;

    /**
     * Both clients are built from the given activity, so a fetcher belongs to that Activity and
     * should not outlive it.
     */
    public LocationFetcher(Activity activity) {
        this.activity = activity;
        this.fusedClient = LocationServices.getFusedLocationProviderClient(activity);
        this.settingsClient = LocationServices.getSettingsClient(activity);
    }

    /**
     * Both branches end in the same permission request; the rationale check only changes the log
     * message.
     */
    public final void checkPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this.activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            LogHelper.info(TAG, "Displaying permission rationale to provide additional context.");
            requestPermission();
        } else {
            LogHelper.info(TAG, "Requesting permission");
            requestPermission();
        }
    }

    public final void requestPermission() {
        // Request code 1 is the value the activity's permission-result handler must match to react
        // to this request.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
    }


    public static String getTag() {
        return TAG;
    }

    public final boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for updates about every 10 s, never faster than every 5 s, at high accuracy; because
     * the callback unsubscribes after its first result, only one fix is normally consumed.
     */
    public final LocationRequest createLocationRequest() {
        LocationRequest request = new LocationRequest();
        request.setInterval(10000L);
        request.setFastestInterval(5000L);
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return request;
    }

    /**
     * Without permission the listener is parked and the permission dialog is triggered, and
     * nothing more happens in this call; with permission the fetch starts at once. The null check
     * covers the public list field being reassigned.
     */
    public void fetchLocation(OnLocationReceived listener) {
        if (!hasLocationPermission()) {
            if (pendingListeners != null) {
                this.pendingListeners.add(listener);
            }
            checkPermission();
        } else {
            requestUpdates(listener);
        }
    }

    public final void requestUpdates(OnLocationReceived listener) {
        LocationRequest request = createLocationRequest();
        // The dialog is created before the settings check and dismissed on every exit: first fix,
        // destruction of the activity, cancellation, or failure.
        final Dialog progressDialog = ProgressDialogs.createWorkingDialog(activity);

        // Updates are requested only after the settings check succeeds; the success and failure
        // listeners are scoped to the activity, while the cancel listener is not.
        settingsClient.checkLocationSettings(buildSettingsRequest(request)).addOnSuccessListener(activity, new OnSuccessListener<LocationSettingsResponse>() {
            // Held as fields of the anonymous listener so the location callback and the lifecycle
            // watcher can reach each other during teardown.
            public LocationCallback locationCallback;
            public Application.ActivityLifecycleCallbacks lifecycleCallbacks;

            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                LogHelper.info(getTag(), "All location settings are satisfied.");

                // Registered before updates start, so if the activity is destroyed while waiting,
                // updates are still removed and the dialog is still dismissed.
                activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityCreated(Activity a, Bundle savedInstanceState) {
                    }

                    @Override
                    public void onActivityStarted(Activity a) {
                    }

                    @Override
                    public void onActivityResumed(Activity a) {
                    }

                    @Override
                    public void onActivityPaused(Activity a) {
                    }

                    @Override
                    public void onActivityStopped(Activity a) {
                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity a, Bundle outState) {
                    }

                    @Override
                    public void onActivityDestroyed(Activity a) {
                        // Only the owning activity triggers cleanup; destruction of other
                        // activities in the application is ignored.
                        if (a == activity) {
                            fusedClient.removeLocationUpdates(locationCallback);
                            progressDialog.dismiss();
                            a.getApplication().unregisterActivityLifecycleCallbacks(this);
                        }
                    }
                });

                //noinspection MissingPermission
                fusedClient.requestLocationUpdates(request, locationCallback = new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult result) {
                        super.onLocationResult(result);

                        // Only the newest location of the batch is used, and that same object is
                        // passed to the direct listener and to each queued listener.
                        Location location = result.getLastLocation();
                        if (listener != null) {
                            listener.onLocationReceived(location);
                        }
                        // Queued listeners are called in insertion order and then cleared, so each
                        // one is notified only once.
                        if (!pendingListeners.isEmpty()) {
                            for (OnLocationReceived pListener : pendingListeners) {
                                pListener.onLocationReceived(location);
                            }
                            pendingListeners.clear();
                        }
                        // Removing updates after the first result turns the continuous request
                        // into a one-shot fetch; the watcher is unregistered here too, so the
                        // later destroy hook does not run again.
                        fusedClient.removeLocationUpdates(locationCallback);
                        activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                        progressDialog.dismiss();
                    }
                }, Looper.myLooper());
            }
        }).addOnCanceledListener(new OnCanceledListener() {
            @Override
            public void onCanceled() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }).addOnFailureListener(activity, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                int statusCode = ((ApiException) e).getStatusCode();

                // A settings change that is unavailable and one that needs user resolution both
                // end in the no-location dialog; any other status code only closes the progress
                // dialog.
                switch (statusCode) {
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        ErrorDialogs.showNoLocation(activity);
                        break;
                }
            }
        });
    }

    /**
     * Wraps the single request so the settings check evaluates exactly the parameters later used
     * for the updates.
     */
    public final LocationSettingsRequest buildSettingsRequest(LocationRequest locationRequest) {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        return builder.build();
    }

    /**
     * Receives the fix; each listener is called at most once per delivered result.
     */
    public interface OnLocationReceived {
        void onLocationReceived(Location location);
    }
}
