/*
 * Takes four connection parameter strings at construction and keeps no state.
 */
package de.norlalin.htd.android.lib.client.dao;

public class ConnectionInfo {
	public ConnectionInfo(String deimosUrlV5Params, String travelcheckInParam, String travelcheckOutParam, String swtModeParam) {
	}
}
