/*
 * Supplies the rows of the subscription menu and decides which rows can be used, based on the most
 * recent contract status. Rows are identified by their label text, which is matched against string
 * resources. Until setStatusResponse is called every row is enabled. Disabled rows are drawn in
 * the hint colour.
 */
package de.norlalin.htd.android.lib.wswabo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;

import java.util.ArrayList;

public class AboMenuAdapter extends BaseAdapter {

    public final Context context;
    public final ArrayList<String> menuItems;
    /**
     * Null until setStatusResponse is called; isEnabled ignores the status rules while it is null.
     */
    public AboStatusContractResponse statusResponse;

    public AboMenuAdapter(Context context, ArrayList<String> menuItems) {
        this.context = context;
        this.menuItems = menuItems;
    }

    /**
     * notifyDataSetChanged makes the list redraw, so row colours and clickability follow the new
     * status.
     */
    public void setStatusResponse(AboStatusContractResponse statusResponse) {
        this.statusResponse = statusResponse;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return menuItems.size();
    }

    @Override
    public String getItem(int i) {
        return menuItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflate the layout from XML to a new View
        convertView = LayoutInflater.from(context).inflate(R.layout.menu_row_text_only, null);

        // Get the TextView using its id
        TextView txtMenuRowName = convertView.findViewById(R.id.txt_title);

        // Set the text for this view according to its position
        txtMenuRowName.setText(menuItems.get(position));

        // The colour follows isEnabled, so a disabled row also looks disabled.
        int colorId = isEnabled(position) ? android.R.color.black : R.color.fingerprint_hint_color;
        txtMenuRowName.setTextColor(context.getResources().getColor(colorId));
        return convertView;
    }

    /**
     * The "show my tickets" row follows isAboTicketPresent alone, whatever the subscription
     * status. NOT_ACTIVE disables change and cancel. ACTIVE and CHANGE_DISABLED disable new and
     * transfer. NEXT_MONTH_DISABLED, CANCELLED and TRANSFER_REJECTED disable change and cancel.
     * TRANSFER_REQUESTED leaves only transfer enabled. Any other status enables every row.
     */
    @Override
    public boolean isEnabled(int position) {
        boolean enabled = true;

        if (statusResponse != null) {
            if (position == indexOfItem(R.string.lbl_show_my_tickets)) {
                return statusResponse.isAboTicketPresent();
            }

            switch (statusResponse.getSubscriptionStatus()) {
                case "NOT_ACTIVE": {
                    if (position == indexOfItem(R.string.lbl_change_abo)
                            || position == indexOfItem(R.string.lbl_cancel_abo)
                            || position == indexOfItem(R.string.lbl_show_my_tickets)) {
                        enabled = false;
                    }
                    break;
                }
                case "CHANGE_DISABLED":
                case "ACTIVE": {
                    if (position == indexOfItem((R.string.lbl_new_abo))
                            || position == indexOfItem((R.string.lbl_transfer_abo))) {
                        enabled = false;
                    }
                    break;
                }
                case "NEXT_MONTH_DISABLED":
                case "CANCELLED":
                case "TRANSFER_REJECTED": {
                    if (position == indexOfItem(R.string.lbl_change_abo)
                            || position == indexOfItem(R.string.lbl_cancel_abo)) {
                        enabled = false;
                    }
                    break;
                }
                case "TRANSFER_REQUESTED":
                    if (position != indexOfItem(R.string.lbl_transfer_abo)) {
                        enabled = false;
                    }
            }
        }
        return enabled;
    }

    /**
     * Looks up the label of the resource in the menu list. It returns -1 when the label is
     * missing, which matches no position, so rules for absent rows have no effect.
     */
    public final int indexOfItem(int id) {
        return menuItems.indexOf(context.getString(id));
    }
}
