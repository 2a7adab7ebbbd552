/*
 * Shared base for the subscription screens. It returns the user to the subscription menu with a
 * cleared back stack, reads the change-flow flag from the arguments, and records a picked item
 * into the shared ticket selection from ConnectorRouter before opening the next parameter-picker
 * step. Subclasses call selectItem or showPickerFromBundle once the user has chosen something.
 */
package de.norlalin.htd.android.lib.wswabo;

import android.os.Bundle;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.ConnectorRouter;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.navigation.bundle.switch2fragments.Switch2FragmentsArguments;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket2;
import de.norlalin.htd.android.lib.util.TicketProperties;

public class AboBaseFragment extends BaseFragment {
    /**
     * Opens AboMenuFragment with the back stack cleared, so pressing back does not step into
     * earlier subscription screens. Nothing happens when no navigator is attached.
     */
    public void navigateToSwitchFragments() {
        Navigator navigator = getNavigationListener();
        if (navigator != null) {
            Switch2FragmentsArguments arguments = new Switch2FragmentsArguments.Builder()
                    .setClearBackstack(true)
                    .build();
            navigator.switchFragment(new AboMenuFragment(), arguments);
        }
    }

    /**
     * Returns false when there are no arguments or the "changeFlow" key is absent, because
     * Bundle.getBoolean defaults to false.
     */
    public boolean isChangeFlow() {
        Bundle args = getArguments();
        return (args != null && args.getBoolean("changeFlow"));
    }

    public void showPickerFromBundle(Bundle bundle) {
        navigateTo(ParamSelector.createStep(bundle, this));
    }

    /**
     * Ignores a null property, so a press of Next with nothing picked does nothing. Otherwise it
     * narrows the property's long category to int and stores it at bit index `parameter` of the
     * shared selection. It then builds the next picker step from a null bundle, so the step can
     * only depend on the updated selection.
     */
    public void selectItem(TicketProperties property, int parameter) {
        if (property != null) {
            Ticket2 ticket = ConnectorRouter.getSelection();
            long category = property.getCategory();
            ticket.setBitIndex(parameter, (int) category);
            showPickerFromBundle(null);
        }
    }

    @Override
    public String getScreenName() {
        return null;
    }
}
