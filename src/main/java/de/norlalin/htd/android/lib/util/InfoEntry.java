package de.norlalin.htd.android.lib.util;

/**
 * The extra info entry of the menu (tariff JSON addConfig.infoEintrag): shown when enabled, with
 * its title and the page it opens.
 */
public class InfoEntry {

    private final boolean enabled;
    private final String title;
    private final String url;

    public InfoEntry(boolean enabled, String title, String url) {
        this.enabled = enabled;
        this.title = title;
        this.url = url;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
