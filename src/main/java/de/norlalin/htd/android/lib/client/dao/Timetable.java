/*
 * Describes a timetable file for an org and region and builds its on-device file name. That name
 * joins a display name decoded from the raw name, the region name looked up in the database, and
 * the extension. checkExists resolves the file through FileUtils and stores the answer in exists.
 */
package de.norlalin.htd.android.lib.client.dao;

import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.util.FileUtils;
import de.norlalin.htd.android.lib.util.OrgListEntry;
import de.norlalin.htd.android.lib.ConnectorRouter;

import java.io.File;
import java.util.Date;
import java.util.List;

public class Timetable {

	public int orgId = 0;
	public int regionId = 0;
	public Date date = new Date();
	public String rawName = "";
	public String extension = "";

	public boolean exists = false;

	public Date getDate() {
		return date;
	}

	public String getDisplayName() {
		String value = rawName;
		// strip a two-digit numeric prefix like "01_"
		if (value.length() > 2 && value.charAt(2) == '_') {
			try {
				// The prefix is dropped only when the first two characters parse as an integer:
				// "01_Stadt" becomes "Stadt", while "ab_Stadt" is kept.
				Integer.parseInt(value.substring(0, 2));
				value = value.substring(3);
			} catch (NumberFormatException e) {
			}
		}
		// Double-underscore codes become umlauts and ß before single underscores turn into spaces.
		// In the other order, "__ae" would become "  ae". Example: "M__uenchen_Nord" gives
		// "München Nord".
		return value.replaceAll("__ae", "ä").replaceAll("__oe", "ö").replaceAll("__ue", "ü").replaceAll("__Ae", "Ä").replaceAll("__Oe", "Ö")
				.replaceAll("__Ue", "Ü").replaceAll("__ss", "ß").replaceAll("_", " ").trim();
	}

	public File getFile() {
		return FileUtils.getFile(ConnectorRouter.getAppContext(), getRegionName());
	}

	public String getRegionName() {
		List<OrgListEntry<?>> regions = HandyTicketDatabase.getInstance(ConnectorRouter.getAppContext()).getTarifEntriesSortedByName();
		String regionName = "";
		// Scans every entry. If several share regionId, the last one wins; if none matches, the
		// name stays empty.
		for (OrgListEntry region : regions) {
			if (region.getOrgId() == regionId) {
				regionName = region.getName();
			}
		}
		if (regionName.indexOf('(') != -1) {
			// keep only the part from the opening parenthesis
			regionName = regionName.substring(regionName.indexOf('('));
			// remove slashes
			regionName = regionName.replace("/", "");
		}
		// Example: display name "Stadt", region "Nord (VB)" and extension "pdf" give "Stadt
		// (VB).pdf".
		return getDisplayName() + " " + regionName + "." + extension;
	}

	public int getOrgId() {
		return orgId;
	}

	public String getRawName() {
		return rawName;
	}

	public String getExtension() {
		return extension;
	}

	public boolean checkExists() {
		File file = getFile();
		exists = (file == null ? false : file.exists());
		return exists;
	}
}
