/*
 * Shows saved favorites in a list ordered by a spinner, and turns a tap or a long-press menu
 * choice into a region switch followed by navigation. applySort reloads the list from
 * HandyTicketDatabase and rebinds the adapter and listeners. onItemClick and handlePopupAction act
 * on the shared selectedFavorite and call loadFavoriteRoute, which hands this fragment to a
 * TariffSwitcher as its ActionCallback. onAction then restores the header and theme, and when
 * awaitingSelection is 1 it parses the favorite's stored data and opens the parameter step. Type 1
 * favorites therefore need selectedFavorite to stay set until onAction has run.
 */
package de.norlalin.htd.android.lib;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import de.norlalin.htd.android.lib.config.ThemeStyler;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dbobj.KvpEntry;
import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.ListPopupDialogs;
import de.norlalin.htd.android.lib.dialog.OldTariffDialogs;
import de.norlalin.htd.android.lib.hsm.AuskunftManager;
import de.norlalin.htd.android.lib.location.LocationFetcher;
import de.norlalin.htd.android.lib.location.LocationRequester;
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketArguments;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.ui.view.listpopup.PopupItem;
import de.norlalin.htd.android.lib.ui.view.listpopup.PopupItemListener;
import de.norlalin.htd.android.lib.ui.view.navigation.NavigationCallback;
import de.norlalin.htd.android.lib.util.ActionCallback;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.TariffSwitcher;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class FavoritesFragment extends BaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ActionCallback {

    public ListView listView = null;
    /**
     * Fresh copy of the database rows in the current sort order; it stays empty when no favorites
     * exist, and list positions index directly into it.
     */
    public List<KvpEntry> favorites = null;
    /**
     * Set by a tap or long press and read later by the popup listener and by onAction; each path
     * that finishes a favorite sets it back to null.
     */
    public KvpEntry selectedFavorite = null;
    /**
     * 1 means onAction must finish a type 1 selection; onAction always sets it back to 0.
     */
    public int awaitingSelection = 0;
    /**
     * 0 sorts by date, 1 by name, 2 by type, and any other value leaves the list unsorted; the
     * spinner position is stored in AppPrefs.
     */
    public int sortOrder = 0;

    @Override
    public String getScreenName() {
        return "FavoritesFragment";
    }

    /**
     * Reloads favorites for the given order and rebinds the list. Every sort and every delete or
     * move goes through here, so the adapter always matches the favorites list.
     */
    public final void applySort(int order) {
        sortOrder = order;
        switch (order) {
            case 1:
                favorites = new ArrayList<>(HandyTicketDatabase.getInstance(getActivity()).getFavoritesByName());
                break;
            case 0:
                favorites = new ArrayList<>(HandyTicketDatabase.getInstance(getActivity()).getFavoritesByDate());
                break;
            case 2:
                favorites = new ArrayList<>(HandyTicketDatabase.getInstance(getActivity()).getFavoritesByType());
                break;
            default:
                favorites = new ArrayList<>(HandyTicketDatabase.getInstance(getActivity()).getFavoritesUnsorted());
                break;
        }

        // With no favorites a placeholder row is shown from menuEntries, and the click listeners
        // are removed so that tapping the placeholder never calls favorites.get on an empty list.
        if (favorites.size() == 0) {
            addNoEntriesPlaceholder();
            SimpleAdapter adapter = new SimpleAdapter(getActivity(), this.menuEntries, R.layout.menu_row_text_only, new String[]{"title"}, new int[]{R.id.txt_title});
            listView.setAdapter(adapter);
            listView.setFocusable(false);
            listView.setOnItemClickListener(null);
            listView.setOnItemLongClickListener(null);
        } else {
            // Listeners are set again here because an earlier call with an empty list may have
            // removed them.
            FavoriteListAdapter adapter = new FavoriteListAdapter(getActivity(), favorites, R.layout.favoriten_listitem);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            listView.setOnItemLongClickListener(this);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_favoriten, container, false);
    }

    /**
     * Type 1 only starts the region switch and finishes in onAction. Types 2 and 4 restore the
     * favorite into AuskunftManager and navigate at once, and any other type does nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
        selectedFavorite = favorites.get(pos);

        BaseFragment targetFragment = null;

        switch (selectedFavorite.getType()) {
            case 1:
                // the selection is completed once the region has been switched
                awaitingSelection = 1;
                loadFavoriteRoute(selectedFavorite);
                break;

            case 2:
                loadFavoriteRoute(selectedFavorite);
                AuskunftManager.restoreFavoriteWithPv(selectedFavorite);
                targetFragment = AuskunftManager.createFragment(14);
                // onAction does not need this favorite, because awaitingSelection is still 0.
                selectedFavorite = null;
                break;
            case 4:
                loadFavoriteRoute(selectedFavorite);
                AuskunftManager.restoreFavorite(selectedFavorite);
                // The stored search is run again from the current time.
                AuskunftManager.setCalendar(Calendar.getInstance());
                AuskunftManager.setIncludeOptions(true);
                targetFragment = AuskunftManager.createFragment(22);
                selectedFavorite = null;
                break;
            default:
                selectedFavorite = null;
                break;
        }
        // Type 1 gets no target here; its navigation happens in onAction after the switch.
        if (targetFragment != null) super.navigateTo(targetFragment);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {
        selectedFavorite = favorites.get(pos);

        final List<PopupItem> items = buildPopupItems(selectedFavorite.getType(), pos, favorites.size());

        ListPopupDialogs.show(getActivity(), items, new PopupItemListener() {
            @Override
            public void onItemSelected(String key, String selValue) {
                handlePopupAction(selValue, selectedFavorite.getType());
            }

        });
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.setHeaderTitle(this.getString(R.string.menu_Favoriten));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Setting the saved spinner position at the end also triggers the selection listener,
        // which runs applySort and fills the list. If there is no context, the spinner is left
        // unbound and the list is not loaded here.
        listView = (ListView) view.findViewById(R.id.main_listview);
        final Spinner spinner = (Spinner) view.findViewById(R.id.sort_list_picker);
        sortOrder = AppPrefs.getFavoriteSortPosition();
        final Context context = getContext();
        if (context != null) {
            final ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(context, R.array.sort_list, R.layout.simple_spinner_custom_item);
            spinner.setAdapter(spinnerAdapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    applySort(position);
                    // Stores the value applySort has just written, which equals the chosen
                    // position.
                    AppPrefs.setFavoriteSortPosition(sortOrder);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            spinner.setSelection(sortOrder);
        }
    }

    /**
     * A new switcher is made for each call and targets the favorite's KVP id, with this fragment
     * as the callback that receives onAction.
     */
    public final void loadFavoriteRoute(KvpEntry favorite) {
        TariffSwitcher switcher = new TariffSwitcher(getActivity(), this);
        switcher.switchToOrg(favorite.getKvpId());
    }

    /**
     * Callback from the region switch. The host activity must implement NavigationCallback or
     * these casts fail. The header title and colour scheme are set again after navigating, and
     * AuskunftManager is reset before any pending type 1 selection is finished.
     */
    @Override
    public void onAction() {
        LogHelper.error("FavoritesFragment", "onHtdRegionChanged");
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            ((NavigationCallback) activity).navigateTo(R.id.btn_Favoriten);
            this.setHeaderTitle(this.getString(R.string.menu_Favoriten));
            ThemeStyler.loadColorScheme(activity);

            ((NavigationCallback) activity).onNavigateBack();
            AuskunftManager.reset();
            if (awaitingSelection == 1) {
                // A result of 0 turns the parsed selection into ticket arguments for the first
                // parameter step; any other result shows the outdated-tariff dialog and removes
                // the favorite.
                if (ConnectorRouter.getSelection().parseFrom(selectedFavorite.getXmlData()) == 0) {
                    Bundle b = TicketArguments.toBundle(new TicketArguments.Builder()
                            .setCurrTicket(ConnectorRouter.getSelection().serialize())
                            .setNextParams(ConnectorRouter.getSelection().getTypes())
                            .build());

                    super.navigateTo(ParamSelector.createStep(b, null));
                } else {
                    // the stored favorite belongs to an outdated tariff version
                    OldTariffDialogs.showOldTariffVersion(activity);
                    HandyTicketDatabase db = HandyTicketDatabase.getInstance(activity);
                    db.deleteFavorite(selectedFavorite);
                }
            }
            awaitingSelection = 0;
        }
    }

    /**
     * Types 1 and 4 get a select entry. Type 2 gets saved result and current time, plus current
     * location when either end of the route is GPS. Delete is always appended last, so a type 2
     * favorite with a GPS start yields four items.
     */
    public final List<PopupItem> buildPopupItems(int type, int pos, int count) {
        final List<PopupItem> items = new ArrayList<PopupItem>();

        switch (type) {
            case 4:
            case 1:
                items.add(new PopupItem(this.getString(R.string.polish_command_select)));
                break;
            case 2: {
                items.add(new PopupItem(this.getString(R.string.sel_gespeichertes_erg)));
                items.add(new PopupItem(this.getString(R.string.sel_aktuelle_zeit)));
                // Restores the favorite into AuskunftManager only to inspect its endpoints, so
                // building the menu already changes that shared state.
                AuskunftManager.restoreFavoriteWithPv(selectedFavorite);
                if (AuskunftManager.getStartPointCopy().isGps() || AuskunftManager.getZielPointCopy().isGps()) {
                    items.add(new PopupItem(this.getString(R.string.sel_aktueller_ort)));
                }
                break;
            }
        }
        items.add(new PopupItem(this.getString(R.string.polish_command_delete)));
        return items;
    }

    /**
     * Matches the chosen label against string resources. Delete, move up and move down are checked
     * first for every type, then reload the list and clear the selection. Other labels depend on
     * the favorite type.
     */
    public final void handlePopupAction(String selValue, int type) {
        final FragmentActivity activity = getActivity();

        if (this.getString(R.string.polish_command_delete).equals(selValue)) {
            HandyTicketDatabase db = HandyTicketDatabase.getInstance(activity);
            db.deleteFavorite(selectedFavorite);
            reloadFavorites();
            selectedFavorite = null;
        } else if (this.getString(R.string.lbl_nach_oben).equals(selValue)) {
            HandyTicketDatabase db = HandyTicketDatabase.getInstance(activity);
            db.swapWithPreviousFavorite(selectedFavorite);
            reloadFavorites();
            selectedFavorite = null;
        } else if (this.getString(R.string.lbl_nach_unten).equals(selValue)) {
            HandyTicketDatabase db = HandyTicketDatabase.getInstance(activity);
            db.swapWithNextFavorite(selectedFavorite);
            reloadFavorites();
            selectedFavorite = null;
        } else if (type == 1) {
            if (this.getString(R.string.polish_command_select).equals(selValue)) {
                // As with a tap, onAction completes the selection after the region switch.
                awaitingSelection = 1;
                loadFavoriteRoute(selectedFavorite);
            }
        } else if (type == 2) {
            // The region switch and restore come before the label checks, so every type 2 choice
            // starts from the stored favorite.
            loadFavoriteRoute(selectedFavorite);
            AuskunftManager.restoreFavoriteWithPv(selectedFavorite);

            if (this.getString(R.string.sel_gespeichertes_erg).equals(selValue)) {
                // keep the stored result as it is
            } else if (this.getString(R.string.sel_aktueller_ort).equals(selValue)) {
                AuskunftManager.restoreFavoriteWithPv(selectedFavorite);
                if (activity != null) {
                    ((LocationRequester) activity).requestLocation(new LocationFetcher.OnLocationReceived() {
                        @Override
                        public void onLocationReceived(Location location) {
                            if (location == null) {
                                ErrorDialogs.showNoGps(getActivity());
                            } else {
                                // The start point's PV is used unless it is 0, in which case the
                                // target's is used; for example, start 0 and target 5 give a point
                                // with PV 5.
                                int pv = AuskunftManager.getStartPointCopy().getPV();
                                if (pv == 0) pv = AuskunftManager.getZielPointCopy().getPV().intValue();

                                Point p = new Point(location, pv);

                                // replace whichever end of the route stands for the current location
                                if (AuskunftManager.getStartPointCopy().getPoint().compareTo(activity.getString(R.string.aktueller_Ort)) == 0) {
                                    AuskunftManager.setStartPoint(p);
                                } else {
                                    AuskunftManager.setZielPoint(p);
                                }
                                AuskunftManager.setCalendar(Calendar.getInstance());
                                // Clearing the stored connections makes the results screen search
                                // again with the new point and the current time.
                                AuskunftManager.clearVerbindungen();
                            }
                        }
                    });
                }
            } else {
                if (this.getString(R.string.sel_aktualisieren).equals(selValue)) {
                    // refresh without changing the time
                } else if (this.getString(R.string.sel_aktuelle_zeit).equals(selValue)) {
                    AuskunftManager.setCalendar(Calendar.getInstance());
                }
                // Both refresh and current time drop the stored connections; only current time
                // also moves the search time to now.
                AuskunftManager.clearVerbindungen();
            }

            super.navigateTo(AuskunftManager.createFragment(14));
            selectedFavorite = null;
        } else if (type == 4) {
            // Unlike a tap on a type 4 favorite, this path does not reset the calendar or set the
            // include options.
            loadFavoriteRoute(selectedFavorite);
            AuskunftManager.restoreFavorite(selectedFavorite);
            super.navigateTo(AuskunftManager.createFragment(22));
            selectedFavorite = null;
        }
    }

    /**
     * Runs applySort again with the current order, so the list and adapter reflect database
     * changes.
     */
    public final void reloadFavorites() {
        applySort(sortOrder);
    }
}
