/*
 * Menu entry exposed through MenuItem2, carrying an id, title, filter values, next-parameter
 * indexes, a message id and an AGB type. Only the icon and color can change after construction,
 * through the two setters.
 */
package de.norlalin.htd.android.lib.pauswahl.obj;

import de.norlalin.htd.android.lib.pauswahl.adapter.MenuItem2;

import java.util.Arrays;

public class Screen2ListItem implements MenuItem2 {
	
	/** Identifier */
	public final int m_id;
	/** Titel */
	public final String m_title;
	/** Filter */
	public final long[] m_filter;
	/** Nächste Parameter */
	public final int[] m_nextParams;
	/** Zum Screen2 Item zugehörige Nachricht */
	public final int m_messageId;
	/** AGB typ */
	public final int m_acceptAgbTyp;
	/** Icon */
	public String m_icon;
	
	public String m_color;
	
	/**
	 * The arrays are stored as given, not copied, so changes the caller makes to them show through
	 * getFilter and getNextParams.
	 */
	public Screen2ListItem(int id, String title, long[] filter, int[] nextParams, int messageId, int acceptAgbTyp) {
		m_id = id;
		m_title = title;
		m_filter = filter;
		m_nextParams = nextParams;
		m_messageId = messageId;
		m_acceptAgbTyp = acceptAgbTyp;
	}

	@Override
	public String getBackgroundName(){
		return m_color;
	}

	@Override
	public String getIconName(){
		return m_icon;
	}

	@Override
	public String getTitle() {
		return m_title;
	}

	public int getAcceptAgbTyp() {
		// An AGB type of 0 is reported as 1; any other value is returned unchanged.
		return m_acceptAgbTyp == 0 ? 1 : m_acceptAgbTyp;
	}

	public long[] getFilter() {
		return m_filter;
	}

	public int getMessageId() {
		return m_messageId;
	}

	public int[] getNextParams() {
		return m_nextParams;
	}

	@Override
	public String toString() {
		return "Screen2ListItem [m_id="
				+ m_id + ", m_title=" + m_title + ", m_filter=" + Arrays.toString(m_filter) + ", m_nextParams="
				+ Arrays.toString(m_nextParams) + ", m_messageId=" + m_messageId + ", m_acceptAgbTyp=" + m_acceptAgbTyp
				+ "]";
	}

	public void setIconColor(String description) {
		// The value set here is what getBackgroundName returns.
		m_color = description;
	}

	public void setIconName(String subtitle) {
		// The value set here is what getIconName returns.
		m_icon = subtitle;
		
	}
	

}
