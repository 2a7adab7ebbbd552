/*
 * Renders menu items as rows with a title, an optional icon looked up by drawable name, and a
 * highlighted or plain look depending on whether a background name is set. Rows are recycled
 * through a ViewHolder kept in each row's tag, so every call sets all parts of the row again.
 */
package de.norlalin.htd.android.lib.pauswahl.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.config.ThemeStyler;

import java.util.List;

public class MenuAdapter<T extends MenuItem2> extends ArrayAdapter<T> {

    public Context context;

    public MenuAdapter(Context context, List<T> menuItems, int resourceId) {
        super(context, resourceId, menuItems);
        this.context = context;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;

        View rowView;
        // With no recycled row, menu_row is inflated and its three views are cached in a new
        // holder stored as the tag; a recycled row reuses the holder from its tag.
        if (view == null) {

            holder = new ViewHolder();
            rowView = LayoutInflater.from(context).inflate(R.layout.menu_row, null);
            holder.rowView = rowView.findViewById(R.id.LinearLayout01);
            holder.iconView = (ImageView) rowView.findViewById(R.id.img_user);
            holder.titleView = (TextView) rowView.findViewById(R.id.txt_title);
            holder.titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            rowView.setTag(holder);
        } else {

            holder = (ViewHolder) view.getTag();
            holder.titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            rowView = view;
        }

        MenuItem2 item = getItem(position);

        holder.titleView.setText(item.getTitle());
        // Each branch below sets icon visibility, background and text style, since a recycled row
        // still carries the look of the item it showed before.
        holder.titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        if (!TextUtils.isEmpty(item.getIconName())) {
            // The icon name is resolved at bind time to a resource id among the app's drawables.
            int resId = context.getResources().getIdentifier(item.getIconName(), "drawable", context.getPackageName());
            holder.iconView.setImageResource(resId);
            holder.iconView.setVisibility(View.VISIBLE);
        } else {

            holder.iconView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(item.getBackgroundName())) {

            // A background name marks the item as selected: ThemeStyler colors the row and the
            // title gets the selected text style.
            ThemeStyler.applyBackgroundColor(context, item.getBackgroundName(), holder.rowView);
            holder.titleView.setTextAppearance(getContext(), R.style.itemSelectedText);
        } else {

            holder.rowView.setBackgroundResource(android.R.color.transparent);
            holder.titleView.setTextAppearance(getContext(), R.style.itemText);
        }

        return rowView;
    }

    /**
     * Caches the container, icon and title of one inflated row so they are not looked up again on
     * reuse.
     */
    public class ViewHolder {

        public View rowView = null;
        public ImageView iconView = null;
        public TextView titleView = null;
    }

}
