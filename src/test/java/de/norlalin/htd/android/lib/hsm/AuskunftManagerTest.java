/*
 * Checks the timetable request XML that AuskunftManager builds from its static search state, and
 * how it reads answers back into start and destination points. The state is static, so each test
 * calls reset() after startInTalbach before setting its own values. In the second test, the mode
 * of the last createRequestFromParams call decides whether handleAuskunftResponse fills the
 * destination list or the start list.
 */
package de.norlalin.htd.android.lib.hsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import java.io.StringReader;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import de.norlalin.htd.android.lib.TimetableTestBase;
import de.norlalin.htd.android.lib.dbobj.Point;

/** The request XML the searches send and how the answers become points and connections. */
public class AuskunftManagerTest extends TimetableTestBase {

	/**
	 * A type-4 point with town, name and external id; an empty id is used for lookups by name.
	 */
	private static Point stop(String town, String name, String id) {
		Point p = new Point();
		p.setOrtText(town);
		p.setPoint(name);
		p.setTyp(4);
		p.setExtId(id);
		return p;
	}

	/**
	 * Parses the text into a DOM and returns its root element, the form handleAuskunftResponse
	 * takes.
	 */
	private static Node xml(String text) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(text))).getDocumentElement();
	}

	@Test
	public void requestXmlOfConnectionAndStopSearches() throws Exception {
		startInTalbach();
		AuskunftManager.reset();
		Location here = new Location("gps");
		here.setLongitude(8.344);
		here.setLatitude(50.0851);
		AuskunftManager.setStartPoint(stop("Talbach", "Rosen & Dorn", "de:54:1003"));
		// The destination is a GPS location, so the request carries coordinates for it instead of
		// a town and stop.
		AuskunftManager.setZielPoint(new Point(here, 1));
		AuskunftManager.setArrival(true);
		Calendar c = Calendar.getInstance();
		// The Calendar month counts from zero, so JANUARY with day 5 appears as 05.01 in the datum
		// field. Seconds are left from the current time, but only hours and minutes are checked.
		c.set(2027, Calendar.JANUARY, 5, 7, 5);
		AuskunftManager.setCalendar(c);
		String vba = AuskunftManager.createRequest(AuskunftManager.loadOptionen(controller.get())).toString();
		// connection search: town and stop as separate fields, the destination as lon#lat#alt
		assertTrue(vba, vba.contains("<rqp>vba</rqp>"));
		assertTrue(vba, vba.contains("<ortVon>Talbach</ortVon>"));
		// The ampersand in the stop name comes out escaped as &amp;.
		assertTrue(vba, vba.contains("<hstVon>Rosen &amp; Dorn</hstVon>"));
		assertTrue(vba, vba.contains("<idVon>de:54:1003</idVon>"));
		// Longitude first, then latitude, then altitude; altitude is 0.0 for a location that has
		// none.
		assertTrue(vba, vba.contains("<ortNach>8.344#50.0851#0.0</ortNach>"));
		assertTrue(vba, vba.contains("<datum>05.01.2027</datum>") && vba.contains("<zeit>07:05</zeit>"));
		assertTrue(vba, vba.contains("<isArrival>true</isArrival>"));
		assertTrue(vba, vba.contains("<optionen"));

		// resolving one point by name: one text, a dummy for the other side
		HsmQuery byName = new HsmQuery.Builder().setText("vba").setStartPoint(stop("Talbach", "Rosenstrasse", "")).setMode(1).setNoChange(true).build();
		String one = AuskunftManager.createRequestFromParams(byName).toString();
		assertTrue(one, one.contains("<ortHstVon>Talbach Rosenstrasse</ortHstVon>"));
		assertTrue(one, one.contains("<ortHstNach>dummy</ortHstNach>"));
		// the dummy can be left out for one request only
		AuskunftManager.setAddDummyFields(false);
		// Two calls in a row: the first has no dummy and the next has it again, so the flag falls
		// back after one request and must be set before each request that needs it.
		assertFalse(AuskunftManager.createRequestFromParams(byName).toString().contains("dummy"));
		assertTrue(AuskunftManager.createRequestFromParams(byName).toString().contains("dummy"));
	}

	@Test
	public void answersBecomeCandidatesOrAChosenPoint() throws Exception {
		startInTalbach();
		AuskunftManager.reset();
		String item = "<item><point>Hauptbahnhof</point><id>de:54:1001</id><ortText>Talbach</ortText><typ>4</typ><haltestelleText>Talbach Hauptbahnhof</haltestelleText><haltestelleId>de:54:1001</haltestelleId></item>";
		// A second candidate, Marktplatz with id ending 1002, made from the first by replacing
		// text.
		String item2 = item.replace("Hauptbahnhof", "Marktplatz").replace("1001", "1002");
		// resolving the destination (mode 2): the point asked for comes back under start
		AuskunftManager.createRequestFromParams(new HsmQuery.Builder().setText("vba").setStartPoint(stop("Talbach", "Markt", "")).setMode(2).build());
		AuskunftManager.handleAuskunftResponse(xml("<auskunftProzessResponse><kvpid>54</kvpid><start><ort><ortText>Talbach</ortText><typ>4</typ>" + item2 + "</ort></start></auskunftProzessResponse>"));
		// A single candidate makes the destination valid and chosen, its text being town and stop
		// joined.
		assertEquals(1, AuskunftManager.getZielPoints().size());
		assertTrue(AuskunftManager.isZielValid());
		assertEquals("Talbach Marktplatz", AuskunftManager.getZielPointCopy().getPointText());
		// resolving the start with two candidates: both listed, none chosen
		AuskunftManager.createRequestFromParams(new HsmQuery.Builder().setText("vba").setStartPoint(stop("Talbach", "a", "")).setMode(1).build());
		// This answer carries no kvpid, unlike the first; two candidates leave the start not
		// valid.
		AuskunftManager.handleAuskunftResponse(xml("<auskunftProzessResponse><start><ort><ortText>Talbach</ortText><typ>4</typ>" + item + item2 + "</ort></start></auskunftProzessResponse>"));
		assertEquals(2, AuskunftManager.getStartPoints().size());
		assertFalse(AuskunftManager.isStartValid());
	}
}
