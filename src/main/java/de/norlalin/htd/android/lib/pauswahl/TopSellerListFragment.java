/*
 * Shows configured quick-choice entries as a list, and turns a tapped entry into a fresh ticket
 * selection. The entry's parameter types and filters are applied, and navigation goes to the first
 * open parameter step. onResume also checks the tariff data version before showing the list. For
 * tariff structure version 5.4 or lower, the list is always shown. Otherwise the stored
 * "ACTIVE_TM_VERSION" is compared with the configured version. The list is shown when the versions
 * match; when they differ, the old tariff for "ACTIVE_KVP" is deleted, and on a downgrade its
 * favorites are removed too.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.ConnectorRouter;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dbobj.Message;
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketArguments;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.pauswahl.obj.Screen2Entry;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket2;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.AppPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TopSellerListFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    public ListView listView = null;

    /**
     * Filled once in the constructor. Row i of rows and of the list adapter stands for
     * items.get(i).
     */
    public List<Screen2Entry> items = new ArrayList<Screen2Entry>();

    /**
     * Each row map holds "title" and "icon", the keys that the adapter in refreshList reads.
     */
    public ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
    
    public TopSellerListFragment(List<Screen2Entry> itemsFromConfig) {
    	super();
    	items.addAll(itemsFromConfig);
    }

    /**
     * Used when the system recreates the fragment; the list then starts empty.
     */
    public TopSellerListFragment() {
    	super();
    }

    /**
     * Needs listView from onCreateView, so it may only run once the view exists.
     */
    public final void refreshList() {
        buildRows();

        // Erstelle Adapter für die Liste
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), rows,  R.layout.menu_row, new String[] { "title", //$NON-NLS-1$
                "icon" }, new int[] { R.id.txt_title, R.id.img_user }); //$NON-NLS-1$
        // Maps "title" to txt_title and "icon" to img_user in each menu_row.
        listView.setAdapter(adapter);

        AppConfig lTMProps = AppConfig.getInstance(getActivity());
        setHeaderTitle(lTMProps.getConfigName());
    }

    public void buildRows() {
        HashMap<String, Object> row = null;
        // A new list on every call, so repeated refreshes never duplicate rows.
        rows = new ArrayList<HashMap<String, Object>>();
        for (Screen2Entry lEntry : items) {
            row = new HashMap<String, Object>();

            // Every row gets the same icon. Only the title differs.
            row.put("icon", Integer.valueOf(R.drawable.ic_eintrag)); //$NON-NLS-1$
            row.put("title", lEntry.getMessage()); //$NON-NLS-1$

            rows.add(row);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View lView = inflater.inflate(R.layout.frag_list, container, false);

        // Erstelle Liste
        listView = (ListView) lView.findViewById(R.id.main_listview);
        listView.setOnItemClickListener(this);

        return lView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes items directly, because buildRows adds exactly one row per item in the
        // same order.
        Screen2Entry lEntry = items.get(position);
        int lNextParams[] = lEntry.getNextParams();

        // Erstelle eine neue Ticketauswahl
        ConnectorRouter.setSelection(new Ticket2());
        Ticket2 lCurrTicket = ConnectorRouter.getSelection();
        lCurrTicket.setTypes(lNextParams);

        // Applies filters for parameters 0 to 5, so getFilter() needs at least six entries.
        for (int i = 0; i <= 5; i++) {
            lCurrTicket.filterParam(i, lEntry.getFilter()[i]);
        }

        // If the ticket already has a value for the first next parameter, that step is skipped.
        // For example, [3, 5, 7] becomes [5, 7] when parameter 3 is set. The array needs at least
        // one entry, or its new size is negative.
        int[] lNextArgs = new int[lNextParams.length - 1];
        if (lCurrTicket.hasValue(lNextParams[0])) {
            for (int i = 0, n = lNextParams.length - 1; i < n; i++) {
                lNextArgs[i] = lNextParams[i + 1];
            }
            lNextParams = lNextArgs;
        }

        Bundle args = TicketArguments.toBundle(new TicketArguments.Builder()
                .setNextParams(lNextParams).setCurrTicket(ConnectorRouter
                        .getSelection().serialize()).build());
        
        // No origin fragment is passed, since the selection flow starts here.
        navigateTo(ParamSelector.createStep(args, null));
    }

    @Override
    public void onResume() {
        super.onResume();
        
        int lVersion[] = AppPrefs.getTarifStructureVersion(getActivity());
        // For example, {5, 4} or {4, 9} take the legacy path, while {5, 5} or {6, 0} take the
        // version check.
        if ((lVersion[0] < 5) || ((lVersion[0] == 5) && (lVersion[1] <= 4))) {
            refreshList();
        } else {
            SharedPreferences wPrefStore = AppPrefs.getPreferences();
            // An empty default means no version has been stored yet.
            String wLastTMVersion = wPrefStore.getString("ACTIVE_TM_VERSION", ""); //$NON-NLS-1$ //$NON-NLS-2$

            int lActiveVU = wPrefStore.getInt("ACTIVE_KVP", -1); //$NON-NLS-1$

            AppConfig lTMProps = AppConfig.getInstance(getActivity());
            if (TextUtils.isEmpty(wLastTMVersion)) {
                // Version erstmals speichern
                SharedPreferences.Editor wPrefEditor = wPrefStore.edit();
                wPrefEditor.putString("ACTIVE_TM_VERSION", lTMProps.getVersion()); //$NON-NLS-1$
                // On this first store the method ends without calling refreshList.
                wPrefEditor.commit();
            } else {
                // When the versions differ, the stored tariff for lActiveVU is deleted once the
                // downgrade check is done. This happens even when parsing fails, and the list is
                // not refreshed.
                if (!lTMProps.getVersion().equals(wLastTMVersion)) {
                    try {
                        // Each version must have three numeric parts. Fewer parts or a non-number
                        // throws, and the catch below then skips the downgrade check.
                        String[] arr_old_version = wLastTMVersion.split("\\."); //$NON-NLS-1$
                        int[] v_old = new int[] { Integer.parseInt(arr_old_version[0]),
                                Integer.parseInt(arr_old_version[1]), Integer.parseInt(arr_old_version[2]) 
                        };

                        String[] arr_new_version = lTMProps.getVersion().split("\\."); //$NON-NLS-1$
                        int[] v_new = new int[] { Integer.parseInt(arr_new_version[0]),
                                Integer.parseInt(arr_new_version[1]), Integer.parseInt(arr_new_version[2])  
                        };

                        // Abfangen des Downgrades
                        boolean bOver = (v_old[0] > v_new[0]);

                        if (!bOver) {
                            // Prüft Minor-Version bei gleicher Major-Version
                            bOver = ((v_new[0] == v_old[0]) && (v_old[1] > v_new[1]));
                        }

                        if (bOver) {
                            // Favorites are removed only on a downgrade, and a message is added to
                            // tell the user.
                            HandyTicketDatabase.getInstance(getActivity()).deleteFavoritesOfTarif(lActiveVU);
                            // eine Warnung in die Message Box
                            Message lWarning = new Message(getString(R.string.title_Tarifupdate),
                                    getString(R.string.msg_del_fav_on_update), false);
                            HandyTicketDatabase.getInstance(getActivity()).insertMessage(lWarning);
                        }
                    } catch (Exception e) {
                        // Irrelevant
                    }

                    // Alten Tarif löschen
                    HandyTicketDatabase.getInstance(getActivity()).deleteTarif(lActiveVU,
                            false);
                } else {
                    // d.h. es wird dieselbe Version angezeigt
                    refreshList();
                }
            }
        }
    }
    
	@Override
	public String getScreenName() {
		return "TopsellerAuswahl"; //$NON-NLS-1$
	}

}
