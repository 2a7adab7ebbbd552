/*
 * RecyclerView adapter that shows each PopupItem's value as a row. When a row is tapped, it calls
 * the PopupItemListener with that item's key and value. Rows are inflated from
 * R.layout.adapter_list_popup, and getItemCount and onBindViewHolder read the item list directly
 * each time.
 */
package de.norlalin.htd.android.lib.ui.view.listpopup;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.norlalin.htd.android.lib.R;

import java.util.List;

public final class PopupAdapter extends RecyclerView.Adapter<PopupAdapter.PopupViewHolder> {

    /**
     * Held by reference, so changing it without notifying the adapter leaves the shown rows out of
     * step with the data.
     */
    public List<PopupItem> items;
    public PopupItemListener listener;

    public PopupAdapter(List<PopupItem> items, PopupItemListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public PopupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PopupViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_list_popup, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull PopupViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    /**
     * Non-static inner class, so bind can reach the adapter's listener.
     */
    public class PopupViewHolder extends RecyclerView.ViewHolder {

        public final TextView titleView;

        public PopupViewHolder(View view) {
            super(view);

            titleView = view.findViewById(R.id.popup_item_title);
        }

        public void bind(PopupItem item) {
            titleView.setText(item.getValue());

            // The listener is set again on every bind, so a recycled row reports the item it
            // currently shows, not one it showed earlier.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemSelected(item.getKey(), item.getValue());
                }
            });
        }

    }

}
