/*
 * Decides which fragment comes next in the ticket selection. createStep takes the queue of step
 * indices from the arguments and calls resolveStep on its head until one call returns a fragment,
 * dropping each skipped index along the way. It then writes the tail of the queue, the serialized
 * shared selection and the date and abo settings into that fragment's arguments, so that fragment
 * can continue the same way. resolveStep returns null for steps that are already filled or that
 * were answered automatically, and an empty queue resolves to step 99, the payment screen. Both
 * methods read and change the Ticket2 held by ConnectorRouter, and createStep also sets the static
 * active flag.
 */
package de.norlalin.htd.android.lib.pauswahl.obj;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.hsm.AuskunftManager;
import de.norlalin.htd.android.lib.kvp.KvpRegion;
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketArguments;
import de.norlalin.htd.android.lib.pauswahl.AreaSelectionFragment;
import de.norlalin.htd.android.lib.pauswahl.CarouselSelectFragment;
import de.norlalin.htd.android.lib.pauswahl.ComfortSelectionFragment;
import de.norlalin.htd.android.lib.pauswahl.DateTimeFragment;
import de.norlalin.htd.android.lib.pauswahl.DestinationFragment;
import de.norlalin.htd.android.lib.pauswahl.ExternalEndZoneFragment;
import de.norlalin.htd.android.lib.pauswahl.ExternalStartZoneFragment;
import de.norlalin.htd.android.lib.pauswahl.IdentFragment;
import de.norlalin.htd.android.lib.pauswahl.InputZoneFragment;
import de.norlalin.htd.android.lib.pauswahl.MapSelectFragment;
import de.norlalin.htd.android.lib.pauswahl.PaymentSelectionFragment;
import de.norlalin.htd.android.lib.pauswahl.PriceLevelFragment;
import de.norlalin.htd.android.lib.pauswahl.PvSelectFragment;
import de.norlalin.htd.android.lib.pauswahl.QualSelectFragment;
import de.norlalin.htd.android.lib.pauswahl.SelectDefaultFragment;
import de.norlalin.htd.android.lib.pauswahl.StartFragment;
import de.norlalin.htd.android.lib.pauswahl.TimeSelectFragment;
import de.norlalin.htd.android.lib.pauswahl.UserCountFragment;
import de.norlalin.htd.android.lib.pauswahl.UserSelectFragment;
import de.norlalin.htd.android.lib.pauswahl.ValidityRegionFragment;
import de.norlalin.htd.android.lib.pauswahl.VfdSelectFragment;
import de.norlalin.htd.android.lib.pauswahl.base.SelectionStep;
import de.norlalin.htd.android.lib.pauswahl.startapi.PointSelectFragment;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.TicketProperties;
import de.norlalin.htd.android.lib.ConnectorRouter;
import de.norlalin.htd.android.lib.wswabo.AboTicketAreaFragment;
import de.norlalin.htd.android.lib.wswabo.AboTicketDateFragment;
import de.norlalin.htd.android.lib.wswabo.AboTicketTimeFragment;

import java.util.Calendar;
import java.util.Vector;

public class ParamSelector {

	public static enum SelectionMode {
		NORMAL, ABO
	};

	/**
	 * Set by every createStep call; nothing in this class resets it.
	 */
	public static boolean selectionActive = false;

	public static BaseFragment createStep(Bundle bundle, Fragment f) {
		setSelectionActive(true);

		BaseFragment bf = null;
		SelectionMode mode = SelectionMode.NORMAL;
		// A null bundle falls back to the calling fragment's own arguments.
		if (bundle == null && f != null)
			bundle = f.getArguments();

		TicketArguments args = TicketArguments.fromBundle(bundle);

		// 99 selects the payment step and is used once the queue is empty.
		int stepIdx = 99;
		int[] params = args.getNextParams();
		int[] nextParams = null;
		Boolean isAbo = args.getAbo();
		// Any non-null abo value, FALSE included, switches to ABO mode; the arguments written back
		// carry TRUE or null, never FALSE.
		if (isAbo != null) {
			mode = SelectionMode.ABO;
		}

		while (bf == null) {

			// bestimme von den übergebenen Parametern den nächsten Schritt
			if (params != null && params.length > 0) {
				nextParams = new int[params.length - 1];
				for (int i = 0; i < params.length - 1; i++) {
					nextParams[i] = params[i + 1];
				}
				stepIdx = params[0];
			} else {
				stepIdx = 99;
			}

			// bei bekanntem KVP wird der Gültigkeitsbeginn direkt gesetzt statt abgefragt
			if (KvpRegion.isActiveKnownKvp() && mode != SelectionMode.ABO
					&& !args.getCurrTicket().contains("VRS") && !args.getCurrTicket().contains("NRW")) {
				// With a known KVP active, outside ABO mode and with neither literal marker in the
				// ticket string, step 6 is not asked. Valid-from is set to now, or to the external
				// connector's date when that is non-zero, and this round resolves step 99 while
				// the rest of the queue stays in nextParams.
				if (f != null && stepIdx == 6) {
					Activity host = f.getActivity();
					long validFrom = Calendar.getInstance().getTimeInMillis();
					if (host != null && host.getIntent() != null && host.getIntent().hasExtra("EXTERNAL_CONNECTOR")) {
						ExternalConnector extCon = (ExternalConnector) host.getIntent().getSerializableExtra("EXTERNAL_CONNECTOR");
						if (extCon.getVfd() != 0)
							validFrom = extCon.getVfd();
					}

					ConnectorRouter.setValidFrom(validFrom);
					stepIdx = 99;
				}
			}

			// hier wird abhängig von den übergebenen Parametern der nächste Schritt zusammengestellt
			bf = resolveStep(stepIdx, params, mode);

			// der Schritt gibt die folgenden Parameter selbst vor
			if (bf != null && bf.getSelectedRows() != null) {
				// The resolved fragment may supply its own queue. Its first entry is dropped like
				// the head of the incoming queue, so {7, 8, 3} leaves nextParams {8, 3}.
				params = bf.getSelectedRows();
				nextParams = new int[params.length - 1];
				for (int i = 0; i < params.length - 1; i++) {
					nextParams[i] = params[i + 1];
				}
			}

			if (bf instanceof PriceLevelFragment) {
				// The price level step receives the full queue with the current index included, so
				// the same index is resolved again after it.
				nextParams = params.clone();
			}

			if (bf == null) {
				// Only a skipped step advances the queue to its tail.
				params = nextParams.clone();
			}
		}

		// fuege die Daten in das Bundle ein
		TicketArguments.Builder builder = new TicketArguments.Builder();
		try {
			// mergeToBundle combines these values with arguments the step already received in
			// resolveStep, such as the date fragment's input type.
			bf.setArguments(TicketArguments.mergeToBundle(builder.setNextParams(nextParams).setCurrTicket(ConnectorRouter.getSelection().serialize())
					.setNeedVfd(args.getNeedVfd()).setValidFromDate(args.getValidFromDate()).setAbo(mode == SelectionMode.ABO ? Boolean.TRUE : null).build(), bf.getArguments()));
		} catch (IllegalStateException ex) {
			// On failure the fragment is returned without the merged arguments.
			LogHelper.error("ParamSelector", ex.getMessage());
		}
		return bf;
	}

	/**
	 * Diese Methode schaut nach allen Ueberspringbedingungen und liefert den Schritt, der den Parameter abfragt
	 *
	 * @param stepIdx
	 *            der Paramindex des Schrittes
	 * @param nextStep
	 *            die Indizes der folgenden Schritte
	 * @param mode
	 *            der Auswahlmodus (normal oder Abo)
	 * @return eine Instanz des Schrittes oder null, falls der Schritt übersprungen wird
	 */
	public static BaseFragment resolveStep(int stepIdx, int[] nextStep, SelectionMode mode) {

		BaseFragment bf = null;
		Ticket2 ticket = ConnectorRouter.getSelection();

		/*
		 * Bei Aenderung der Bits koennen hier Uebersprungsbedingungen gesetzt werden
		 */

		TicketProperties item = null;
		// When the area step is filled and its item has a use value above zero, the abo route
		// handling runs first and may replace the switch entirely.
		if (ticket.filled[1]) {
			item = AppConfig.getInstance(ConnectorRouter.getAppContext()).getItem(1, AppPrefs.log2(ticket.bits[1]));
			if (item != null && item.getUse() > 0) {
				boolean hasLastStep = false;
				// Ensures step 8 follows step 7: {7, 3} becomes {7, 8, 3}, and without any 7 the
				// extra slot stays 0, as in {3, 0}. The rewritten array is local and reaches only
				// ExternalStartZoneFragment in case 7; createStep's queue is unchanged.
				for (int i = 0; i < nextStep.length; i++) {
					if (nextStep[i] == 8)
						hasLastStep = true;
				}
				if (!hasLastStep) {
					int newIdx = 0;
					int[] newSteps = new int[nextStep.length + 1];
					for (int i = 0; i < nextStep.length; i++) {
						newSteps[newIdx++] = nextStep[i];
						if (nextStep[i] == 7)
							newSteps[newIdx++] = 8;
					}
					nextStep = newSteps.clone();
				}
				// A non-null result skips both the switch and the one-item check below.
				bf = ParamSelector.resolveAboStep(ticket, item.getUse());
			}
		}
		if (bf == null) {
			// Most cases return null when their filled flag is set, so answered steps drop out of
			// the queue; cases 6 and 99 test no flag.
			switch (stepIdx) {
				case 1:
					if (!ticket.filled[1]) {

						if (mode == SelectionMode.ABO)
							bf = new AboTicketAreaFragment();
						else
							bf = new AreaSelectionFragment();
					}
					break;
				case 4:
					if (!ticket.filled[4])
						bf = new ComfortSelectionFragment();
					break;
				case 5:

					if (!ticket.filled[5]) {
						// With a known KVP and a step 5 bits value of exactly 3, the validity
						// region step is shown, keyed by text 9 or, when that is blank, by text 7.
						if (KvpRegion.isKnownKvp(AppPrefs.getPreferences().getInt("ACTIVE_KVP", 0)) && ticket.bits[5] == 3L) {
							String id = ticket.texts[9];
							bf = ValidityRegionFragment.newInstance(StringUtils.isBlank(id) ? ticket.texts[7] : id);
						} else
							bf = new QualSelectFragment();
					}
					break;
				case 2:
					if (!ticket.filled[2]) {
						if (mode == SelectionMode.ABO)
							bf = new AboTicketTimeFragment();
						else
							bf = new TimeSelectFragment();
					}
					break;
				case 3:
					if (!ticket.filled[3]) {
						if (ticket.isValid())
							bf = new UserCountFragment();
						else
							bf = new UserSelectFragment();
					}
					break;
				case 0:
					if (!ticket.filled[0]) {
						bf = new PvSelectFragment();
					}
					break;

				case 7:
					if (!ticket.filled[7]) {
						int oflag = ticket.fromFlags;
						// All three bits of 0x13 must be set. 0x13 or 0x17 open the start screen,
						// 0x03 falls through to the external or point path, and 0 returns null,
						// which skips the step.
						final boolean steu = ((oflag & 0x13) == 0x13);
						 if (steu) {
							AuskunftManager.reset();
							bf = new StartFragment();
						} else if (oflag > 0) {
							// Tariff and product name are set by selectItem on a type 1 step.
							if (StringUtils.isValid(ticket.getTariff()) && StringUtils.isValid(ticket.getProductName())) {
								bf = new PointSelectFragment();
								((PointSelectFragment)bf).setMode(7);
							}
							else {
								if (item != null && item.getUse() == 2)
									bf = new ExternalStartZoneFragment(item.getUse(), nextStep);
								else
									bf = new ExternalStartZoneFragment();
							}
						}
					}
					break;
				case 8:
					if (!ticket.filled[8]) {
						int oflag = ticket.fromFlags;
						// Uses the same flag test as step 7, also on fromFlags.
						final boolean steu = ((oflag & 0x13) == 0x13);
						if (steu) {
							AuskunftManager.reset();
							bf = new DestinationFragment();
						} else if (oflag > 0) {
							if (StringUtils.isValid(ticket.getTariff()) && StringUtils.isValid(ticket.getProductName())) {
								bf = new PointSelectFragment();
								((PointSelectFragment)bf).setMode(8);
							}
							else {
								if (item != null && item.getUse() == 2)
									bf = new ExternalEndZoneFragment(item.getUse());
								else
									bf = new ExternalEndZoneFragment();
							}
						}

					}
					break;
				case 9:
					if (!ticket.filled[9]) {
						int oflag = ticket.toFlags;
						// This case reads toFlags, not fromFlags.
						final boolean steu = ((oflag & 0x13) == 0x13);
						if (steu) {
							bf = new InputZoneFragment();
						} else if (oflag > 0)
							bf = new MapSelectFragment();
					}
					break;

				case 6:
					try {
						// The level derived from step 2's bits decides how step 6 is asked. Level
						// 0 needs no date, so every bit of step 6 is set and the step is marked
						// filled.
						int vfdType = AppConfig.getLevelForFilter(ticket.bits[2]);
						ticket.setMode(vfdType);
						if (vfdType == 0) {
							ticket.bits[6] = -1L;
							ticket.filled[6] = true;
						} else if (vfdType == 4 || vfdType == 5) {
							bf = new VfdSelectFragment();
						} else if (mode == SelectionMode.ABO) {
							bf = new AboTicketDateFragment();
						} else {
							bf = new DateTimeFragment();

							Bundle bundle = new Bundle();
							bundle.putInt("keyInputVfdType", vfdType);
							// createStep keeps this argument when it merges its own values.
							bf.setArguments(bundle);
						}
					} catch (Exception e) {
						// Any failure is printed and leaves bf null, so the step is skipped.
						e.printStackTrace();
					}

					break;
				case 10:
					if (!ticket.filled[10]) {
						bf = new IdentFragment();
					}
					break;
				case 11:
					if (AppConfig.getInstance(ConnectorRouter.getAppContext()).getItem(1, AppPrefs.log2(ticket.bits[1])).getNeedsRoute() > 0){
						if (!ticket.filled[11]) {
							int activeKvp = AppPrefs.getPreferences().getInt("ACTIVE_KVP", 0);
							String versionName = AppConfig.getCurrentInstance().getVersion();
							// The carousel appears only when the app version is above the KVP's
							// threshold. CODE_MAPPING must hold an entry for every known KVP.
							if (KvpRegion.isKnownKvp(activeKvp)
									&& AppConfig.parseVersionCode(versionName) > AppConfig.CODE_MAPPING.get(activeKvp))
								bf = new CarouselSelectFragment();
							else
								bf = new SelectDefaultFragment();
						}
					}
					break;
				case 99:
					bf = new PaymentSelectionFragment();
					break;
				default:
					// Returns null, so createStep moves on to the next queued index.
					LogHelper.error("ParamSelector", "Ungültiger NextParam: " + stepIdx);
			}

			try {
				// Preloads a list step with the application context before it is attached, so
				// loadData must not depend on the fragment's activity. When exactly one item
				// remains, its category is stored and bf becomes null, which skips the step.
				if (bf != null && bf instanceof SelectionStep) {
					Context context = ConnectorRouter.getAppContext();
					SelectionStep stepItem = (SelectionStep) bf;
					stepItem.loadData(context);

					TicketProperties tsItem = stepItem.getSelectedItem();
					int stepId = stepItem.getSelectionType();
					if (tsItem != null) {
						ticket.setBitIndex(stepId, tsItem.getCategory());
						bf = null;
					}
				}
			} catch (ClassCastException cce) {
				/* ignore */
			}
		}

		return bf;
	}

	public static BaseFragment resolveAboStep(Ticket2 ticket, int aboFlag) {
		BaseFragment result = null;
		// If the route is incomplete, flag 1 restarts the route query and reuses the selection. If
		// the route is complete, flag 2 clears the routes and shows the price level. Every other
		// combination returns null.
		if (!ticket.filled[7] || !ticket.filled[8]) {
			if (aboFlag == 1) {
				// Clearing filled[1] keeps resolveStep from re-entering the abo branch until the
				// area step is answered again.
				ticket.filled[1] = false;
				AuskunftManager.setReuseSelection(true);
				result = AuskunftManager.createFragment(0x0b);
			}
		} else {
			if (aboFlag == 2) {
				AuskunftManager.setRoutes(new Vector<>());
				ticket.filled[1] = false;
				result = new PriceLevelFragment();
			}
		}
		return result;
	}

	public static boolean isSelectionActive() {
		return selectionActive;
	}

	public static void setSelectionActive(boolean active) {
		ParamSelector.selectionActive = active;
	}
}
