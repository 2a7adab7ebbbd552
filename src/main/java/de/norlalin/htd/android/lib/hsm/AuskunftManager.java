/*
 * Keeps one route inquiry as static state that the whole app shares: the start and destination
 * points with their validity flags, the chosen time and arrival flag, the active kvp and pv, and
 * the results parsed from server responses (connections, departures, routes). A caller sets the
 * points and the time, then builds a request with createRequest or createRequestFromParams, which
 * also records pointSelector and ortResolution. The handle*Response methods later read those
 * fields while they parse the reply; when exactly one candidate point comes back, they feed it to
 * setStartPoint or setZielPoint. Favorites are written from this state and restored into it.
 * createTicketFragment turns the chosen connections into the Ticket2 selection held by
 * ConnectorRouter and returns the next product-selection screen.
 */
package de.norlalin.htd.android.lib.hsm;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.ConnectorRouter;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ausk.Route;
import de.norlalin.htd.android.lib.ausk.Verbindung;
import de.norlalin.htd.android.lib.ausk.produktParameter.ProduktParameter;
import de.norlalin.htd.android.lib.ausk.ortsaufloesung.LocationResolution;
import de.norlalin.htd.android.lib.config.ManifestConfig;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dbobj.FavoriteXml;
import de.norlalin.htd.android.lib.dbobj.KvpEntry;
import de.norlalin.htd.android.lib.dbobj.OrtPoint;
import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.dbobj.RouteParams;
import de.norlalin.htd.android.lib.dbobj.StartPoint;
import de.norlalin.htd.android.lib.dbobj.XmlRecord;
import de.norlalin.htd.android.lib.dbobj.ZielPoint;
import de.norlalin.htd.android.lib.hsm.ausknft.AusknftPosition;
import de.norlalin.htd.android.lib.hsm.ausknft.AusknftProzessRequest;
import de.norlalin.htd.android.lib.hsm.ausknft.Optionen;
import de.norlalin.htd.android.lib.hsm.ausknft.Praeferenzen;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketArguments;
import de.norlalin.htd.android.lib.pauswahl.ProductSelectionFragment;
import de.norlalin.htd.android.lib.pauswahl.TimeSelectFragment;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.pauswahl.obj.Screen2ListItem;
import de.norlalin.htd.android.lib.pauswahl.obj.SelectionParams;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket2;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.AppContext;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.IntArrayUtils;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.VerbundHolder;
import de.norlalin.htd.android.lib.vba.VbaConnectionFragment;
import de.norlalin.htd.android.lib.vba.VbaOverviewFragment;
import de.norlalin.htd.android.lib.vba.VbaParamsFragment;
import de.norlalin.htd.android.lib.vba.VbaStartFragment;
import de.norlalin.htd.android.lib.vba.VbaZielFragment;
import de.norlalin.htd.android.lib.xml.util.XmlUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.w3c.dom.Node;

/**
 * All members are static, so no instance is created and every value stays until reset,
 * restoreFavoriteState or a response handler replaces it.
 */
public class AuskunftManager {

	/**
	 * Candidate start points. They are replaced, not cleared, by setStartPoint when a point is
	 * valid, and by the response handlers when they get a reply.
	 */
	public static List<Point> startPoints = new ArrayList<>();
	public static List<Point> zielPoints = new ArrayList<>();
	public static Point startPoint = new Point();
	public static Point zielPoint = new Point();
	/**
	 * True means calendar holds the arrival time. createRequest puts this flag in the query's
	 * departure-only slot, and createRequestFromParams reads it back from there as the request's
	 * arrival flag.
	 */
	public static boolean isArrival = false;
	public static Calendar calendar = Calendar.getInstance();
	public static List<AbfahrtEntry> abfahrten = new ArrayList<>();
	/**
	 * 0 means not yet known. Favorite creation then reloads it from preferences, which give -1
	 * when the key is missing. A response with a nonzero kvpid overwrites it.
	 */
	public static int activeKvp = 0;
	public static AuskunftProzessResponse lastResponse;
	/**
	 * A read-once message: takePendingMessage returns it and clears it. Each response handler
	 * clears it before parsing.
	 */
	public static String pendingMessage = "";
	/**
	 * 0 means unset. setStartPoint and setZielPoint then fall back to getDefaultPv for points that
	 * carry no pv.
	 */
	public static int pv = 0;
	public static List<Route> routes = new ArrayList<>();
	/**
	 * Null until a response or a restored favorite fills it. getVerbindungen turns null into an
	 * empty list.
	 */
	public static List<Verbindung> verbindungen;
	/**
	 * -1 means no connection was picked. createTicketFragment treats it as index 0.
	 */
	public static int verbindungIndex = -1;
	/**
	 * When true, handleAuskunftResponse passes the reply to handlePointsResponse, and
	 * createRequest asks for name mode through setNoChange.
	 */
	public static boolean favoriteLoaded = false;
	/**
	 * Set to 1 or 2 by each request builder and copied into every point that
	 * buildPointsFromOrtList creates.
	 */
	public static int usage = 0;
	/**
	 * Mode of the last query. 1 fills the start lists from the reply, 2 fills the destination
	 * lists, and 3 sends both points in the request.
	 */
	public static int pointSelector = 1;
	public static boolean startValid = false;
	public static boolean zielValid = false;
	/**
	 * Applies to one mode 1 or mode 2 request only: createRequestFromParams sets it back to true
	 * after it has read it.
	 */
	public static boolean addDummyFields = true;
	/**
	 * When true, createTicketFragment keeps the current ConnectorRouter selection. When false, it
	 * installs a new empty Ticket2.
	 */
	public static boolean reuseSelection = false;
	public static boolean includeOptions = false;
	/**
	 * Place names from the last reply. createTicketFragment puts them in place of start and
	 * destination texts that contain only digits.
	 */
	public static String ortVon = "";
	public static String ortNach = "";
	/**
	 * Resolver of the last built query. handleAuskunftResponse uses it to judge a single returned
	 * point.
	 */
	public static LocationResolution ortResolution;

	/**
	 * Only the point and its flag are reset. startPoints keeps its entries.
	 */
	public static void resetStartPoint() {
		startPoint = new Point();
		startValid = false;
	}

	public static void resetZielPoint() {
		zielPoint = new Point();
		zielValid = false;
	}

	/**
	 * Stores -1 when the preference was never written.
	 */
	public static void loadActiveKvp() {
		activeKvp = AppPrefs.getPreferences().getInt("ACTIVE_KVP", -1);
	}

	/**
	 * The start becomes a copy of the old destination, while the destination takes the old start
	 * object itself. The flags are swapped, but the candidate lists are not, and nothing is
	 * checked again or saved.
	 */
	public static void swapStartAndZiel() {
		final Point oldStart = startPoint;
		final boolean oldStartValid = startValid;
		startPoint = new Point(zielPoint);
		startValid = zielValid;
		zielPoint = oldStart;
		zielValid = oldStartValid;
	}

	public static List<Point> getStartPoints() {
		return startPoints;
	}

	/**
	 * Returns a copy, so a caller who edits the result does not change the stored start.
	 */
	public static Point getStartPointCopy() {
		return startPoint.copy();
	}

	public static void setStartPoint(final Point aaStart) {
		AuskunftManager.setStartPoint(aaStart, null);
	}

	/**
	 * Acts only on exactly one entry. An empty list or several candidates leave the start
	 * untouched.
	 */
	public static void setStartFromList(final List<Point> list) {
		if (list.size() == 1) {
			setStartPoint(list.get(0));
		}
	}

	/**
	 * A null argument puts an empty point in place of the start; startValid and startPoints keep
	 * their earlier values. A non-null point is copied, checked, given a pv if it has none, and
	 * stored.
	 */
	public static void setStartPoint(final Point aaStart, final LocationResolution aaResolution) {
		if (aaStart == null) {
			startPoint = new Point();
		}
		else {
			startPoint = aaStart.copy();

			// StartPoint gueltig?
			startValid = false;
			if (!StringUtils.isBlank(startPoint.getUniversalTyp()))
				startValid = true;
			if (!startValid && AuskunftManager.needsResolution(startPoint, aaResolution))
				startValid = true;
			if (!startValid && !StringUtils.isBlank(startPoint.getFirstOrtStrasseHausnummerId()))
				startValid = true;
			if (!startValid && !StringUtils.isBlank(startPoint.getFirstStrasseHausnummerId()))
				startValid = true;
			if (!startValid && !StringUtils.isBlank(startPoint.getPoiId()))
				startValid = true;
			// A GPS point counts only if it has a location whose longitude is not exactly 0.
			if (!startValid && startPoint.isGps() && (null != startPoint.getLocation())
					&& (0 != startPoint.getLocation().getLongitude()))
				startValid = true;
			// A point without a pv gets the manager's pv, or the first VBA item's version when
			// that pv is also 0.
			if (startPoint.getPV() == 0) {
				startPoint.setPV(pv == 0 ? getDefaultPv() : pv);
			}

			// In die DB speichern
			if (startValid) {
				if (startPoint.isGps() == false) {
					startPoint.saveToDB();
				}
				startPoints = new ArrayList<Point>();
				startPoints.add(startPoint);
			}
		}
	}

	public static Point getZielPointCopy() {
		return zielPoint.copy();
	}

	public static List<Point> getZielPoints() {
		return zielPoints;
	}

	public static void setZielPoint(final Point aaZiel) {
		AuskunftManager.setZielPoint(aaZiel, null);
	}

	/**
	 * Works like setStartPoint with the same order of checks, but writes zielPoint, zielValid and
	 * zielPoints.
	 */
	public static void setZielPoint(final Point aaZiel, final LocationResolution aaResolution) {
		if (aaZiel == null) {
			zielPoint = new Point();
		}
		else {
			zielPoint = aaZiel.copy();

			// ZielPoint gueltig?
			zielValid = false;
			if (!StringUtils.isBlank(zielPoint.getUniversalTyp()))
				zielValid = true;
			if (!zielValid && AuskunftManager.needsResolution(zielPoint, aaResolution))
				zielValid = true;
			if (!zielValid && !StringUtils.isBlank(zielPoint.getFirstOrtStrasseHausnummerId()))
				zielValid = true;
			if (!zielValid && !StringUtils.isBlank(zielPoint.getFirstStrasseHausnummerId()))
				zielValid = true;
			if (!zielValid && !StringUtils.isBlank(zielPoint.getPoiId()))
				zielValid = true;
			if (!zielValid && zielPoint.isGps() && (null != zielPoint.getLocation())
					&& (0 != zielPoint.getLocation().getLongitude()))
				zielValid = true;
			if (zielPoint.getPV() == 0) {
				zielPoint.setPV(pv == 0 ? getDefaultPv() : pv);
			}

			// In die DB speichern
			if (zielValid) {
				if (zielPoint.isGps() == false) {
					zielPoint.saveToDB();
				}
				zielPoints = new ArrayList<Point>();
				zielPoints.add(zielPoint);
			}
		}
	}

	/**
	 * The argument must not be null, since it is read directly. Items that already have a place
	 * win. The place list is turned into points only when there are no such items, so a reply with
	 * two items and three place entries gives two points.
	 */
	public static List<Point> getItemPoints(final AuskunftPoint aaAuskunftPoint) {
		List<Point> itemPoints = new ArrayList<>();

		// Alle Points aus einer AskunftPoint Struktur extrahieren
		if (null != aaAuskunftPoint.getItemMitOrt()) {
			itemPoints.addAll(aaAuskunftPoint.getItemMitOrt());
		}

		// OrtPoints in Points wandeln, falls keine Items gefunden wurden.
		if (itemPoints.isEmpty() && (null != aaAuskunftPoint.getOrtPointList())) {
			itemPoints = buildPointsFromOrtList(aaAuskunftPoint);
		}

		return itemPoints;

	}

	public static List<AbfahrtEntry> getAbfahrten() {

		return abfahrten;
	}

	public static void setAddDummyFields(final boolean aaAddDummyFields) {
		addDummyFields = aaAddDummyFields;

	}

	public static Calendar getCalendar() {
		return calendar;
	}

	/**
	 * A second call with no new message in between returns "".
	 */
	public static String takePendingMessage() {
		final String retVal = pendingMessage;
		pendingMessage = "";
		return retVal;
	}

	public static void setPendingMessage(final String aaMessage) {
		pendingMessage = aaMessage;
	}

	public static boolean isArrival() {
		return isArrival;
	}

	public static int getActiveKvp() {
		return activeKvp;
	}

	// Verbund-Id 6069 wird bei Verbund-Code 2000 als 2000 angefragt
	public static int getClientKvp() {
		final int verbundId = VerbundHolder.getVerbundId();
		return ((VerbundHolder.getVerbundCode() == 2000) && (verbundId == 6069)) ? 2000 : verbundId;
	}

	public static int getPv() {
		return pv;
	}

	public static int getUsage() {
		return usage;
	}

	public static List<Route> getRoutes() {
		return routes;
	}

	public static int getVerbindungIndex() {
		return verbindungIndex;
	}

	/**
	 * Never returns null, so callers can iterate without checking.
	 */
	public static List<Verbindung> getVerbindungen() {
		return verbindungen == null ? new ArrayList<Verbindung>() : verbindungen;
	}

	/**
	 * Uses the first configured VBA item, so the config must hold at least one, or the array
	 * access throws.
	 */
	public static VbaConnectionFragment getVbaConfig() {

		return VbaConnectionFragment.newInstance(AppConfig.getInstance(ConnectorRouter.getAppContext()).getVbaItems()[0]);
	}

	public static boolean isIncludeOptions() {
		return includeOptions;
	}

	public static boolean isStartValid() {
		return startValid;
	}

	public static boolean isZielValid() {
		return zielValid;
	}

	/**
	 * Puts the inquiry back to its starting state, reloads the kvp from preferences and then picks
	 * the default pv from the function bits of the app config.
	 */
	public static void reset() {
		startPoints = new ArrayList<>();
		zielPoints = new ArrayList<>();
		startPoint = new Point();
		zielPoint = new Point();
		startValid = false;
		zielValid = false;
		isArrival = false;
		calendar = Calendar.getInstance();
		abfahrten = new ArrayList<>();
		pendingMessage = "";
		loadActiveKvp();

		// Default-PV
		final AppConfig lAaConfig = AppConfig.getInstance(ConnectorRouter.getAppContext());
		try {
			// Bit value 1 wins over bit value 4. With functions = 5 the first VBA item's version
			// becomes pv. With neither bit set, pv keeps its earlier value. Any exception here,
			// such as an empty item array, is logged and pv stays unchanged.
			if ((lAaConfig.getFunctions() & 1) == 1) {
				AuskunftManager.setPv(lAaConfig.getVbaItems()[0].getVersion());
			}
			else if ((lAaConfig.getFunctions() & 4) == 4) {
				AuskunftManager.setPv(lAaConfig.getHstMonItems()[0].getPv());
			}
		}
		catch (Exception Exc) {
			LogHelper.error("AuskunftResponseHandler", "Konnte PV nicht ermitteln");
		}
		verbindungen = null;
		routes = new ArrayList<>();
		favoriteLoaded = false;
		pointSelector = 1;
		addDummyFields = true;
		setReuseSelection(false);
		includeOptions = false;
	}

	public static void clearRoutes() {
		routes = new ArrayList<>();
	}

	public static void clearVerbindungen() {
		verbindungen = null;
	}

	/**
	 * Builds a type 4 favorite from the start point only. The display name is the start text and
	 * the description is the localized arrival or departure label followed by date and time. The
	 * XML stores the start, the time in milliseconds and the current connection list.
	 */
	public static KvpEntry createStartFavorite() {
		String title;
		final String text;

		text = AuskunftManager.getStartPointCopy().getPointText();
		title = DateUtil.formatDate(AuskunftManager.getCalendar()) + " " + DateUtil.formatTimeOfDay(AuskunftManager.getCalendar());
		if (AuskunftManager.isArrival()) {
			title = ConnectorRouter.getAppContext().getString(R.string.title_Ankunft) + ": " + title;
		}
		else {
			title = ConnectorRouter.getAppContext().getString(R.string.title_Abfahrt) + ": " + title;
		}

		// Only an unset kvp of 0 is reloaded, so the entry may carry -1 when the preference is
		// missing.
		if (activeKvp == 0) {
			activeKvp = AppPrefs.getPreferences().getInt("ACTIVE_KVP", -1);
		}

		final AppConfig prefs = AppConfig.getInstance(ConnectorRouter.getAppContext());
		final KvpEntry lEntry = new KvpEntry.Builder()
				.setKvpId(activeKvp)
				.setType(4)
				.setDispName(text)
				.setDescription(title)
				.setVersion(prefs.getVersion())
				.setDateCreation(System.currentTimeMillis())
				.build();

		final RouteParams.Builder paramsBuilder = new RouteParams.Builder()
				.setStart(new StartPoint(startPoint));

		if (isArrival) {
			paramsBuilder.setArrival(calendar.getTimeInMillis());
		}
		else {
			paramsBuilder.setDeparture(calendar.getTimeInMillis());
		}

		final FavoriteXml xmlPojo = new FavoriteXml.FavoriteXmlBuilder()
				.withParams(paramsBuilder.build())
				.withVerbindungen(verbindungen)
				.build();
		lEntry.setXmlData(xmlPojo.toString());

		return lEntry;
	}

	public static void setIncludeOptions(final boolean aaIncludeOptions) {
		includeOptions = aaIncludeOptions;
	}

	/**
	 * Throws when no VBA item is configured, because it reads index 0.
	 */
	public static int getDefaultPv() {
		final AppConfig cfg = AppConfig.getInstance(ConnectorRouter.getAppContext());
		return cfg.getVbaItems()[0].getVersion();
	}

	/**
	 * The favorite flag comes from the first VBA item's bit 2 (complete). It later switches requests to
	 * name mode and responses to handlePointsResponse.
	 */
	public static void restoreFavoriteWithPv(final KvpEntry favorite) {
		// The flag is passed as favLoaded and decides how later responses are handled.
		final AppConfig cfg = AppConfig.getInstance(ConnectorRouter.getAppContext());
		restoreFavoriteState(favorite, cfg.getVbaItems()[0].hasBit2());
	}

	/**
	 * Same as restoreFavoriteWithPv, but the favorite flag comes from flag 2 of the first HstMon
	 * item.
	 */
	public static void restoreFavorite(final KvpEntry favorite) {
		final AppConfig cfg = AppConfig.getInstance(ConnectorRouter.getAppContext());
		restoreFavoriteState(favorite, cfg.getHstMonItems()[0].hasFlag2());
	}

	/**
	 * Both points are marked valid without any check. If the XML cannot be parsed, the points stay
	 * empty, the connection list stays empty, and isArrival and the time keep their earlier
	 * values.
	 */
	public static void restoreFavoriteState(final KvpEntry favorite, final boolean favLoaded) {
		startPoints = new ArrayList<>();
		zielPoints = new ArrayList<>();
		startPoint = new Point();
		zielPoint = new Point();
		startValid = true;
		zielValid = true;
		verbindungen = new ArrayList<>();
		abfahrten = new ArrayList<>();
		pendingMessage = "";

		activeKvp = AppPrefs.getActiveKvp();
		favoriteLoaded = favLoaded;
		final FavoriteXml xmlPojo = (FavoriteXml) XmlUtil.parse(FavoriteXml.class, favorite.getXmlData());
		if (xmlPojo != null) {

			final RouteParams params = xmlPojo.getParams();
			startPoint = params.getStart();
			zielPoint = params.getDestination();

			isArrival = params.hasArrival();
			// Changes the shared Calendar object in place, so any caller holding getCalendar()
			// sees the restored time. The arrival time is used when present, otherwise the
			// departure time.
			calendar.setTimeInMillis(params.hasArrival() ? params.getArrival() : params.getDeparture());
			params.getConnectionId();
			verbindungen.addAll(xmlPojo.getVerbindungen());
		}
		// Always selects the first connection, even when the restored list is empty.
		verbindungIndex = 0;

		// PV des Start-Points verwenden
		pv = startPoint.getPV();
	}

	/**
	 * Stores start and destination with their GPS data removed, wrapped in one aa element, as a
	 * type 2 inquiry under the active kvp. The in-memory state is not changed.
	 */
	public static void saveRouteToDb() {
		final StartPoint startWithoutGps = new StartPoint(startPoint.gpsRemoved());
		final ZielPoint zielWithoutGps = new ZielPoint(zielPoint.gpsRemoved());

		final StringBuilder xml = new StringBuilder();
		xml.append("<aa>");
		xml.append(startWithoutGps.toString()).append("\n");
		xml.append(zielWithoutGps.toString());
		xml.append("</aa>");

		final XmlRecord xmlRecord = new XmlRecord(activeKvp, 2, xml.toString());

		HandyTicketDatabase.getInstance(ConnectorRouter.getAppContext()).storeInquiry(xmlRecord);
	}

	/**
	 * Without a loaded favorite, the reply is parsed into lastResponse. If parsing fails,
	 * lastResponse becomes null and the earlier connections and points stay. A kvpid of 0 in the
	 * reply leaves activeKvp alone.
	 */
	public static void handleAuskunftResponse(final Node responseNode) {
		if (favoriteLoaded) {
			handlePointsResponse(responseNode);
		}
		else {
			lastResponse = (AuskunftProzessResponse) XmlUtil.parse(AuskunftProzessResponse.class, responseNode);
			pendingMessage = "";
			if (lastResponse != null) {

				if (lastResponse.getKvpid() != 0) {
					activeKvp = lastResponse.getKvpid();
				}

				// OrtHst von / nach
				ortVon = lastResponse.getOrtVon();
				lastResponse.getHstVon();
				ortNach = lastResponse.getOrtNach();
				lastResponse.getHstNach();

				final AuskunftPoint lastStart = lastResponse.getStart();
				// Mode 1 rebuilds the start candidates from the place list. A single candidate is
				// validated against the resolver saved by the last createRequestFromParams.
				if ((pointSelector == 1) && (lastStart != null)) {
					startPoints = buildPointsFromOrtList(lastStart);
					if (startPoints.size() == 1) {
						AuskunftManager.setStartPoint(startPoints.get(0), ortResolution);
					}
				}

				final AuskunftPoint lastZiel = lastResponse.getStart();
				if ((pointSelector == 2) && (lastZiel != null)) {
					zielPoints = buildPointsFromOrtList(lastZiel);
					if (zielPoints.size() == 1) {
						AuskunftManager.setZielPoint(zielPoints.get(0), ortResolution);
					}
				}

				// Verbindungen aktualisieren
				verbindungen = lastResponse.getVerbindungList();
			}
		}
	}

	/**
	 * Used in favorite mode. Unlike handleAuskunftResponse, it prefers items that already carry a
	 * place, and it validates a single result without any resolver.
	 */
	public static void handlePointsResponse(final Node responseNode) {
		pendingMessage = "";
		lastResponse = (AuskunftProzessResponse) XmlUtil.parse(AuskunftProzessResponse.class, responseNode);
		if (lastResponse != null) {

			if (lastResponse.getKvpid() != 0) {
				activeKvp = lastResponse.getKvpid();
			}

			if (pointSelector == 1) {
				startPoints = getItemPoints(lastResponse.getStart());
				AuskunftManager.setStartFromList(startPoints);
			}

			if (pointSelector == 2) {
				zielPoints = getItemPoints(lastResponse.getStart());
				if (zielPoints.size() == 1) {
					AuskunftManager.setZielPoint(zielPoints.get(0));
				}
			}

			// Verbindungen aktualisieren
			verbindungen = lastResponse.getVerbindungList();
		}
	}

	/**
	 * Departures and start candidates are emptied before parsing, so a failed parse or a missing
	 * monitor leaves both lists empty rather than stale.
	 */
	public static void handleHstmonResponse(final Node responseNode) {
		pendingMessage = "";
		abfahrten = new ArrayList<>();
		startPoints = new ArrayList<>();
		final HstmonProzessResponse response = (HstmonProzessResponse) XmlUtil.parse(HstmonProzessResponse.class, responseNode);
		if (response != null) {
			final AbfahrtsMonitor monitor = response.getAbfahrtsmonitor();
			if (monitor != null) {
				if (monitor.getAbfahrt() != null) {
					abfahrten.addAll(monitor.getAbfahrt());
				}
				monitor.getDisturbanceMessage();
				final AuskunftPoint mmStartPoint = monitor.getStart();
				if (mmStartPoint != null) {
					startPoints = getItemPoints(mmStartPoint);

					if (startPoints.isEmpty()) {
						startPoints = buildPointsFromOrtList(mmStartPoint);
					}
				}
			}
		}
	}

	/**
	 * A null parse result gives an empty list. Otherwise the reply's route list is stored as it
	 * is.
	 */
	public static void handlePsaResponse(final Node responseNode) {
		pendingMessage = "";
		final PsaProzessResponse response = (PsaProzessResponse) XmlUtil.parse(PsaProzessResponse.class, responseNode);
		if (response == null) {
			routes = new ArrayList<>();
		}
		else {
			routes = response.getRouteList();
		}
	}

	public static void setArrival(final boolean aaIsArrival) {
		isArrival = aaIsArrival;
	}

	/**
	 * Stores the caller's object, not a copy, so later changes the caller makes show up here.
	 */
	public static void setCalendar(final Calendar aaCalendar) {
		calendar = aaCalendar;
	}

	public static void setRoutes(final List<Route> aaRoutes) {
		routes = aaRoutes;
	}

	public static void setVerbindungIndex(final int aaIndex) {
		verbindungIndex = aaIndex;
	}

	public static void setPv(final int aaPV) {
		pv = aaPV;
	}

	public static void setUsage(final int aaUsage) {
		usage = aaUsage;
	}

	public static void setFavoriteLoaded(final boolean aaLoaded) {
		favoriteLoaded = aaLoaded;
	}

	/**
	 * Builds a type 2 favorite with both points. The display name is start and destination joined
	 * by "#", and no connections are stored. A pv of 2000 also forces the kvp to be reloaded from
	 * preferences.
	 */
	public static KvpEntry createZielFavorite() {
		String title;
		final String text = startPoint.getPoint() + "#" + zielPoint.getPoint();

		title = DateUtil.formatDate(calendar) + " " + DateUtil.formatTimeOfDay(calendar);
		if (isArrival) {
			title = ConnectorRouter.getAppContext().getString(R.string.title_Ankunft) + ": " + title;
		}
		else {
			title = ConnectorRouter.getAppContext().getString(R.string.title_Abfahrt) + ": " + title;
		}

		if ((activeKvp == 0) || (pv == 2000)) {
			activeKvp = AppPrefs.getPreferences().getInt("ACTIVE_KVP", -1);
		}

		final AppConfig prefs = AppConfig.getInstance(ConnectorRouter.getAppContext());
		final KvpEntry lEntry = new KvpEntry.Builder()
				.setKvpId(activeKvp)
				.setType(2)
				.setDispName(text)
				.setDescription(title)
				.setVersion(prefs.getVersion())
				.setDateCreation(System.currentTimeMillis())
				.build();

		final RouteParams.Builder paramsBuilder = new RouteParams.Builder()
				.setStart(new StartPoint(startPoint))
				.setDestination(new ZielPoint(zielPoint));

		if (isArrival) {
			paramsBuilder.setArrival(calendar.getTimeInMillis());
		}
		else {
			paramsBuilder.setDeparture(calendar.getTimeInMillis());
		}

		final FavoriteXml xmlPojo = new FavoriteXml.FavoriteXmlBuilder()
				.withParams(paramsBuilder.build())
				.build();
		lEntry.setXmlData(xmlPojo.toString());

		return lEntry;
	}

	public static void setReuseSelection(final boolean aaReuseSelection) {
		reuseSelection = aaReuseSelection;
	}

	/**
	 * Builds a mode 3 query labelled "vba" from the current state. The arrival flag goes into the
	 * departure-only slot, and favoriteLoaded switches name mode on.
	 */
	public static AusknftProzessRequest createRequest(final Optionen aaOptionen) {
		final HsmQuery lQuery = new HsmQuery.Builder()
				.setText("vba")
				.setStartPoint(startPoint)
				.setEndPoint(zielPoint)
				.setDepartureOnly(isArrival)
				.setTime(calendar)
				.setMode(3)
				.setNoChange(favoriteLoaded)
				.setOptions(aaOptionen)
				.build();
		return createRequestFromParams(lQuery);
	}

	/**
	 * Changes shared state as a side effect: ortResolution, pointSelector, usage, and a reset of
	 * addDummyFields. orgPv is the verbund code when it is nonzero and pv otherwise; code 0 with
	 * pv 7 sends 7.
	 */
	public static AusknftProzessRequest createRequestFromParams(final HsmQuery aaQuery) {
		ortResolution = aaQuery.getResolver();

		final AusknftProzessRequest.ProzessRequestBuilder requestBuilder = new AusknftProzessRequest.ProzessRequestBuilder();

		requestBuilder
				.setRqp(aaQuery.getText())
				.setOrgId(AuskunftManager.getClientKvp())
				.setOrgPv(VerbundHolder.getVerbundCode() == 0 ? AuskunftManager.getPv() : VerbundHolder.getVerbundCode());

		//  Ggf. mit dieser Kvp anfragen
		final int systemOwner = ManifestConfig.getInstance(AppContext.getApplication()).getInfoSystemOwner();
		// The request names a responsible system only when the manifest supplies a nonzero owner.
		if (systemOwner != 0) {
			requestBuilder.setAuskunftsSystemVerantwortlicher(systemOwner);
		}
		pointSelector = aaQuery.getMode();
		// Modes 1 and 2 both send only the query's start point as the "from" side. In name mode
		// the escaped point text goes into one combined field; otherwise place and stop go into
		// separate fields. GPS points send "lon#lat#alt" with an empty stop.
		if ((pointSelector == 1) || (pointSelector == 2)) {

			final Point start = aaQuery.getStartPoint();

			final boolean anfrageMitNamen = aaQuery.isNoChange();
			if (anfrageMitNamen) {
				if (start.isGps()) {
					requestBuilder.setOrtVon(formatLocation(start)).setHstVon("");
				}
				else {
					requestBuilder.setOrtHstVon(StringUtils.escapeXml(start.getPointText()));
					final String startId = start.getExtId();
					if (!StringUtils.isBlank(startId)) {
						requestBuilder.setIdVon(startId);
					}
				}
			}
			else {
				if (start.isGps()) {
					requestBuilder.setOrtVon(formatLocation(start)).setHstVon("");
				}
				else {
					requestBuilder.setOrtVon(start.getOrtText()).setHstVon(start.getPoint());

					final String startId = start.getExtId();
					if (!TextUtils.isEmpty(startId)) {
						requestBuilder.setIdVon(startId);
					}
				}
			}
			requestBuilder.setVonTyp(start.getTyp());

			// Fills the "to" side with placeholders, in the field layout that matches the mode,
			// because this mode has no real destination.
			if (addDummyFields) {
				if (anfrageMitNamen) {
					requestBuilder.setOrtHstNach("dummy");
				}
				else {
					requestBuilder.setOrtNach("dummy").setHstNach("dummy");
				}
			}
			addDummyFields = true;

			// Produktdaten setzen
			final Ticket2 ticket = ConnectorRouter.getSelection();
			if (ticket != null) {
				final long areaId = ticket.getAreaId();
				if (areaId != -1) {
					requestBuilder.setArea(areaId);
				}

				final long qualifikationId = ticket.getSecondaryAreaId();
				if (qualifikationId != -1) {
					requestBuilder.setQual(qualifikationId);
				}

				final long comfortId = ticket.getClassId();
				if (comfortId != -1) {
					requestBuilder.setComf(comfortId);
				}
			}
		}
		else if (pointSelector == 3) {
			final Point start = aaQuery.getStartPoint();
			final Point ziel = aaQuery.getEndPoint();

			final boolean anfrageMitNamen = aaQuery.isNoChange();
			if (anfrageMitNamen) {
				if (start.isGps()) {
					requestBuilder.setOrtVon(formatLocation(start)).setHstVon("");
				}
				else {
					requestBuilder.setOrtHstVon(StringUtils.escapeXml(start.getPointText()));
					final String startId = start.getExtId();
					if (!TextUtils.isEmpty(startId)) {
						requestBuilder.setIdVon(startId);
					}
				}
				requestBuilder.setVonTyp(start.getTyp());

				if (ziel.isGps()) {
					requestBuilder.setOrtNach(formatLocation(ziel)).setHstNach("");
				}
				else {
					requestBuilder.setOrtHstNach(StringUtils.escapeXml(ziel.getPointText()));
				}
				final String zielId = ziel.getExtId();
				if (!TextUtils.isEmpty(zielId)) {
					requestBuilder.setIdNach(zielId);
				}
				requestBuilder.setNachTyp(ziel.getTyp());
			}
			else {
				if (start.isGps()) {
					requestBuilder.setOrtVon(formatLocation(start)).setHstVon("");
				}
				else {
					requestBuilder.setOrtVon(start.getOrtText()).setHstVon(start.getPoint());

					final String startId = start.getExtId();
					if (!TextUtils.isEmpty(startId)) {
						requestBuilder.setIdVon(startId);
					}
				}
				requestBuilder.setVonTyp(start.getTyp());

				if (ziel.isGps()) {
					requestBuilder.setOrtNach(formatLocation(ziel)).setHstNach("");
				}
				else {
					requestBuilder.setOrtNach(ziel.getOrtText()).setHstNach(ziel.getPoint());

					final String zielId = ziel.getExtId();
					if (!TextUtils.isEmpty(zielId)) {
						requestBuilder.setIdNach(zielId);
					}
				}
				requestBuilder.setNachTyp(ziel.getTyp());
			}

			requestBuilder.setOptionen(aaQuery.getOptions());
		}

		// With means included, usage becomes 1 and no date or time is sent. Otherwise usage is 2
		// and padded date, time and the arrival flag go into the request.
		if (aaQuery.isIncludeMeans()) {
			usage = 1;
		}
		else {
			usage = 2;
			requestBuilder.setDatum(DateUtil.formatDatePadded(aaQuery.getTime()))
					.setZeit(DateUtil.formatTimeOfDayPadded(aaQuery.getTime()))
					.setIsArrival(Boolean.valueOf(aaQuery.isDepartureOnly()));
		}

		if (includeOptions) {
			requestBuilder.setLiveData(true);
		}

		return requestBuilder.build();
	}

	/**
	 * Returns null for a code that has no mapping.
	 */
	public static BaseFragment createFragment(final int type) {
		return AuskunftManager.createFragmentWithArgs(type, null);
	}

	/**
	 * @param type   Fragment-Code
	 * @param arguments Argumente, die an {@link BaseFragment#setArguments(Bundle)} uebergeben werden.
	 * @return Das zugeordnete Fragment oder null bei unbekanntem Code.
	 */
	public static BaseFragment createFragmentWithArgs(final int type, final Bundle arguments) {
		// Arguments are set only on a fragment that was created, so an unknown code with arguments
		// still returns null.
		BaseFragment fragment;

		switch (type) {
			case 10:
				fragment = new VbaParamsFragment();
				break;

			case 11:
				fragment = new VbaStartFragment();
				break;

			case 12:
				fragment = new VbaZielFragment();
				break;

			case 14:
				fragment = new VbaOverviewFragment();
				break;

			case 15:
				fragment = getVbaConfig();
				break;

			case 20:
				fragment = new HsmParamsFragment();
				break;

			case 21:
				fragment = new HsmInputFragment();
				break;

			case 22:
				fragment = new HsmResultScreen();
				break;

			default:
				fragment = null;
				break;
		}

		if ((null != fragment) && (null != arguments)) {
			fragment.setArguments(arguments);
		}
		return fragment;
	}

	/**
	 * Builds a paged request string from selection parameters and always sets usage to 2. A return
	 * trip uses the combined place and stop fields.
	 */
	public static String buildRequestString(final SelectionParams aaParams) {
		final AusknftProzessRequest.ProzessRequestBuilder reqBuilder = new AusknftProzessRequest.ProzessRequestBuilder();

		usage = 2;

		final int pageCount = aaParams.getPageCount();
		if (aaParams.isReturnTrip()) {
			reqBuilder.setOrtHstVon(new AusknftPosition(aaParams.getOrigin(), pageCount)).setOrtHstNach(new AusknftPosition(aaParams.getOriginId(), pageCount));
		}
		else {
			reqBuilder.setOrtVon(new AusknftPosition(aaParams.getOrigin(), pageCount)).setHstVon(aaParams.getDestination()).setOrtNach(new AusknftPosition(aaParams.getOriginId(), pageCount)).setHstNach(aaParams.getDestinationId());
		}
		// Later steps may overwrite these values: a valid label takes the place of the rank in the
		// "later" field, and finalStep clears the first-trip value built from the count.
		reqBuilder.setErsteFahrt(String.valueOf(aaParams.getCount())).setDatumZeitSpaeter(String.valueOf(aaParams.getRank()));

		if (StringUtils.isValid(aaParams.getNote())) {
			reqBuilder.setDatumZeitFrueher(aaParams.getNote());
		}

		if (StringUtils.isValid(aaParams.getLabel())) {
			reqBuilder.setDatumZeitSpaeter(aaParams.getLabel());
		}

		if (aaParams.isFinalStep()) {
			reqBuilder.setErsteFahrt("");
		}

		if (aaParams.isLocked()) {
			reqBuilder.setLetzteFahrt("");
		}

		// Die aktuelle Selektion ist im Ticket2 enthalten ...
		final Ticket2 lAaTicket = ConnectorRouter.getSelection();
		if (lAaTicket.filled[1] && (aaParams.getStepIndex() != -1)) {
			reqBuilder.setPreisstufe(aaParams.getStepIndex());
		}

		return reqBuilder.build().toString();
	}

	/**
	 * @param searchAll true, um die Produktparameter aller Verbindungen zu uebernehmen
	 * @param navigator Navigator
	 */
	public static void showNavigation(final Navigator navigator, boolean searchAll) {
		AuskunftManager.showNavigationWithTicket(navigator, searchAll, null);
	}

	/**
	 * Startet die Navigation.
	 * @param searchAll  true, um die Produktparameter aller Verbindungen zu uebernehmen
	 * @param navigator  Navigator
	 * @param ticketArgs Argumente zum Steuern der Navigation
	 */
	public static void showNavigationWithTicket(final Navigator navigator, final boolean searchAll, final TicketArguments ticketArgs) {
		// A null navigator does nothing, and no fragment is built.
		if (navigator != null) {
			final BaseFragment dest = (ticketArgs == null) ? AuskunftManager.createDefaultFragment(searchAll) : AuskunftManager.createTicketFragment(searchAll, ticketArgs);
			navigator.showFragment(dest);
		}
	}

	public static BaseFragment createDefaultFragment(final boolean searchAll) {
		return createTicketFragment(searchAll, null);

	}

	/**
	 * Fills the Ticket2 selection from the connections and returns the next selection screen.
	 * Without searchAll, or with one connection or fewer, the indexed connection is used, so the
	 * list must hold that index; with no connections, get throws IndexOutOfBoundsException.
	 */
	public static BaseFragment createTicketFragment(final boolean searchAll, final TicketArguments ticketArgs) {
		BaseFragment dest;
		final Ticket2 ticket;
		if (reuseSelection) {
			ticket = ConnectorRouter.getSelection();
		}
		else {
			ticket = new Ticket2();
			ConnectorRouter.setSelection(ticket);
		}

		// Ungesetzter Verbindungsindex (-1) -> erste Verbindung
		int index = getVerbindungIndex();
		index = (index == -1) ? 0 : index;

		final List<Verbindung> verbindungen = getVerbindungen();
		// Parameters of all connections are merged only when there are at least two and searchAll
		// is set.
		if ((verbindungen.size() > 1) && searchAll) {
			applyVerbindungen(ticket, verbindungen);
		}
		else {
			applyVerbindung(ticket, index, verbindungen);
		}

		// Rein numerische Start-/Zieltexte (Haltestellen-Nummern) durch die Ortsnamen ersetzen
		final Ticket2 selection = ConnectorRouter.getSelection();
		if ((selection.texts[7] != null) && selection.texts[7].matches("[0-9]+")) {
			selection.texts[7] = ortVon;
		}
		if ((selection.texts[8] != null) && selection.texts[8].matches("[0-9]+")) {
			selection.texts[8] = ortNach;
		}
		// The valid-from time comes from ticketArgs when present, otherwise from the shared
		// calendar. needVfd is false when no ticketArgs are given.
		final TicketArguments arguments = new TicketArguments.Builder()
				.setNextParams(ConnectorRouter.getSelection().getTypes())
				.setCurrTicket(ConnectorRouter.getSelection().serialize())
				.setValidFromDate((ticketArgs == null || ticketArgs.getValidFromDate() == null) ? getCalendar().getTimeInMillis() : ticketArgs.getValidFromDate())
				.setNeedVfd((ticketArgs == null) ? false : ticketArgs.getNeedVfd())
				.build();
		dest = ParamSelector.createStep(TicketArguments.toBundle(arguments), null);
		// Statt der Zeitauswahl die Produktauswahl mit denselben Argumenten anzeigen
		if (dest instanceof TimeSelectFragment) {
			final Bundle args = dest.getArguments();
			if (args != null) {
				args.putBoolean("hide_flex_ticket", true);
				args.putBoolean("hide_cibo", true);

				// fuer Anzeige des Umstiegsbahnhofs
				args.putBoolean("from_connection_search",
						ProcessDataHandler.isFromConnectionSearch());
			}

			final ProductSelectionFragment productSelectionFragment = new ProductSelectionFragment();
			productSelectionFragment.setArguments(args);

			dest = productSelectionFragment;

		}
		return dest;
	}

	/**
	 * Collects every connection's product parameters, then sets bit masks 1, 2 and 5 to all bits
	 * set (-1L) when they were left at zero. A fixed order of steps is then installed on the
	 * router's selection; in createTicketFragment this is the same ticket.
	 */
	public static void applyVerbindungen(final Ticket2 ticket, final List<Verbindung> verbindungen) {
		for (Verbindung verbindung : verbindungen) {
			ticket.addParameter(verbindung.getProduktParameter());
		}

		// ggf. die gaengigen Parameter setzen, falls nicht explizit gefuellt
		long[] bits = ticket.bits;
		if (bits[1] == 0x00) {
			bits[1] = 0xFFFFFFFFFFFFFFFFL;
		}
		if (bits[2] == 0x00) {
			bits[2] = 0xFFFFFFFFFFFFFFFFL;
		}
		if (bits[5] == 0x00) {
			bits[5] = 0xFFFFFFFFFFFFFFFFL;
		}

		final int[] filledParams = new int[]{2, 1, 7, 8, 9, 11, 3, 4, 5, 6};
		ConnectorRouter.getSelection().setTypes(filledParams);
	}

	/**
	 * Applies only the chosen connection's parameters. When exactly one ticket line matches, that
	 * line's next steps are used; otherwise a standard order is chosen from fromFlags.
	 */
	public static void applyVerbindung(final Ticket2 ticket, int index, final List<Verbindung> verbindungen) {

		final Verbindung selectedVerbindung = verbindungen.get(index);
		final ProduktParameter parameter = selectedVerbindung.getProduktParameter();
		final String text = "";

		ticket.applyParameter(parameter, "", text, 1);
		final List<Screen2ListItem> matchingLines = ticket.getFilteredTickets();
		if (matchingLines.size() == 1) {
			int[] nextParams = matchingLines.get(0).getNextParams();
			if (getCalendar() != null) {
				nextParams = mapProductCodes(nextParams);
			}
			ticket.setTypes(nextParams);
			LogHelper.error("AuskunftResponseHandler", "genau 1 Treffer -> wurde gewählt");
		}
		else {
			// Kein Treffer -> nimmt also das Standard-Ticket
			LogHelper.error("AuskunftResponseHandler", "kein Treffer -> Standard");

			int[] typesList;
			// With no from-flags, both route texts are cleared and step 9 stays in the order.
			// Otherwise a shorter order without 9 is used.
			if (0x00 == ticket.fromFlags) {
				final String[] texts = ticket.texts;
				texts[7] = "";
				texts[8] = "";
				typesList = new int[]{1, 7, 8, 9, 2, 11, 3, 4, 5, 6};
			}
			else {
				typesList = new int[]{1, 7, 8, 2, 11, 3, 4, 5};
			}
			// Whenever a calendar is set, which reset always provides, the list passes through
			// IntArrayUtils.excludeValues with the value 6.
			if (getCalendar() != null) {
				typesList = mapProductCodes(typesList);
			}
			ticket.setTypes(typesList);
		}
	}

	@Deprecated
	public static Optionen loadOptionen(final Context context) {
		final Optionen.OptionenBuilder lBuilder = new Optionen.OptionenBuilder();
		lBuilder.setMaxAnzUmstiege(AppPrefs.getVbaMaxUmstiege(5));

		// Transportmittel
		final boolean[] transportmittelFlags = AppPrefs.getBooleanArray(context, "VBA_SELECTED_VEHICLE_TYPE", "true,true,true,true,true,true,true,true,true,false");
		if (transportmittelFlags[9]) {
			lBuilder.setFahrradmitnahme("");
		}
		// Praeferenzen
		final Praeferenzen.PraeferenzenBuilder pBuilder = new Praeferenzen.PraeferenzenBuilder();
		// Route type 2 asks for short connections and 3 for few transfers. 1, the default, and any
		// other value ask for fast connections.
		switch (AppPrefs.getVbaSelectedRouteType(1)) {
			case 2:
				pBuilder.setKurzeVerbindungen("");
				break;
			case 3:
				pBuilder.setWenigUmstiege("");
				break;
			default:
				pBuilder.setSchnelleVerbindungen("");
				break;
		}
		lBuilder.setPraeferenzen(pBuilder.build());

		//Transportmittel
		lBuilder.setTransportmittel(buildTransportmittel(transportmittelFlags));

		// Mobilitaetseinschraenkungen
		final Mobilitaetseinschraenkungen.Builder mBuilder = new Mobilitaetseinschraenkungen.Builder();
		final boolean[] mobilityFlags = AppPrefs.getBooleanArray(context, "VBA_MOBILITAETSEINSCHR", "false,false,false,false,false");
		if (mobilityFlags[2]) {
			mBuilder.setKeineTreppe("");
		}
		if (mobilityFlags[3]) {
			mBuilder.setKeineRolltreppe("");
		}
		if (mobilityFlags[4]) {
			mBuilder.setNiederflurfahrzeug("");
		}
		// Speed 2, the default, adds nothing. So does any value outside 0 to 3.
		switch (AppPrefs.getVbaWalkingSpeed(2)) {
			case 0:
				mBuilder.setSehrLangsamGehen("");
				break;
			case 1:
				mBuilder.setLangsamGehen("");
				break;
			case 2:
				break;
			case 3:
				mBuilder.setSchnellGehen("");
				break;
		}
		// Entry with a small step (flag 1) takes precedence over entry without a step (flag 0), and
		// only one of them is sent.
		if (mobilityFlags[1]) {
			mBuilder.setEinstiegMitKleinerStufe("");
		}
		else if (mobilityFlags[0]) {
			mBuilder.setEinstiegOhneStufe("");
		}

		final Mobilitaetseinschraenkungen mobilitaetseinschraenkungen = mBuilder.build();
		if (!mobilitaetseinschraenkungen.isEmpty()) {
			lBuilder.setMobilitaetseinschraenkungen(mobilitaetseinschraenkungen);
		}

		return lBuilder.build();

	}

	/**
	 * Adds the codes of every slot whose flag is false; slot 0 false, for example, adds codes 1,
	 * 30 and 31. When all nine flags are true it returns null, and no transport element is sent.
	 * The array needs at least 9 entries.
	 */
	public static Transportmittel buildTransportmittel(final boolean[] aaTransportmittelFlags) {
		final List<ItemTransportmittel> list = new ArrayList<>();
		if (!aaTransportmittelFlags[0]) {
			list.addAll(ItemTransportmittel.getListByCodeArr(new int[]{1, 30, 31}));
		}
		if (!aaTransportmittelFlags[1]) {
			list.addAll(ItemTransportmittel.getListByCodeArr(new int[]{2}));
		}
		if (!aaTransportmittelFlags[2]) {
			list.addAll(ItemTransportmittel.getListByCodeArr(new int[]{3}));
		}
		if (!aaTransportmittelFlags[3]) {
			list.addAll(ItemTransportmittel.getListByCodeArr(new int[]{4}));
		}
		if (!aaTransportmittelFlags[4]) {
			list.addAll(ItemTransportmittel.getListByCodeArr(new int[]{10, 20}));
		}
		if (!aaTransportmittelFlags[5]) {
			list.addAll(ItemTransportmittel.getListByCodeArr(new int[]{11}));
		}
		if (!aaTransportmittelFlags[6]) {
			list.addAll(ItemTransportmittel.getListByCodeArr(new int[]{19, 29}));
		}
		if (!aaTransportmittelFlags[7]) {
			list.addAll(ItemTransportmittel.getListByCodeArr(new int[]{32}));
		}
		if (!aaTransportmittelFlags[8]) {
			list.addAll(ItemTransportmittel.getListByCodeArr(new int[]{33}));
		}
		return list.isEmpty() ? null : new Transportmittel(list);
	}

	/**
	 * Formats as longitude#latitude#altitude, so a location at longitude 8.5, latitude 49.0 and
	 * altitude 0.0 gives "8.5#49.0#0.0". A point without a location gives "0#0#0".
	 */
	public static String formatLocation(final Point point) {
		String locationString;
		if (point.getLocation() != null) {
			locationString = String.valueOf(point.getLocation().getLongitude()) + "#" + String.valueOf(point.getLocation().getLatitude()) + "#" + String.valueOf(point.getLocation().getAltitude());
		}
		else {
			locationString = "0#0#0";
		}
		return locationString;
	}

	/**
	 * Speichert den Startpunkt (ohne GPS) und die Ankunft-Kennung als Anfrage in der Datenbank.
	 */
	public static void saveStartAndArrivalToDb() {
		// Written as a type 4 inquiry. The arrival flag is written as the text true or false
		// inside the ankunft element.
		final StringBuilder xml = new StringBuilder();
		xml.append("<aa>");
		final StartPoint startWithoutGps = new StartPoint(startPoint.gpsRemoved());
		xml.append(startWithoutGps.toString()).append("\n");

		xml.append("<ankunft>").append(isArrival).append("</ankunft>");
		xml.append("</aa>");
		final XmlRecord xmlRecord = new XmlRecord(activeKvp, 4, xml.toString());
		HandyTicketDatabase.getInstance(ConnectorRouter.getAppContext()).storeInquiry(xmlRecord);
	}

	/**
	 * Returns an empty list for a null argument or a missing place list. The config is still read
	 * first, so at least one HstMon item must exist.
	 */
	public static List<Point> buildPointsFromOrtList(final AuskunftPoint aaAuskunftStart) {
		List<Point> pointList = new ArrayList<>();

		int pv;

		// PV des ersten HstMon-Eintrags verwenden
		final AppConfig appConfig = AppConfig.getInstance(ConnectorRouter.getAppContext());
		// This local pv hides the static field. The field stays unchanged, and every point built
		// here gets the first HstMon item's pv.
		pv = appConfig.getHstMonItems()[0].getPv();

		if ((aaAuskunftStart != null) && (null != aaAuskunftStart.getOrtPointList())) {
			for (final OrtPoint ortPoint : aaAuskunftStart.getOrtPointList()) {

				final Point orMotherPoint = new Point();
				orMotherPoint.setPV(pv);

				// A place type of 0 is stored as type 5.
				int typ = ortPoint.getTyp();
				if (typ == 0) {
					typ = 5;
				}
				orMotherPoint.setTyp(typ);

				// OrtText der Mutterzeile immer kopieren
				if (!StringUtils.isBlank(ortPoint.getOrtText())) {
					orMotherPoint.setOrtText(ortPoint.getOrtText());
				}
				orMotherPoint.setNr(aaAuskunftStart.getUniversalTyp());

				orMotherPoint.setUsage(usage);

				// Liste enthaelt nur die unter OrtPoint gruppierten Items
				final List<Point> orPointList = ortPoint.getItemList();
				// A place with three items gives three points and a place without items gives one.
				// The parent point is not reset between items, so each copy starts from the state
				// the previous item left on it.
				if ((orPointList != null) && !orPointList.isEmpty())
					for (final Point orPoint : orPointList) {
						orMotherPoint.updateFromItem(orPoint);
						pointList.add(new Point(orMotherPoint));
					}
				else
					pointList.add(new Point(orMotherPoint));
			}
		}

		return pointList;
	}

	public static int[] mapProductCodes(int[] types) {
		return IntArrayUtils.excludeValues(types, 6);
	}

	/**
	 * Prueft, ob der Point eine Haltestellen-Id hat und die {@link LocationResolution} ihn zulaesst.
	 *
	 * @param aaPoint Eingabe-Point
	 * @return true, wenn eine Haltestellen-Id vorhanden ist und keine unvollstaendige Umkreissuche aktiv ist
	 */
	public static boolean needsResolution(
			final Point aaPoint,
			final LocationResolution aaResolution) {
		// A stop id is required in every case. A null resolver decides on the id alone.
		boolean result = !StringUtils.isBlank(aaPoint.getFirstHaltestelleId());

		if (aaResolution == null) {
			return result;
		}

		// Bei aktiver Umkreissuche ohne vollstaendiges Ergebnis nicht gueltig
		if (aaResolution.isSearchNearby() && !aaResolution.isComplete()) {
			result = false;
		}

		return result;
	}
}
