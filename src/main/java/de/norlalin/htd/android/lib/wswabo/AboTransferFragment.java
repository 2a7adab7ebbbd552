/*
 * Shows the subscription transfer screen, whose accept button moves on to the chip card screen
 * through navigateTo.
 */
package de.norlalin.htd.android.lib.wswabo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import de.norlalin.htd.android.lib.R;

public class AboTransferFragment extends AboBaseFragment {

    @Override
    public void onCreate(final @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    @NonNull
    public View onCreateView(final LayoutInflater inflater, final @Nullable ViewGroup container, final @Nullable Bundle savedInstanceState) {
        // Inflates the layout directly, without calling super.onCreateView.
        return inflater.inflate(R.layout.fragment_abo_transfer_subscription, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        setHeaderTitle(getString(R.string.abo_title_transfer));
    }

    @Override
    public void onViewCreated(final @NonNull View view, final @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each tap creates a new AboChipCardFragment and navigates to it.
        final Button nextButton = view.findViewById(R.id.btn_abo_subs_accept);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AboChipCardFragment summary = new AboChipCardFragment();
                openNextFragment(AboTransferFragment.this, summary);
            }
        });
    }

    @Override
    public String getScreenName() {
        return "AboTransferFragment";
    }

    /**
     * Static helper so the click listener can call navigateTo on the given fragment.
     */
    public static void openNextFragment(AboTransferFragment fragment, Fragment next) {
        fragment.navigateTo(next);
    }
}
