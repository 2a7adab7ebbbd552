/*
 * Routes external connector requests and start functions to app screens and actions, and holds
 * process-wide shared state for them. createFragment and createFragmentForFunction both lead into
 * createFragmentForConnector, which picks a fragment by start function; some branches first
 * prepare the shared ticket selection or start a download. handleConnector instead runs non-UI
 * requests (saving tickets, listing or deleting favorites, wiping data, login). It writes a result
 * code into the same connector it returns. The static fields hold the context, the cached
 * AppConfig and the current Ticket2 selection, which several branches replace or modify, so
 * callers see whichever selection was set last.
 */
package de.norlalin.htd.android.lib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;
import de.norlalin.htd.android.lib.abo.AboDTManagementFragment;
import de.norlalin.htd.android.lib.abo.AboManagementFragment;
import de.norlalin.htd.android.lib.api.oauth.LoginWebFragment;
import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.coupons.CouponMenuFragment;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dbobj.KvpEntry;
import de.norlalin.htd.android.lib.dialog.OldTariffDialogs;
import de.norlalin.htd.android.lib.hsm.AuskunftManager;
import de.norlalin.htd.android.lib.hsm.ausknft.AusknftProzessRequest;
import de.norlalin.htd.android.lib.navigation.bundle.login.LoginArguments;
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketArguments;
import de.norlalin.htd.android.lib.network.DownloadTask;
import de.norlalin.htd.android.lib.pauswahl.PaymentSelectionFragment;
import de.norlalin.htd.android.lib.pauswahl.ProductSelectionFragment;
import de.norlalin.htd.android.lib.pauswahl.ProductSelectionFragment2;
import de.norlalin.htd.android.lib.pauswahl.PvSelectFragment;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.pauswahl.obj.PriceAgInfo;
import de.norlalin.htd.android.lib.pauswahl.obj.Screen2Entry;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket2;
import de.norlalin.htd.android.lib.system.LogFilesFragment;
import de.norlalin.htd.android.lib.task.FavoritesTask;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.AppContext;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.DeviceInfo;
import de.norlalin.htd.android.lib.util.IntArrayUtils;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.NotificationHandler;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.XmlHelper;
import de.norlalin.htd.android.lib.wswabo.AboMenuFragment;
import de.norlalin.htd.android.lib.xml.XmlObject;
import de.norlalin.htd.android.payment.logpay.LogPayManager;
import de.norlalin.htd.android.payment.logpay.ui.SettingsListFragment;
import de.norlalin.sys4.lib.ByteCodec;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import org.w3c.dom.Node;

public class ConnectorRouter {
	public static final String LOG_TAG = "de.norlalin.htd.android.lib.y";
	
    /**
     * Filled lazily by getAppContext, but handleConnector overwrites it with whatever Context it
     * receives.
     */
    public static Context appContext;
	public static AppConfig tariffManager;
	/**
	 * Shared ticket under construction; the topseller and clip ticket branches replace it, and
	 * setValidFrom modifies it in place.
	 */
	public static Ticket2 selection;
	public static Drawable defaultIcon;
    public static boolean active;
    
	/**
	 * Falls back to the application from AppContext only while nothing is stored, so a context
	 * stored earlier by handleConnector keeps being returned.
	 */
	public static Context getAppContext() {
		if (appContext == null) {
			appContext = AppContext.getApplication();
		}
		return appContext;
	}
	
	public static Drawable getDefaultIcon() {
		return defaultIcon;
	}
	
	/**
	 * Creates an empty Ticket2 on first use, so callers never get null here.
	 */
	public static Ticket2 getSelection() {
		if (selection == null) {
			selection = new Ticket2();
		}
		return selection;
	}

	public static boolean isActive() {
		return active;
	}
	
	/**
	 * Returns true as soon as any entry equals 6, e.g. {2, 6, 3} gives true; a null or empty array
	 * gives false.
	 */
	public static boolean containsCode6(int[] types) {
		if (types == null)
			return false;
		for (int type : types) {
			if (type == 6)
				return true;
		}
		return false;
	}
	
	public static void setSelection(Ticket2 aSel) {
		selection = aSel;
	}
	/**
	 * Returns the cached AppConfig instance, creating it on first use.
	 * 
	 * @param context
	 *            The context used to create the instance.
	 */
	public static AppConfig getTariffManager(Context context) {
		// Once cached, later calls ignore their context argument and return the same instance.
		if (tariffManager == null) {
			tariffManager = AppConfig.getInstance(context);
		}
		return tariffManager;
	}
	public static void setTariffManager(AppConfig tariffManager) {
		ConnectorRouter.tariffManager = tariffManager;
	}
	
	/**
	 * Gets the preference of the given key.
	 * 
	 * @param aKey
	 *            The key to the preference.
	 * @return The preference value or an empty string if no value was found.
	 */
	public static String getPreferenceValue(String aKey) {
		SharedPreferences preferences = AppPrefs.getPreferences();
		return preferences.getString(aKey, "");
	}
	
	
	public static Fragment createFragment(Activity parent, ExternalConnector pConnector) {
		// With a non-null connector its own start function is used and the 0 is ignored; with a
		// null connector routing happens on 0.
		return createFragmentForConnector(parent, 0, pConnector);
	}
	public static Fragment createFragmentForFunction(Activity parent, int pStartFunction) {
		return createFragmentForConnector(parent, pStartFunction, null);
	}
	/**
	 * May return null: when no case matches, when a favorite or topseller is not found, when the
	 * user is already logged in, or on some abo paths, so callers must handle null.
	 */
	public static Fragment createFragmentForConnector(Activity parent, int pStartFunction, ExternalConnector pConnector) {
		Fragment fragment = null;
		
		int favId;
		// a connector always overrides the given start function
		int startFunction = pConnector != null ? pConnector.getStartFunction() : pStartFunction;
		
		switch (startFunction) {
		case ExternalConnector.FUNKTION_TOPSELLER:
		case ExternalConnector.FUNKTION_PREISSTUFENAUSKUNFT:
		case ExternalConnector.FUNKTION_LINIENNETZPLAENE:
		case ExternalConnector.FUNKTION_BIKE_OVERVIEW:
			fragment = new MainMenuFragment();
			break;
			
		case ExternalConnector.FUNKTION_TICKETKAUF:
		case ExternalConnector.FUNKTION_KAUF_MIT_AUSKUNFT_ERGEBNIS:
			// Without a connector this is a plain product selection.
			if (pConnector == null) {
				fragment = new ProductSelectionFragment();
			} else if(!TextUtils.isEmpty(pConnector.getAuskunftRequest())){
			    WaitingFragment waiting = new WaitingFragment(pConnector);
                fragment = waiting;
                applyVfdArguments(pConnector, fragment);
                try {
                    // Clears the data held by ProcessDataHandler before the new info request
                    // starts.
                    ProcessDataHandler.reset();
                    new DownloadTask(waiting, "ext.AuskunftsAnfrageProzess").execute(new String[]{"<requestVbaResponse />" + pConnector.getAuskunftRequest(), null, null});
                } catch (Exception e) { 
                    LogHelper.errorWithThrowable(LOG_TAG, "Unexpected error: ", e);
                }
            } else if(!TextUtils.isEmpty(pConnector.getAuskunftRequestID())){
                ProcessDataHandler.reset();
                WaitingFragment waiting = new WaitingFragment(pConnector);
                fragment = waiting;
                XmlObject requestXml = new AusknftProzessRequest.ProzessRequestBuilder().setRqp("ext").setRef(pConnector.getAuskunftRequestID()).build();
                applyVfdArguments(pConnector, fragment);
                new DownloadTask(waiting, "generic.AuskunftProzess").execute(new String[]{requestXml.toString(), null, null});
            } else { 
				// Without any info request, the newer product selection is used only when the
				// tariff config has a first screen.
				if (getTariffManager(getAppContext()).getScreen1() != null) {
					fragment = new ProductSelectionFragment2();
				} else {				
					fragment = new ProductSelectionFragment();
				}
			}
			AnalyticsEvents.logViewItemList("catalog");
			break;
			
		case ExternalConnector.FUNKTION_FAVORIT_KAUFEN:
			// The favorite's XML is parsed into the shared selection. A result of 0 continues with
			// the parameter steps for its types. Any other result is handled as an outdated
			// tariff: a dialog is shown, the favorite is deleted and product selection opens. If
			// no favorite has the id, the fragment stays null.
			favId = pConnector.getFavorit();
			KvpEntry fav = HandyTicketDatabase.getInstance(getAppContext()).getFavoriteById(favId);
			if (fav != null) {
				int ok = getSelection().parseFrom(fav.getXmlData());
				if (ok == 0) {
					Bundle args = TicketArguments.toBundle(new TicketArguments.Builder().setNextParams(getSelection().getTypes()).setCurrTicket(getSelection().serialize()).build());
					fragment = ParamSelector.createStep(args, null);

				} else {
					OldTariffDialogs.showOldTariffVersion(parent);
					HandyTicketDatabase.getInstance(getAppContext()).deleteFavorite(fav);
					fragment = new ProductSelectionFragment();
				}
			}
			break;
		
		case ExternalConnector.FUNKTION_GEKAUFTETICKETS:
			fragment = new TicketListFragment();
			AnalyticsEvents.logViewItemList("bought_tickets_list");
			break;

		case ExternalConnector.FUNKTION_FAVORITEN:
			fragment = new FavoritesFragment();
			break;

		case ExternalConnector.FUNKTION_REGIONSWAHL:
			fragment = new HilfeFragment();
			break;

		case ExternalConnector.FUNKTION_KONTO_EINSTELLUNGEN:
			fragment = SettingsListFragment.newInstance(0);
			break;

		case ExternalConnector.FUNKTION_MITTEILUNGEN:
			fragment = new AppInitializer();
			break;

		case ExternalConnector.FUNKTION_HILFE:
			fragment = new HilfeFragment();
			break;

		case ExternalConnector.FUNKTION_TOPSELLER_KAUFEN:
			// The topseller number in the connector is one-based and is matched against code plus
			// one, e.g. topseller 3 selects the entry with code 2. A null connector or topseller 0
			// leaves the fragment null.
			if ((pConnector != null) && (pConnector.getTopseller() != 0)) {
				Screen2Entry topSel = null;
				for (Screen2Entry se : getTariffManager(getAppContext()).getTopSellers()) {
					if (se.getCode() == pConnector.getTopseller() - 1) {
						topSel = se;
						break;
					}
				}

				// Returns null at once when no entry has the matching code, skipping the
				// analytics-free break path.
				if (topSel == null)
					return null;
				
			    int[] thisTickets = topSel.getNextParams();

				// Starts from a fresh selection so that values from an earlier selection are not
				// carried into the topseller.
				setSelection(new Ticket2());
				final Ticket2 tkt = getSelection(); 
				tkt.setTypes(thisTickets);
				
			    // Applies the entry's filters for parameter indices 0 to 5, so getFilter must
			    // return at least six values.
			    for (int i = 0; i <= 5; i++) {
                    tkt.filterParam(i, topSel.getFilter()[i]);
                }

				// If the first next parameter already has a value after filtering, it is dropped,
				// e.g. {4, 2, 7} becomes {2, 7}; otherwise the full list stays. The list needs at
				// least one element.
				int[] next = new int[thisTickets.length - 1];
				if (tkt.hasValue(thisTickets[0])) {
					for (int i = 0; i < thisTickets.length - 1; i++) {
						next[i] = thisTickets[i + 1];
					}
					thisTickets = next;
				}
				Bundle args = TicketArguments.toBundle(
				        new TicketArguments.Builder()
				        .setNextParams(thisTickets)
		                .setCurrTicket(getSelection().serialize()).build());
                fragment = ParamSelector.createStep(args, null);
			}
			break;
			
		case ExternalConnector.FUNKTION_LOGS: 
			fragment = new LogFilesFragment();
			break;
		
		case ExternalConnector.FUNKTION_AUSKUNFT:
			AuskunftManager.reset();
			fragment = new AuskunftMainFragment();
			break;

		case ExternalConnector.FUNKTION_VERBINDUNGSAUSKUNFT:
			AuskunftManager.reset();
			fragment = AuskunftManager.createFragment(10);
			break;

		case ExternalConnector.FUNKTION_HALTESTELLENMONITOR:
			AuskunftManager.reset();
			fragment = AuskunftManager.createFragment(20);
			break;

		case ExternalConnector.FUNKTION_STOERUNGSMELDUNGEN: 
			fragment = new DisruptionListFragment();
			break;

		case ExternalConnector.FUNKTION_WEBVIEW: 
			// Reads the connector directly; a missing title or URL falls back to the main menu.
			if (TextUtils.isEmpty(pConnector.getWebViewTitle()) || TextUtils.isEmpty(pConnector.getWebViewUrl())) {
				fragment = new MainMenuFragment();
			} else {
				fragment = new WebFragment();
				((WebFragment)fragment).setTitle(pConnector.getWebViewTitle());
				((WebFragment)fragment).setUrl(pConnector.getWebViewUrl());
			}
			break;
		case ExternalConnector.FUNKTION_CLIP_TICKET: 
			{
				// Builds a clip ticket template with parameter order 2, 1, 3 from fixed item
				// positions in the config. Type 0 uses its first item. Each other position is set
				// only when the list is long enough, e.g. type 2 needs at least 12 items to use
				// index 11.
				AppConfig config = AppConfig.getInstance(getAppContext());
				if (config == null || !config.isConfigLoaded()) {
					fragment = new MainMenuFragment();
				} else {
					final Ticket2 freeTicketTemplate = new Ticket2();
					freeTicketTemplate.setTypes(new int[] {2, 1, 3});
					freeTicketTemplate.setBitIndex(0, config.getItemsByType(0).get(0).getCategory());
					if (config.getItemsByType(2).size() > 11)
						freeTicketTemplate.setBitIndex(2, config.getItemsByType(2).get(11).getCategory());
					if (config.getItemsByType(1).size() > 16)
						freeTicketTemplate.setBitIndex(1, config.getItemsByType(1).get(16).getCategory());
					if (config.getItemsByType(3).size() > 8)
						freeTicketTemplate.setBitIndex(3, config.getItemsByType(3).get(8).getCategory());

					freeTicketTemplate.setKind(Ticket2.TicketKind.CLIP_TICKET);

					// The template replaces the shared selection before payment selection opens.
					setSelection(freeTicketTemplate);
					fragment = new PaymentSelectionFragment();
				}
			}
			break;
			
		case ExternalConnector.FUNKTION_ABO_MENU:
			// Needs a stored uid, otherwise the login page opens with navigation target "abo".
			// With the LogPay feature on, a valid session opens abo management with
			// check_abo_feature set; otherwise valid payment data opens the DT management
			// fragment, and with neither the fragment stays null.
			if (HandyTicketDatabase.getInstance(parent).hasUid()) {
				if (LogPayManager.getInstance().isFeatureEnabled()) {
					if (LogPayManager.getInstance().isSessionValid()) {
						fragment = new AboManagementFragment();
						Bundle args = new Bundle();
						args.putBoolean("check_abo_feature", true);
						fragment.setArguments(args);
					} else {
						if (LogPayManager.getInstance().hasValidPaymentData()) {
							fragment = new AboDTManagementFragment();
						}
					}
				} else {
                    fragment = new WaitingFeaturesFragment();
				}
			} else {
				fragment = LoginWebFragment.Companion.newInstance(new LoginArguments.Builder()
						.setMessage(parent.getString(R.string.msg_login_with_pin))
						.setNavTo("abo")
						.build());
			}
			break;
			
		case ExternalConnector.FUNKTION_WSW_ABO:
			fragment = new AboMenuFragment();
			break;
			
		case ExternalConnector.FUNKTION_LOGIN_SCREEN:
			// Only when not logged in; the target defaults to "home" when the connector or its
			// navigateTo is missing or invalid. A logged-in user gets a toast and a null fragment.
			if (!HandyTicketDatabase.getInstance(parent).hasUid()) {
                String target = null;
                if (pConnector == null || !StringUtils.isValid(pConnector.getNavigateTo())) {
                    target = "home";
                } else {
                    target = pConnector.getNavigateTo();
                }
                fragment = LoginWebFragment.Companion.newInstance(new LoginArguments.Builder()
                        .setMessage(parent.getString(R.string.msg_login_with))
                        .setNavTo(target)
                        .build());
			} else {
				Toast.makeText(parent, R.string.msg_already_loggedin, Toast.LENGTH_SHORT).show();
			}
			break;

		case ExternalConnector.FUNKTION_FROM_EXTERNAL_CONNECTION:
			fragment = new PvSelectFragment();
			break;

		case ExternalConnector.FUNKTION_COUPON_MENU:
			fragment = new CouponMenuFragment();
			break;

		}
		return fragment;
	}

	/**
	 * Only a non-zero valid-from date produces arguments, and setArguments replaces any arguments
	 * the fragment already had.
	 */
	public static void applyVfdArguments(ExternalConnector pConnector, Fragment fragment) {
        if (pConnector.getVfd() != 0) {             
            fragment.setArguments(TicketArguments.toBundle(new TicketArguments.Builder().setValidFromDate(pConnector.getVfd()).setNeedVfd(true).build()));
        }
    }

    /**
     * Runs a non-UI connector request and returns the same connector with its result set; unknown
     * start functions give RESULT_ERROR. Also stores parent as the shared appContext used by the
     * branches below.
     */
    public static ExternalConnector handleConnector(Context parent, ExternalConnector connector) {

		appContext = parent;
		switch (connector.getStartFunction()) {
		case ExternalConnector.FUNKTION_TICKET_SPEICHERN:
			String tmpTickets = connector.getTicketkaufResponse();
			// The error result is preset, so any early exit or parse failure leaves RESULT_ERROR;
			// OK is set only after every permission has been stored.
			connector.setResult(ExternalConnector.RESULT_ERROR);
			
			if (StringUtils.isValid(tmpTickets)) {
				byte[] decoded = null;
				try {
					// The response is decoded with ByteCodec from its UTF-8 bytes; only a result
					// starting with '<' is parsed as XML.
					decoded = ByteCodec.decode(tmpTickets.getBytes("UTF-8"), 0, tmpTickets.getBytes("UTF-8").length);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				if (decoded[0] == '<') {
						try {
							Node docNode;
							docNode = XmlHelper.parseXml(new String(decoded));
							
							PriceAgInfo paginf = new PriceAgInfo(docNode);
							// Each permission is stored locally and, when the connector asks for
							// confirmation, also confirmed through its own
							// TicketBestaetigungProzess download.
							for (de.norlalin.htd.android.lib.dbobj.Ticket2 permission : paginf.getPermissions()) {
							    HandyTicketDatabase.getInstance(appContext).storeTicket(permission);
							    if (connector.isConfirmTicket()) {
							        DownloadTask confirm = new DownloadTask(null, "generic.TicketBestaetigungProzess");
							        confirm.execute(new String[] {permission.getTicketId(), "confirmTicket", null});
							    }
							}
							NotificationHandler.getInstance(appContext.getApplicationContext()).updateTicketNotification(appContext.getString(R.string.notify_new_ticket));

							connector.setResult(ExternalConnector.RESULT_OK);
						} catch (Exception e) {
							System.out.println(e);
						}
				}
			}
			break;
		case ExternalConnector.FUNKTION_TICKETFAVORITEN:
			try {
			    // Blocks on get() until FavoritesTask finishes, then copies its favorites and
			    // result into the incoming connector; on an exception no result is set here.
			    ExternalConnector resultConnector = new FavoritesTask(parent, connector).execute().get();
			    connector.setFavoriten(resultConnector.getFavoriten());
			    connector.setResult(resultConnector.getResult());
                LogHelper.info(LOG_TAG, "response: " + connector.getResult());
			} catch (Exception e) {
				LogHelper.errorWithThrowable(LOG_TAG, "Unexpected error: ", e);
			}
			
			break;
		case ExternalConnector.FUNKTION_FAVORIT_LOESCHEN:
			int favID = connector.getFavorit();
			boolean result = HandyTicketDatabase.getInstance(appContext).deleteFavoriteById(favID);
			connector.setResult(result ? ExternalConnector.RESULT_OK : ExternalConnector.RESULT_ERROR);
			break;
		case ExternalConnector.FUNKTION_DATEN_LOESCHEN:
			try {
                // Wipes all preferences and the database but keeps the tariff structure version
                // and active KVP. Both are read before the clear and written back afterwards; if
                // they were absent, the defaults -1 and empty string are written.
                SharedPreferences preferences = AppPrefs.getPreferences();

                //keep tarifstruktur version and active kvp
                int lastKvp = preferences.getInt("ACTIVE_KVP", -1);
                String lastTarifVersion = preferences.getString("TARIF_STRUKTUR_VERSION", "");

                SharedPreferences.Editor preferencesEditor = preferences.edit();
                preferencesEditor.clear();
                preferencesEditor.commit();
                
                DeviceInfo.initialize(appContext);
                HandyTicketDatabase.getInstance(appContext).resetDatabase();
                
                //restore tarifstruktur version and active kvp
                preferencesEditor = preferences.edit();
                preferencesEditor.putString("TARIF_STRUKTUR_VERSION", lastTarifVersion);
                preferencesEditor.putInt("ACTIVE_KVP", lastKvp);                
                preferencesEditor.commit();
                connector.setResult(ExternalConnector.RESULT_OK);
            } catch (Exception e) {
                connector.setResult(ExternalConnector.RESULT_ERROR);
            }
			break;
		case ExternalConnector.FUNKTION_LOGIN:
		    try {
		        // Msisdn and pin are both required. The msisdn is stored as uid before the
		        // activation request runs, and get() waits for it, so OK means the task finished
		        // without throwing.
		        if (TextUtils.isEmpty(connector.getMsisdn())||TextUtils.isEmpty(connector.getPin())) {
		            LogHelper.error(LOG_TAG, "Msisdn or Pin may not be NULL");
		            connector.setResult(ExternalConnector.RESULT_ERROR);
		            break;
		        } 
		        else {
		            HandyTicketDatabase uidStorage = HandyTicketDatabase.getInstance(appContext);
		            uidStorage.setConfigValue("uid", connector.getMsisdn());
		            DownloadTask w = new DownloadTask(null, "generic.FreischaltenProzess");
		            
                    w.execute(new String[] {null, "nutzerFreischalten", connector.getPin()});
		            w.get();
		            connector.setResult(ExternalConnector.RESULT_OK);
		        }
		    } catch (Exception e) {
		        LogHelper.errorWithThrowable(LOG_TAG, "Unexpected error: ", e);
		        connector.setResult(ExternalConnector.RESULT_ERROR);
		    }
		    break;
		default:
		    connector.setResult(ExternalConnector.RESULT_ERROR);
		    break;
		}
		
		return connector;
	}
	
    /**
     * Converts the calendar to epoch milliseconds and delegates to setValidFrom.
     */
    public static void setValidFromCalendar(Calendar cal) {
        setValidFrom(cal.getTime().getTime());
    }
    
    /**
     * Stores the time as parameter 6 of the shared selection and marks it filled. Sets the mode
     * derived from parameter 2's bits and removes type 6 from the type list. A null timestamp
     * leaves the selection unchanged.
     */
    public static void setValidFrom(Long timeStamp) {
        if (timeStamp == null)
            return;
        Ticket2 ticket2 = getSelection();
        int mode = AppConfig.getLevelForFilter(ticket2.bits[2]);
        ticket2.bits[6] = timeStamp;
        ticket2.filled[6] = true;
        {
            ticket2.setMode(mode);
            int[] types = ticket2.getTypes();
            types = removeCode6(types);
            ticket2.setTypes(types);
        }
    }

    /**
     * Returns pTypes without any entries equal to 6, using IntArrayUtils.excludeValues.
     */
    public static int[] removeCode6(int[] pTypes){
         return IntArrayUtils.excludeValues(pTypes, 6);
     }
}
