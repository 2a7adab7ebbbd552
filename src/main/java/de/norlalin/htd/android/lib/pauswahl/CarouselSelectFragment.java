/*
 * Shows the route alternatives returned by a price level request as swipeable image pages paired
 * with a spinner, and lets the user confirm one of them. onActivityCreated builds SelectionParams
 * from the shared selection (ConnectorRouter.getSelection()), AppConfig and the stored active
 * index, then starts a download. onResult either shows an error dialog that goes back on dismiss,
 * or copies AuskunftManager's routes and calls populateCarousel. The spinner and the pager stay on
 * the same position through each other's listeners. confirmRoute applies the current page's route
 * to the selection and moves on, or first downloads a tariff and finishes in onAction;
 * hideProgress closes the stored dialog.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.ConnectorRouter;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ausk.Route;
import de.norlalin.htd.android.lib.adapter.RegionPagerAdapter;
import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.ProgressDialogs;
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.hsm.AuskunftManager;
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketArguments;
import de.norlalin.htd.android.lib.network.DownloadCallback;
import de.norlalin.htd.android.lib.network.DownloadTask;
import de.norlalin.htd.android.lib.pageindicator.CirclePageIndicator;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.pauswahl.obj.SelectionParams;
import de.norlalin.htd.android.lib.util.ActionCallback;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.TariffSwitcher;
import de.norlalin.htd.android.lib.util.TicketProperties;

import java.util.ArrayList;

public class CarouselSelectFragment extends BaseFragment implements DownloadCallback,ActionCallback{

	private ViewPager pager;
	private CirclePageIndicator pageIndicator;
	private ArrayList<Route> routes;
	/**
	 * Active index read from the "ACTIVE_KVP" preference, -1 when unset; it is sent as the request
	 * rank and passed to the tariff download.
	 */
	private int kvpIndex;
	/**
	 * -1 means not chosen yet; createPriceRequest then takes it from the product item's
	 * getNeedsFromTo() and keeps it for later requests.
	 */
	private int selectedIndex = -1;
	/**
	 * Cleared the first time a request is built while slot 1 of the selection is unfilled; after
	 * that, every request built here sends step index -1.
	 */
	private boolean autoAdvance = true;
	/**
	 * Dialog from startPriceRequest, kept so that hideProgress can dismiss it; it is null once
	 * dismissed.
	 */
	private Dialog progressDialog5;
	/**
	 * Route whose parameters failed to apply in confirmRoute, kept so that onAction can apply them
	 * after the tariff download.
	 */
	private Route selectedRoute;
	private TextView startText;
	private TextView detailsText;
	private Spinner itemSpinner;
	private Button confirmButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		LogHelper.info(getScreenName(), "onCreateView()");
		View v = inflater.inflate(R.layout.frag_image_carousel, container, false);
		pager = (ViewPager) v.findViewById(R.id.pager);
		startText = (TextView) v.findViewById(R.id.start_text);
		detailsText = (TextView) v.findViewById(R.id.details_text);
		itemSpinner = (Spinner) v.findViewById(R.id.pager_item_spinner);
		confirmButton = (Button) v.findViewById(R.id.btn_confirm);
		// Both stay hidden until populateCarousel has at least one route to show.
		confirmButton.setVisibility(View.GONE);
		itemSpinner.setVisibility(View.GONE);

		itemSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adv, View v, int pos, long idx) {
				// Spinner rows and pager pages are built from the same route list in the same
				// order, so a position in one is valid in the other.
				pager.setCurrentItem(pos);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});

		pageIndicator = (CirclePageIndicator) v.findViewById(R.id.indicator);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}

			@Override
			public void onPageSelected(int position) {
				// Mirrors swipes back into the spinner, so the visible label always matches the
				// shown page.
				itemSpinner.setSelection(position);
			}
		});
		return v;
	}

	@Override
	public String getScreenName() {
		return "SelectErmittelnCarousel";
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		SharedPreferences prefs = AppPrefs.getPreferences();
		kvpIndex = prefs.getInt("ACTIVE_KVP", -1);
		// The request is built only once the activity exists, because it needs getActivity() for
		// AppConfig and kvpIndex read just above.
		SelectionParams params = this.createPriceRequest();
		this.startPriceRequest(params);
	}

	@Override
	public void onResume() {
		super.onResume();

		LogHelper.verbose(getScreenName(), "onResume");
		Bundle args = this.getArguments();
		if (args != null) {
			TicketArguments selArgs = TicketArguments.fromBundle(args);
			// Selection data is reloaded from the arguments only when they carry a non-blank
			// ticket; otherwise the shared selection stays as it is.
			if (!StringUtils.isBlank(selArgs.getCurrTicket())) {
				ConnectorRouter.getSelection().loadFromData(selArgs);
			}
		}

		// Runs on every resume, including before any result has arrived, so the pager and spinner
		// get empty adapters until onResult fills routes.
		this.populateCarousel();
	}

	private void populateCarousel() {
		ArrayAdapter<String> imageAdapter = new ArrayAdapter<>(getContext(), R.layout.simple_spinner_item_aligned);
		imageAdapter.setDropDownViewResource(R.layout.simple_spinner_item_two_lines);
		ArrayList<String> images = new ArrayList<>();
		// With no routes, the spinner and button stay hidden and both adapters below are set
		// empty.
		if ((this.routes != null) && (!this.routes.isEmpty())) {
			confirmButton.setVisibility(View.VISIBLE);
			itemSpinner.setVisibility(View.VISIBLE);
			// The header's start and end come from the first route only; all routes are listed
			// under that same pair.
			Point startPoint = this.routes.get(0).getProdParams().getStart();
			Point endPoint = this.routes.get(0).getProdParams().getZiel();
			String start = startPoint.getUniversalTyp();
			String end = endPoint.getUniversalTyp();
			startText.setText(getString(R.string.von_nach_format, start, end));
			String intermediate = " " + getString(R.string.notify_und) + " ";

			for (Route route : this.routes) {
				String vias = route.getVias();
				// Via segments are separated by '#'; each '#' becomes the localized conjunction
				// padded with spaces, so "A#B" shows as A, the word, B.
				if (vias.contains("#")) {
					vias = vias.replace("#", intermediate);
				}
				imageAdapter.add(getString(R.string.lbl_Ueber) + " " + vias);
				// images is filled in step with the spinner entries, so page i shows the image of
				// route i.
				images.add(route.getViaImage());
			}

			detailsText.setText(R.string.select_region_hint);
			confirmButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmRoute();
				}
			});
		}
		itemSpinner.setAdapter(imageAdapter);
		pager.setAdapter(new RegionPagerAdapter(getChildFragmentManager(), images));
		pageIndicator.setViewPager(pager);
		this.setHeaderTitle(AppConfig.getInstance(getActivity()).getParamTitle(AppPrefs.lowestSetBitIndex(ConnectorRouter.getSelection().bits[0]), 1));
	}

	private SelectionParams createPriceRequest() {
		TicketProperties parms = AppConfig.getInstance(getActivity()).getItem(0, 0);
		// The product item is picked by the index lowestSetBitIndex reports for selection bits[1].
		TicketProperties item = AppConfig.getInstance(getActivity()).getItem(1, AppPrefs.lowestSetBitIndex(ConnectorRouter.getSelection().bits[1]));
		int mvv = parms.groupCount;
		SelectionParams params = new SelectionParams();
		params.setRank(this.kvpIndex);
		params.setCount(mvv);
		if (this.selectedIndex == -1) {
			this.selectedIndex = item.getNeedsFromTo();
		}

		params.setPageCount(this.selectedIndex);
		params.onPageScrolled(4);
		params.onPageChanged(4);
		params.setOrigin(ConnectorRouter.getSelection().texts[7]);
		params.setDestination(ConnectorRouter.getSelection().fromHst);
		params.setOriginId(ConnectorRouter.getSelection().texts[8]);
		params.setDestinationId(ConnectorRouter.getSelection().toHst);
		params.onPageSelected(2);
		// Example: if lowestSetBitIndex returns 2 for bits[1], the step index sent is 3.
		if (ConnectorRouter.getSelection().filled[1] && this.autoAdvance) {
			params.setStepIndex(AppPrefs.lowestSetBitIndex(ConnectorRouter.getSelection().bits[1]) + 1);
		} else {
			this.autoAdvance = false;
			params.setStepIndex(-1);
		}

		return params;
	}

	public void confirmRoute() {
		// The current pager page picks the route; this relies on routes being set and on the pager
		// having been built from it.
		Route selectedRoute = this.routes.get(pager.getCurrentItem());
		boolean parameterApplied = ConnectorRouter.getSelection().applyParameter(selectedRoute.getProdParams(), selectedRoute.getPv(), selectedRoute.getVias(), 2);
		// If the selection refuses the route's parameters, the route is remembered and a tariff
		// download starts with this fragment as its ActionCallback; onAction then applies the same
		// parameters and navigates.
		if (!parameterApplied) {
			this.selectedRoute = selectedRoute;
			new TariffSwitcher(getActivity(), this).downloadTariff(this.kvpIndex, selectedRoute.getPv());
		} else {
			this.navigateTo(ParamSelector.createStep(null, this));
		}
	}


	private void startPriceRequest(final SelectionParams params) {
		DownloadTask psAsyncTask = new DownloadTask(this, "generic.PreisstufenAuskunftProzess");
		final Dialog progress = ProgressDialogs.createWorkingDialog(getContext());
		this.progressDialog5 = progress;
		// The answer comes back through onResult under the same process name.
		psAsyncTask.execute(new String[]{AuskunftManager.buildRequestString(params), null, null});
	}

	@Override
	public void onResult(String processType) {
		// Results of other process types are ignored.
		if (processType.compareTo("generic.PreisstufenAuskunftProzess") == 0) {
			String error = ProcessDataHandler.takeErrorText();
			if (StringUtils.isValid(error)) {
				ErrorDialogModel errorDialog = new ErrorDialogModel.ErrorDialogBuilder()
						.setContext(getActivity())
						.setSubMessage(processType)
						.setTitle(error)
						.setMessage(getString(R.string.err_keine_Ergebnisse))
						.setListener(new DefaultDialogListener() {
							@Override
							public void onDismiss() {
								// Dismissing the error leaves the screen; the activity check
								// covers a fragment that is already detached.
								if (getActivity() != null) {
									getActivity().onBackPressed();
								}
							}
						})
						.build();
				ErrorDialogs.showError(errorDialog);
			} else {
				LogHelper.error(getScreenName(), "PSA done!");
				// A fresh list is filled from AuskunftManager's routes, so populateCarousel works
				// on this fragment's own list.
				this.routes = new ArrayList<>();

				for (Route route : AuskunftManager.getRoutes()) {
					this.routes.add(route);
				}

				this.populateCarousel();
			}
		}

	}

	@Override
	public void onAction() {
		// Unlike confirmRoute, this does not check the result of applyParameter.
		ConnectorRouter.getSelection().applyParameter(this.selectedRoute.getProdParams(), this.selectedRoute.getPv(), this.selectedRoute.getVias(), 2);
		this.navigateTo(ParamSelector.createStep(null, this));
	}

	@Override
	public void hideProgress() {
		if (this.progressDialog5 != null) {
			// Setting the field to null makes repeated calls do nothing.
			this.progressDialog5.dismiss();
			this.progressDialog5 = null;
		}

	}

}
