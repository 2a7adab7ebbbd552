/*
 * Text-entry step that asks for an ident value for the current ticket selection. onActivityCreated
 * binds the field and the button and sets the field's hint from the configured title. onResume
 * restores the selection from the arguments. Because onActivityCreated runs before onResume, the
 * hint is built from the selection as ConnectorRouter held it before that restore. Weiter stores
 * the text in slot 10 of the shared selection and navigates on. Empty input instead shows a
 * missing-input dialog named after the hint.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.ConnectorRouter;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketArguments;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket2;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.LogHelper;

public class IdentFragment extends BaseFragment implements View.OnClickListener {
    public EditText identField = null;

    public Button nextButton = null;

    /**
     * Builds the field hint from the ident title (column 10) of the product in bit 0 of the
     * current selection.
     */
    public final String buildIdentHint() {
        AppConfig lAppConfig = AppConfig.getInstance(getActivity());
        // Only the lowest set bit counts. For example, bits[0] = 0b1100 gives index 2, so the
        // title is taken for product 2.
        int lTsIndex = AppPrefs.lowestSetBitIndex(ConnectorRouter.getSelection().bits[0]);
        return lAppConfig.getParamTitle(lTsIndex, 10);
    }

    public final boolean isIdentEntered() {
        // Any character counts, including plain whitespace.
        return (identField.getText().length() > 0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        identField = (EditText) findViewOf(R.id.inputIdent);

        nextButton = (Button) findViewOf(R.id.btn_Weiter);
        nextButton.setOnClickListener(this);

        TextInputLayout lInput = (TextInputLayout) findViewOf(R.id.input_ident_container);
        lInput.setHint(buildIdentHint());
    }

    @Override
    public void onClick(View v) {
        // Views are matched by id, not by object identity.
        if (v.getId() == nextButton.getId()) {
            if (isIdentEntered()) {
                Ticket2 lCurrTicket = ConnectorRouter.getSelection();
                // Slot 10 is the same column whose title buildIdentHint uses. Setting filled marks
                // it as answered.
                lCurrTicket.texts[10] = identField.getText().toString();
                lCurrTicket.filled[10] = true;
                navigateTo(ParamSelector.createStep(null, this));
            } else {
                // The hint text is what names the missing field in the dialog.
                ErrorDialogs.showMissingInput(getActivity(), identField.getHint());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        LogHelper.info("InputIdent", "onCreateView()");

        return inflater.inflate(R.layout.frag_form_with_button, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        Bundle args = getArguments();
        if (args != null) {
            TicketArguments lTicketArgs = TicketArguments.fromBundle(args);
            // A null or empty ticket string leaves the shared selection as it is.
            if (!TextUtils.isEmpty(lTicketArgs.getCurrTicket())) {
                ConnectorRouter.getSelection().loadFromData(lTicketArgs);
            }
        }

        LogHelper.verbose("InputIdent", "onResume");

        setHeaderTitle(getString(R.string.menu_TicketErwerb));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the soft keyboard that the text field may have opened, so it does not stay up
        // after leaving.
        hideKeyboard();
    }

    @Override
    public String getScreenName() {
        return "InputIdent"; //$NON-NLS-1$
    }

}
