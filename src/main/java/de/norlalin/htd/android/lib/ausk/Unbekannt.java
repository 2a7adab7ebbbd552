/*
 * Vehicle for a segment of unknown type. Both constructors set type code -2 and use the
 * msg_nicht_umsteigen string as the label, keeping any data the copy constructor takes over.
 * Teilstrecke.getVehicle wraps its unbekannt element with it.
 */
package de.norlalin.htd.android.lib.ausk;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ConnectorRouter;
import de.norlalin.htd.android.lib.client.dao.Vehicle;

public class Unbekannt extends Vehicle {
    public Unbekannt() {
        super();
        typeText = ConnectorRouter.getAppContext().getString(R.string.msg_nicht_umsteigen);
        typeCode = -2;
    }

    public Unbekannt(final Vehicle ref) {
        super(ref);
        typeText = ConnectorRouter.getAppContext().getString(R.string.msg_nicht_umsteigen);
        typeCode = -2;
    }
}
