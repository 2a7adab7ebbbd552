/*
 * Shows a list of points in a RecyclerView, one row per point with an icon, a title and a
 * secondary line. onCreateViewHolder inflates the row and stores two text sizes in adapter fields,
 * which each holder's bindText then applies. bindItem fills the texts and sets the icon. When a
 * listener is present, it also forwards clicks and long clicks for the bound point. The tariff
 * catalog shown under points without a secondary text is loaded from the database once and kept in
 * the cache field, which all rows share.
 */
package de.norlalin.htd.android.lib.ausk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dbobj.Catalog;
import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.VerbundHolder;

import java.util.List;

public class PointListAdapter extends RecyclerView.Adapter<PointListAdapter.PointViewHolder> {

    /**
     * getItemCount and onBindViewHolder read this list directly, so it must not be null. Entries
     * may be null and are then skipped when binding.
     */
    public List<Point> points;

    @Override
    public int getItemCount() {
        return points.size();
    }

    public PointSelectionListener listener;

    public PointListAdapter(List<Point> points, PointSelectionListener listener) {
        this.points = points;
        this.listener = listener;
    }

    public float regionTextSize;
    public float stationTextSize;
    /**
     * All holders share this field. loadCachedStation fills it the first time it is needed.
     */
    public Catalog cache;

    @NonNull
    @Override
    public PointViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final Resources res = parent.getContext().getResources();
        // The sizes are stored in fields because bindText reads these fields rather than the
        // resources. Each new holder overwrites them with the same dimension values.
        regionTextSize = res.getDimension(R.dimen.label_region_text_size);
        stationTextSize = res.getDimension(R.dimen.label_station_info_text_size);
        return new PointViewHolder(LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.htd_1zeile_mit_icon, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull PointViewHolder holder, int position) {
        Point point = points.get(position);
        // For a null entry, the row is not rebound and keeps whatever content it showed before.
        if (point != null) {
            holder.bindItem(point);
        }
    }

    public class PointViewHolder extends RecyclerView.ViewHolder {

        public ImageView iconView;
        public TextView titleView;
        public TextView regionView;

        public PointViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.text1);
            regionView = itemView.findViewById(R.id.textRegion);
            iconView = itemView.findViewById(R.id.imageView1);
        }

        public final void bindItem(@NonNull final Point p) {
            bindText(p);
            iconView.setImageResource(p.getIcon());

            if (listener != null) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onPointSelected(p);
                    }
                });

                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        listener.onPointUpdated(p);
                        // Return true if the callback consumed the long click signal,
                        // false otherwise.
                        return false;
                    }
                });
            }
        }

        /**
         * Befüllt die Text-Elemente mit dem Namen des Punkts und dem Zusatztext bzw. Tarifnamen.
         *
         * @param item Punkt für den die Text-Elemente befüllt werden sollen.
         */
        public final void bindText(Point item) {
            String secondaryText = selectSecondaryText(item);

            // A blank secondary text gives a row with the plain point text in normal style and the
            // tariff name, if one is cached, below it.
            if (StringUtils.isBlank(secondaryText)) {
                titleView.setText(item.getPointText());
                // The typeface is reset to normal because a recycled row may still carry the bold
                // style set in the other branch.
                titleView.setTypeface(Typeface.create(titleView.getTypeface(), Typeface.NORMAL));

                final Catalog cachedTarif = loadCachedStation(itemView.getContext());
                if (cachedTarif != null) {
                    regionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, regionTextSize);
                    regionView.setText(cachedTarif.getName());
                } else {
                    regionView.setText("");
                }
            } else {
                // A row with secondary text shows the Ort in bold as its title and the
                // type-specific detail below it, using the smaller station text size.
                regionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, stationTextSize);
                titleView.setText(item.getOrtText());
                titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
                regionView.setText(secondaryText);
            }
        }

        // Zusatztext je nach Typ des Punkts: 1 Adresse, 4 Haltestelle, 2 POI
        public final String selectSecondaryText(Point item) {
            // A blank Ort gives an empty text for every type, and so does an unknown type. Either
            // way, bindText takes its one-line branch.
            final boolean withoutOrt = StringUtils.isBlank(item.getOrtText());
            switch (item.getTyp()) {
                case 1:
                    return withoutOrt ? "" : item.getFirstStrasseHausnummerText();

                case 4:
                    return withoutOrt ? "" : item.getFirstHaltestelleText();

                case 2:
                    return withoutOrt ? "" : item.getPoiText();

                default:
                    return "";
            }
        }

        public final Catalog loadCachedStation(Context context) {
            // The database lookup runs only while cache is null. A null result from getTarif is
            // therefore retried on the next bind, while a catalog that was found is reused for
            // every row and not reloaded here.
            if (cache == null) {
                final HandyTicketDatabase ht = HandyTicketDatabase.getInstance(context);
                cache = ht.getTarif(VerbundHolder.getVerbundId());
            }
            return cache;
        }

    }
}
