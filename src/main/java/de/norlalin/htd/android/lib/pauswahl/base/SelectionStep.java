/*
 * Contract ParamSelector uses to preload a step and skip it when one item remains.
 */
package de.norlalin.htd.android.lib.pauswahl.base;

import android.content.Context;

import de.norlalin.htd.android.lib.util.TicketProperties;

public interface SelectionStep {
   
    int getSelectionType();

    TicketProperties getSelectedItem();
    
    void loadData(Context context);
}
