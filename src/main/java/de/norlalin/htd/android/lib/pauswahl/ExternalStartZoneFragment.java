/*
 * Zone step for selection slot 7 that picks the external connector's start value directly when it
 * is among the loaded zone names, and otherwise shows the list; selectionOrder is only stored
 * here.
 */
package de.norlalin.htd.android.lib.pauswahl;

public class ExternalStartZoneFragment extends ZoneSearchFragment {
	public int[] selectionOrder;

	public ExternalStartZoneFragment() {
		super(7);
	}

	@Override
	public void showZoneList() {
		if(externalConnector != null && externalConnector.getStart() != null){
			String start = externalConnector.getStart();
			if(zoneNames.contains(start)){
				selectZone(start, true);
				return;
			}

		}
		super.showZoneList();
	}

	public ExternalStartZoneFragment(int mode, int[] selectionOrder) {
		super(7);
		this.mode = mode;
		this.selectionOrder = selectionOrder;
	}
}
