/*
 * Maps the abfahrtsmonitor XML element with Simple XML: an optional start point, the list of
 * abfahrt entries and a disturbance message. strict = false skips unmapped children, and required
 * = false leaves missing ones null. The Builder constructor copies its three fields directly.
 */
package de.norlalin.htd.android.lib.hsm;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import de.norlalin.htd.android.lib.xml.XmlObject;

@Root(name = "abfahrtsmonitor", strict = false)
public class AbfahrtsMonitor extends XmlObject
{

	@Element(name = "start", required = false)
	public AuskunftPoint start;

	/**
	 * inline = true: abfahrt elements sit directly under the root, with no wrapper element.
	 */
	@ElementList(name = "abfahrt", entry = "abfahrt", inline = true, required = false)
	public List<AbfahrtEntry> abfahrt;

	@Element(name = "disturbanceMessage", required = false)
	public String disturbanceMessage;

	public AbfahrtsMonitor()
	{
	}

	public List<AbfahrtEntry> getAbfahrt() {
		return abfahrt;
	}

	public String getDisturbanceMessage() {
		return disturbanceMessage;
	}

	public AuskunftPoint getStart() {
		return start;
	}

	public AbfahrtsMonitor(Builder builder) {
		start = builder.start;
		abfahrt = builder.abfahrt;
		disturbanceMessage = builder.disturbanceMessage;
	}

	public static final class Builder {
		public AuskunftPoint start;

		public List<AbfahrtEntry> abfahrt;

		public String disturbanceMessage;
	}
}
