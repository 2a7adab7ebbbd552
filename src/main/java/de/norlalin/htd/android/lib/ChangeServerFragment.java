/*
 * Lets the user view and switch the server URL the app uses, as kept by ServerUrls. onStart looks
 * up the views and calls refreshServers, which shows the current data-portal URL and binds the
 * stored URL list. Tapping a row saves that URL as the current one, and the add button hands the
 * typed text to ServerUrls; both are followed by a refresh. A checkbox set up in onViewCreated
 * shows and writes the AppPrefs flag for turning off request encoding.
 */
package de.norlalin.htd.android.lib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.norlalin.htd.android.lib.api.ServerUrls;
import de.norlalin.htd.android.lib.ui.view.branded.BrandedCheckBox;
import de.norlalin.htd.android.lib.util.AppPrefs;

import java.util.List;

public class ChangeServerFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	public TextView currentServer;
	public EditText serverInput;
	public Button addButton;

	public ListView serverList;

	/**
	 * shows the current server and the list of known servers
	 */
	public final void refreshServers() {
		// set current server
		currentServer.setText(ServerUrls.getDataportalUrl());

		// set list
		final List<String> serverEntries = ServerUrls.getServerUrlList();

		// create a new ArrayAdapter with our strings!
		final ArrayAdapter<String> adp = new ArrayAdapter<>(getActivity(), R.layout.change_server_row, serverEntries);

		// The adapter is rebuilt on each call, so the list always reflects what ServerUrls returns
		// at that moment.
		serverList.setAdapter(adp);
		serverList.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {

		// The identity check limits saving to the add button. The typed text goes in as a
		// one-element array, and the refresh then shows whatever ServerUrls stored.
		if (v == addButton) {
			ServerUrls.saveServerUrlList(new String[] {
					serverInput.getText().toString()
			});
			refreshServers();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Inflate the layout container.
		return inflater.inflate(R.layout.change_server_frag, container, false);
	}

	@Override
	public String getScreenName() {
		return "ChangeServer";
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Rows come from change_server_row and their text is a URL, which becomes the current
		// server. Rows that are not TextViews are ignored.
		if (view instanceof TextView) {
			final String server = ((TextView) view).getText().toString();

			ServerUrls.saveServerUrl(server);
			refreshServers();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		currentServer = (TextView) findViewOf(R.id.current_server);
		serverInput = (EditText) findViewOf(R.id.server_input);

		addButton = (Button) findViewOf(R.id.btn_add_server);
		addButton.setVisibility(View.VISIBLE);
		addButton.setOnClickListener(this);

		serverList = (ListView) findViewOf(R.id.server_list);

		// refreshServers uses currentServer and serverList, so it must run after these lookups.
		refreshServers();
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		final BrandedCheckBox ckbRequestsEncoding = (BrandedCheckBox) view.findViewById(R.id.requests_encoding);
		ckbRequestsEncoding.setChecked(AppPrefs.getTurnOffRequestsEncoding());
		ckbRequestsEncoding.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppPrefs.setTurnOffRequestsEncoding(isChecked);
			}
		});
	}
}
