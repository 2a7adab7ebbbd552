/*
 * List adapter for purchased multi-section tickets. For each row it shows the ticket's description
 * fields and a count of the sections still available. getView reuses rows through a ViewHolder
 * stored in the view tag. It parses the description as '#'-separated key=value segments, joins the
 * values for keys "01" to "04" into the title, and computes the remaining sections from the
 * ticket's section numbers.
 */
package de.norlalin.htd.android.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.dbobj.Ticket2;

import java.util.HashMap;
import java.util.List;

public class PurchasedSectionAdapter extends ArrayAdapter<Ticket2> {
    /**
     * Caches the row's child views in the view tag, so findViewById runs only when a row is first
     * inflated.
     */
    public class ViewHolder {
        public TextView typeText = null;
        public TextView fourthLine = null;
        public ImageView signView = null;
    }

    /**
     * Holds the item most recently bound by getView, so it changes with every row drawn.
     */
    public Ticket2 item = null;

    public PurchasedSectionAdapter(Context context, List<Ticket2> items, int resource) {

        super(context, resource, items);

    }

    /**
     * Appends the value for key after svon with a single space and trims the result. A missing or
     * empty value returns svon unchanged. Starting from "" with value "A" gives "A"; then value
     * "B" gives "A B".
     */
    public final String appendValue(String svon, HashMap<String, String> hash_lines, String key) {

        String av = hash_lines.get(key);

        if ((av != null) && (av.length() != 0)) {
            return (svon + " " + av).trim();
        }

        return svon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        if (null == convertView) {
            viewHolder = new ViewHolder();
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            convertView = layoutInflater.inflate(R.layout.gekaufte_abschnitte_listitem, null);
            viewHolder.typeText = (TextView) convertView.findViewById(R.id.text1);
            viewHolder.signView = (ImageView) convertView.findViewById(R.id.imageView1);
            viewHolder.fourthLine = (TextView) convertView.findViewById(R.id.text2);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The icon resource is set again on every bind, because recycled rows keep whatever they
        // showed before.
        item = getItem(position);

        viewHolder.signView.setImageResource(R.drawable.ic_ticket_new);

        String lines = item.getDescription();
        HashMap<String, String> hash_lines = new HashMap<>();
        // Segment 0, the text before the first '#', is skipped because the loop starts at 1.
        // Repeated keys keep the last value.
        String[] lines_arr = lines.split("#");
        String svon = "";

        for (int i = 1; i < lines_arr.length; i++) {

            String[] keyval = lines_arr[i].split("=");

            // A segment without exactly one '=' is stored with an empty value: "05" becomes key
            // "05" with "", and "a=b=c" becomes key "a" with "".
            if (keyval.length != 2) {
                String nkeyval[] = new String[2];
                nkeyval[0] = keyval[0];
                nkeyval[1] = "";
                keyval = nkeyval;
            }

            hash_lines.put(keyval[0], keyval[1]);
        }

        // Only keys "01" to "04" reach the title, in that order. With "x#01=A#03=B" the title is
        // "A B".
        svon = appendValue(svon, hash_lines, "01");
        svon = appendValue(svon, hash_lines, "02");
        svon = appendValue(svon, hash_lines, "03");
        svon = appendValue(svon, hash_lines, "04");

        viewHolder.typeText.setText(svon);

        // Remaining sections are the second section number minus the first, out of the second. For
        // first 3 and second 10 the line reads "… 7 / 10 …" between the two label strings.
        String txt = getContext().getString(R.string.abschnitte_noch) + " " + (item.getSecondSection() - item.getFirstSection()) + " / " + item.getSecondSection() + " " + getContext().getString(R.string.abschnitte_verfuegbar);
        viewHolder.fourthLine.setText(txt);

        return convertView;
    }

}
