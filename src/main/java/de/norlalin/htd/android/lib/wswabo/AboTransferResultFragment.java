/*
 * Builds its view in code as a padded TextView filled from the transfer reply that
 * ProcessDataHandler holds. It sets the transfer header title each time the fragment resumes.
 */
package de.norlalin.htd.android.lib.wswabo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils;

/**
 * Confirmation after a successful abo.TransferAboContractProcess: shows the reply's message, or
 * its status when there is no message.
 */
public class AboTransferResultFragment extends AboBaseFragment {

    @Override
    @NonNull
    public View onCreateView(final LayoutInflater inflater, final @Nullable ViewGroup container, final @Nullable Bundle savedInstanceState) {
        final TextView text = new TextView(getContext());
        // The same dialog margin pads all four sides.
        final int padding = getResources().getDimensionPixelSize(R.dimen.dialog_horizontal_margin);
        text.setPadding(padding, padding, padding, padding);
        final AboTransferContractResponse response = ProcessDataHandler.getAboTransferContract();
        // Without a stored reply the TextView stays empty. Otherwise the message is shown when
        // StringUtils.isValid accepts it, else the status.
        if (response != null) {
            text.setText(StringUtils.isValid(response.getMessage()) ? response.getMessage() : response.getStatus());
        }
        return text;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume, so the title is applied again whenever the fragment returns to the
        // foreground.
        setHeaderTitle(getString(R.string.abo_title_transfer));
    }

    @Override
    public String getScreenName() {
        return "AboTransferResultFragment";
    }
}
