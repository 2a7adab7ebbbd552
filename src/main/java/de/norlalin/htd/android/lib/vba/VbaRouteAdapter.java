/*
 * Builds the detail view of one connection as a list of differently shaped rows: getView inflates
 * a layout for the item's rowType, fills the matching holder class and calls the binder for that
 * shape. Stop rows find their stop by counting the stop rows of the same section just above them,
 * so the item list must keep each section's stops contiguous and in order. First, change and last
 * rows share one pattern: plan time and names first, then, for sections where isEchtzeitauskunft()
 * is true, either a live icon when hasBit32() is true or real times with a signed minute
 * difference. The destination text with platform is built once in getView and passed to the last,
 * change and stop binders.
 */
package de.norlalin.htd.android.lib.vba;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ausk.Teilstrecke;
import de.norlalin.htd.android.lib.client.dao.Vehicle;
import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.Calendar;
import java.util.List;

/**
 * Adapter for one connection's detail list. rowType picks the layout: 1 first, 2 vehicle, 3 info,
 * 4 last, 5 change, 15 stops. Each call inflates a new view, so no state carries over between
 * rows.
 */
public class VbaRouteAdapter extends ArrayAdapter<ConnectionItem> {
	public Context context;
	/**
	 * Read only through hasBit32(), which each realtime branch below checks to choose what it
	 * displays.
	 */
	public VbaConfig callback;

	public VbaRouteAdapter(Context context, List<ConnectionItem> items,
			VbaConfig callback) {
		super(context, R.layout.vbaverbindung_list_row, items);
		this.context = context;
		this.callback = callback;
	}

	/**
	 * viaIndex indexes the section's getZwischenhalte(); getView counts the section's stop rows
	 * before this one.
	 */
	public class ViaRowHolder {

		public TextView arrivalTime;
		public TextView arrivalTimeDifference;
		public TextView destination;
		public ImageView liveIcon;
		public int viaIndex;

	}

	public class LastRowHolder {

		public TextView arrivalTime;
		public TextView arrivalTimeDifference;
		public TextView destination;
		public ImageView liveIcon;

	}

	/**
	 * Holds both halves of a transfer row, each with its own time, difference and live icon.
	 */
	public class ChangeRowHolder {

		public TextView arrivalTime;
		public TextView arrivalTimeDifference;
		public TextView start;
		public TextView startTime;
		public TextView startTimeDifference;
		public ImageView destinationLiveIcon;
		public ImageView startLiveIcon;
	}

	public class InfoRowHolder {

		public TextView infoText;

	}
	public class VehicleRowHolder {

		public ImageView icon;
		public TextView type;
		public TextView direction;
		public ImageView mapIcon;

	}

	public class FirstRowHolder {

		public TextView start;
		public TextView startTime;
		public TextView startTimeDifference;
		public ImageView startLiveIcon;

	}


	/**
	 * Returns early when the section hides its stops, though getView only builds a ViaRowHolder
	 * when they are shown. With a planned timestamp the planned time is shown; an actual timestamp
	 * adds the live icon and either replaces the time when hasBit32() is true or shows a
	 * difference. Without a planned timestamp the time, live icon and difference are all hidden.
	 */
	public final void bindViaRow(ViaRowHolder rowView, ConnectionItem c,
			String destination) {
		if (!c.teilstrecke.isShowZwischenhalte()){
			return;
		}

		rowView.destination.setText(destination);
		// viaIndex must be below getZwischenhalte().size(), since List.get throws otherwise.
		Point z = c.teilstrecke.getZwischenhalte().get(rowView.viaIndex);

		if (z.getTimeStampSoll()!=null){
			rowView.arrivalTime.setText(DateUtil.formatTimeOfDay(z.getTimeStampSoll()));
			if (z.getTimeStampIst()!=null){
				rowView.liveIcon.setVisibility(View.VISIBLE);
				if (callback.hasBit32()) {
					rowView.arrivalTime.setText(DateUtil.formatTimeOfDay(z.getTimeStampIst()));
					rowView.arrivalTimeDifference.setVisibility(View.GONE);
				} else {
					// showZero is false, so a stop with no delay shows no number, while first,
					// change and last rows show "+0".
					setTimeDifferenceShowZero(rowView.arrivalTimeDifference,
							z.getTimeStampIst(),
							z.getTimeStampSoll(), false);
				}
			}

		} else {
			rowView.arrivalTime.setVisibility(android.view.View.GONE);
			rowView.liveIcon.setVisibility(android.view.View.GONE);
			rowView.arrivalTimeDifference.setVisibility(android.view.View.GONE);
		}

	}

	/**
	 * A rowType other than the handled values inflates nothing and returns convertView as it was
	 * passed in.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FirstRowHolder firstViewHolder = null;
		VehicleRowHolder vehicleViewHolder = null;
		InfoRowHolder infoViewHolder = null;
		LastRowHolder lastViewHolder = null;
		ChangeRowHolder changeViewHolder = null;
		ViaRowHolder viaViewHolder = null;

		LayoutInflater inflater = LayoutInflater.from(context);
		// The item is dereferenced at once, so every position must hold a non-null item.
		ConnectionItem item = getItem(position);
		
		Teilstrecke curTs = item.teilstrecke;

		int itemTyp = item.rowType;
		if (itemTyp == 1) {
			convertView = inflater.inflate(
					R.layout.vbaverbindung_list_firstrow, null);
			firstViewHolder = new FirstRowHolder();
			convertView.findViewById(R.id.vbaverbindung_list_row_icon);
			firstViewHolder.startTime = (TextView) convertView
					.findViewById(R.id.vbaverbindung_list_row_start_time);
			firstViewHolder.startTimeDifference = (TextView) convertView
					.findViewById(R.id.vbaverbindung_list_row_start_time_differenz);
			firstViewHolder.start = (TextView) convertView
					.findViewById(R.id.vbaverbindung_list_row_start);
			firstViewHolder.startLiveIcon = (ImageView) convertView
					.findViewById(R.id.vbaverbindung_list_row_start_icon_live);
		} else if (itemTyp == 2) {
			convertView = inflater.inflate(
					R.layout.vbaverbindung_list_vehiclerow, null);
			vehicleViewHolder = new VehicleRowHolder();

			vehicleViewHolder.icon = (ImageView) convertView
					.findViewById(R.id.vbaverbindung_list_row_icon);
			vehicleViewHolder.type = (TextView) convertView
					.findViewById(R.id.vbaverbindung_list_row_type);
			vehicleViewHolder.direction = (TextView) convertView
					.findViewById(R.id.vbaverbindung_list_row_direction);
			vehicleViewHolder.mapIcon = (ImageView) convertView
					.findViewById(R.id.img_map_avail);
		} else if (itemTyp == 3) {
			convertView = inflater.inflate(
					R.layout.vbaverbindung_list_inforow, null);
			infoViewHolder = new InfoRowHolder();
			infoViewHolder.infoText = (TextView) convertView
					.findViewById(R.id.vbaverbindung_list_row_info);
			convertView.findViewById(R.id.vbaverbindung_list_row_info_icon);

		}

		else if (itemTyp == 4) {
			convertView = inflater.inflate(
					R.layout.vbaverbindung_list_lastrow, null);
			lastViewHolder = new LastRowHolder();
			convertView.findViewById(R.id.vbaverbindung_list_row_icon);
			lastViewHolder.arrivalTime = (TextView) convertView
					.findViewById(R.id.vbaverbindung_list_row_arrival_time);
			lastViewHolder.arrivalTimeDifference = (TextView) convertView
					.findViewById(R.id.vbaverbindung_list_row_arrival_time_differenz);
			lastViewHolder.destination = (TextView) convertView
					.findViewById(R.id.vbaverbindung_list_row_destination);

			lastViewHolder.liveIcon = (ImageView) convertView
					.findViewById(R.id.vbaverbindung_list_row_destination_icon_live);

		}

		else if (itemTyp == 5) {
			convertView = inflater.inflate(
					R.layout.vbaverbindung_list_changerow, null);
			changeViewHolder = new ChangeRowHolder();

			changeViewHolder.startTime = (TextView) convertView
					.findViewById(R.id.vbaverbindung_list_row_start_time);
			changeViewHolder.startTimeDifference = (TextView) convertView
					.findViewById(R.id.vbaverbindung_list_row_start_time_differenz);
			changeViewHolder.startLiveIcon = (ImageView) convertView
					.findViewById(R.id.vbaverbindung_list_row_start_icon_live);

			changeViewHolder.arrivalTime = (TextView) convertView
					.findViewById(R.id.vbaverbindung_list_row_arrival_time);
			changeViewHolder.arrivalTimeDifference = (TextView) convertView
					.findViewById(R.id.vbaverbindung_list_row_arrival_time_differenz);
			changeViewHolder.start = (TextView) convertView
					.findViewById(R.id.vbaverbindung_list_row_start);

			changeViewHolder.destinationLiveIcon = (ImageView) convertView
					.findViewById(R.id.vbaverbindung_list_row_destination_icon_live);
		} else if (itemTyp == 15){
			// Sections with hidden stops get an empty layout set to GONE and no holder, so nothing
			// is bound for them.
			if (curTs.isShowZwischenhalte()){
				convertView = inflater.inflate(
						R.layout.vbaverbindung_list_viarow, null);
			convertView.setVisibility(android.view.View.VISIBLE);

				viaViewHolder = new ViaRowHolder();
				convertView.findViewById(R.id.vbaverbindung_list_row_icon);

				viaViewHolder.arrivalTime = (TextView) convertView
						.findViewById(R.id.vbaverbindung_list_row_arrival_time);
				viaViewHolder.arrivalTimeDifference = (TextView) convertView
						.findViewById(R.id.vbaverbindung_list_row_arrival_time_differenz);
				viaViewHolder.destination = (TextView) convertView
						.findViewById(R.id.vbaverbindung_list_row_destination);
				// Example: stop rows of one section sit at positions 4, 5 and 6; for position 6
				// the loop counts 5 and 4, stops at 3, and viaIndex becomes 2. Sections are
				// matched with ==, so their rows must share the same Teilstrecke object.
				viaViewHolder.viaIndex = 0;
				for (int i = position - 1; i >= 0 && getItem(i).rowType == 15
						&& getItem(i).teilstrecke == curTs; i--) {
					viaViewHolder.viaIndex++;
				}
	
				viaViewHolder.liveIcon = (ImageView) convertView
						.findViewById(R.id.vbaverbindung_list_row_destination_icon_live);
			}
				else {
					convertView = inflater.inflate(
							R.layout.vbaverbindung_list_emptyrow, null);
				convertView.setVisibility(android.view.View.GONE);

				}

			

		}
		
		// At most one holder was created above, so at most one binder runs; the empty stop row and
		// unhandled rowTypes bind nothing.
		if (firstViewHolder != null) {
			bindFirstRow(firstViewHolder, item);
		}

		if (vehicleViewHolder != null) {
			bindVehicleRow(vehicleViewHolder, item);
		}

		if (infoViewHolder != null) {
			infoViewHolder.infoText.setText(item.infoText);
		}
		// The platform is added in parentheses unless typeCode is -1, e.g. "X" with platform
		// "2" gives "X (2)".
		String destination=item.zielName;

		// curTs and getZiel() are null-checked here, so only the name is used when either is
		// missing.
		if (curTs !=null && curTs.getZiel() !=null 
				&& StringUtils.isValid(curTs.getZiel().getPlatform())
				&& item.typeCode != -1 ){
			destination += " ("
					+ curTs.getZiel().getPlatform() + ")";
		}

		if (lastViewHolder != null) {
			bindLastRow(lastViewHolder, item, destination);
		}

		if (changeViewHolder != null) {
			bindChangeRow(changeViewHolder, item, destination);

		}
		if (viaViewHolder != null) {


			bindViaRow(viaViewHolder, item, destination);

		}
		return convertView;
	}

	/**
	 * The live icon and difference are reset to GONE first and shown only when
	 * isEchtzeitauskunft() is true: with hasBit32() the live icon appears beside the plan time;
	 * otherwise the real time replaces it and the difference appears.
	 */
	public final void bindFirstRow(FirstRowHolder rowView, ConnectionItem c) {
		rowView.startTime.setText(c.startTimePlan);

		String start=c.startName;
		Teilstrecke curTs=c.teilstrecke;
		if (curTs.getStart() !=null 
				&& StringUtils.isValid(curTs.getStart().getPlatform())
				&& c.typeCode != -1 ){
			start += " ("
					+ curTs.getStart().getPlatform() + ")";
		}
		rowView.start.setText(start);
		rowView.startLiveIcon.setVisibility(android.view.View.GONE);

		rowView.startTimeDifference.setVisibility(android.view.View.GONE);

		if (curTs.isEchtzeitauskunft()) {

			if (callback.hasBit32()) {
				rowView.startLiveIcon.setVisibility(android.view.View.VISIBLE);
			} else {
				rowView.startTime.setText(c.startTimeReal);
				setTimeDifference(rowView.startTimeDifference,
						curTs.getTimeStartReal(),
						curTs.getTimeStartPlan());
				rowView.startTimeDifference.setVisibility(android.view.View.VISIBLE);
			}

		}

	}

	/**
	 * The type text joins Vehicle.getText(typeCode), the line and the description with no
	 * separator. The map icon is set only when the line is valid: typeCode -1 shows it and hides
	 * the direction, any other code hides it; with no valid line both keep the visibility the
	 * layout gives them.
	 */
	public final void bindVehicleRow(VehicleRowHolder rowView, ConnectionItem c) {

		rowView.direction.setText(c.direction);
		rowView.icon.setImageResource(c.icon);

		StringBuffer vehicleType=new StringBuffer();
		vehicleType.append(Vehicle.getText(c.typeCode));

		if (StringUtils.isValid(c.line)) {
			vehicleType.append(c.line);
			if (c.typeCode==-1 ){
				rowView.mapIcon.setVisibility(android.view.View.VISIBLE);
				rowView.direction.setVisibility(android.view.View.GONE);
				
				
			} else {
				rowView.mapIcon.setVisibility(android.view.View.GONE);
			}
			
		}
		
		vehicleType.append(c.description);
		rowView.type.setText(vehicleType.toString());
	}


	/**
	 * One row per transfer. The arrival half uses teilstrecke, and the departure half uses
	 * viaTeilstrecke, which must not be null. INVISIBLE, unlike GONE, keeps the live icons' space
	 * reserved.
	 */
	public final void bindChangeRow(ChangeRowHolder rowView, ConnectionItem c,
			String destination) {
		// Zielhalt
		rowView.start.setText(destination);
		Teilstrecke t = c.teilstrecke;
		rowView.arrivalTime.setText(c.zielTimePlan);
		rowView.destinationLiveIcon.setVisibility(android.view.View.INVISIBLE);
		rowView.arrivalTimeDifference.setVisibility(android.view.View.GONE);
		// Arrival half: with hasBit32() the plan time stays and the live icon shows; otherwise
		// zielTimeReal replaces it and the difference compares the arriving section's real and
		// planned arrival.
		if (c.teilstrecke.isEchtzeitauskunft()) {
			if (callback.hasBit32()) {
				rowView.destinationLiveIcon
						.setVisibility(android.view.View.VISIBLE);
			} else {
				rowView.arrivalTime.setText(c.zielTimeReal);
				setTimeDifference(rowView.arrivalTimeDifference,
						c.teilstrecke.getTimeZielReal(), c.teilstrecke.getTimeZielPlan());
				rowView.arrivalTimeDifference
						.setVisibility(android.view.View.VISIBLE);
			}

		}

		// Starthalt
		rowView.startTime.setText(c.startTimePlan);
		rowView.startLiveIcon.setVisibility(android.view.View.INVISIBLE);
		rowView.startTimeDifference.setVisibility(android.view.View.GONE);
		// The realtime check and times come from viaTeilstrecke, but the real start time text comes
		// from the item itself.
		t = c.viaTeilstrecke;
		if (t.isEchtzeitauskunft()) {
			if (callback.hasBit32()) {
				rowView.startLiveIcon.setVisibility(android.view.View.VISIBLE);
			} else {
				rowView.startTime.setText(c.startTimeReal);
				setTimeDifference(rowView.startTimeDifference,
						t.getTimeStartReal(), t.getTimeStartPlan());
				rowView.startTimeDifference
						.setVisibility(android.view.View.VISIBLE);
			}

		}

	}

	/**
	 * Follows the arrival half of a change row, but the live icon is reset to GONE rather than
	 * INVISIBLE, so its space collapses when unused.
	 */
	public final void bindLastRow(LastRowHolder rowView, ConnectionItem c,
			String destination) {
		

		rowView.arrivalTime.setText(c.zielTimePlan);
		rowView.destination.setText(destination);
		rowView.liveIcon.setVisibility(android.view.View.GONE);
		rowView.arrivalTimeDifference.setVisibility(android.view.View.GONE);
		Teilstrecke t = c.teilstrecke;
		if (c.teilstrecke.isEchtzeitauskunft()) {
			if (callback.hasBit32()) {
				rowView.liveIcon.setVisibility(android.view.View.VISIBLE);

			} else {

				rowView.arrivalTime.setText(c.zielTimeReal);

				setTimeDifference(rowView.arrivalTimeDifference,
						t.getTimeZielReal(), t.getTimeZielPlan());
				rowView.arrivalTimeDifference
						.setVisibility(android.view.View.VISIBLE);
			}

		}

	}

	/**
	 * Always shows zero as "+0", the same text ConnectionListAdapter.setTimeDifference produces.
	 */
	public final void setTimeDifference(TextView txtView, Calendar real, Calendar plan) {
		setTimeDifferenceShowZero (txtView, real, plan, true);
	}
	
	/**
	 * Examples: 3 gives red "+3", -2 gives green "-2", and 0 gives green "+0" or empty text
	 * depending on showZero; only a positive delay turns red.
	 */
	public final void setTimeDifferenceShowZero(TextView txtView, Calendar real, Calendar plan, boolean showZero) {

		long delay = DateUtil.minutesBetween(real, plan);
		if (delay == 0){
			if (showZero){
				txtView.setText("+" + delay);
			} else {
				txtView.setText("");
			}
		} else
		
		if (delay > 0) {
			txtView.setText("+" + delay);
		} else {
			txtView.setText(String.valueOf(delay));
		}

		if (delay > 0) {
			txtView.setTextColor(Color.RED);
		} else {
			txtView.setTextColor(Color.rgb(0, 170, 0));
		}

	}

}
