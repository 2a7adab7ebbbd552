package de.norlalin.htd.android.lib.system;

/**
 * Switches the maximum screen brightness (used while a ticket is shown) on or off.
 */
public interface BrightnessListener {

    void setBrightnessEnabled(boolean enabled);

}
