/*
 * Fills list rows from the stop_row layout, one per item. getView reuses rows through a ViewHolder
 * kept in the row's tag. For OrgListEntry items it sets the stop and region names. It also shows
 * an info button that opens a dialog with the entry's assortment description, but only when that
 * description is non-empty. Other items get their info button hidden.
 */
package de.norlalin.htd.ipsi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.OrgListEntry;

import java.util.List;

public class BusStopAdapter extends ArrayAdapter<Object> {

	/**
	 * Kept for inflating rows and building the info dialog; it is the same context passed to the
	 * superclass.
	 */
	public Context context;

	public BusStopAdapter(Context context, List<Object> objects, int layout) {
		super(context, layout, objects);
		this.context = context;
		AppPrefs.getPreferences().getInt("ACTIVE_KVP", -1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// A new row is inflated only when there is nothing to recycle; its views are looked up
		// once and stored in the tag for later reuse.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.stop_row, null);
			holder.stopName = (TextView) convertView
					.findViewById(R.id.txt_stop);
			holder.regionName = (TextView) convertView
					.findViewById(R.id.txt_region);
			// Compound drawables are cleared on both the new and the reused path, so a recycled
			// row never keeps an icon from an earlier item.
			holder.stopName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        
			holder.infoButton = (ImageButton) convertView.findViewById(R.id.info_btn);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			holder.stopName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		{
			// The instanceof test already rejects null, so the separate null check changes
			// nothing.
			Object stopObject = getItem(position);
			if(stopObject != null && stopObject instanceof OrgListEntry) {
				final OrgListEntry listEntry = (OrgListEntry) stopObject;
				// The info button shows only for a non-empty assortment description. The listener
				// is bound each time the row is shown.
				if (listEntry.getAssortmentDescr() == null || listEntry.getAssortmentDescr().isEmpty()) {
					holder.infoButton.setVisibility(View.GONE);
				} else {
					holder.infoButton.setVisibility(View.VISIBLE);
					holder.infoButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							final AlertDialog.Builder builder = new AlertDialog.Builder(context);
							String msg = listEntry.getAssortmentDescr();
							// The dialog cannot be cancelled by back or outside taps, so it closes
							// only through OK.
							builder.setMessage(msg)
									.setCancelable(false)
									.setPositiveButton("OK", new DialogInterface.OnClickListener() {
										public void onClick(final DialogInterface dialog, final int id) {
											dialog.cancel();
										}
									})
							;

							final AlertDialog alert = builder.create();
							alert.show();
						}
					});
	    		}
			} else {
				// Rows whose item is not an OrgListEntry must hide the button, because a recycled
				// row may still show it from an earlier entry.
				holder.infoButton.setVisibility(View.GONE);
			}
		}

		Object stopObject = getItem(position);
		if (stopObject instanceof OrgListEntry) {
			OrgListEntry listEntry = (OrgListEntry) stopObject;
			holder.stopName.setText(listEntry.getBusStop());
			// Every entry needs a region, since getName is called on it without a check.
			holder.regionName.setText(listEntry.getRegion().getName());
			holder.stopName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			try {
				// The itemText style is applied only for a non-negative org id; any
				// NumberFormatException from the check is swallowed and the row is still returned.
				if (listEntry.getOrgId() >= 0) {
					holder.stopName.setTextAppearance(getContext(), R.style.itemText);
				}
			} catch (NumberFormatException e) {

			}
		}

		return convertView;
	}

	/**
	 * Holds a row's three views so a recycled row skips findViewById.
	 */
	public class ViewHolder {
		public TextView stopName = null;
		public TextView regionName = null;
                public ImageButton infoButton = null;
	}
}
