/*
 * Base for list steps of the ticket selection that display prepared text rows rather than item
 * objects. Subclasses supply loadData and onItemClick. loadData runs once when the activity is
 * created and again on every resume, after the selection has been restored from the fragment
 * arguments. It must leave rows filled, because onResume binds the adapter to rows straight
 * afterwards. getSelectedItem lets ParamSelector skip the step when exactly one item is loaded.
 */
package de.norlalin.htd.android.lib.pauswahl.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketArguments;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.TicketProperties;
import de.norlalin.htd.android.lib.ConnectorRouter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The class registers itself as the click listener in onCreateView but leaves onItemClick to
 * subclasses.
 */
public abstract class SingleSelectFragment extends BaseFragment implements
        SelectionStep, AdapterView.OnItemClickListener {

    public ListView listView = null;

    public int selectionType;
    public List<TicketProperties> items = null;

    /**
     * The adapter built in onResume shows each map's "title" value in txt_title. Nothing here
     * clears this list, so a loadData that appends to it must clear it first, because loadData
     * runs more than once.
     */
    public ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();

    /**
     * Lädt die Einträge des Menüabschnitts; wird bei jedem Aufruf neu ausgeführt.
     */
   public abstract void loadData(Context context);

    public SingleSelectFragment(int selectionType)
    {
        this.selectionType = selectionType;
    }

    public int getSelectionType()
    {
        return selectionType;
    }

    /**
     * Returns an item only when exactly one is loaded; otherwise it returns null, which includes
     * the case where loadData has not run.
     */
    public TicketProperties getSelectedItem()
    {
        if (items != null)
        {
            if (items.size() == 1)
            {
                return items.get(0);
            }
        }
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogHelper.verbose("SelectFragmentBase", "onActivityCreated()");
        loadData(getActivity());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View frmView = inflater.inflate(R.layout.frag_list, container, false);
        listView = (ListView) frmView.findViewById(R.id.main_listview);
        listView.setOnItemClickListener(this);

        return frmView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogHelper.verbose("SelectFragmentBase", "onDestroy()");
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
        LogHelper.verbose("SelectFragmentBase", "onDestroyView()");
    }

    @Override
    public void onDetach() {

        super.onDetach();
        LogHelper.verbose("SelectFragmentBase", "onDetach()");
    }

    @Override
    public void onPause() {
        super.onPause();
        LogHelper.verbose("SelectFragmentBase", "onPause()");
    }

    @Override
    public void onResume() {
        super.onResume();
        LogHelper.verbose("SelectFragmentBase", "onResume");
        // Auswahl aus den Argumenten wiederherstellen
        Bundle b = getArguments();
        // Unlike the filtered base, a missing bundle is tolerated here, and any non-null ticket
        // string, even an empty one, is restored.
        if (b != null) {
            TicketArguments args = TicketArguments.fromBundle(b);
            if (args.getCurrTicket() != null) {
                ConnectorRouter.getSelection().loadFromData(args);
            }
        }
        loadData(getActivity());
        // A fresh adapter on each resume picks up the rows that loadData just rebuilt.
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), rows,
                R.layout.menu_row_text_only, new String[]{"title"}, new int[]{R.id.txt_title});
        listView.setAdapter(adapter);

        // The header title comes from the lowest set bit of step 0's mask together with this
        // step's type.
        int itemIndex = AppPrefs.lowestSetBitIndex(ConnectorRouter.getSelection().bits[0]);
        setHeaderTitle(AppConfig.getInstance(getActivity()).getParamTitle(itemIndex, this.selectionType));
    }

    @Override
    public void onStart() {
        super.onStart();
        LogHelper.verbose("SelectFragmentBase", "onStart()");
    }

    @Override
    public void onStop() {
        super.onStop();
        LogHelper.verbose("SelectFragmentBase", "onStop()");
    }

}
