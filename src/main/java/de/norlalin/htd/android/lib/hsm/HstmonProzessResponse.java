/*
 * Maps the hstmonProzessResponse element, which wraps one optional abfahrtsmonitor; when that
 * child is missing, getAbfahrtsmonitor returns null. The Builder constructor copies the single
 * field.
 */
package de.norlalin.htd.android.lib.hsm;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import de.norlalin.htd.android.lib.xml.XmlObject;

@Root(name = "hstmonProzessResponse", strict = false)
public class HstmonProzessResponse extends XmlObject
{

	@Element(name = "abfahrtsmonitor", required = false)
	public AbfahrtsMonitor abfahrtsmonitor;

	public HstmonProzessResponse()
	{
	}

	public AbfahrtsMonitor getAbfahrtsmonitor() {
		return abfahrtsmonitor;
	}

	public HstmonProzessResponse(Builder builder) {
		abfahrtsmonitor = builder.abfahrtsmonitor;
	}

	public static final class Builder {
		public AbfahrtsMonitor abfahrtsmonitor;
	}
}
