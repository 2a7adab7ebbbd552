/*
 * Builds a list menu from the function bit mask in AppConfig, the ManifestConfig switches, whether
 * an assortment is enabled and whether documents are stored for the active agency. Tapping an
 * entry opens the matching fragment. onActivityCreated requests the document list from the server
 * when none is stored and draws the menu at once. The DownloadCallback result then either shows an
 * error dialog or rebuilds the menu, so the document-dependent entry can appear after the
 * download.
 */
package de.norlalin.htd.android.lib;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import de.norlalin.htd.android.lib.config.ManifestConfig;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dbobj.Document;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.hsm.AuskunftManager;
import de.norlalin.htd.android.lib.hsm.HsmParamsFragment;
import de.norlalin.htd.android.lib.network.DownloadCallback;
import de.norlalin.htd.android.lib.network.RequestLauncher;
import de.norlalin.htd.android.lib.network.data.NetworkRequest;
import de.norlalin.htd.android.lib.psa.PsaParamsFragment;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.ipsi.AssortmentHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class AuskunftMainFragment extends BaseFragment implements AdapterView.OnItemClickListener, DownloadCallback {

    /**
     * Each map holds an "icon" drawable id and a "title" string. onItemClick reads the map back by
     * position, so the list order here must match the adapter's rows.
     */
    private ArrayList<HashMap<String,Object>> menuItems = new ArrayList<HashMap<String,Object>>();
    private ListView listView;

    private void buildMenuItems() {

        // When an assortment is enabled, the HSM, Stoerungen and Linienplaene entries are left out
        // whatever the function bits say.
        final boolean blackListActive = AssortmentHelper.isAssortmentEnabled(getActivity());
        menuItems = new ArrayList<HashMap<String,Object>>();

        // Pairs of {drawable id, string id}, collected in display order before they are turned
        // into maps.
        Vector<int[]> vec = new Vector<int[]>();
        // Bit mask of enabled functions. Example: 5 (binary 0101) sets bits 1 and 4. With the
        // manifest switches on and no assortment enabled, the menu then offers VBA and HSM but not
        // PSA or disruptions.
        final int functions = AppConfig.getInstance(getActivity()).getFunctions();
        final int activeAgency = AppPrefs.getPreferences().getInt("ACTIVE_KVP", -1);
        final HandyTicketDatabase ttdb = HandyTicketDatabase.getInstance(getActivity());
        // ACTIVE_KVP falls back to -1 when unset; only the size of this list is used, to decide
        // whether line plans are offered.
        final Vector<Document> vec2 = ttdb.getDocuments(activeAgency);

        // function flags: 1 = VBA, 2 = PSA, 4 = HSM, 8 = disruptions
        if(((functions & 1) == 1)
                && ManifestConfig.getInstance(getContext()).isVbaEnabled()){
            int[] item = {R.drawable.ic_verbindungen, R.string.menu_VBA};
            vec.add(item);
        }

        if(((functions & 2) == 2)
                && ManifestConfig.getInstance(getContext()).isPsaEnabled()){
            int[] item = {R.drawable.ic_preisauskunft, R.string.menu_PSA};
            vec.add(item);
        }
        if(((functions & 4) == 4)
                && ManifestConfig.getInstance(getContext()).isHsmEnabled()){
            if (!blackListActive) {
                int[] item = {R.drawable.ic_haltestelle, R.string.menu_HSM};
                vec.add(item);
            }

        }
        if(((functions & 8) == 8)
                && ManifestConfig.getInstance(getContext()).isStmEnabled()){
            if (!blackListActive) {
                int[] item = {R.drawable.ic_warnung, R.string.menu_Stoerungen};
                vec.add(item);
            }
        }
        // Line plans ignore the function bits. They need the manifest switch, no enabled
        // assortment and at least one stored document.
        if(
                ManifestConfig.getInstance(getContext()).isLnpEnabled()){
            if (!blackListActive && vec2.size()>0) {
                int[] item = {R.drawable.ic_plan, R.string.menu_Linienplaene};
                vec.add(item);
            }
        }

        // Resolves each string id to its current text so onItemClick can compare titles against
        // the same resources.
        for (int i = 0; i < vec.size(); i++) {
            HashMap<String,Object> map = new HashMap<String,Object>();
            map.put("icon", vec.get(i)[0]);
            map.put("title", getText(vec.get(i)[1]).toString());

            menuItems.add(map);
        }
    }

    private void refreshMenu(){
        buildMenuItems();
        // Each refresh replaces the adapter with a new one over the rebuilt list; only "title" is
        // bound, to txt_title in the row layout.
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), menuItems,
                R.layout.menu_row_text_only, new String[] {"title"}, new int[] {R.id.txt_title});
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onResult(String processName) {
        String err;
        // A non-empty error text means the process failed. The error is shown with the process
        // name beneath it, and the menu is left unchanged.
        err = ProcessDataHandler.takeErrorText();
        if(err.length()!=0){
            ErrorDialogModel.ErrorDialogBuilder builder = new ErrorDialogModel.ErrorDialogBuilder();
            ErrorDialogModel errorDialogModel = builder.setContext(getActivity())
                    .setSubMessage(processName)
                    .setTitle(err)
                    .build();

            ErrorDialogs.showError(errorDialogModel);
            return;
        }
        refreshMenu();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final int activeAgency = AppPrefs.getPreferences().getInt("ACTIVE_KVP", -1);
        final HandyTicketDatabase ttdb = HandyTicketDatabase.getInstance(getActivity());
        final Vector<Document> vec2 = ttdb.getDocuments(activeAgency);


        // The payload asks for every file type of the active agency's file list. This fragment is
        // the session and the DownloadCallback, so the outcome reaches onResult.
        final NetworkRequest request = new NetworkRequest.NetworkRequestBuilder()
                .setSession(this)
                .setProcessName("generic.DownloadProzess")
                .setPayload("<downloadFileList kvpId=\"" + activeAgency + "\" fileType=\"*\"/>").build();

        // fetch the document list only when none are stored yet
        if(vec2.size() == 0) {
            RequestLauncher.launch(request);
        }


        // Drawn right away from stored data without waiting for the download; onResult rebuilds it
        // afterwards.
        refreshMenu();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setHeaderTitle(getString(R.string.menu_Auskunft));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.frag_list, container, false);
        listView = (ListView)view.findViewById(R.id.main_listview);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        // Entries are identified by their displayed title, so the five menu strings must stay
        // distinct.
        String title = (String) menuItems.get(position).get("title");

        String toast = "";
        BaseFragment frag = null;

        if (title.compareTo(getText(R.string.menu_VBA).toString()) == 0) {

            // VBA opens the fragment AuskunftManager creates for code 10. PSA and HSM open their
            // parameter fragments, the other two their list fragments.
            frag = AuskunftManager.createFragment(10);

        } else if (title.compareTo(getText(R.string.menu_PSA).toString()) == 0) {

            frag = new PsaParamsFragment();

        } else if (title.compareTo(getText(R.string.menu_HSM).toString()) == 0) {

            frag = new HsmParamsFragment();

        } else if (title.compareTo(getText(R.string.menu_Stoerungen).toString()) == 0) {

            frag = new DisruptionListFragment();

        } else if (title.compareTo(getText(R.string.menu_Linienplaene).toString()) == 0) {

            frag = new PlanListFragment();

        } else {
            // A title that matches no known entry is shown as a short toast instead of navigating.
            toast = title;
        }

        if (frag != null) {
            navigateTo(frag);
        } else {
            Toast toastmsg = Toast.makeText(getActivity(), toast, Toast.LENGTH_SHORT);
            toastmsg.show();
        }
    }

    @Override
    public String getScreenName() {
        return "AuskunftMain";
    }
}
