/*
 * Lets the user obtain a token. A button click starts GSTActivity for a result and opens a token
 * dialog. onActivityResult then closes that dialog, stores the returned "PAN" extra in shared
 * preferences under ASSIGNED_TOKEN and shows it. onCreateView shows the stored value, or the
 * "none" label string when nothing is stored yet.
 */
package de.norlalin.htd.android.lib;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.norlalin.htd.android.lib.dialog.InfoDialogs;
import de.norlalin.htd.android.lib.gst.GSTActivity;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.LogHelper;

public class AssignTokenFragment extends BaseFragment implements View.OnClickListener {

    private TextView tokenText = null;
    private Button assignButton = null;
    private String assignedToken;
    /**
     * Held between onClick and onActivityResult so the result handler can dismiss the dialog
     * opened while GSTActivity runs.
     */
    private Dialog progressDialog3;

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Null when no click has happened in this instance, so a dialog is cancelled only if one
        // was created and is still showing.
        if(progressDialog3 != null){
            if(progressDialog3.isShowing()){
                progressDialog3.cancel();
            }
        }

        LogHelper.verbose(getScreenName(), "requestCode: " + requestCode);
        LogHelper.verbose(getScreenName(), "resultCode: " + resultCode);

        // A result without an intent or without extras changes nothing: the stored token and the
        // label keep their previous value.
        if (data != null) {
            Bundle b = data.getExtras();
            if (b != null) {
                final String aPAN = b.getString("PAN");
                final String aTSI = b.getString("TSI");
                final String aTxnReceipt = b.getString("TxnReceipt");
                // Only whether the PAN and receipt were present is logged, not their values.
                LogHelper.verbose(getScreenName(), "PAN received: " + (aPAN != null));
                LogHelper.verbose(getScreenName(), "TSI: " + aTSI);
                LogHelper.verbose(getScreenName(), "TxnReceipt received: " + (aTxnReceipt != null));

                final SharedPreferences.Editor editor = AppPrefs.getPreferences().edit();
                editor.putString("ASSIGNED_TOKEN", aPAN);
                // commit writes synchronously, so the new token is persisted before the label is
                // updated.
                editor.commit();
                tokenText.setText(aPAN);
            }
        }
    }

    @Override
    public void onClick(View button) {
        Intent intent = new Intent(getActivity(), GSTActivity.class);
        // Request code 1; onActivityResult does not check the request code or the result code and
        // treats any result alike.
        startActivityForResult(intent, 1);
        progressDialog3 = InfoDialogs.createTokenDialog(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.frag_assign_token, container, false);
        tokenText = (TextView)view.findViewById(R.id.txt_assigned_token);
        assignButton = (Button)view.findViewById(R.id.btn_Assign_Token);
        assignButton.setOnClickListener(this);

        assignedToken = AppPrefs.getPreferences().getString(
                "ASSIGNED_TOKEN", getString(R.string.lbl_assigned_token_none));
        tokenText.setText(assignedToken);

        setHeaderTitle(getString(R.string.title_assign_token));

        return view;
    }

    @Override
    public String getScreenName() {
        return "AssignToken";
    }
}
