/*
 * Shows a please-wait screen while a background process runs, then acts on the result node passed
 * to onResult. For the two information-process nodes it replaces itself with the ticket fragment
 * built by AuskunftManager. For the GIS node it matches top-seller entries to the returned areas,
 * stores them on the ExternalConnector and finishes the activity with that connector as its
 * result. If an error text is present, an error dialog is shown and the main menu replaces this
 * fragment. The connector is saved in the instance state so that a recreated fragment gets it
 * back.
 */
package de.norlalin.htd.android.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.hsm.AuskunftManager;
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketArguments;
import de.norlalin.htd.android.lib.network.DownloadCallback;
import de.norlalin.htd.android.lib.pauswahl.obj.Screen2Entry;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.GisObject;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.HashMap;
import java.util.List;

public class WaitingFragment extends BaseFragment implements DownloadCallback {

    /**
     * Carries data in and out of an external call. In the GIS branch it receives the matched top
     * sellers and is returned in the result intent.
     */
    public ExternalConnector mConnector = null;

    /**
     * Used when the system recreates the fragment; onCreate then restores the saved connector.
     */
    public WaitingFragment() {
    }

    /**
     * Stores the given connector in mConnector.
     */
    public WaitingFragment(ExternalConnector _parker) {
        mConnector = _parker;
    }

    /**
     * Only replaces mConnector when there is saved state, so a connector given to the constructor
     * is kept on first creation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mConnector = (ExternalConnector) savedInstanceState.getSerializable(ExternalConnector.EXTERNAL_CONNECTOR_NAME);
        }
    }

    /**
     * Saves the connector under the same key onCreate reads, so a recreated fragment gets it back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(ExternalConnector.EXTERNAL_CONNECTOR_NAME, mConnector);
    }

    /**
     * Dispatches on the node name. Node names other than the three handled ones do nothing when
     * there is no error, and the waiting screen stays.
     */
    @Override
    public void onResult(final String snode) {

        LogHelper.info(getScreenName(), "onDataAvailable");

        // check errorValue...
        // errors of generic.AuskunftProzess are kept as AuskunftManager's pending message
        String errorVal = snode.equals("generic.AuskunftProzess") ? AuskunftManager.takePendingMessage() : ProcessDataHandler.takeErrorText();

        // The error text is checked before the activity, so an error while detached is dropped
        // without a dialog.
        if (!StringUtils.isValid(errorVal)) {

            // The ticket fragment uses this fragment's arguments as TicketArguments when there are
            // any, otherwise null. It replaces the waiting screen so that Back does not return to
            // it.
            if (snode.compareTo("ext.AuskunftsAnfrageProzess") == 0) {
                // evaluate result...
                AuskunftManager.setVerbindungIndex(0);

                // The connection index is reset to 0 first, so the ticket view starts at the first
                // connection.
                BaseFragment frag = AuskunftManager.createTicketFragment(true, getArguments() != null ? TicketArguments.fromBundle(getArguments()) : null);

                if (null != getActivity()) {
                    openFragment(frag, true);
                }

            } else if (snode.compareTo("generic.AuskunftProzess") == 0) {
                // evaluate result...
                AuskunftManager.setVerbindungIndex(0);

                BaseFragment frag = AuskunftManager.createTicketFragment(true, getArguments() != null ? TicketArguments.fromBundle(getArguments()) : null);

                if (null != getActivity()) {
                    openFragment(frag, true);
                }

            } else if (snode.compareTo("generic.GisServiceProcess") == 0) {

                if (null != getActivity()) {
                    // add topseller map
                    List<GisObject> gisAreas = ProcessDataHandler.getGisObjects();

                    AppConfig tariffManager = ConnectorRouter.getTariffManager(getActivity());

                    HashMap<Integer, String> topsellers = new HashMap<>();
                    for (Screen2Entry screen2Entry : tariffManager.getTopSellers()) {
                        for (GisObject area : gisAreas) {
                            // A top seller matches an area when filter element 1 is the single bit
                            // for area - 1 and filter element 5 is the single bit for qual - 1.
                            // Area 3 and qual 1 need filter[1] == 4 and filter[5] == 1.
                            if ((screen2Entry.getFilter()[1] == (1L << (int) (area.getArea() - 1L))) &&
                                    (screen2Entry.getFilter()[5] == (1L << (int) (area.getQual() - 1L)))) {
                                LogHelper.info(getScreenName(), "addTopseller: " + screen2Entry.getMessage());
                                // Keyed by the entry's code plus one. If several entries share a
                                // code, the last match wins.
                                topsellers.put(screen2Entry.getCode() + 1, screen2Entry.getMessage());
                            }
                        }
                    }
                    mConnector.setTopsellers(topsellers);
                    LogHelper.verbose(getScreenName(), "finishForResult!");
                    // The connector goes back to the caller under the "EXTERNAL_CONNECTOR" extra,
                    // with RESULT_OK, and the activity finishes instead of moving on to another
                    // fragment.
                    Intent intent = new Intent();
                    intent.putExtra("EXTERNAL_CONNECTOR", mConnector);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                    // Returns at once, because the activity is already finishing.
                    return;
                }
            }
        } else {
            if (null == getActivity()) {
                return;
            }
            // The error text is the dialog title, the node name the sub-message and a generic
            // processing-error text the main message.
            ErrorDialogModel model = new ErrorDialogModel.ErrorDialogBuilder()
                    .setContext(getActivity())
                    .setSubMessage(snode)
                    .setTitle(errorVal)
                    .setMessage(getString(R.string.msg_FehlerVerarb))
                    .build();

            ErrorDialogs.showError(model);

            // After the error, the main menu replaces the waiting screen.
            if (null != getActivity()) {
                openFragment(new MainMenuFragment(), true);
            }

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The view returned by super is ignored. The layout is inflated with attachToRoot false
     * because the fragment manager attaches the returned view itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View inflatedView = inflater.inflate(R.layout.frag_waiting, container, false);

        TextView tv = (TextView) inflatedView.findViewById(R.id.htd_frag_waiting_text);
        tv.setText(getString(R.string.msg_BitteWarten));

        return inflatedView;
    }

    /**
     * Also used as the log tag and the analytics screen name through BaseFragment.
     */
    @Override
    public String getScreenName() {
        return "WaitingFragment";
    }

}
