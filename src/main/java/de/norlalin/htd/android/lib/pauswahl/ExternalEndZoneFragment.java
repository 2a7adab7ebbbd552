/*
 * Zone step for selection slot 8 that picks the external connector's end value directly when it is
 * among the loaded zone names, and otherwise shows the list.
 */
package de.norlalin.htd.android.lib.pauswahl;

public class ExternalEndZoneFragment extends ZoneSearchFragment{
	public ExternalEndZoneFragment() {
		super(8);
	}

	@Override
	public void showZoneList() {
		if(externalConnector != null && externalConnector.getEnd() != null){
			String end = externalConnector.getEnd();
			if(zoneNames.contains(end)){
				selectZone(end, true);
				return;
			}

		}
		super.showZoneList();
	}

	public ExternalEndZoneFragment(int mode) {
		super(8);
		this.mode = mode;
	}
}
