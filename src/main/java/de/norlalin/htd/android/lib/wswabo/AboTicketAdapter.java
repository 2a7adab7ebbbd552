/*
 * Lists keyed values as checkbox rows with at most one selected at a time. Tapping a row toggles
 * its selection, rebinds the list and then notifies the SelectionListener, which reads the result
 * through getSelectedItem.
 */
package de.norlalin.htd.android.lib.wswabo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.util.KeyedValue;

import java.util.List;

public class AboTicketAdapter extends RecyclerView.Adapter<AboTicketAdapter.ItemViewHolder> {

    public List<? extends KeyedValue> items;
    public SelectionListener listener;

    /**
     * NO_POSITION means nothing is selected; any other value indexes into items.
     */
    public int selectedPosition = RecyclerView.NO_POSITION;

    public AboTicketAdapter(final List<? extends KeyedValue> items, final SelectionListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Tapping the selected row clears it and tapping another moves the selection; every row is
     * rebound so the previous checkbox unchecks.
     */
    public void toggleSelection(final int position) {
        if (position == selectedPosition) {
            selectedPosition = RecyclerView.NO_POSITION;
        } else {
            selectedPosition = position;
        }

        notifyDataSetChanged();
    }

    public KeyedValue getSelectedItem() {
        // Returns null when nothing is selected.
        return selectedPosition != RecyclerView.NO_POSITION ? items.get(selectedPosition) : null;
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(final @NonNull ViewGroup parent, final int viewType) {
        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_abo, parent, false));
    }

    @Override
    public void onBindViewHolder(final @NonNull ItemViewHolder holder, final int position) {
        String item = items.get(position).getTitle();

        // Titles are cut to start at the first ticket name, with 1000 checked first: "Abo
        // Ticket2000 9" shows as "Ticket2000 9", and other titles stay whole.
        if (item.contains("Ticket1000")) {
            item = item.substring(item.indexOf("Ticket1000"));
        } else if (item.contains("Ticket2000")) {
            item = item.substring(item.indexOf("Ticket2000"));
        }

        holder.titleView.setText(item);
        holder.checkBox.setChecked(selectedPosition == position);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Reads the position at click time instead of the bound position, and notifies the
                // listener only after the selection has changed.
                toggleSelection(holder.getAdapterPosition());
                listener.onItemSelected();
            }
        });
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public CheckBox checkBox;
        public TextView titleView;

        public ItemViewHolder(@NonNull final View itemView) {
            super(itemView);

            this.checkBox  = itemView.findViewById(R.id.item_checkbox);
            this.titleView = itemView.findViewById(R.id.item_title);
        }
    }

    public interface SelectionListener {
        void onItemSelected();
    }
}
