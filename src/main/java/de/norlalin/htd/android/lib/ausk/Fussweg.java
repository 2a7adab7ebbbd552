/*
 * Vehicle for a walking segment. Both constructors set type code -1, take the label from the
 * localized footpath string and clear line and direction. Teilstrecke.getVehicle wraps its fussweg
 * element with the copy constructor.
 */
package de.norlalin.htd.android.lib.ausk;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ConnectorRouter;
import de.norlalin.htd.android.lib.client.dao.Vehicle;

import org.simpleframework.xml.Root;

@Root(name = "fussweg", strict = false)
public class Fussweg extends Vehicle {
    public Fussweg() {
        super();
        typeCode = -1;
        typeText = ConnectorRouter.getAppContext().getString(R.string.ausk_Fussweg);
        lineText = "";
        direction = "";
    }

    public Fussweg(final Vehicle ref) {
        super(ref);
        typeCode = -1;
        typeText = ConnectorRouter.getAppContext().getString(R.string.ausk_Fussweg);
        lineText = "";
        direction = "";
    }
}
