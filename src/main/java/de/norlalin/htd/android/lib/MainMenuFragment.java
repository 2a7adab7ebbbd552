package de.norlalin.htd.android.lib;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.norlalin.htd.android.lib.api.ServerUrls;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.InfoDialogs;
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.network.DownloadCallback;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.MenuBuilder;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * User menu / menu to open actions
 */
public class MainMenuFragment extends BaseFragment implements DownloadCallback {

    public ListView listView;
    public Dialog dialog;

    @Override
    public String getScreenName() {
        return "MainMenu";
    }

    @Override
    public void onResult(String processName) {
	// Only results of the account closing process are handled. Other process names are ignored.
	if (processName.equals("web.CloseAccountProcess")) {
	    Context context = getContext();
	    String error = ProcessDataHandler.takeErrorText();
	    if (StringUtils.isBlank(error)) {
		// If the account was deleted, logout waits until the info dialog is dismissed, then goes
		// Home. Otherwise the migration info date is reset to 0 and the portal is opened.
		if (ProcessDataHandler.isAccountClosed()) {
		    InfoDialogs.showInfoWithAction(context, getString(R.string.ent_delete_success), new DefaultDialogListener() {
			@Override
			public void onDismiss() {
			    AppPrefs.logout();
			    // The navigator can be null, so navigation is skipped then.
			    Navigator navigator = getNavigationListener();
			    if (navigator != null) {
				navigator.selectMenuItem(R.id.btn_Home);
			    }
			}
		    });
		} else {
		    AppPrefs.setKvbMigrationInfoShowDate(0L);
		    Navigator navigator = getNavigationListener();
		    if (navigator != null) {
			navigator.openUrl(ServerUrls.buildPortalUrl(ProcessDataHandler.getCloseAccountText()));
		    }
		}
	    } else {
		ErrorDialogModel model = new ErrorDialogModel.ErrorDialogBuilder()
		    .setContext(context)
		    .setTitle(error)
		    .setSubMessage(processName)
		    .build();
		ErrorDialogs.showError(model);
	    }
	}
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);

	// listView is set in onViewCreated, which runs before this. The null check covers a view that
	// was not created.
	if (getActivity() != null) {
	    // Menüstruktur aufbauen
	    if (listView != null) {
		ArrayList<HashMap<String, Object>> valuesMenuMain  = MenuBuilder.alternativeMenuItems(getActivity());

		MenuAdapter menuAdapter = new MenuAdapter(getContext(), valuesMenuMain);
		listView.setAdapter(menuAdapter);
		// The cast requires the host activity to implement Navigator. Drawer and list are null, so
		// the listener never tries to close a drawer.
		listView.setOnItemClickListener(new DrawerMenuListener((Navigator) getActivity(), valuesMenuMain, null, null));
	    }
	}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	super.onCreateView(inflater, container, savedInstanceState);
	return inflater.inflate(R.layout.frag_list, container, false);
    }

    @Override
    public void onDestroyView() {
	super.onDestroyView();
	// The dialog is dismissed with the view so no window outlives it. The reference is cleared to
	// allow a new one.
	if (dialog != null) {
	    dialog.dismiss();
	    dialog = null;
	}
    }

    @Override
    public void onResume() {
	super.onResume();
	// The title is set on every resume, because other screens change the shared header.
	setHeaderTitle(getString(R.string.title_HT));
    }

    /**
     * Called immediately after {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}
     * has returned, but before any saved state has been restored in to the view.
     * This gives subclasses a chance to initialize themselves once
     * they know their view hierarchy has been completely created.  The fragment's
     * view hierarchy is not however attached to its parent at this point.
     *
     * @param view               The View returned by {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ListView) view.findViewById(R.id.main_listview);
    }
}
