/*
 * Binds connection summaries into list rows: getView inflates the row layout only when no recycled
 * view is passed in, caches its child views in a ViewHolder stored as the view's tag, and hands
 * the item to bindRow. bindRow fills plan times, names with platforms, the line and description
 * text, the info text and the icons. For sections where isEchtzeitauskunft() is true it calls
 * bindRealtimeRow, which either shows the live icon or swaps in real times with signed minute
 * differences from setTimeDifference. Because views are reused across positions, each branch sets
 * the visibility of the views it controls, so a recycled row does not keep another item's icons or
 * differences.
 */
package de.norlalin.htd.android.lib.vba;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ausk.Teilstrecke;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.Calendar;
import java.util.List;

public class ConnectionListAdapter extends ArrayAdapter<ConnectionItem> {

    public Context context;
    /**
     * Read only through hasBit32(), which bindRealtimeRow uses to choose between the live icon and
     * real times.
     */
    public VbaConfig callback;

    /**
     * Caches the row's child views, looked up once per inflated row in getView, so rebinding a
     * recycled row needs no view lookups.
     */
    public class ViewHolder {

        public ImageView icon;
        public TextView startTime;
        public TextView startTimeDifference;
        public TextView start;
        public TextView arrivalTime;
        public TextView arrivalTimeDifference;
        public TextView destination;
        public TextView type;
        public TextView direction;
        public ImageView infoIcon;
        public ImageView directionIcon;
        public ImageView mapIcon;
        public ImageView liveIcon;
        public TextView infoText;
    }

    public ConnectionListAdapter(Context context, List<ConnectionItem> items,
                                 VbaConfig callback) {
        super(context, R.layout.vbaverbindung_list_row, items);
        this.context = context;
        this.callback = callback;
    }

    /**
     * Plan times are written first so that bindRealtimeRow can overwrite them with real times. The
     * non-realtime branch hides the live icon and differences itself because a recycled row may
     * still be showing them.
     */
    public final void bindRow(ConnectionItem auskunftItem, ViewHolder rowView) {
        Teilstrecke t = auskunftItem.teilstrecke;
        rowView.icon.setImageResource(auskunftItem.icon);
        rowView.startTime.setText(auskunftItem.startTimePlan);
        rowView.arrivalTime.setText(auskunftItem.zielTimePlan);
        if (t.isEchtzeitauskunft()) {
            rowView = bindRealtimeRow(auskunftItem, rowView);
        } else {
            rowView.liveIcon.setVisibility(View.GONE);
            hideTimeDifferences(rowView);
        }
        String world;
        world = auskunftItem.startName;
        // A non-blank platform is appended in parentheses, e.g. start "A" with platform "3" gives
        // "A (3)"; the destination below is built the same way.
        if (!StringUtils.isBlank(t.getStart().getPlatform())) {
            world += " ("
                    + t.getStart().getPlatform() + ")";
        }
        rowView.start.setText(world);
        world = "";
        // The line is prefixed only when the description does not already start with it: line "5"
        // with description "Bus" gives "5 Bus", while description "5 Bus" stays "5 Bus".
        if (StringUtils.isValid(auskunftItem.line)
                && (StringUtils.isBlank(auskunftItem.description) || !auskunftItem.description
                .startsWith(auskunftItem.line))) {
            world += auskunftItem.line + " ";
        }
        world = world + auskunftItem.description;
        rowView.type.setText(world);
        rowView.direction.setText(auskunftItem.direction);
        world = auskunftItem.zielName;
        if (!StringUtils.isBlank(t.getZiel().getPlatform())) {
            world += " ("
                    + t.getZiel().getPlatform() + ")";
        }
        rowView.destination.setText(world);

        // The expanded or collapsed state is read from infoExpanded on each bind, so a change to
        // it shows once the row is bound again.
        if (StringUtils.isValid(auskunftItem.infoText)) {
            rowView.infoIcon.setVisibility(android.view.View.VISIBLE);
            rowView.infoText.setVisibility(android.view.View.VISIBLE);
            rowView.infoText.setText(auskunftItem.infoText);
            if (auskunftItem.infoExpanded) {
                //zeige alles
                rowView.infoText.setMaxLines(99);
                rowView.infoText.setEllipsize(TextUtils.TruncateAt.END);

            } else {
                // auf eine Zeile begrenzen
                rowView.infoText.setMaxLines(1);
                rowView.infoText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            }

        } else {
            rowView.infoIcon.setVisibility(android.view.View.GONE);
            rowView.infoText.setVisibility(android.view.View.GONE);
        }
        // Type code -1 shows the map icon only when both start and destination locations exist, -2
        // hides both icons, and any other code shows the direction icon and hides the map icon.
        if (t.getVehicle().getTypeCode() == -1) {
            rowView.directionIcon.setVisibility(android.view.View.GONE);
            rowView.mapIcon.setVisibility(android.view.View.GONE);
            if ((t.getStart().getLocation() != null)
                    && (t.getZiel().getLocation() != null)) {
                rowView.mapIcon.setVisibility(android.view.View.VISIBLE);
            }
        } else
            if (t.getVehicle().getTypeCode() == -2) {
                rowView.directionIcon.setVisibility(android.view.View.GONE);
                rowView.mapIcon.setVisibility(android.view.View.GONE);
            }
            // alle anderen Fälle
            else {
                rowView.directionIcon.setVisibility(android.view.View.VISIBLE);
                rowView.mapIcon.setVisibility(android.view.View.GONE);
            }
    }

    /**
     * When hasBit32() is true the planned times stay and only the live icon marks the row.
     * Otherwise real times replace the plan times and each difference view shows the signed
     * minutes between real and plan. Returns the same holder it was given.
     */
    public final ViewHolder bindRealtimeRow(ConnectionItem auskunftItem,
                                       ViewHolder rowView) {
        if (callback.hasBit32()) {

            rowView.liveIcon.setVisibility(View.VISIBLE);
            hideTimeDifferences(rowView);
        } else {
            rowView.startTime.setText(auskunftItem.startTimeReal);
            rowView.arrivalTime.setText(auskunftItem.zielTimeReal);

            setTimeDifference(rowView.startTimeDifference,
                    auskunftItem.teilstrecke.getTimeStartReal(),
                    auskunftItem.teilstrecke.getTimeStartPlan());
            setTimeDifference(rowView.arrivalTimeDifference,
                    auskunftItem.teilstrecke.getTimeZielReal(),
                    auskunftItem.teilstrecke.getTimeZielPlan());

            rowView.startTimeDifference.setVisibility(View.VISIBLE);
            rowView.arrivalTimeDifference.setVisibility(View.VISIBLE);
            rowView.liveIcon.setVisibility(View.GONE);
        }

        return rowView;
    }

    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ViewHolder viewHolder = null;

        LayoutInflater inflater = LayoutInflater.from(context);
        // With no recycled view the layout is inflated and its holder attached as the tag;
        // otherwise the tag is read back, so any view passed in must have been built by this
        // method.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.vbaverbindung_list_row,
                    null);

            viewHolder = new ViewHolder();
            viewHolder.icon = (ImageView) convertView
                    .findViewById(R.id.vbaverbindung_list_row_icon);
            viewHolder.startTime = (TextView) convertView
                    .findViewById(R.id.vbaverbindung_list_row_start_time);
            viewHolder.startTimeDifference = (TextView) convertView
                    .findViewById(R.id.vbaverbindung_list_row_start_time_differenz);
            viewHolder.start = (TextView) convertView
                    .findViewById(R.id.vbaverbindung_list_row_start);
            viewHolder.arrivalTime = (TextView) convertView
                    .findViewById(R.id.vbaverbindung_list_row_arrival_time);
            viewHolder.arrivalTimeDifference = (TextView) convertView
                    .findViewById(R.id.vbaverbindung_list_row_arrival_time_differenz);

            viewHolder.destination = (TextView) convertView
                    .findViewById(R.id.vbaverbindung_list_row_destination);
            viewHolder.infoIcon = (ImageView) convertView
                    .findViewById(R.id.vbaverbindung_list_row_info_icon);
            viewHolder.infoText = (TextView) convertView
                    .findViewById(R.id.vbaverbindung_list_row_info);
            viewHolder.type = (TextView) convertView
                    .findViewById(R.id.vbaverbindung_list_row_type);
            viewHolder.direction = (TextView) convertView
                    .findViewById(R.id.vbaverbindung_list_row_direction);
            viewHolder.directionIcon = (ImageView) convertView
                    .findViewById(R.id.img_dir);
            viewHolder.mapIcon = (ImageView) convertView
                    .findViewById(R.id.img_map_avail);

            viewHolder.liveIcon = (ImageView) convertView
                    .findViewById(R.id.img_live);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        ConnectionItem auskunftItem = this.getItem(position);
        // A null item leaves the row's views as they were last bound.
        if (auskunftItem != null) {
            bindRow(auskunftItem, viewHolder);
        }

        return convertView;
    }

    public final void hideTimeDifferences(ViewHolder viewHolder) {
        viewHolder.startTimeDifference.setVisibility(View.GONE);
        viewHolder.arrivalTimeDifference.setVisibility(View.GONE);
    }

    /**
     * Formats minutesBetween(real, plan): 3 gives red "+3", 0 gives green "+0" and -2 gives green
     * "-2"; only a positive result is red.
     */
    public final void setTimeDifference(TextView txtView, Calendar real, Calendar plan) {
        long delay = DateUtil.minutesBetween(real, plan);
        if (delay >= 0) {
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
