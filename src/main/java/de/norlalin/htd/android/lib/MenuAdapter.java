/*
 * Renders menu rows from a list of maps, each holding a "title" and an integer "icon" drawable id.
 * getView reuses recycled rows through a ViewHolder stored in the row's tag, then fills in the
 * title and icon. It shows an extra icon only on the row whose title equals one specific localized
 * string.
 */
package de.norlalin.htd.android.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class MenuAdapter extends BaseAdapter {
	public ArrayList<HashMap<String, Object>> items;
	public final Context context;

	public class ViewHolder {
		public TextView titleView;
		public ImageView userImage;
		public ImageView dtIcon;
	}

	public MenuAdapter(Context applicationContext, ArrayList<HashMap<String, Object>> items) {
		this.items = items;
		this.context = applicationContext;
	}

	@Override
	public HashMap<String, Object> getItem(int position) {
		return items.get(position);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public long getItemId(int position) {
		// The id is the row map's hashCode, so rows with equal contents get equal ids, and an id
		// changes if its map changes.
		return getItem(position).hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HashMap<String, Object> item = getItem(position);

		ViewHolder holder;

		// A new row is inflated and its three views are looked up once; recycled rows fetch them
		// from the tag instead.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.menu_row, null);

			holder.titleView = (TextView) convertView.findViewById(R.id.txt_title);
			holder.userImage = (ImageView) convertView.findViewById(R.id.img_user);
			holder.dtIcon = (ImageView) convertView.findViewById(R.id.dt_icon);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String title = item.get("title").toString();

		holder.titleView.setText(title);
		// The "icon" entry must be a non-null Integer, otherwise unboxing throws
		// NullPointerException.
		holder.userImage.setImageResource((Integer) item.get("icon"));
		// Visibility is set in both branches because a recycled row may still carry the previous
		// row's state.
		if (title.equals(context.getString(R.string.title_dt_abo_management_dsw21))){
			holder.dtIcon.setVisibility(View.VISIBLE);
		} else {
			holder.dtIcon.setVisibility(View.GONE);
		}

		return convertView;
	}
}
