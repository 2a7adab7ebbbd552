/*
 * Popup content view with an optional title and a vertical list of PopupItem rows. onInflated
 * finds the title and the RecyclerView in R.layout.view_list_popup. setItems then wraps the items
 * in a PopupAdapter that reports taps to the given listener, and setTitle shows the title.
 */
package de.norlalin.htd.android.lib.ui.view.listpopup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ui.view.base.InflatedFrameLayout;

import java.util.List;

public final class ListPopupView extends InflatedFrameLayout {

    public RecyclerView itemList;
    public TextView titleView;

    public ListPopupView(@NonNull Context context) {
        super(context);
    }

    public ListPopupView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ListPopupView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onInflated(View layout, @Nullable AttributeSet attrs) {
        titleView = layout.findViewById(R.id.popup_title);
        itemList = layout.findViewById(R.id.popup_list);
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_list_popup;
    }

    public void setItems(List<PopupItem> items, PopupItemListener listener) {
        // Each call builds a new adapter and layout manager, replacing whatever list was shown
        // before. The adapter keeps the given list itself, not a copy.
        PopupAdapter adapter = new PopupAdapter(items, listener);
        itemList.setAdapter(adapter);
        itemList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
    }

    public void setTitle(String title) {
        // Visibility is forced to VISIBLE on every call, whatever the layout set before.
        titleView.setVisibility(VISIBLE);
        titleView.setText(title);
    }

}
