/*
 * Renders each purchased ticket as a list row, reusing recycled rows through a ViewHolder kept in
 * the view tag. Tickets without a valid barcode are greyed out and get the used icon. Descriptions
 * that carry #99= or #01= codes are split into key/value pairs and rebuilt by appendToDesc, either
 * from entry 99 alone or from entries 01 to 04 in that order.
 */
package de.norlalin.htd.android.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.norlalin.htd.android.lib.dbobj.Ticket2;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.HashMap;
import java.util.List;

public class TicketListAdapter extends ArrayAdapter<Ticket2> {

	/**
	 * Overwritten on every getView call, so it holds the ticket bound last rather than any
	 * selection.
	 */
	public Ticket2 mTicket = null;

	public TicketListAdapter(Context context, List<Ticket2> objects, int resource) {
		super(context, resource, objects);
	}
	
	public class ViewHolder {
		public TextView text1 = null;
		public TextView text1a = null;
		public ImageView imageView1 = null;
		public TextView text2 = null;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder viewHolder = null;
		

		if (view == null) {

			viewHolder = new ViewHolder();
			view = LayoutInflater.from(getContext()).inflate(R.layout.gekaufte_tickets_listitem, null);
			viewHolder.text1 = (TextView) view.findViewById(R.id.text1);
			viewHolder.text1a = (TextView) view.findViewById(R.id.text1a);
			viewHolder.imageView1 = (ImageView) view.findViewById(R.id.imageView1);
			viewHolder.text2 = (TextView) view.findViewById(R.id.text2);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		
		mTicket = getItem(position);
		
		int textColor = ContextCompat.getColor(getContext(), android.R.color.black);
		// A valid barcode keeps the black text and the new icon; any other case switches all three
		// texts to the inactive colour.
		if (mTicket != null && StringUtils.isValid(mTicket.getBarcode())) {
			viewHolder.imageView1.setImageResource(R.drawable.ic_ticket_new);
		} else {
			textColor = ContextCompat.getColor(getContext(), R.color.not_active_text);
			viewHolder.imageView1.setImageResource(R.drawable.ic_ticket_used);
		}
		
		viewHolder.text1.setTextColor(textColor);
		viewHolder.text1a.setTextColor(textColor);
		viewHolder.text2.setTextColor(textColor);
		
		String desc = mTicket.getDescription();
		if ( ! desc.contains ("#99=") && ! desc.contains ("#01=")) {
			viewHolder.text1.setText(mTicket.getDescription());
		} else {
			HashMap < String, String > qMap = new HashMap < String, String > ();
			// Everything before the first # is dropped because j starts at 1; "Ticket#01=Zone
			// A#02=Adult" gives {01: Zone A, 02: Adult}.
			String qParts[] = desc.split ("#");
			for (int j = 1; j< qParts.length; j++) {
				String keyVal[] = qParts[j].split ("=");
				// Parts without exactly one value, such as "03", "03=" (split drops the empty
				// tail) or "01=a=b", are stored with an empty value.
				if (keyVal.length != 2) {
					keyVal = new String[] { keyVal[0], "" };
				}
				qMap.put(keyVal[0], keyVal[1]);
			}
			String newDesc = "";
			// Entry 99 wins over the others; without it the example above becomes "Zone A Adult".
			if (qMap.containsKey("99")) {
				newDesc = qMap.get("99");
			} else {
				newDesc = appendToDesc (newDesc, qMap, "01");
				newDesc = appendToDesc (newDesc, qMap, "02");
				newDesc = appendToDesc (newDesc, qMap, "03");
				newDesc = appendToDesc (newDesc, qMap, "04");
			}
			viewHolder.text1.setText(newDesc);
		}
		viewHolder.text1a.setText(DateUtil.formatDateTimeSeconds(DateUtil.parseXmlDateTime(mTicket
				.getPurchaseTime())));
		viewHolder.text2.setText(mTicket.getPrice());
		
		return view;
	}

	/**
	 * Returns newDesc unchanged when the key is missing or its value is empty, otherwise appends
	 * the value after a space and trims, so the first append leaves no leading space.
	 */
	public final String appendToDesc(String newDesc, HashMap<String, String> qMap, String key) {
		String addBrackets = qMap.get(key);
		if (addBrackets == null || addBrackets.length() == 0) {
			return newDesc;
		}
		newDesc = newDesc + " " + qMap.get (key);
		return newDesc.trim();
	}
}
