/*
 * Builds the entries of the drawer menu from a comma-separated list of numeric function ids.
 * defaultMenuItems and alternativeMenuItems read an order string from ManifestConfig, fall back to
 * a built-in list, and pass it to parseMenuItems. parseMenuItems converts each id and calls
 * addMenuItem in order. addMenuItem maps an id to an icon, title and action triple and skips ids
 * whose feature, server or region checks fail. Each kept entry is appended as a map with the keys
 * "icon", "title" and "action". The list keeps the configured order, and a repeated id adds a
 * second entry.
 */
package de.norlalin.htd.android.lib.util;

import android.app.Activity;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.api.ServerUrls;
import de.norlalin.htd.android.lib.config.ManifestConfig;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.kvp.KvpRegion;
import de.norlalin.htd.android.payment.logpay.LogPayManager;
import de.norlalin.htd.ipsi.AssortmentHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class for building the hamburger menu.
 */
public class MenuBuilder {

    /**
     * Log tag for the error messages about bad or unknown function ids.
     */
    public static final String TAG = "de.norlalin.htd.android.lib.util.j0";

    public static ArrayList<HashMap<String, Object>> defaultMenuItems(Activity activity) {
        // default menu
        String menuOrder = ManifestConfig.getInstance(activity).getDrawerMenuOrder();
        if (!StringUtils.isValid(menuOrder)) {
            // The ids match the cases in addMenuItem. Conditional ids such as 4, 5, 18 to 23 may
            // be dropped, so the result can be shorter than this list.
            menuOrder = "0,1,23,19,2,3,22,20,4,5,6,7,8,9,21,18";
        }

        return parseMenuItems(activity, menuOrder);
    }

    @SuppressWarnings("unused")
    public static ArrayList<HashMap<String, Object>> alternativeMenuItems(Activity activity) {
        String menuOrder = ManifestConfig.getInstance(activity).getMainMenuOrder();
        if (!StringUtils.isValid(menuOrder)) {
            // Same as the default order without the leading 0, so no home entry comes first.
            menuOrder = "1,23,19,2,3,22,20,4,5,6,7,8,9,21,18";
        }

        return parseMenuItems(activity, menuOrder);
    }

    public static ArrayList<HashMap<String, Object>> parseMenuItems(Activity activity, String menuOrder) {
        // split does not trim the pieces, so "1, 2" yields " 2", which Integer.valueOf rejects. An
        // empty order string yields one empty piece, which is logged and skipped.
        String[] functionIds = menuOrder.split(",");

        ArrayList<HashMap<String, Object>> list = new ArrayList<>();
        for (String item : functionIds) {
            try {
                int idx = Integer.valueOf(item);
                addMenuItem(list, idx, activity);
            } catch (NumberFormatException ignored) {
                // A bad entry is only logged; the ids after it are still processed.
                LogHelper.error(TAG, "Funktionsnummer falsch definiert: " + item);
            }
        }

        return list;
    }

    /**
     * add menu item to table with icon and text
     *
     * @param list target list
     * @param item menu item to add
     */
    public static void addMenuItem(final ArrayList<HashMap<String, Object>> list, final int item,
                                   Activity activity) {
        // item definition: icon, title, action
        int[] menuItem = null;
        // Each triple holds a drawable id, a string id and an action. The action always equals the
        // case number, and consumers read it from the "action" key.
        switch (item) {
            case 0:
                menuItem = new int[]{R.drawable.ic_home, R.string.mb_Home, 0};
                break;
            case 1:
                menuItem = new int[]{R.drawable.ic_ticketkaufen, R.string.menu_TicketErwerb, 1};
                break;
            case 2:
                menuItem = new int[]{R.drawable.ic_fav_yellow, R.string.menu_Favoriten, 2};
                break;
            case 3:
                menuItem = new int[]{R.drawable.ic_ticket_new, R.string.menu_TicketGekaufte, 3};
                break;
            case 4:
                if (AppConfig.getInstance(activity).getInfoEntry().isEnabled()) {
                    // The title id stays 0 because the title for action 4 comes from the info
                    // entry's configured text further down.
                    menuItem = new int[]{R.drawable.ic_info, 0, 4};
                }
                break;
            case 5:
                // When the assortment is enabled, the HSM, STM and LNP checks below cannot turn
                // the entry on; only the VBA and PSA checks can.
                boolean bIpsi = AssortmentHelper.isAssortmentEnabled(activity);
                final AppConfig config = AppConfig.getInstance(activity);
                final int function = config.getFunctions();

                boolean enable = false;
                // Each bit of the function mask is honoured only if the matching manifest flag is
                // on. Example: with functions = 0x05, VBA off, HSM on and no assortment, bit 0x04
                // enables the entry; with the assortment enabled, the entry stays hidden.
                if ((function & 0x01) == 0x01 && ManifestConfig.getInstance(activity).isVbaEnabled()) {
                    enable = true;
                }
                if ((function & 0x02) == 0x02 && ManifestConfig.getInstance(activity).isPsaEnabled()) {
                    enable = true;
                }
                if ((function & 0x04) == 0x04 && ManifestConfig.getInstance(activity).isHsmEnabled()) {
                    // don't show HSM in hamburger if ipsi active
                    if (!bIpsi) {
                        enable = true;
                    }
                }
                if ((function & 0x08) == 0x08 && ManifestConfig.getInstance(activity).isStmEnabled()) {
                    // don't show STM in hamburger if ipsi active
                    if (!bIpsi) {
                        enable = true;
                    }
                }
                // LNP depends on the manifest flag alone, not on any bit of the function mask.
                if (ManifestConfig.getInstance(activity).isLnpEnabled()) {
                    // don't show LNP in hamburger if ipsi active
                    if (!bIpsi) {
                        enable = true;
                    }
                }
                if (enable) {
                    menuItem = new int[]{R.drawable.ic_auskunft, R.string.menu_Auskunft, 5};
                }
                break;
            case 6:
                menuItem = new int[]{R.drawable.ic_region_ext, R.string.menu_Regionswechsel, 6};
                break;
            case 7:
                menuItem = new int[]{R.drawable.ic_konto, R.string.menu_Einstellungen, 7};
                break;
            case 8:
                menuItem = new int[]{R.drawable.ic_post, R.string.menu_Informationen, 8};
                break;
            case 9:
                menuItem = new int[]{R.drawable.ic_info_2, R.string.menu_Hilfe, 9};
                break;
            case 10:
                menuItem = new int[]{R.drawable.ic_region_ext, R.string.menu_HTD, 10};
                break;
            case 11:
                menuItem = new int[]{R.drawable.ic_plan, R.string.menu_Linienplaene, 11};
                break;
            case 12:
                menuItem = new int[]{R.drawable.ic_facebook, R.string.menu_Facebook, 12};
                break;
            case 13:
                menuItem = new int[]{R.drawable.ic_twitter, R.string.menu_Twitter, 13};
                break;
            case 14:
                // Same icon and title as id 0, but it reports action 14, so the caller can tell
                // the two apart.
                menuItem = new int[]{R.drawable.ic_home, R.string.mb_Home, 14};
                break;
            case 15:
                menuItem = new int[]{R.drawable.icm_finish, R.string.mb_Zurueck, 15};
                break;
            case 16:
                menuItem = new int[]{R.drawable.icm_nextbike_register, R.string.menu_nextbike_title,
                        16};
                break;
            case 17:
                menuItem = new int[]{R.drawable.ic_info, R.string.menu_service_title, 17};
                break;
            case 18:
                // The server-change entry appears only when one of the three ServerUrls checks
                // matches the current server.
                if (ServerUrls.isEvmOrDevServer() || ServerUrls.isTvmOrBetaServer() || ServerUrls.isConfiguredTestHost()) {
                    menuItem = new int[]{R.drawable.ic_menu_edit, R.string.menu_server_change, 18};
                }
                break;
            case 19:
                if (KvpRegion.isKvp54()) {
                    menuItem = new int[]{R.drawable.ic_abo_menu, R.string.lbl_abo, 19};
                }
                break;
            case 20:
                if (KvpRegion.isKvp54() || KvpRegion.isKvpId(6151L)) {
                    menuItem = new int[]{R.drawable.ic_coupons, R.string.lbl_coupons, 20};
                }
                break;
            case 21:
                if (KvpRegion.isActiveKvpWestfalen()) {
                    int titleId = R.string.lbl_switch_to_vrr;
                    // With Verbund id 38 the title switches to the other target; every other id
                    // keeps the first title.
                    if (VerbundHolder.getVerbundId() == 38) {
                        // Umschaltmenü für Westfalen:
                        titleId = R.string.lbl_switch_to_vrs;
                    }

                    menuItem = new int[]{R.drawable.ic_bsm_switch, titleId, 21};
                }
                break;
            case 22:
                if (KvpRegion.isKvp44() || KvpRegion.isKvpId(57L)) {
                    // The abo entry also needs a uid in the local database; otherwise nothing is
                    // added even in a matching region.
                    if (HandyTicketDatabase.getInstance(activity).hasUid()) {
                        int titleId = KvpRegion.isKvpId(57L) ?
                                R.string.title_dt_abo_management_dsw21 :
                                R.string.title_abo_management;
                        menuItem = new int[]{R.drawable.abo_menu_icon, titleId, 22};
                    }
                }
                break;
            case 23:
                if (HandyTicketDatabase.getInstance(activity).hasUid() &&
                        LogPayManager.getInstance().hasValidPaymentData()) {
                    // For region 57 the entry is hidden while the LogPay session is valid. In
                    // other regions it shows whenever a uid and valid payment data exist.
                    if (!KvpRegion.isKvpId(57L) ||
                            !LogPayManager.getInstance().isSessionValid()) {
                        menuItem = new int[]{R.drawable.abo_menu_icon, R.string.title_dt_abo_management, 23};
                    }
                }
                break;
            default:
                // Unknown ids leave menuItem null, so nothing is added.
                LogHelper.error(TAG, "Funktion nicht verfügbar: " + item);
        }

        if (menuItem != null) {
            HashMap<String, Object> entry = new HashMap<String, Object>();
            entry.put("icon", menuItem[0]);
            // For action 4, menuItem[1] is 0, so getString cannot be used and the configured title
            // is taken instead.
            if (menuItem[2] == 4) {
                String infotitle = AppConfig.getInstance(activity).getInfoEntry().getTitle();
                entry.put("title", infotitle);
            } else {
                // Resolves the string resource id into text for the current locale.
                entry.put("title", activity.getString(menuItem[1]));
            }
            entry.put("action", menuItem[2]);
            list.add(entry);
        }
    }

}
