package de.norlalin.htd.android.lib.hsm;

import org.simpleframework.xml.Root;

import de.norlalin.htd.android.lib.client.dao.DepartureInfo;

/*
 * A single departure ("abfahrt") element of the departure monitor.
 */
@Root(name = "abfahrt", strict = false)
public class AbfahrtEntry extends DepartureInfo {

}
