package de.norlalin.htd.android.lib.pauswahl;

/**
 * Zone step (slot 9) for tickets whose zone is picked rather than typed as a start/destination:
 * the zone is chosen from the slot's word list or searched like the other zone slots.
 */
public class MapSelectFragment extends ZoneSearchFragment {
	public MapSelectFragment() {
		super(9);
	}
}
