package de.norlalin.htd.android.lib.client.dao;

/**
 * Connection-search settings of a tariff (JSON vba item): pv as version, the flag bits as type,
 * the labels of the two input fields and of the stop, address and POI choices.
 */
public class VbaConfigData {

	public int version = 0;
	public int type = 0;
	public String ef1 = "";
	public String ef2 = "";
	public String rbHst = "";
	public String rbAdr = "";
	public String rbPoi = "";
}
