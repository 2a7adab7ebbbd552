package de.norlalin.htd.android.lib.pauswahl.adapter;

/**
 * Item shown by {@link MenuAdapter}.
 */
public interface MenuItem2 {

	/**
	 * Return the drawable name of the item's icon.
	 * 
	 * @return The icon name for item, or null or empty if no icon is available.
	 */
	String getIconName();

	/**
	 * Return the name of the item background, applied through ThemeStyler.
	 * If this value is null or empty, the item is not selected.
	 * 
	 * @return The name of item background.
	 */
	String getBackgroundName();

	/**
	 * Get the title of the item.
	 * 
	 * @return The title for the item.
	 */
	String getTitle();

}
