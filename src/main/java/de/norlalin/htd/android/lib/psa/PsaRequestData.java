/*
 * Carries the PSA configuration from PsaParamsFragment to PsaOverviewFragment, passing all seven
 * constructor values unchanged to RouteStop.
 */
package de.norlalin.htd.android.lib.psa;

import de.norlalin.htd.android.lib.client.dao.RouteStop;

public class PsaRequestData extends RouteStop {

	public PsaRequestData(String delay, String sequence, String direction, int pp, String stopName, int pv, String stopId) {
		super(delay, sequence, direction, pp, stopName, pv, stopId);
	}

}
