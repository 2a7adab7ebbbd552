/*
 * Step where the user sets how many travellers of each user type the ticket is for, with up to six
 * rows of a label and a seek bar. onActivityCreated restores the selection from the arguments. It
 * then keeps the configured type-3 items whose product bit is set in the selection, and builds one
 * row map per kept type. onResume restores the selection again and binds the rows to the fixed
 * views. Seek bar moves write the counts back into rows. Weiter copies them into the shared
 * selection and navigates on, or shows a toast when every count is zero. rows is the state that
 * these callbacks share.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.ConnectorRouter;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketArguments;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket2;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.TicketProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class UserCountFragment extends BaseFragment implements
        View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    public Button nextButton = null;

    /**
     * After onActivityCreated, holds only the types available for the current selection, in the
     * same order as rows.
     */
    public List<TicketProperties> userTypes = null;

    /**
     * Each map holds "num" (the count), "multi" (the plural label) and "single" (the singular
     * label).
     */
    public ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();

    /**
     * Every one of the six rows is hidden first, and then only the first rows.size() are shown.
     * Rows beyond index 5 get no view.
     */
    public void updateUserTypeViews() {
        findViewOf(R.id.llUserType0).setVisibility(View.GONE);
        findViewOf(R.id.llUserType1).setVisibility(View.GONE);
        findViewOf(R.id.llUserType2).setVisibility(View.GONE);
        findViewOf(R.id.llUserType3).setVisibility(View.GONE);
        findViewOf(R.id.llUserType4).setVisibility(View.GONE);
        findViewOf(R.id.llUserType5).setVisibility(View.GONE);

        for (int i = 0; i < rows.size(); i++) {
            HashMap<String, Object> map = rows.get(i);
            int n = (Integer) map.get("num"); //$NON-NLS-1$
            String sPlural = (String) map.get("multi"); //$NON-NLS-1$
            String sSingular = (String) map.get("single"); //$NON-NLS-1$

            TextView tv = null;
            SeekBar sb = null;
            switch (i) {
                case 0:
                    findViewOf(R.id.llUserType0).setVisibility(View.VISIBLE);
                    tv = (TextView) findViewOf(R.id.tvUserType0);
                    sb = (SeekBar) findViewOf(R.id.sbUserType0);

                    break;

                case 1:
                    findViewOf(R.id.llUserType1).setVisibility(View.VISIBLE);
                    tv = (TextView) findViewOf(R.id.tvUserType1);
                    sb = (SeekBar) findViewOf(R.id.sbUserType1);
                    break;

                case 2:
                    findViewOf(R.id.llUserType2).setVisibility(View.VISIBLE);
                    tv = (TextView) findViewOf(R.id.tvUserType2);
                    sb = (SeekBar) findViewOf(R.id.sbUserType2);
                    break;

                case 3:
                    findViewOf(R.id.llUserType3).setVisibility(View.VISIBLE);
                    tv = (TextView) findViewOf(R.id.tvUserType3);
                    sb = (SeekBar) findViewOf(R.id.sbUserType3);
                    break;
                case 4:
                    findViewOf(R.id.llUserType4).setVisibility(View.VISIBLE);
                    tv = (TextView) findViewOf(R.id.tvUserType4);
                    sb = (SeekBar) findViewOf(R.id.sbUserType4);
                    break;
                case 5:
                    findViewOf(R.id.llUserType5).setVisibility(View.VISIBLE);
                    tv = (TextView) findViewOf(R.id.tvUserType5);
                    sb = (SeekBar) findViewOf(R.id.sbUserType5);
                    break;
            }

            if (tv != null) {
                // For example, 2 gives "2 " plus the plural, and 1 gives the singular. 0 also uses
                // the plural.
                tv.setText("" + (n) + " "
                        + ((n == 1) ? (sSingular) : (sPlural)));
            }

            if (sb != null) {
                // The progress is set before the listener is attached, so the first binding does
                // not go through onProgressChanged.
                sb.setProgress(n);
                sb.setOnSeekBarChangeListener(this);
            }
        }
    }

    /**
     * Prüft ob Nutzer ausgewählt wurden, darf nicht ohne Nutzer weitergehen
     * @return TRUE falls Nutzer ausgewählt wurden
     */
    public final boolean hasAnyUserCount() {
        boolean vReturn = false;
        // Stops at the first row with a positive count. An empty rows list gives false.
        for (int i = 0; i < rows.size(); i++) {
            HashMap<String, Object> map = rows.get(i);
            int lNumber = 0;
            try {
                lNumber = (Integer) map.get("num"); //$NON-NLS-1$
            } catch (NumberFormatException lEx) {
                // irrelevant
            }
            if (lNumber > 0) {
                vReturn = true;
                break;
            }
        }
        return vReturn;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        nextButton = (Button) findViewOf(R.id.btn_weiter);
        nextButton.setOnClickListener(this);

        // Rows are rebuilt from scratch, so counts moved before a re-creation are taken from the
        // selection again.
        rows = new ArrayList<HashMap<String, Object>>();

        AppConfig appConfig = ConnectorRouter.getTariffManager(getActivity());
        Ticket2 currentTicket = ConnectorRouter.getSelection();

        Bundle lArgs = getArguments();
        if (lArgs != null) {
            TicketArguments lTicketArgs = TicketArguments.fromBundle(lArgs);
            currentTicket.loadFromData(lTicketArgs);
        }

        // iterator.remove() below removes unavailable types from this clone.
        this.userTypes = ((List<TicketProperties>)appConfig.getItemsByType(3).clone());
        // Bit p of bits[3] marks the user type with product code p as available. For example, code
        // 2 gives bit 4, and with lAvailable = 5 (0b101) the check 4 & 5 = 4 keeps that type.
        long lAvailable = currentTicket.bits[3];
        int[] userCounts = currentTicket.getCounts();
        // i counts every configured type, removed ones included, so userCounts is read by position
        // in the unfiltered list. That array needs at least that many entries.
        int i = 0;
        for (Iterator<TicketProperties> iterator = userTypes.iterator(); iterator.hasNext();) {
            TicketProperties lNutzer = (TicketProperties) iterator.next();
            long lBit = (1L << lNutzer.getProductCode());

            if ((lBit & lAvailable) > 0) {
                int lNumber = userCounts[i];

                HashMap<String, Object> row = new HashMap<String, Object>();
                row.put("num", Integer.valueOf(lNumber)); //$NON-NLS-1$
                row.put("multi", lNutzer.category); //$NON-NLS-1$
                row.put("single", lNutzer.getLabel()); //$NON-NLS-1$


                rows.add(row);
            } else {
                iterator.remove();
            }

            i++;
        }
        
        // If every count is zero, the first row starts at 1. This needs at least one available
        // type, or rows.get(0) throws.
        if (!hasAnyUserCount()) {
        	HashMap<String, Object> row = rows.get(0);
        	row.put("num", 1);
        	rows.set(0, row);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == nextButton.getId()) {
            if (hasAnyUserCount()) {
                Ticket2 lCurrTicket = ConnectorRouter.getSelection();
                Vector<Integer> lTemp = new Vector<Integer>();
                // The counts passed to setCounts are one per available type, in row order.
                for (HashMap<String, Object> lNutzerMap : rows) {
                    lTemp.add((Integer) lNutzerMap.get("num")); //$NON-NLS-1$
                }

                lCurrTicket.setCounts(lTemp);
                navigateTo(ParamSelector.createStep(null, this));
            } else {
                Toast.makeText(getActivity(), getActivity()
                        .getString(R.string.msg_NutzerEingeben), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        LogHelper.info(getScreenName(), "onCreateView()");

        return inflater.inflate(R.layout.frag_multi_user_2, container, false);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        // Maps the seek bar to its row index and label view.
        int lNumber = -1;
        TextView tv = null;

        if (seekBar.getId() == R.id.sbUserType0) {
            tv = (TextView) findViewOf(R.id.tvUserType0);
            lNumber = 0;
        }

        if (seekBar.getId() == R.id.sbUserType1) {
            tv = (TextView) findViewOf(R.id.tvUserType1);
            lNumber = 1;
        }

        if (seekBar.getId() == R.id.sbUserType2) {
            tv = (TextView) findViewOf(R.id.tvUserType2);
            lNumber = 2;
        }

        if (seekBar.getId() == R.id.sbUserType3) {
            tv = (TextView) findViewOf(R.id.tvUserType3);
            lNumber = 3;
        }
        if (seekBar.getId() == R.id.sbUserType4) {
            tv = (TextView) findViewOf(R.id.tvUserType4);
            lNumber = 4;
        }
        if (seekBar.getId() == R.id.sbUserType5) {
            tv = (TextView) findViewOf(R.id.tvUserType5);
            lNumber = 5;
        }

        HashMap<String, Object> lMapRow = rows.get(lNumber);
        int n = progress;

        // Storing the count in the row is what hasAnyUserCount and onClick later read. The label
        // is refreshed live as the bar moves.
        lMapRow.put("num", Integer.valueOf(progress));
        rows.set(lNumber, lMapRow);

        tv.setText((n) + " "
                + ((n == 1) ? (String) (lMapRow.get("single")) : (String) (lMapRow.get("multi"))));
    }

    @Override
    public void onResume() {
        super.onResume();

        // The selection is restored again, but the shown counts come from rows, which this does
        // not change.
        Bundle args = getArguments();
        if (args != null) {
            TicketArguments lTicketArgs = TicketArguments.fromBundle(args);
            if (!StringUtils.isBlank(lTicketArgs.getCurrTicket())) {
                ConnectorRouter.getSelection().loadFromData(lTicketArgs);
            }
        }

        updateUserTypeViews();

        setHeaderTitle(getString(R.string.menu_TicketErwerb));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Only redraws the label from the final progress. The count itself has already been stored
        // by onProgressChanged.
        int lNumber = -1;
        TextView tv = null;
        if (seekBar.getId() == R.id.sbUserType0) {
            tv = (TextView) findViewOf(R.id.tvUserType0);
            lNumber = 0;
        }

        if (seekBar.getId() == R.id.sbUserType1) {
            tv = (TextView) findViewOf(R.id.tvUserType1);
            lNumber = 1;
        }

        if (seekBar.getId() == R.id.sbUserType2) {
            tv = (TextView) findViewOf(R.id.tvUserType2);
            lNumber = 2;
        }

        if (seekBar.getId() == R.id.sbUserType3) {
            tv = (TextView) findViewOf(R.id.tvUserType3);
            lNumber = 3;
        }
        if (seekBar.getId() == R.id.sbUserType4) {
            tv = (TextView) findViewOf(R.id.tvUserType4);
            lNumber = 4;
        }
        if (seekBar.getId() == R.id.sbUserType5) {
            tv = (TextView) findViewOf(R.id.tvUserType5);
            lNumber = 5;
        }
        HashMap<String, Object> lMapRow = rows.get(lNumber);
        int n = seekBar.getProgress();
        tv.setText((n) + " "
                + ((n == 1) ? (String) (lMapRow.get("single")) : (String) (lMapRow.get("multi"))));
    }

	@Override
	public String getScreenName() {
		return "InputUser"; //$NON-NLS-1$
	}

}
