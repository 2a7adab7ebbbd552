package de.norlalin.htd.android.lib.pauswahl;

import android.widget.AdapterView;

/**
 * Default selection fragment based on {@link PriceLevelFragment}.
 */
public class SelectDefaultFragment extends PriceLevelFragment implements AdapterView.OnItemClickListener {
}
