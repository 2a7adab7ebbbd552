package de.norlalin.htd.android.lib.abo;

import android.os.Bundle;

import de.norlalin.htd.android.lib.R;

/**
 * Activates an existing subscription: the registration page of the abo portal, opened with the
 * abo token like the other portal pages.
 */
public class RegisterAboFragment extends AboWebFragment {

    public static RegisterAboFragment newInstance(String token, String registerUrl) {
        Bundle bundle = new Bundle();
        bundle.putString("url", registerUrl);
        bundle.putString("token", token);
        RegisterAboFragment fragment = new RegisterAboFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        setHeaderTitle(getString(R.string.lbl_activate_subscribtion));
    }

    @Override
    public String getScreenName() {
        return "RegisterAbo";
    }
}
