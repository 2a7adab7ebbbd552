/*
 * Lets callers ask for one location, delivered to an OnLocationReceived listener.
 */
package de.norlalin.htd.android.lib.location;

public interface LocationRequester {
    void requestLocation(LocationFetcher.OnLocationReceived listener);
}
