/*
 * AppConfig keeps one shared, parsed tariff configuration in the static s_Instance. getInstance
 * creates that instance on first use. When restoring is allowed, it calls restoreSavedConfig,
 * which reads the active id from preferences, loads the stored catalog and hands its text to
 * parseConfig. parseConfig first clears the state with reset. It then fills six item categories
 * (keys 0 to 5 in itemsByType, sizes in itemCounts), the illegal combinations, the screen lists
 * and the addConfig settings. Only when every step succeeds does it set configLoaded. The lookup
 * methods then read items by category and index, often from bit masks where bit i selects item i.
 */
package de.norlalin.htd.android.lib.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.norlalin.htd.android.lib.ConnectorRouter;
import de.norlalin.htd.android.lib.client.dao.ConnectionInfo;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dbobj.Catalog;
import de.norlalin.htd.android.lib.hsm.HsmConfig;
import de.norlalin.htd.android.lib.pauswahl.obj.Screen;
import de.norlalin.htd.android.lib.pauswahl.obj.Screen2Entry;
import de.norlalin.htd.android.lib.pauswahl.obj.Screen2ListItem;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket2;
import de.norlalin.htd.android.lib.psa.PsaRequestData;
import de.norlalin.htd.android.lib.vba.VbaConfig;

public class AppConfig {

	public final static String TAG = "de.norlalin.htd.android.lib.util.t";

	/**
	 * Filled once by the static block when the class loads; each key maps to one of three values,
	 * and get returns null for any key not listed.
	 */
	public static final Map<Integer, Integer> CODE_MAPPING = new HashMap<Integer, Integer>();

	static {
		CODE_MAPPING.put(38, 417);
		CODE_MAPPING.put(39, 418);
		CODE_MAPPING.put(40, 416);
		CODE_MAPPING.put(41, 417);
		CODE_MAPPING.put(42, 416);
		CODE_MAPPING.put(43, 418);
		CODE_MAPPING.put(44, 418);
		CODE_MAPPING.put(46, 417);
		CODE_MAPPING.put(47, 417);
		CODE_MAPPING.put(48, 416);
		CODE_MAPPING.put(49, 416);
		CODE_MAPPING.put(50, 418);
		CODE_MAPPING.put(51, 417);
		CODE_MAPPING.put(54, 418);
		CODE_MAPPING.put(55, 416);
		CODE_MAPPING.put(57, 416);
		CODE_MAPPING.put(58, 416);
		CODE_MAPPING.put(59, 416);
		CODE_MAPPING.put(60, 417);
		CODE_MAPPING.put(61, 416);
		CODE_MAPPING.put(155, 418);
		CODE_MAPPING.put(156, 418);
		CODE_MAPPING.put(6015, 416);
		CODE_MAPPING.put(6222, 418);
	}

	/**
	 * Set only on the first getInstance call, together with s_Instance; getCurrentInstance uses it
	 * to tell whether the singleton exists yet.
	 */
	public static Context appContext = null;
	/**
	 * Becomes true only when parseConfig reaches its last step without a JSONException;
	 * restoreSavedConfig's result is also stored here. reset does not touch it.
	 */
	public boolean configLoaded = false;
	/**
	 * Created lazily by getInstance(Context, boolean) and never replaced afterwards;
	 * restoreSavedConfig always parses into this object, whichever instance it is called on.
	 */
	public static AppConfig s_Instance = null;
	public Screen screen1 = null;
	public ArrayList<Screen2ListItem> screen2Items = new ArrayList<Screen2ListItem>();
	public ArrayList<Screen2ListItem> screenAboItems = new ArrayList<Screen2ListItem>();
	public ArrayList<Screen2ListItem> screenFlexItems = new ArrayList<Screen2ListItem>();
	/**
	 * Keys 0 to 5 hold the ts, area, time, user, comf and qual items, in the order parseConfig
	 * builds them; each vector's index is the item's bit position in the masks.
	 */
	public HashMap<Integer, Vector<TicketProperties>> itemsByType = new HashMap<Integer, Vector<TicketProperties>>();
	public List<Screen2Entry> topSellers = new ArrayList<Screen2Entry>();
	public HashMap<String, String> referenceUrls = new HashMap<String, String>();
	public int configId = 0;

	public String configName = "";
	public String version = "";
	/**
	 * Static, so reset leaves it as it is; the next parseConfig overwrites it and falls back to ""
	 * when the key is missing.
	 */
	public static String ipsAssortmentId = "";
	/**
	 * Six counts, one per category in itemsByType order, taken from the length of each "item"
	 * array; they bound the loops in getItemNamesForBits and the answer of getItemCount.
	 */
	public int[] itemCounts = new int[6];

	public int illegalCombiCount;
	/**
	 * One row per illegal combination, with six masks in the order ts, area, time, user, comf,
	 * qual; a missing key is stored as -1, a long with every bit set.
	 */
	public long[][] illegalCombis = null;
	/**
	 * The fromLabels, fromWordlists and fromBehaviours arrays are indexed [ts item][0 = ort, 1 =
	 * id, 2 = hst], matching the three sub-objects read from params.from.
	 */
	public String[][] fromLabels = null;
	public String[][] fromWordlists = null;
	public String[] identWordlists = null;
	public int[][] fromBehaviours = null;
	public int[] identBehaviours = null;
	public int functions = 0;
	public String textBeforeBuyFromInfo = null;
	public PsaRequestData[] psaTickets = null;
	public VbaConfig[] vbaItems = null;
	public HsmConfig[] hstMonItems = null;
	/**
	 * Indexed [ts item][0..11]; the second index follows the params order used in parseConfig,
	 * from ts at 0 to route at 11.
	 */
	public String[][] itemParamTitles = null;
	public InfoEntry infoEntry = null;
	/**
	 * Used by parseScreenItems as the agb of any screen item that has none, so it has to be set
	 * before the screens are parsed, as parseConfig does.
	 */
	public int defaultAgb = 1;


	/**
	 * Replaced as a whole by parseMessages during parseSettings; getMessage returns "" for ids
	 * that are not in it.
	 */
	public HashMap<Integer, TextOption> messages = new HashMap<Integer, TextOption>();

	/**
	 * Keyed by ShopLink.getType(); reset does not clear this map, so entries from an earlier parse
	 * stay until an agb of the same type replaces them.
	 */
	public HashMap<Integer, ShopLink> agbs = new HashMap<Integer, ShopLink>();

	/**
	 * Rebuilt by parseDocumentReferences only after its whole section has parsed; on a
	 * JSONException the previous collection is kept.
	 */
	public Collection<ConnectionInfo> documentReferences = new Vector<ConnectionInfo>();
	
	/**
	 * Cleared in place by reset and replaced by parseUrlSources only when the configuration lists
	 * at least one url.
	 */
	public Map<String, String> urlSources = new HashMap<String, String>();


	/**
	 * Liefert den Parameter-Titel paramIndex der Ticketkategorie ticketTypeIndex.
	 */
	public String getParamTitle(int ticketTypeIndex, int paramIndex) {
		// Before any config is parsed the array is null and this throws NullPointerException;
		// indices outside the parsed ranges throw ArrayIndexOutOfBoundsException.
		return itemParamTitles[ticketTypeIndex][paramIndex];
	}

	/**
	 * Liefert den Text zur Meldung mit der Id [index].
	 * 
	 * @param index
	 *            Gesuchte Meldungs-Id
	 * @return Der Text zur Meldung index [index] oder '', wenn die Meldung nicht
	 *         gefunden wurde.
	 */
	public String getMessage(int index) {
		// A missing id gives "" rather than null, so callers can show the result directly.
		TextOption message = messages.get(index);
		if(message != null) {
			return message.getText();
		}
		return "";
	}

	public static AppConfig getInstance() {
		// Uses the application context and restores by default, so a first call here can trigger a
		// database lookup and a full parse.
		return getInstance(AppContext.getApplication());
	}

	public static AppConfig getInstance(Context sender) {
		return getInstance(sender, true);
	}

	public static AppConfig getCurrentInstance() {
		// Never creates the instance; it returns null until getInstance has run at least once.
		if (appContext == null) {
			return null;
		} else {
			return s_Instance;
		}
	}

	public static int getLevelForFilter(long filter) {
		// AppPrefs.log2 turns the filter mask into an item index, which then picks a time item
		// (category 2).
		int filterId = AppPrefs.log2(filter);
		TicketProperties timeItem = getInstance(ConnectorRouter.getAppContext()).getItem(2, filterId);
		if(timeItem == null) {
			// With no config loaded, or an index past the time items, the level falls back to 3.
			return 3;
		}
		return timeItem.getNeedsVfd();
	}
	
	public static int getLevelOf(long userVal) {
		// Same index lookup as getLevelForFilter, but the result is the time item's getMaxUse
		// value.
		int filterId = AppPrefs.log2(userVal);
		return getInstance(ConnectorRouter.getAppContext()).getItem(2, filterId).getMaxUse();
	}

	public static int parseVersionCode(String version) {
		// All dots are removed before parsing, so "1.2.3" gives 123 and both "1.10" and "11.0"
		// give 110; text that is not numeric throws NumberFormatException.
		return Integer.parseInt(version.replace(".", ""));
	}

	public static AppConfig getInstance(Context context, boolean restore) {
		// The context is stored only when the instance is first created; the contexts passed on
		// later calls are used only for restoring.
		if (s_Instance == null) {
			s_Instance = new AppConfig();
			appContext = context;
		}

		// A restore is tried on every call while the config is not loaded and the database reports
		// at least one downloaded tariff, so a failed restore is tried again on the next call.
		if (restore && !s_Instance.configLoaded && HandyTicketDatabase.getInstance(AppContext.getApplication()).countDownloadedTarifs() > 0) {
			s_Instance.configLoaded = s_Instance.restoreSavedConfig(context);
		}
		return s_Instance;
	}

	public final boolean restoreSavedConfig(Context context) {

		LogHelper.verbose(TAG, "init");

		SharedPreferences preferences = AppPrefs.getPreferences();
		// -1 is the marker for "no active configuration stored", and the method then reports
		// failure without touching the database.
		final int id = preferences.getInt("ACTIVE_KVP", -1);
		if (id == -1) {
			return false;
		} else {
			// The id is set in VerbundHolder before the catalog is fetched, so it stays set even
			// when no catalog is found or parsing fails.
			VerbundHolder.setVerbundId(id);
			Catalog c = HandyTicketDatabase.getInstance(context).getTarif(id);
			if(c == null) {
				return false;
			} else {
				try {
					// parseConfig swallows JSON errors, so success is read from configLoaded
					// afterwards; any other exception is caught below and also gives false.
					s_Instance.parseConfig(c.getXmlData());
					if (!s_Instance.configLoaded) {
						return false;
					}
					// The instance is registered with ConnectorRouter only after a successful
					// parse.
					ConnectorRouter.setTariffManager(s_Instance);
					return true;
				} catch (Exception e) {
					return false;
				}
			}
		}
	}

	public final void saveDefaultLocation(JSONObject jsonObject) {
		// A missing "standardOrt" stores "" under the key.
		String defaultLoc = JsonUtils.getString(jsonObject, "standardOrt", "");
		SharedPreferences prefs = AppPrefs.getPreferences();
		// The key is configId padded by AppPrefs.leftPadNumber to width 5, followed by
		// "_DEFAULT_LOC".
		String key = AppPrefs.leftPadNumber(configId, 5) + "_DEFAULT_LOC";
		String prefString = prefs.getString(key,null);
		// A value already stored under this key is kept, so later parses of the same configuration
		// never overwrite it.
		if(prefString != null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, defaultLoc);
		// commit writes synchronously, so the value is on disk before parsing continues.
		editor.commit();
	}

	public void parseConfig(String jsonBuffer) {
		try {
			// The text is parsed before reset, so malformed JSON leaves the previous configuration
			// fully intact.
			JSONObject json = new JSONObject(jsonBuffer);
			// reset runs only after the JSON parses; any JSONException from here on leaves the
			// fields partly filled, while configLoaded keeps its earlier value.
			this.reset();

			// The six counts come first because the arrays and loops below are sized from them; a
			// missing section or "item" array aborts the whole parse.
			this.itemCounts[0] = json.getJSONObject("ts").getJSONArray("item").length();
			this.itemCounts[1] = json.getJSONObject("area").getJSONArray("item").length();
			this.itemCounts[2] = json.getJSONObject("time").getJSONArray("item").length();
			this.itemCounts[3] = json.getJSONObject("user").getJSONArray("item").length();
			this.itemCounts[4] = json.getJSONObject("comf").getJSONArray("item").length();
			this.itemCounts[5] = json.getJSONObject("qual").getJSONArray("item").length();

			// "id", "name" and "version" are required; getInt and getString throw when they are
			// missing.
			configId = json.getInt("id");
			configName = json.getString("name");

			version = json.getString("version");
			defaultAgb = JsonUtils.getInt(json,"defaultAGB", 1);

			// This writes the static field, so the value is shared by every user of the class.
			ipsAssortmentId = JsonUtils.getString(json,"ipsAssortmentId", "");

			// **************************
			// Parameter-Ueberschriften Ticketkategorie
			// **************************
			fromLabels = new String[itemCounts[0]][3];
			// Each ts item gets exactly three from-entries (ort, id, hst) and one ident entry.
			fromBehaviours = new int[itemCounts[0]][3];
			fromWordlists = new String[itemCounts[0]][3];
			itemParamTitles = new String[itemCounts[0]][];
			identWordlists = new String[itemCounts[0]];
			identBehaviours = new int[itemCounts[0]];

			Vector<TicketProperties> tickets = new Vector<TicketProperties>(itemCounts[0]);
			JSONArray tsArray = json.getJSONObject("ts").getJSONArray("item");
			for (int i = 0; i < itemCounts[0]; i++) {
				JSONObject item = tsArray.getJSONObject(i);
				String name = item.getString("name");
				String tv = item.getString("tv");
				int pv = item.getInt("pv");
				// Missing mask keys become -1, a long with every bit set.
				long needs_area = JsonUtils.getLong(item,"area",-1);
				long needs_time = JsonUtils.getLong(item,"time",-1);
				long needs_user = JsonUtils.getLong(item,"user",-1);
				long needs_comf = JsonUtils.getLong(item,"comf",-1);
				long needs_qual = JsonUtils.getLong(item,"qual",-1);
				String statuteUrl = "";
				// The block is optional; if it is present but has no "url", the statute URL stays
				// "".
				if (item.has("tarifbestimmungen")) {
					try {
						JSONObject jsonObject = item.getJSONObject("tarifbestimmungen");
						statuteUrl = jsonObject.getString("url");
					} catch (JSONException e) {
						statuteUrl = "";
					}
				}
				String iconName = "";
				if (item.has("icon")) {
					iconName = item.getString("icon");
				}

				String iconColor = "";
				if (item.has("color")) {
					iconColor = item.getString("color");
				}

				TicketProperties tp = new TicketProperties(i, name, tv,
						pv, needs_area, needs_time, needs_user, needs_comf,
						needs_qual, statuteUrl, iconName, iconColor);
				// "params" is required for every ts item; without it the parse stops here.
				JSONObject params = item.getJSONObject("params");

				itemParamTitles[i] = new String[12];
				// Twelve titles in a fixed order; the defaults apply when a params entry or its
				// title is missing.
				itemParamTitles[i][0] = JsonUtils.getNestedString(params,"ts","title","missing default");
				itemParamTitles[i][1] = JsonUtils.getNestedString(params,"area","title","missing default");
				itemParamTitles[i][2] = JsonUtils.getNestedString(params,"time","title","missing default");
				itemParamTitles[i][3] = JsonUtils.getNestedString(params,"user","title","Nutzer");
				itemParamTitles[i][4] = JsonUtils.getNestedString(params,"comf","title","Komfort");
				itemParamTitles[i][5] = JsonUtils.getNestedString(params,"qual","title","Qualität");
				itemParamTitles[i][6] = JsonUtils.getNestedString(params,"vfd","title","Gültig ab");
				itemParamTitles[i][7] = JsonUtils.getNestedString(params,"from","title","missing default");
				itemParamTitles[i][8] = JsonUtils.getNestedString(params,"to","title","missing default");
				itemParamTitles[i][9] = JsonUtils.getNestedString(params,"zone","title","missing default");
				itemParamTitles[i][10] = JsonUtils.getNestedString(params,"ident","title","Identifikator");
				itemParamTitles[i][11] = JsonUtils.getNestedString(params,"route","title","Route über");
				// *************************************************
				// Parameter-Ueberschriften From
				// *************************************************

				JSONObject from = params.getJSONObject("from");
				fromLabels[i][0] = from.getJSONObject("ort").getString("label");
				fromBehaviours[i][0] = from.getJSONObject("ort").getInt("behaviour");
				fromWordlists[i][0] = from.getJSONObject("ort").getString("wordlist");

				fromLabels[i][1] = from.getJSONObject("id").getString("label");
				fromBehaviours[i][1] = from.getJSONObject("id").getInt("behaviour");
				fromWordlists[i][1] = from.getJSONObject("id").getString("wordlist");

				fromLabels[i][2] = from.getJSONObject("hst").getString("label");
				fromBehaviours[i][2] = from.getJSONObject("hst").getInt("behaviour");
				fromWordlists[i][2] = from.getJSONObject("hst").getString("wordlist");

				// *************************************************
				// Parameter Ident
				// *************************************************
				identBehaviours[i] = JsonUtils.getNestedInt(params,"ident","behaviour",0);
				identWordlists[i] = JsonUtils.getNestedString(params,"ident","wordlist","");

				tickets.add(tp);
			}
			this.itemsByType.put(0, tickets);

			// *************************************************
			// Gebiete (area)
			// *************************************************
			Vector<TicketProperties> areaVector = new Vector<TicketProperties>(itemCounts[1]);
			tsArray = json.getJSONObject("area").getJSONArray("item");
			for (int i = 0; i < itemCounts[1]; i++) {
				JSONObject item = tsArray.getJSONObject(i);
				String name = item.getString("name");

				long needs_ts = JsonUtils.getLong(item,"ts",-1);
				long needs_time = JsonUtils.getLong(item,"time",-1);
				long needs_user = JsonUtils.getLong(item,"user",-1);
				long needs_comf = JsonUtils.getLong(item,"comf",-1);
				long needs_qual = JsonUtils.getLong(item,"qual",-1);

				// The area-specific integer flags default to 0, and the list and URL strings
				// default to "".
				int needs_fromto = JsonUtils.getInt(item,"fromto",0);
				int needs_zone = JsonUtils.getInt(item,"zone",0);
				int needs_route = JsonUtils.getInt(item,"route",0);
				int needs_use = JsonUtils.getInt(item,"use",0);

				String needs_ort = JsonUtils.getString(item,"ortlist","");
				String need_zone = JsonUtils.getString(item,"zonelist","");
				String startUrl = JsonUtils.getString(item,"startUrl", "");
				String destinationUrl = JsonUtils.getString(item,"destinationUrl", "");
				String viaUrl = JsonUtils.getString(item,"viaUrl", "");

				String iconName = "";
				if (item.has("icon")) {
					iconName = item.getString("icon");
				}

				String iconColor = "";
				if (item.has("color")) {
					iconColor = item.getString("color");
				}
				TicketProperties tp = new TicketProperties(i, name, needs_ts,
						needs_time, needs_user, needs_comf, needs_qual,
						needs_fromto, needs_zone, needs_route,
						needs_use, needs_ort, need_zone, iconName,
						iconColor, startUrl, destinationUrl, viaUrl);
				areaVector.add(tp);
			}
			this.itemsByType.put(1, areaVector);

			// *************************************************
			// Zeiten (time)
			// *************************************************
			Vector<TicketProperties> timeVector = new Vector<TicketProperties>(
					itemCounts[2]);
			tsArray = json.getJSONObject("time").getJSONArray("item");
			for (int i = 0; i < itemCounts[2]; i++) {
				JSONObject item = tsArray.getJSONObject(i);
				String name = item.getString("name");

				long needs_ts = JsonUtils.getLong(item,"ts",-1);
				long needs_area = JsonUtils.getLong(item,"area",-1);
				long needs_user = JsonUtils.getLong(item,"user",-1);
				long needs_comf = JsonUtils.getLong(item,"comf",-1);
				long needs_qual = JsonUtils.getLong(item,"qual",-1);

				// "multiple" is required, while needvfd defaults to 0 and vfd_item_count to 2.
				boolean multiple = item.getBoolean("multiple");
				int needs_vfd = JsonUtils.getInt(item,"needvfd",0);
				int vfd_item_count = JsonUtils.getInt(item,"vfd_item_count", 2);
				String iconName = "";
				if (item.has("icon")) {
					iconName = item.getString("icon");
				}

				String iconColor = "";
				if (item.has("color")) {
					iconColor = item.getString("color");
				}

				TicketProperties tp = new TicketProperties(i, name, needs_ts,
						needs_area, needs_user, needs_comf, needs_qual,
						multiple, needs_vfd, vfd_item_count, iconName, iconColor);
				timeVector.add(tp);

			}
			this.itemsByType.put(2, timeVector);

			Vector<TicketProperties> userVector = new Vector<TicketProperties>(
					itemCounts[3]);
			tsArray = json.getJSONObject("user").getJSONArray("item");
			for (int i = 0; i < itemCounts[3]; i++) {
				JSONObject item = tsArray.getJSONObject(i);
				String name = item.getString("name");
				// When "ifmulti" is missing, the item's own name is used in its place.
				String ifmulti = JsonUtils.getString(item,"ifmulti",name);

				long needs_ts = JsonUtils.getLong(item,"ts",-1);
				long needs_area = JsonUtils.getLong(item,"area",-1);
				long needs_time = JsonUtils.getLong(item,"time",-1);
				long needs_comf = JsonUtils.getLong(item,"comf",-1);
				long needs_qual = JsonUtils.getLong(item,"qual",-1);
				String iconName = "";
				if (item.has("icon")) {
					iconName = item.getString("icon");
				}

				String iconColor = "";
				if (item.has("color")) {
					iconColor = item.getString("color");
				}

				TicketProperties tp = new TicketProperties(i, name, ifmulti,
						needs_ts, needs_area, needs_time, needs_comf,
						needs_qual, iconName, iconColor);
				userVector.add(tp);
			}
			this.itemsByType.put(3, userVector);

			Vector<TicketProperties> comfVector = new Vector<TicketProperties>(
					itemCounts[4]);
			tsArray = json.getJSONObject("comf").getJSONArray("item");
			for (int i = 0; i < itemCounts[4]; i++) {
				JSONObject item = tsArray.getJSONObject(i);
				String name = item.getString("name");

				long needs_ts = JsonUtils.getLong(item,"ts",-1);
				long needs_area = JsonUtils.getLong(item,"area",-1);
				long needs_time = JsonUtils.getLong(item,"time",-1);
				long needs_user = JsonUtils.getLong(item,"user",-1);
				long needs_qual = JsonUtils.getLong(item,"qual",-1);
				// "default" is required for every comf item; getBoolean throws if it is missing.
				boolean defaultX = item.getBoolean("default");
				String iconName = "";
				if (item.has("icon")) {
					iconName = item.getString("icon");
				}

				String iconColor = "";
				if (item.has("color")) {
					iconColor = item.getString("color");
				}

				TicketProperties tp = new TicketProperties(i, name, defaultX,
						needs_ts, needs_area, needs_time, needs_user,
						needs_qual, iconName, iconColor);
				comfVector.add(tp);
			}
			this.itemsByType.put(4, comfVector);

			// *************************************************
			// Qualitaet (qual)
			// *************************************************
			Vector<TicketProperties> qualVector = new Vector<TicketProperties>(itemCounts[5]);
			tsArray = json.getJSONObject("qual").getJSONArray("item");
			for (int i = 0; i < itemCounts[5]; i++) {
				JSONObject item = tsArray.getJSONObject(i);
				String name = item.getString("name");

				long ts = JsonUtils.getLong(item,"ts",-1);
				long area = JsonUtils.getLong(item,"area",-1);
				long time = JsonUtils.getLong(item,"time",-1);
				long user = JsonUtils.getLong(item,"user",-1);
				long needs_comf = JsonUtils.getLong(item,"comf",-1);

				String iconName = "";
				if (item.has("icon")) {
					iconName = item.getString("icon");
				}

				String iconColor = "";
				if (item.has("color")) {
					iconColor = item.getString("color");
				}

				TicketProperties tp = new TicketProperties(i, name, ts, area,
						time, user, needs_comf, iconName, iconColor);
				qualVector.add(tp);
			}
			this.itemsByType.put(5, qualVector);

			// *************************************************
			// Unzulaessige Kombinationen
			// *************************************************

			JSONObject x = json.getJSONObject("illegal");
			// The "illegal" object and its "combi" array are required, even when the array is
			// empty.
			JSONArray illegalArray = x.getJSONArray("combi");
			illegalCombiCount = illegalArray.length();
			illegalCombis = new long[illegalCombiCount][6];

			for (int i = 0; i < illegalCombiCount; i++) {
				JSONObject illegalCombi = illegalArray.getJSONObject(i);
				illegalCombis[i][0] = JsonUtils.getLong(illegalCombi,"ts",-1);
				illegalCombis[i][1] = JsonUtils.getLong(illegalCombi,"area",-1);
				illegalCombis[i][2] = JsonUtils.getLong(illegalCombi,"time",-1);
				illegalCombis[i][3] = JsonUtils.getLong(illegalCombi,"user",-1);
				illegalCombis[i][4] = JsonUtils.getLong(illegalCombi,"comf",-1);
				illegalCombis[i][5] = JsonUtils.getLong(illegalCombi,"qual",-1);
			}

			parseScreen1(json);

			// "screen2" is required, while screenAbo and screenFlex are optional; when they are
			// missing or JSON null, they keep the empty lists that reset created.
			screen2Items = parseScreenItems(json, "screen2");
			if (json.has("screenAbo") && !json.isNull("screenAbo")) { 
				screenAboItems = parseScreenItems(json, "screenAbo");
			}
			if (json.has("screenFlex") && !json.isNull("screenFlex")) { 
				screenFlexItems = parseScreenItems(json, "screenFlex");
			}

			// This order is kept because parseWordlists and saveDefaultLocation (inside
			// parseSettings) use the configId set above. "addConfig" and "references" are
			// required. parseAgbs and parseDocumentReferences catch their own errors.
			parseWordlists(json);
			parseTopSellers(json); 
			parseSettings(json.getJSONObject("addConfig"));
			parseAgbs(json);			
			parseDocumentReferences(json);
			parseReferences(json.getJSONObject("references"));

			// Reached only when every step above succeeded.
			configLoaded = true;

		} catch (JSONException e) {
			// Only JSONException is caught here; runtime exceptions reach the caller, and
			// restoreSavedConfig catches those.
			LogHelper.error(TAG, e.getMessage());
			e.printStackTrace();
		}
	}

	public final void parseWordlists(JSONObject json) throws JSONException {
		// Each wordlist is written to the database only when none is stored yet for this configId
		// and name; a list that is already stored is left as it is.
		JSONArray wordlistsArray = json.getJSONObject("wordlists").getJSONArray("wordlist");

		for (int i = 0; i < wordlistsArray.length(); i++) {
			JSONObject item = wordlistsArray.getJSONObject(i);
			String name = item.getString("name");

			if (HandyTicketDatabase.getInstance(appContext).getWordlistEntries(configId, name) == null) {

				// The table name joins configId and name as text, for example 42 and "x" give
				// "42x".
				HandyTicketDatabase.getInstance(appContext).createWordlistTable(configId + name);

				Vector<String> wordlist = new Vector<String>();
				JSONArray itemArray = item.getJSONArray("item");
				for (int k = 0; k < itemArray.length(); k++) {
					wordlist.add(itemArray.getString(k));
				}

				HandyTicketDatabase.getInstance(appContext).storeWordlistEntries(configId + name, wordlist);
			}
		}
	}

	public final void parseTopSellers(JSONObject json) throws JSONException {
		topSellers.clear();
		// "topseller" is required; its text form "null" marks a JSON null section, which leaves
		// the list empty.
		String ts = json.getString("topseller");
		if (ts.compareTo("null") != 0) {
			JSONObject jsonObject = json.getJSONObject("topseller");
			JSONArray array = jsonObject.getJSONArray("item");

			for (int i = 0; i < array.length(); i++) {
				// The index passed is the position in the JSON array, so it counts the entries
				// skipped below as well.
				Screen2Entry entry = Screen2Entry.fromJson(i, array.getJSONObject(i));
				LogHelper.verbose(TAG, entry.toString());
				// Entries without a valid message are left out.
				if (StringUtils.isValid(entry.getMessage()))
				{
					topSellers.add(entry);
				}
			}
		}
	}

	public List<Screen2Entry> getTopSellers() {
		// Returns the live list, which parseTopSellers clears and refills on every parse.
		return this.topSellers;
	}

	public String[] getItemNamesForBits(long bits, int itemType, boolean trimName) {
		String[] result = null;
		// Only categories 0 to 5 are handled; any other type returns null instead of an array.
		if (itemType == 0 || itemType == 1 || itemType == 2
				|| itemType == 3 || itemType == 4 || itemType == 5) {
			StringBuffer key = new StringBuffer();
			int count = 0;
			// Bit i of bits selects item i. For example, bits = 5 (binary 101) selects items 0 and
			// 2.
			for (int i = 0; i < this.itemCounts[itemType]; i++) {
				if ((bits & (1L << i)) != 0) {
					if (trimName) {
						// Each selected name is passed through AppPrefs.prefixLength and appended
						// to one buffer; the Tokenizer then reads back exactly count strings in
						// bit order.
						key.append(AppPrefs.prefixLength(getItem(itemType,i).category));
					} else {
						key.append(AppPrefs.prefixLength(getItem(itemType,i).getName()));
					}
					count++;
				}
			}

			// Bits at or above the category's item count are ignored, and bits = 0 gives an empty
			// array.
			result = new String[count];
			Tokenizer t = new Tokenizer(key.toString());
			for (int i = 0; i < count; i++) {
				result[i] = t.nextString();
			}
		}
		return result;
	}

	public Vector<TicketProperties> getItemsByType(int type) {
		// Returns null for an unknown type or before any config is parsed.
		return this.itemsByType.get(type);
	}

	public void applyIllegalCombis(Ticket2 ticket) {
		int gefunden = -1;
		int notSet = 0;
		// Only the first four fields (indices 0 to 3) are checked, and the method continues only
		// when exactly one of them is unfilled.
		for (int i = 0; i <= 3; i++) {
			if (!ticket.filled[i]) {
				notSet++;
				gefunden = i;
			}
		}
		if (gefunden == -1 || notSet > 1) {
			// Alle bereits gesetzt, oder mehr als ein Feld fehlt
			return;
		}

		for (int i = 0; i < illegalCombiCount; i++) {
			boolean match = true;
			// Every field in 0 to 2 except the missing one must equal the combination's mask
			// exactly; a partial overlap of bits does not count as a match.
			for (int k = 0; k < 3 && match == true; k++) {
				if (gefunden != k) {
					if (ticket.bits[k] == illegalCombis[i][k]) {
						match = true;
					} else {
						match = false;
					}
				}
			}
			if (match == true) {
				// The combination's bits are cleared in the missing field. For example, bits
				// 0b0111 with a combination value of 0b0010 gives 0b0101: bits that are set are
				// cleared, and bits that are clear stay clear.
				ticket.bits[gefunden] = (ticket.bits[gefunden] & ~illegalCombis[i][gefunden]);
				// Only the first matching combination is applied.
				break;
			}
		}
	}

	/**
	 * Collections are replaced with new objects rather than cleared, except urlSources, which is
	 * cleared in place. Lists handed out earlier keep their old contents. configLoaded,
	 * ipsAssortmentId, defaultAgb, agbs, messages, topSellers, infoEntry and documentReferences
	 * are not touched here; later parse steps overwrite them.
	 */
	public final void reset() {
		screen1 = null;
		screen2Items = new ArrayList<Screen2ListItem>();
		screenAboItems = new ArrayList<Screen2ListItem>();
		screenFlexItems = new ArrayList<Screen2ListItem>();
		itemsByType = new HashMap<Integer, Vector<TicketProperties>>();
		itemCounts = new int[6];

		configId = 0;
		configName = "";
		version = "";

		illegalCombiCount = 0;
		illegalCombis = null;
		fromLabels = null;
		fromWordlists = null;
		identWordlists = null;
		fromBehaviours = null;
		identBehaviours = null;
		functions = 0;
		textBeforeBuyFromInfo = null;
		psaTickets = null;
		urlSources.clear();
		vbaItems = null;
		hstMonItems = null;
		itemParamTitles = null;
		referenceUrls = new HashMap<String, String>();
	}

	public TicketProperties getItem(int type, int itemIndex) {
		Vector<TicketProperties> itemVector = getItemsByType(type);
		// An index at or past the vector's size gives null; a negative index throws from
		// elementAt.
		if (itemVector == null || itemVector.size() <= itemIndex) {
			return null;
		} else {
			return itemVector.elementAt(itemIndex);
		}
	}

	/**
	 * Compares value, parsed as an int, with each ts item's pv (groupCount). A non-numeric value throws
	 * NumberFormatException; no match returns -1.
	 */
	public int getTsIndex(String value) {
		int target = Integer.parseInt(value);
		// Needs a parsed config: before one is loaded getItemsByType(0) is null and this throws
		// NullPointerException. The first matching item wins.
		for (int i = 0; i < getItemsByType(0).size(); i++) {
			if (getItem(0, i) != null) {
				if (getItem(0, i).groupCount == target) {
					return i;
				}
			}
		}
		return -1;
	}

	public String getVersion() {
		return version;
	}

	public Screen getScreen1() {
		return screen1;
	}

	public String[][] getFromLabels() {
		return fromLabels;
	}

	public int[][] getFromBehaviours() {
		return fromBehaviours;
	}


	public int getFunctions() {
		return functions;
	}

	public String getTextBeforeBuyFromInfo() {
		return textBeforeBuyFromInfo;
	}

	public boolean isConfigLoaded() {
		return configLoaded;
	}

	public InfoEntry getInfoEntry() {
		// The placeholder is stored, so later calls return the same object until parseInfoEntry
		// replaces it.
		if (this.infoEntry == null) {
			this.infoEntry = new InfoEntry(false, "", "");
		}
		return this.infoEntry;
	}

	public PsaRequestData getPsaTicket(int i) {
		// Index 0 holds the "ausk" entry and index 1 the "kauf" entry. The method returns null
		// when no psa section was parsed or the index is past the end, and a negative index
		// throws.
		if (this.psaTickets == null || i >= this.psaTickets.length) {
			return null;
		} else {
			return this.psaTickets[i];
		}
	}

	/**
	 * Parst die Zusatzkonfiguration (addConfig).
	 * @param json Der Abschnitt addConfig der Config.
	 */
	public final void parseSettings(JSONObject json) throws JSONException {
		// "functions" and "textBeforeBuyFromInfo" are required. The calls after them run in this
		// order, and a JSONException in any of them stops the rest and aborts parseConfig;
		// parseMessages never throws.
		functions = json.getInt("functions");
		textBeforeBuyFromInfo = json.getString("textBeforeBuyFromInfo");
		parsePsaTickets(json);
		parseVbaItems(json);
		parseHstMonItems(json);
		parseUrlSources(json);
		parseInfoEntry(json);
		saveDefaultLocation(json);
		DirectPaymentList.fromJson(json, "directPayment");
		this.messages = parseMessages(json);
	}

	public final void parseUrlSources(JSONObject json) throws JSONException {
		// A missing or JSON-null section returns early and keeps the map that reset cleared.
		if (!json.has("urlSources") || (json.getString("urlSources").compareTo("null") == 0)) {
			return;
		}
		JSONObject jsonObject = json.getJSONObject("urlSources");
		// getString gives the JSON text even when "url" is an array, so this only checks that the
		// value is a valid non-empty string.
		if (!StringUtils.isValid(jsonObject.getString("url"))) {
			return;
		}
		JSONArray jsonArray = jsonObject.getJSONArray("url");
		// The map is replaced only when at least one url exists; for duplicate names the last
		// value wins.
		if (jsonArray.length() > 0) {
			this.urlSources = new HashMap<String, String>();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jObject = jsonArray.getJSONObject(i);
				this.urlSources.put(jObject.getString("name"), jObject.getString("value"));
			}
		}
	}

	public String getUrlSource(String type) {
		// Returns null for a type that is not listed.
		if(urlSources.containsKey(type)) {
			return urlSources.get(type);
		}
		return null;
	}

	public final void parseScreen1(JSONObject json) throws JSONException {
		LogHelper.verbose(TAG, "parseScreen1 - start");
		// isNull is true both for a JSON null and for a missing key, so in either case screen1
		// stays null from reset.
		if (! json.isNull("screen1")) {
			JSONObject jsonObject = json.getJSONObject("screen1");
			screen1 = Screen.fromJson(jsonObject);
			LogHelper.verbose(TAG, "## Screen1: " + screen1);
		}
		LogHelper.verbose(TAG, "parseScreen1 - done");
	}

	public final void parseInfoEntry(JSONObject json) throws JSONException {
		// It is cleared first, so a config without an info entry never keeps the one from a
		// previous config.
		this.infoEntry = null;
		// "infoEintrag" is required; its text "null" means there is no entry, while a present
		// entry needs "insert", "name" and "link".
		if (json.getString("infoEintrag").compareTo("null") != 0) {
			JSONObject jsonObject = json.getJSONObject("infoEintrag");
			this.infoEntry = new InfoEntry(jsonObject.getBoolean("insert"),
					jsonObject.getString("name"),
					jsonObject.getString("link"));
		}
	}

	public final void parsePsaTickets(JSONObject json) throws JSONException {
		// A JSON-null "psa" keeps psaTickets null; otherwise both "ausk" and "kauf" must be
		// present with all seven fields.
		if (json.getString("psa").compareTo("null") != 0) {
			json = json.getJSONObject("psa");
			this.psaTickets = new PsaRequestData[2];

			JSONObject jsonObject = json.getJSONObject("ausk");
			String selHead = jsonObject.getString("titlefrom");
			String destHead = jsonObject.getString("titleto");
			String inputLabel = jsonObject.getString("label");
			String inputWordlist = jsonObject.getString("wordlist");
			int searchExistingTourInc = jsonObject.getInt("fromto");
			String resultLabel = jsonObject.getString("titleresult");
			int inputBehaviour = jsonObject.getInt("behaviour");
			this.psaTickets[0] = new PsaRequestData(selHead, destHead, inputLabel, inputBehaviour, inputWordlist, searchExistingTourInc,
					resultLabel);
			jsonObject = json.getJSONObject("kauf");
			selHead = jsonObject.getString("titlefrom");
			destHead = jsonObject.getString("titleto");
			inputLabel = jsonObject.getString("label");
			inputWordlist = jsonObject.getString("wordlist");
			searchExistingTourInc = jsonObject.getInt("fromto");
			resultLabel = jsonObject.getString("titleresult");
			inputBehaviour = jsonObject.getInt("behaviour");
			this.psaTickets[1] = new PsaRequestData(selHead, destHead, inputLabel, inputBehaviour, inputWordlist, searchExistingTourInc,
					resultLabel);
		}
	}

	public final void parseVbaItems(JSONObject json) throws JSONException {
		// "vba" is required; an empty array leaves vbaItems null (from reset) instead of an empty
		// array.
		JSONArray jsonArray = json.getJSONArray("vba");
		int length = jsonArray.length();
		if (length > 0) {
			this.vbaItems = new VbaConfig[length];
			for (int i = 0; i < length; i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				this.vbaItems[i] = new VbaConfig(jsonObject.getInt("pv"), jsonObject.getInt("type"), jsonObject.getString("labelEF1"),
						jsonObject.getString("labelEF2"), jsonObject.getString("labelRbHst"), jsonObject.getString("labelRbAdr"),
						jsonObject.getString("labelRbPoi"));
			}
		}
	}

	public VbaConfig[] getVbaItems() {
		return this.vbaItems;
	}

	public final void parseHstMonItems(JSONObject json) throws JSONException {
		// Works like parseVbaItems: "hstmon" is required, and an empty array leaves hstMonItems
		// null.
		JSONArray jsonArray = json.getJSONArray("hstmon");
		int length = jsonArray.length();
		if (length > 0) {
			this.hstMonItems = new HsmConfig[length];
			for (int i = 0; i < length; i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				this.hstMonItems[i] = new HsmConfig(jsonObject.getInt("pv"), jsonObject.getInt("type"), jsonObject.getString("labelEF1"),
						jsonObject.getString("labelEF2"));
			}
		}
	}

	public String getConfigName() {
		return this.configName;
	}

	public static String getMessageText(int hafasMessageID) {
		// Does not create an instance: it returns null when none exists yet and "" when the id is
		// unknown.
		AppConfig configManager = AppConfig.getCurrentInstance();
		if (configManager == null) {
			return null;
		}
		return configManager.getMessage(hafasMessageID);
	}

	public String getItemNameForBits(int type, long bits) {
		String result = "";
		// Only a positive mask in categories 0 to 5 is looked up, and just the single index that
		// AppPrefs.log2 returns is named; any other case gives "".
		if (bits > 0 && (type == 0 || type == 1 || type == 2
				|| type == 3 || type == 4 || type == 5)) {
			int bitIndex = AppPrefs.log2(bits);
			TicketProperties item = getItem(type, bitIndex);
			if (item != null) {
				result = item.getName();
			}
		}
		return result;
	}

	public static String getIpsAssortmentId() {
		return ipsAssortmentId;
	}

	public HsmConfig[] getHstMonItems() {
		return this.hstMonItems;
	}

	public final HashMap<Integer, TextOption> parseMessages(JSONObject json) {
		// Any JSONException, including a missing "messages" key, returns the messages collected so
		// far rather than failing; for a duplicate id the last message wins.
		HashMap<Integer, TextOption> result = new HashMap<Integer, TextOption>();
		try {

			if (json.getString("messages").compareTo("null") != 0) {
				JSONObject jsonObject = json.getJSONObject("messages");
				JSONArray messages = jsonObject.getJSONArray("message");

				for (int i = 0; i < messages.length(); i++) {
					TextOption textOption = TextOption.fromJson(messages.getJSONObject(i));

					result.put(textOption.getId(), textOption);

				}
			}
		} catch (JSONException e) {

		}

		return result;
	}

	public final ArrayList<Screen2ListItem> parseScreenItems(JSONObject json, String name) throws JSONException {
		LogHelper.verbose(TAG, "parseScreenItems - start");

		ArrayList<Screen2ListItem> result = new ArrayList<Screen2ListItem>();
		// The named section and its "item" array are required; each item also needs
		// "nextparam.param" and "title".
		JSONArray jsonArray = json.getJSONObject(name).getJSONArray("item");

		int itemCount = jsonArray.length();

		long[][] filterList = new long[itemCount][6];
		int[][] itemIndices = new int[itemCount][];

		int[] agbId = new int[itemCount];

		String[] title = new String[itemCount];
		int[] message = new int[itemCount];

		for (int i = 0; i < itemCount; i++) {
			JSONObject item = jsonArray.getJSONObject(i);

			// Each filter mask defaults to -1 when the item or its filter lacks that key; the row
			// order matches illegalCombis.
			filterList[i][0] = JsonUtils.getNestedLong(item, "filter","ts",-1);
			filterList[i][1] = JsonUtils.getNestedLong(item, "filter","area",-1);
			filterList[i][2] = JsonUtils.getNestedLong(item, "filter","time",-1);
			filterList[i][3] = JsonUtils.getNestedLong(item, "filter","user",-1);
			filterList[i][4] = JsonUtils.getNestedLong(item, "filter","comf",-1);
			filterList[i][5] = JsonUtils.getNestedLong(item, "filter","qual",-1);

			JSONArray nextScreenParam = item.getJSONObject("nextparam").getJSONArray("param");
			itemIndices[i] = new int[nextScreenParam.length()];

			for (int k = 0; k < nextScreenParam.length(); k++) {
				JSONObject nextScreenParamObj = nextScreenParam.getJSONObject(k);
				// Each next-screen parameter's "value" is turned into a column index by
				// AppPrefs.indexOfColumn, in the order the parameters are listed.
				itemIndices[i][k] = AppPrefs.indexOfColumn(nextScreenParamObj.getString("value"));
			}

			title[i] = item.getString("title");

			// "message" defaults to 0 and "agb" to defaultAgb, which parseConfig has already set.
			message[i] = JsonUtils.getInt(item,"message", 0);
			agbId[i] = JsonUtils.getInt(item,"agb", defaultAgb);

			Screen2ListItem listItem = new Screen2ListItem(i, title[i], filterList[i], itemIndices[i], message[i], agbId[i]);

			String iconName = "";
			if (item.has("icon")) {
				iconName = item.getString("icon");
			}
			listItem.m_icon = iconName;

			String iconColor = "";
			if (item.has("color")) {
				iconColor = item.getString("color");
			}
			listItem.m_color = iconColor;

			result.add(listItem);
		}

		LogHelper.verbose(TAG, "parseScreenItems - done");
		return result;
	}

	@SuppressWarnings("unchecked")
	public List<Screen2ListItem> getScreen2Items() {
		// ArrayList.clone is shallow, so callers can reorder or remove entries without changing
		// the stored list, but the items themselves are shared. The Abo and Flex getters return
		// the live lists.
		return (List<Screen2ListItem>) screen2Items.clone();
	}

	public ArrayList<Screen2ListItem> getScreenAboItems() {
		return screenAboItems;
	}

	public ArrayList<Screen2ListItem> getScreenFlexItems() {
		return screenFlexItems;
	}

	public String[][] getFromWordlists() {
		return fromWordlists;
	}

	public int getDefaultAgb() {
		return defaultAgb;
	}

	public final void parseReferences(JSONObject json) {
		try {
			// Only the first language entry is read, whatever its name, and its refs are added to
			// referenceUrls by type.
			JSONArray jArr = json.getJSONArray("lang");
			if(jArr != null && jArr.length() > 0) {
				JSONArray refsJsonArray = jArr.getJSONObject(0).getJSONArray("ref");
				if(refsJsonArray != null && refsJsonArray.length() > 0) {
					for(int j = 0; j < refsJsonArray.length(); j++) {
						JSONObject jObj = refsJsonArray.getJSONObject(j);
						String domain = jObj.getString("type");
						String urlStr = jObj.getString("url");
						referenceUrls.put(domain, urlStr);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getReferenceUrl(String type) {
		// Returns null for a type that the first language entry did not list.
		return referenceUrls.get(type);
	}

	public final void parseAgbs(JSONObject json) {
		LogHelper.verbose(TAG, "parseAgbs - start");
		try {
			// A missing "agbs" section is ignored; entries for which ShopLink.fromJson returns
			// null are skipped, and a later agb replaces an earlier one of the same type.
			JSONArray array = json.getJSONObject("agbs").getJSONArray("agb");

			for (int i = 0; i < array.length(); i++) {
				ShopLink agb = ShopLink.fromJson(array.getJSONObject(i));
				if (agb != null) {
					agbs.put(agb.getType(), agb);
				}
			}
		} catch (JSONException e) {
			//
		}
		LogHelper.verbose(TAG, "parseAgbs - done");
	}

	public final void parseDocumentReferences(JSONObject json) {
		LogHelper.debug(TAG, "parseDocumentReferences - start");
		Map<String, ConnectionInfo> results = new HashMap<String, ConnectionInfo>();

		// The device's default locale language decides which language block may override the "de"
		// defaults.
		Locale current = Locale.getDefault();
		String lang = current.getLanguage();
		boolean doPutLang = false;

		try {
			JSONArray array = json.getJSONObject("references").getJSONArray("lang");

			for (int i = 0; i < array.length(); i++) {
				JSONObject langJson = array.getJSONObject(i);
				String name = langJson.getString("name");
				if (name.equalsIgnoreCase(lang)) {
					doPutLang = true;
				}

				// 'de' wird immer als Vorgabe geparst
				if (name.equalsIgnoreCase("de")) {
					JSONArray refs = langJson.getJSONArray("ref");
					for (int r = 0; r < refs.length(); r++) {
						JSONObject refJson = refs.getJSONObject(r);
						String type = refJson.getString("type");
						String url = refJson.getString("url");
						results.put(type, new ConnectionInfo(type, url, "", ""));
					}
				}
			}

			// Eintraege der Geraetesprache ueberschreiben die Vorgabe, falls vorhanden
			if (doPutLang && !lang.equalsIgnoreCase("de")) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject langJson = array.getJSONObject(i);
					String name = langJson.getString("name");
					if (name.equalsIgnoreCase(lang)) {
						JSONArray refs = langJson.getJSONArray("ref");
						for (int r = 0; r < refs.length(); r++) {
							JSONObject refJson = refs.getJSONObject(r);
							String type = refJson.getString("type");
							String url = refJson.getString("url");
							results.put(type, new ConnectionInfo(type, url, "", ""));
						}
					}
				}
			}

			// Entries are taken in HashMap key order, not in JSON order.
			Set<String> types = results.keySet();
			documentReferences = new Vector<ConnectionInfo>();
			for (String key : types) {
				documentReferences.add(results.get(key));
			}

		} catch (JSONException e) {
			//
		}
		LogHelper.debug(TAG, "parseDocumentReferences - done");
	}

	public ShopLink getAgb(int index) {
		return this.agbs.get(index);
	}

	public int getItemCount(int typeOfItem) {
		// Categories 0 to 5 return their parsed counts, 6 and 11 return 0, 7 to 10 return 10, and
		// any other value returns -1.
		switch (typeOfItem) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			return this.itemCounts[typeOfItem];
		case 6:
		case 11:
			return 0;
		case 7:
		case 8:
		case 9:
		case 10:
			return 10;
		default:
			return -1;
		}
	}

	// ---- members used by the purchase wizard (lib/pauswahl) ----

	/**
	 * Index of the ts item whose code (category) is the given network-group code, or -1.
	 */
	public int indexOfCode(String code) {
		Vector<TicketProperties> items = getItemsByType(0);
		// Returns -1 before a config is loaded, because the null vector is guarded; a null code
		// throws NullPointerException at equals.
		for (int i = 0; items != null && i < items.size(); i++) {
			if (code.equals(items.get(i).category)) {
				return i;
			}
		}
		return -1;
	}
}
