/*
 * Adapter for a list that mixes OrgListEntry rows and OrgListGroup header rows in one ListView.
 * getView reuses rows through a ViewHolder and resets their decorations. It then styles each entry
 * as selected or not by comparing its org id with the ACTIVE_KVP preference. Entries with an
 * assortment description get an info button that opens a dialog showing that text. Headers get
 * plain text styling and an arrow icon.
 */
package de.norlalin.htd.android.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.util.OrgListEntry;
import de.norlalin.htd.android.lib.util.OrgListGroup;
import de.norlalin.htd.android.lib.util.AppPrefs;

import java.util.List;

public class RegionAdapter extends ArrayAdapter<Object> {
    private Context context = null;
    /**
     * Read once, when the adapter is created, so a later change of ACTIVE_KVP shows only in a new
     * adapter. The default is -1 when unset, which never matches because ids below 0 are never
     * highlighted.
     */
    private int activeOrgId = AppPrefs.getPreferences().getInt("ACTIVE_KVP", -1);
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {


        ViewHolder vh;

        View row;
        if (convertView == null) {
            vh = new ViewHolder();
            // Inflated without a parent; the holder is stored as the row's tag so recycled rows
            // skip the findViewById lookups.
            row = LayoutInflater.from(context).inflate(R.layout.regions_row, null);

            vh.titleText = (TextView)row.findViewById(R.id.txt_title);
            vh.userIcon = (ImageView)row.findViewById(R.id.img_user);
            vh.arrowIcon = (ImageView) row.findViewById(R.id.arrow);
            vh.titleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            vh.arrowIcon.setVisibility(View.GONE);
            vh.infoButton = (ImageButton) row.findViewById(R.id.info_btn);
            vh.infoButton.setVisibility(View.GONE);
            row.setTag(vh);
        } else {
            row = convertView;
            vh = (ViewHolder) row.getTag();
            // A recycled row may come from an entry with a visible info button, or from a header
            // with a drawable or an arrow, so these are reset before binding.
            vh.titleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            vh.arrowIcon.setVisibility(View.GONE);
            vh.infoButton.setVisibility(View.GONE);
        }

        final Object o = getItem(position);

        if(o instanceof OrgListEntry){
            final OrgListEntry entry = (OrgListEntry)o;
            vh.titleText.setText(entry.getName());
            vh.titleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            vh.arrowIcon.setVisibility(View.GONE);
            vh.infoButton.setVisibility(View.GONE);

            try {
                int id = entry.getOrgId();
                // Negative ids are never shown as selected. Example: with ACTIVE_KVP 7, only the
                // entry with org id 7 gets ic_region_ext and the selected text style.
                if(id >= 0){
                    if(activeOrgId == id ) {
                        vh.userIcon.setImageResource(R.drawable.ic_region_ext);
                        vh.titleText.setTextAppearance(getContext(), R.style.itemSelectedText);
                    } else {
                        vh.titleText.setTextAppearance(getContext(), R.style.itemText);
                        vh.userIcon.setImageResource(R.drawable.ic_region_no);
                    }
                } else {
                    vh.titleText.setTextAppearance(getContext(), R.style.itemText);
                    vh.userIcon.setImageResource(R.drawable.ic_region_no);
                }
                // The info button appears only for a non-null, non-empty description. The listener
                // captures this entry, so a recycled row gets a fresh listener on every bind.
                if (entry.getAssortmentDescr() == null || entry.getAssortmentDescr().isEmpty()) {
                    vh.infoButton.setVisibility(View.GONE);
                } else {
                    vh.infoButton.setVisibility(View.VISIBLE);
                    vh.infoButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The dialog is built on the adapter's context and can only be closed
                            // with its OK button.
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setMessage(entry.getAssortmentDescr())
                                    .setCancelable(false)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            dialog.cancel();
                                        }
                                    });
                            builder.create().show();
                        }
                    });

                }
            } catch(NumberFormatException ex){

            }
        } else if(o instanceof OrgListGroup){
            //Header
            OrgListGroup groupHeader = (OrgListGroup)o;
            vh.titleText.setText(groupHeader.getName());
            vh.titleText.setTextAppearance(getContext(), R.style.itemText);
            vh.userIcon.setImageResource(R.drawable.ic_region_no);
            // Header rows show the arrow icon; the info button was hidden during row setup above.
            if (vh.infoButton.getVisibility() == View.GONE) {
                vh.arrowIcon.setVisibility(View.VISIBLE);
            } else {
                vh.titleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_eintrag, 0);
            }
        }
        return row;
    }

    /**
     * Caches the four child views of one row so getView can rebind it without searching the layout
     * again.
     */
    public class ViewHolder{
        public ImageView userIcon = null;
        public ImageView arrowIcon = null;
        public TextView titleText = null;
        public ImageButton infoButton = null;

    }


    public RegionAdapter(final Context context, final List<Object> points, final int layoutResource) {
        // The layout resource goes to ArrayAdapter, while getView inflates regions_row itself for
        // new rows.
        super(context, layoutResource, points);
        this.context = context;
    }


}
