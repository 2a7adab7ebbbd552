package de.norlalin.htd.android.lib.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * {@link ArrayAdapter} for strings that can be filtered by a prefix.
 */
public class StringListAdapter extends ArrayAdapter<String> {
   public final Context context;
   public final List<String> originalItems;
   public List<String> filteredItems;
   public Locale locale;

   /**
    * Creates a new adapter that gets its original data from the passed in
    * list.
    *
    * @param context The context
    * @param items The item list to adapt
    */
   public StringListAdapter(Context context, List<String> items, int ignored) {
      super(context, R.layout.menu_row, items);
      this.locale = Locale.getDefault();
      this.context = context;
      this.originalItems = items;
      this.filteredItems = items;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public int getCount() {
      return this.filteredItems != null ? this.filteredItems.size() : 0;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getItem(int position) {
      return this.filteredItems.get(position);
   }

   @Override
   public Filter getFilter() {
      return new ListFilter();
   }

   /**
    * Implementation of a {@link Filter} that compares the filter string to the
    * beginning of an entry in the list.
    */
   public class ListFilter extends Filter {
      @Override
      public FilterResults performFiltering(CharSequence prefix) {
         List<String> filtered = new ArrayList<>();

         if (prefix != null) {

            for (String item : originalItems)
               if (item.toLowerCase(StringListAdapter.this.locale)
                     .startsWith((String) prefix))
                  filtered.add(item);
         } else {
            filtered.addAll(StringListAdapter.this.originalItems);
         }

         FilterResults results = new FilterResults();
         results.count = filtered.size();
         results.values = filtered;
         return results;
      }

      @Override
      @SuppressWarnings("unchecked")
      public void publishResults(CharSequence constraint, FilterResults results) {
         StringListAdapter.this.filteredItems = (List<String>) results.values;
         StringListAdapter.this.notifyDataSetChanged();
      }
   }

   /**
    * Holds the views of a row.
    */
   public class ViewHolder {
      /** The menu name. */
      public TextView title;

      /** The user icon. */
      public ImageView userImage;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      if (convertView == null) {
         convertView = LayoutInflater.from(this.context).inflate(R.layout.menu_row, null);

         // init layout items
         holder = new ViewHolder();
         holder.title = (TextView) convertView.findViewById(R.id.txt_title);
         holder.userImage = (ImageView) convertView.findViewById(R.id.img_user);
         convertView.setTag(holder);
      } else {
         holder = (ViewHolder) convertView.getTag();
      }

      // item at given position
      String item = getItem(position);
      holder.title.setText(item);
      holder.userImage.setVisibility(View.GONE);
      return convertView;
   }
}
