/*
 * Shows the ticket currently selected in ConnectorRouter, asks the server for its price and lets
 * the user buy it or store it as a favourite. onCreateView inflates the screen with both buttons
 * disabled. onActivityCreated renders the selection's parameters and launches the price process.
 * onResult then either lists further choices or fills in price and validity and enables the
 * buttons. A list click changes the shared selection and asks for the price again. Buying goes
 * through submitPurchase, which first shows the AGB dialog when no flag is set; the purchase
 * result opens the purchased-tickets menu entry.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.util.Pair;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.ConnectorRouter;
import de.norlalin.htd.android.lib.callback.AgbCallback;
import de.norlalin.htd.android.lib.config.ThemeStyler;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dbobj.KvpEntry;
import de.norlalin.htd.android.lib.dialog.AgbDialog;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.InfoDialogs;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.model.NetworkInfo;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.network.DownloadCallback;
import de.norlalin.htd.android.lib.network.RequestLauncher;
import de.norlalin.htd.android.lib.network.data.NetworkRequest;
import de.norlalin.htd.android.lib.pauswahl.obj.FilterSet;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamDescriptor;
import de.norlalin.htd.android.lib.pauswahl.obj.PriceInfo;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket2;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.ShopLink;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.ipsi.AssortmentHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Zeige dem Kunden das angeforderte Ticket, den zu zahlenden Preis und frage, ob er den Auftrag ausführen will.
 */
@Deprecated
public class ProductReadyFragment extends BaseFragment implements DownloadCallback,  View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Used both as the log tag and as the value returned by getScreenName.
     */
    public static final String TAG = ProductReadyFragment.class.getSimpleName();
    
    /**
     * The view references below stay null until onCreateView has run, so every method that touches
     * them needs the view to exist first.
     */
    public View paramsLayout = null;
    
    public TextView headerView = null;
    public TextView paramsText = null;
    public TextView ticketPriceView = null;
    public TextView serviceFeeView = null;
    public TextView totalPriceView = null;
    public TextView tariffHintView = null;
    public TextView validFromView = null;
    public Button buyButton = null;
    public ImageButton favoriteButton = null;
    public ScrollView scrollView = null;
    public ListView listView = null;

    /**
     * Holds the last successful price answer; it is assigned in onResult only when the price
     * process reported no error text.
     */
    public PriceInfo productInfo;
    /**
     * Both telephone and pin survive recreation through onSaveInstanceState and onCreate; pin is
     * also emptied right after a purchase request has been launched.
     */
    public String telephone;
    public String pin;

    /**
     * Rows of the choice list, one map per selectable value with the keys icon, filterpos (the
     * index as a string) and title; the list position in onItemClick indexes straight into this
     * list.
     */
    public ArrayList<HashMap<String, Object>> menuItems = new ArrayList<HashMap<String, Object>>();
    /**
     * Set from the price answer when the server asks for one more parameter choice; null means the
     * answer carried a complete price.
     */
    public ParamDescriptor filter = null;

    /**
     * Built in onActivityCreated; its string form is put in front of the purchase payload, so
     * submitPurchase relies on onActivityCreated having run.
     */
    public NetworkInfo networkInfo = null;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Applies the theme to the parameter block and the price and validity texts before any
        // content is shown.
        ThemeStyler.setButtonBackground(getActivity(), paramsLayout);
        ThemeStyler.applyTextColor(getActivity(), headerView);
        ThemeStyler.applyTextColor(getActivity(), validFromView);
        ThemeStyler.applyTextColor(getActivity(), ticketPriceView);
        ThemeStyler.applyTextColor(getActivity(), totalPriceView);
        ThemeStyler.applyTextColor(getActivity(), serviceFeeView);

        // Renders the parameters from the current selection right away, so the user sees the
        // selection before the price answer arrives.
        showProductParams(ConnectorRouter.getSelection());

        // When the user is logged in and no "agbs" config value exists yet, the configured default
        // AGB id is stored; after that needsAgbAcceptance returns false.
        if (needsAgbAcceptance()) {
            int defaultAgb = AppConfig.getInstance(getActivity()).getDefaultAgb();
            HandyTicketDatabase.getInstance(getActivity()).setConfigValue("agbs", String.valueOf(defaultAgb));
        }

        // The favourite icon turns yellow when the same ticket entry is already in the database;
        // the button itself stays disabled until a price arrives.
        KvpEntry newSelection = ConnectorRouter.getSelection().toTicketEntry();
        if (HandyTicketDatabase.getInstance(getActivity()).existsFavorite(newSelection)) {
            favoriteButton.setImageResource(R.drawable.ic_fav_yellow);
        }

        networkInfo = new NetworkInfo(getResources());

        // The second element of the pair is an XML fragment that is placed inside the fbe element
        // of the request payload.
        Pair<?, String> trackingParams = ConnectorRouter.getSelection().toTrackingParams();

        // Starts the price query; the answer comes back through onResult with this process name in
        // from.
        RequestLauncher.launch(new NetworkRequest.NetworkRequestBuilder()
                .setSession(this)
                .setProcessName("generic.PreisAuskunftProzess")
                .setPayload("<fbe><ausgabePortal><handyTicketPortal /></ausgabePortal>"+ trackingParams.second+"</fbe>")
                .build());
    }

    /**
     * Static wrappers that the anonymous AGB callback in submitPurchase calls with the enclosing
     * fragment.
     */
    public static void acceptAgbs(ProductReadyFragment productReadyFragment) {
        productReadyFragment.updateAgbFlags();
    }

    public static void startPurchase(ProductReadyFragment productReadyFragment) {
        productReadyFragment.submitPurchase();
    }

    /**
     * Builds a fresh list rather than appending to the old one. Each '1' at index i of the filter
     * string becomes a row whose title comes from AppConfig for the parameter type and i; for
     * example "0110" gives two rows with filterpos "1" and "2".
     */
    public final void buildMenuItems() {
        menuItems = new ArrayList<HashMap<String, Object>>();
        for (int paramValue = 0; paramValue < filter.getFilter().length(); ++paramValue) {
            if (filter.getFilter().charAt(paramValue) == '1') {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("icon", R.drawable.ic_eintrag);
                map.put("filterpos", "" + paramValue);
                String title = AppConfig.getInstance(getActivity()).getItem(filter.getParamType(), paramValue).getTitle();
                map.put("title", title);
                menuItems.add(map);
            }
        }
    }

    /**
     * The adapter binds title to txt_title and icon to img_user, and the fragment handles the
     * clicks; the header and an info dialog then show the filter's title and hint.
     */
    public final void showFilterMenu() {
        buildMenuItems();
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), menuItems, R.layout.menu_row,
                new String[]{"title", "icon"},
                new int[]{R.id.txt_title, R.id.img_user});
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        setHeaderTitle(filter.getTitle());
        InfoDialogs.createInfoDialog(getActivity(), filter.getHint());
    }

    /**
     * True only when the user is logged in and the stored "agbs" value has length zero; the code
     * relies on getConfigValue returning a non-null string.
     */
    public final boolean needsAgbAcceptance() {
        String agbs = HandyTicketDatabase.getInstance(getActivity()).getConfigValue("agbs");
        return isLoggedIn() && agbs.length() == 0;
    }

    /**
     * Loads the stored pin first, because submitPurchase sends the pin field as client id.
     */
    public final void onBuyClicked() {
        pin = getStoredPin();
        submitPurchase();
    }

    /**
     * The value sent in the acceptedAgb element, and used to look up the AGB link, comes from the
     * selection's getQuantity.
     */
    public final void submitPurchase() {
        int acceptedAgb = ConnectorRouter.getSelection().getQuantity();
        // Once the flag is set, the purchase is launched. The payload is the network info string
        // followed by the fbe element with the tracking fragment and the acceptedAgb value.
        if (hasAgbFlag()) { // "schon genickt"
            Pair<?, String> trackingParams = ConnectorRouter.getSelection().toTrackingParams();
            String info = networkInfo.toString();
            RequestLauncher.launch(new NetworkRequest.NetworkRequestBuilder()
                    .setSession(this)
                    .setProcessName("generic.TicketErwerbsProzess")
                    .setPayload(info + "<fbe><ausgabePortal><handyTicketPortal /></ausgabePortal>" + trackingParams.second + "<acceptedAgb>" + acceptedAgb + "</acceptedAgb></fbe>")
                    .setClientId(pin)
                    .build());
            // Clearing the pin after the launch keeps it out of later saved instance state.
            pin = "";
        } else {
            // Without the flag the AGB dialog is shown. Accepting calls updateAgbFlags and then
            // re-enters submitPurchase, which buys or shows the dialog again depending on
            // hasAgbFlag. Declining does nothing, and the buy button stays usable.
            final ShopLink agb = AppConfig.getInstance(getActivity()).getAgb(acceptedAgb);
            AgbDialog.showAgbDialog(getActivity(), agb, new AgbCallback() {
                @Override
                public void onResult(boolean accepted) {
                    if (accepted) {
                        acceptAgbs(ProductReadyFragment.this);
                        startPurchase(ProductReadyFragment.this);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a recreated fragment has saved values; on first creation both fields keep their
        // defaults.
        if (savedInstanceState != null) {
            telephone = savedInstanceState.getString("tel");
            pin = savedInstanceState.getString("pin");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The layout has to contain every id that the methods below look up, including the six
        // user rows and the optional parameter rows.
        final View view = inflater.inflate(R.layout.screen_produkt_ready_with_fee, container, false);
        paramsLayout= view.findViewById(R.id.llTicketParams);
        headerView = (TextView) view.findViewById(R.id.tvTicketHeader);
        paramsText = (TextView) view.findViewById(R.id.tvTicketParams);
        scrollView = (ScrollView) view.findViewById(R.id.sv_product_ready_screen);
        listView = (ListView) view.findViewById(R.id.select_listview);

        buyButton = (Button) view.findViewById(R.id.btn_Kaufen);
        // Both buttons start disabled; onResult enables them and attaches the click listener only
        // after a complete price answer.
        buyButton.setEnabled(false);

        favoriteButton = (ImageButton) view.findViewById(R.id.btn_als_favorit);
        favoriteButton.setEnabled(false);

        // With the assortment feature enabled, the favourite button is removed from the layout
        // entirely.
        if (AssortmentHelper.isAssortmentEnabled(getActivity())) {
            favoriteButton.setVisibility(View.GONE);
        }

        ticketPriceView = (TextView) view.findViewById(R.id.ticket_price);
        serviceFeeView = (TextView) view.findViewById(R.id.service_fee);
        totalPriceView = (TextView) view.findViewById(R.id.total_price);
        validFromView = (TextView) view.findViewById(R.id.gueltigAb);
        tariffHintView = (TextView) view.findViewById(R.id.tarifhinweis);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The adapter was built from menuItems, so the clicked position selects the same map;
        // filterpos is turned back into the bit index.
        HashMap<String, Object> itemMap = menuItems.get(position);
        int filterpos = Integer.parseInt((String) itemMap.get("filterpos"));

        Ticket2 item = ConnectorRouter.getSelection();
        // Changes the bit for the filter's parameter type on the shared selection and writes the
        // selection back.
        item.setBitIndex(filter.getParamType(), filterpos);
        ConnectorRouter.setSelection(item);

        Pair<?, String> trackingParams = ConnectorRouter.getSelection().toTrackingParams();
        // Asks for the price again with the changed selection; the answer can request another
        // choice, which repeats this cycle.
        RequestLauncher.launch(new NetworkRequest.NetworkRequestBuilder()
                .setSession(this)
                .setProcessName("generic.PreisAuskunftProzess")
                .setPayload("<fbe><ausgabePortal><handyTicketPortal /></ausgabePortal>" + trackingParams.second + "</fbe>")
                .build());
    }

    @Override
    public void onPause() {
        super.onPause();
        
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets the header, because showFilterMenu may have replaced it with a filter title.
        setHeaderTitle(getString(R.string.title_SieMoechten));
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        // Stores telephone and pin under the keys that onCreate reads back.
        outstate.putString("tel", telephone);
        outstate.putString("pin", pin);
    }

    @Override
    public void onClick(View view) {
        LogHelper.debug(TAG, "onClick()");
        // One listener serves both buttons, and the handler dispatches on the view id.
        if (view.getId() == R.id.btn_Kaufen) {
            onBuyClicked();
        } else if (view.getId() == R.id.btn_als_favorit) {
            KvpEntry ticketEntry = ConnectorRouter.getSelection().toTicketEntry();
            int msgTxtId;
            // storeFavorite returning false means the entry already exists; only a new entry turns
            // the icon yellow.
            if (HandyTicketDatabase.getInstance(getActivity()).storeFavorite(ticketEntry)) {
                msgTxtId = R.string.msg_TicketFavoritGespeichert;
                favoriteButton.setImageResource(R.drawable.ic_fav_yellow);
            } else {
                msgTxtId = R.string.msg_TicketFavoritBereitsGespeichert;
            }
            Toast.makeText(getActivity(), getActivity().getString(msgTxtId), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public String getScreenName() {
        return TAG;
    }


    /**
     * Es ist ein Auftrag bereit, dessen gewünschte Eigenschaften wir aufzählen.
     */
    public final void showProductParams(Ticket2 item) {
        // toParamMap yields entries keyed by parameter index, each an array of label and value;
        // the log loop only looks at indices 0 to 11.
        try {
            HashMap<Integer, String[]> paramMap = item.toParamMap();
            for (int param = 0; param < 12; ++param) {
                if (paramMap.containsKey(param)) {
                    LogHelper.debug(getScreenName(),
                            paramMap.get(param)[0] + ": " + paramMap.get(param)[1] + " (param " + param + ")");
                }
            }

            // Keys 1, 2 and 3 are read without a check, so a missing one throws and ends up in the
            // fallback display in the catch block.
            headerView.setText(paramMap.get(2)[1]);

            TextView textView = (TextView) findViewOf(R.id.tv_param_area);
            String areaText = "";
            // A non-empty key 5 value goes in front of the key 1 value; for example "Zone A" and
            // "City" give "Zone A City". The prefix is dropped when it contains "images" or
            // "normal".
            if (hasParam(paramMap, 5)) {
                areaText = paramMap.get(5)[1].trim() + " ";
                if (areaText.contains("images") || areaText.contains("normal")) {
                    areaText = "";
                }
            }
            areaText += paramMap.get(1)[1];
            textView.setText(areaText);

            textView = (TextView) findViewOf(R.id.tv_param_start);
            // The start row uses key 7 if present, otherwise key 9; the row is hidden when neither
            // has a value.
            if (hasParam(paramMap, 7)) {
                ((TextView) findViewOf(R.id.tv_param_start_title)).setText(paramMap.get(7)[0] + ":");
                textView.setText(paramMap.get(7)[1]);
            } else if (hasParam(paramMap, 9)) {
                ((TextView) findViewOf(R.id.tv_param_start_title)).setText(paramMap.get(9)[0] + ":");
                textView.setText(paramMap.get(9)[1]);
            } else {
                findViewOf(R.id.ll_param_start).setVisibility(View.GONE);
            }

            textView = (TextView) findViewOf(R.id.tv_param_ziel);
            // Destination (key 8), route (key 11) and comfort (key 4) are each shown with their
            // label, or hidden when the value is empty.
            if (hasParam(paramMap, 8)) {
                ((TextView) findViewOf(R.id.tv_param_ziel_title)).setText(paramMap.get(8)[0] + ":");
                textView.setText(paramMap.get(8)[1]);
            } else {
                findViewOf(R.id.ll_param_ziel).setVisibility(View.GONE);
            }

            textView = (TextView) findViewOf(R.id.tv_param_route);
            if (hasParam(paramMap, 11)) {
                ((TextView) findViewOf(R.id.tv_param_route_title)).setText(paramMap.get(11)[0] + ":");
                textView.setText(paramMap.get(11)[1]);
            } else {
                findViewOf(R.id.ll_param_route).setVisibility(View.GONE);
            }

            if (hasParam(paramMap, 4)) {
                ((TextView) findViewOf(R.id.tv_param_komf)).setText(paramMap.get(4)[1]);
            } else {
                findViewOf(R.id.tv_param_komf).setVisibility(View.GONE);
            }

            // remove double semicolons
            String s = paramMap.get(3)[1];
            // String.replace does not overlap its matches, so runs of semicolons need several
            // passes. ";;Erw#1;;;Kind#2;" becomes ";Erw#1;;Kind#2;" and then ";Erw#1;Kind#2;"; the
            // loop stops once a pass changes nothing.
            while (true) {
                String old = s;
                s = s.replace(";;", ";");
                if (s.compareTo(old) == 0) {
                    break;
                }
            }
            // Cuts one leading and one trailing semicolon, so the example above ends as
            // "Erw#1;Kind#2".
            if (s.startsWith(";")) {
                s = s.substring(1);
            }
            if (s.endsWith(";")) {
                s = s.substring(0, s.length() - 1);
            }

            int rowNum = 1;

            // A remaining semicolon means several user classes, each "label#value". They fill rows
            // numbered from 1, and the single-user block is hidden.
            if (s.contains(";")) {
                // sadly, we have multi users to take care of
                findViewOf(R.id.ll_param_1_usertyp).setVisibility(View.GONE);

                // one row for each user class
                String users[] = s.split(";");
                for (int userNum = 0; userNum < users.length; ++userNum) {
                    if (users[userNum].length() != 0) {
                        String[] userParams = users[userNum].split("#");
                        rowNum = showUserRow(userParams, rowNum);
                    }
                }
            } else {
                // one user only
                findViewOf(R.id.ll_param_multi_user_vert).setVisibility(View.GONE);

                // One class with '#' shows label and value. Without '#', the text alone becomes
                // the title, unless it equals "Anzahl", in which case the title is hidden; the
                // value view is hidden in both cases.
                if (s.contains("#")) {
                    String[] userParams = s.split("#");

                    ((TextView) findViewOf(R.id.tv_param_1_user_title)).setText(userParams[0]);
                    ((TextView) findViewOf(R.id.tv_param_1_user)).setText(userParams[1]);
                } else {
                    if (s.compareTo("Anzahl") == 0) {
                        findViewOf(R.id.tv_param_1_user_title).setVisibility(View.GONE);
                    } else {
                        ((TextView) findViewOf(R.id.tv_param_1_user_title)).setText(s);
                    }
                    findViewOf(R.id.tv_param_1_user).setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            // Any exception falls back to item.toString() without its first line. The first
            // replace turns "a,b" into "a, b"; the second turns the "a,  b" made from "a, b" back
            // into "a, b". All structured parameter rows are then hidden.
            String itemAsString = item.toString();
            itemAsString = itemAsString.substring(itemAsString.indexOf('\n')).trim();
            itemAsString = itemAsString.replaceAll(",", ", ");
            itemAsString = itemAsString.replaceAll(",  ", ", ");

            paramsText.setVisibility(View.VISIBLE);
            paramsText.setText(itemAsString);
            findViewOf(R.id.tv_param_area).setVisibility(View.GONE);
            findViewOf(R.id.ll_param_1_usertyp).setVisibility(View.GONE);
            findViewOf(R.id.ll_param_multi_user_vert).setVisibility(View.GONE);
            findViewOf(R.id.tv_param_komf).setVisibility(View.GONE);

            findViewOf(R.id.ll_param_start).setVisibility(View.GONE);
            findViewOf(R.id.ll_param_ziel).setVisibility(View.GONE);
            findViewOf(R.id.ll_param_route).setVisibility(View.GONE);
        }
    }

    /**
     * True only when the key exists, its array is non-null and the value at index 1 is non-empty;
     * the label at index 0 is not checked.
     */
    public final boolean hasParam(HashMap<Integer, String[]> paramMap, int param) {
        return paramMap.containsKey(param) &&
                paramMap.get(param) != null &&
                !TextUtils.isEmpty(paramMap.get(param)[1]);
    }

    /**
     * rowNum 1 to 6 selects the ids of one user row, and the return value rowNum + 1 is the next
     * row for the caller.
     */
    public final int showUserRow(String[] userParams, int rowNum) {
        int layoutId = 0, labelId = 0, dataId = 0;
        switch (rowNum) {
            case 1:
                layoutId = R.id.ll_param_user1;
                labelId = R.id.tv_param_user_1_title;
                dataId = R.id.tv_param_user_1;
                break;
            case 2:
                layoutId = R.id.ll_param_user2;
                labelId = R.id.tv_param_user_2_title;
                dataId = R.id.tv_param_user_2;
                break;
            case 3:
                layoutId = R.id.ll_param_user3;
                labelId = R.id.tv_param_user_3_title;
                dataId = R.id.tv_param_user_3;
                break;
            case 4:
                layoutId = R.id.ll_param_user4;
                labelId = R.id.tv_param_user_4_title;
                dataId = R.id.tv_param_user_4;
                break;
            case 5:
                layoutId = R.id.ll_param_user5;
                labelId = R.id.tv_param_user_5_title;
                dataId = R.id.tv_param_user_5;
                break;
            case 6:
                layoutId = R.id.ll_param_user6;
                labelId = R.id.tv_param_user_6_title;
                dataId = R.id.tv_param_user_6;
                break;
        }

        // A row is made visible only when its label is non-empty, yet rowNum still advances, so a
        // blank entry leaves a gap.
        if (userParams != null && userParams[0].length() != 0) {
            findViewOf(layoutId).setVisibility(View.VISIBLE);
            ((TextView) findViewOf(labelId)).setText(userParams[0] + ":");
            ((TextView) findViewOf(dataId)).setText(userParams[1]);
        }

        return rowNum + 1;
    }

    @Override
    public void onResult(String from) {

        LogHelper.info(TAG, "onDataAvailable(" + from + ")");
        scrollView.setVisibility(View.VISIBLE);

        listView.setVisibility(View.GONE);

        // An empty error text means the price query succeeded.
        String failureId = ProcessDataHandler.takeErrorText();
        if (from.compareTo("generic.PreisAuskunftProzess") == 0) {

            setHeaderTitle(getString(R.string.title_SieMoechten));
            if (failureId.length() == 0) {
                productInfo = ProcessDataHandler.getPriceInfo();
                filter = productInfo.getSelection();
                // A non-null selection means the server wants a choice, so the list replaces the
                // price view and the buttons stay disabled.
                if (filter != null) {
                    scrollView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    showFilterMenu();
                } else {
                    // In the filter set, -1 means no value. Each other field sets the bit for its
                    // named parameter type before the selection is saved and shown again.
                    FilterSet filterSet = productInfo.getSet();
                    if (filterSet != null) {
                        Ticket2 newSelection = ConnectorRouter.getSelection();
                        if (filterSet.area != -1) {
                            newSelection.setBitIndex(ParamDescriptor.parseParamType("area"), filterSet.area);
                        }
                        if (filterSet.time != -1) {
                            newSelection.setBitIndex(ParamDescriptor.parseParamType("time"), filterSet.time);
                        }
                        if (filterSet.user != -1) {
                            newSelection.setBitIndex(ParamDescriptor.parseParamType("user"), filterSet.user);
                        }
                        if (filterSet.quality != -1) {
                            newSelection.setBitIndex(ParamDescriptor.parseParamType("qual"), filterSet.quality);
                        }
                        if (filterSet.comfort != -1) {
                            newSelection.setBitIndex(ParamDescriptor.parseParamType("comf"), filterSet.comfort);
                        }
                        ConnectorRouter.setSelection(newSelection);
                        showProductParams(newSelection);
                    }

                    StringBuilder validFromText = new StringBuilder(getText(R.string.msg_GueltigAb) + " ");
                    if (productInfo.getVfdText().length() != 0) {
                        // A time level of 3 shows the start date to the minute, and other levels
                        // show the date only; without a valid-from text, the "Sofort" string is
                        // used.
                        int ticketTime = AppConfig.getLevelForFilter(ConnectorRouter.getSelection().bits[2]);
                        final Calendar c = DateUtil.parseXmlDateTime(productInfo.getVfdText());
                        String date = DateUtil.formatDate(c);

                        // time class 3 shows the start time to the minute
                        if (ticketTime == 3) {
                            validFromText.append(DateUtil.formatDateTimeMinutes(c));
                        } else {
                            validFromText.append(date);
                        }
                    } else {
                        validFromText.append(getText(R.string.msg_Sofort));
                    }
                    validFromView.setText(validFromText.toString());

                    // Each line is built as label, amount and currency, taken directly from the
                    // price answer.
                    ticketPriceView.setText(getString(R.string.lbl_ticket_price) + " " + productInfo.getPrice() + " " + productInfo.getCurrency());
                    serviceFeeView.setText(getString(R.string.lbl_service_fee) + " " + productInfo.getServiceFee() + " " + productInfo.getCurrency());
                    totalPriceView.setText(getString(R.string.lbl_total_price) + " " + productInfo.getTotalPrice() + " " + productInfo.getCurrency());
                    tariffHintView.setText(productInfo.getDisplayText());

                    // The buttons are enabled, and their listeners attached, only on this
                    // complete-price path.
                    buyButton.setEnabled(true);
                    buyButton.setOnClickListener(this);
                    favoriteButton.setEnabled(true);
                    favoriteButton.setOnClickListener(this);
                }
            } else {
                // On failure the error text becomes the dialog title and the tariff hint is
                // cleared; the buttons keep their state.
                ErrorDialogs.showError(new ErrorDialogModel.ErrorDialogBuilder()
                        .setContext(this.getActivity())
                        .setSubMessage(from)
                        .setTitle(failureId)
                        .setMessage(getString(R.string.msg_FehlerVerarb))
                        .build());
                tariffHintView.setText("");
            }
        } else if (from.compareTo("generic.TicketErwerbsProzess") == 0) {
            // For the purchase the error check is StringUtils.isValid. Success switches to the
            // purchased-tickets menu entry, but only when a navigation listener is available.
            if (StringUtils.isValid(failureId)) {
                ErrorDialogs.showError(new ErrorDialogModel.ErrorDialogBuilder()
                        .setContext(this.getActivity())
                        .setSubMessage(from)
                        .setTitle(failureId)
                        .setMessage(getString(R.string.msg_FehlerVerarb))
                        .build());
            } else {
                Navigator navigationListener = getNavigationListener();
                if (navigationListener != null) {
                    navigationListener.selectMenuItem(R.id.btn_GekaufteTickets);
                }
            }
        }
    }
}
