package de.norlalin.htd.android.lib.ausk;

import de.norlalin.htd.android.lib.client.dao.Vehicle;

import org.simpleframework.xml.Root;

/**
 * Fahrzeug is the part of a Teilstrecke which is no walk and no "umsteigen"
 */
@Root(name="fahrzeug", strict=false)
public class Fahrzeug extends Vehicle {
    /**
     * Minutes; Teilstrecke fills it from getDurationMinutes.
     */
    public int duration = 0;

    public Fahrzeug() {
        super();
    }

    /**
     * Only the duration is taken from the builder.
     */
    public Fahrzeug(final VehicleBuilder builder) {
        this.setDuration(builder.duration);
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public static final class VehicleBuilder extends Vehicle.VehicleSnapshot {
        public int duration;

    }
}
