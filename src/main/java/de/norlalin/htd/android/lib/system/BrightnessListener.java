package de.norlalin.htd.android.lib.system;

/**
 * Host that raises the screen brightness while a ticket is shown (true) and restores it (false).
 */
public interface BrightnessListener {

    void setBrightnessEnabled(boolean enabled);
}
