/*
 * Shows the regions found for a region name as a swipeable pager with a matching spinner, and
 * writes the chosen region into the shared ticket selection. newInstance puts the name into the
 * arguments, onCreate reads it back, and onCreateView builds the views and starts loading. The
 * load task answers through put, which fills both adapters, or through putText; both paths close
 * the progress dialog. The spinner and the pager each move the other, so a position must mean the
 * same region in both, which holds because both are built from one region list in the same order.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ConnectorRouter;
import de.norlalin.htd.android.lib.adapter.RegionLoadTask;
import de.norlalin.htd.android.lib.adapter.RegionPagerAdapter;
import de.norlalin.htd.android.lib.client.api.ResponseHandler;
import de.norlalin.htd.android.lib.dialog.ProgressDialogs;
import de.norlalin.htd.android.lib.pageindicator.CirclePageIndicator;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket2;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.AppPrefs;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment used to choose the validity region.
 */
public class ValidityRegionFragment extends BaseFragment implements ResponseHandler<List<Pair<String, String>>> {

    /**
     * The view fields are assigned in onCreateView and are read by the anonymous listeners through
     * the static accessors below.
     */
    public ViewPager pager;
    public TextView startText;
    public TextView detailsText;
    public Spinner regionSpinner;
    public CirclePageIndicator pageIndicator;
    public String regionName;
    public Button confirmButton;
    /**
     * Progress dialog shown while regions load; it is set back to null once dismissed, so
     * hideProgress can run more than once.
     */
    public Dialog progressDialog6 = null;

    /**
     * Fragment instance creation.
     *
     * @param regionName The name of the region to be loaded.
     * @return Instance with given region.
     */
    public static ValidityRegionFragment newInstance(String regionName) {
        // The region name travels in the arguments bundle under extra_region, so onCreate can read
        // it back when the fragment is recreated.
        Bundle args = new Bundle();
        args.putString("extra_region", regionName);
        ValidityRegionFragment fragment = new ValidityRegionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Starts loading the regions and shows a progress dialog.
     */
    public final void loadRegions() {
        // The task reports back through put or putText, and both of them call
        // hideProgress.
        new RegionLoadTask(this, getContext(), regionName).execute();
        progressDialog6 = ProgressDialogs.createWorkingDialog(getContext());
    }

    @Override
    public void hideProgress() {
        if (progressDialog6 != null) {
            progressDialog6.dismiss();
            progressDialog6 = null;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the arguments set by newInstance; a fragment created without arguments gets null
        // from getArguments and fails here.
        regionName = getArguments().getString("extra_region");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.frag_image_carousel, container, false);
        pager = (ViewPager) rootView.findViewById(R.id.pager);
        startText = (TextView) rootView.findViewById(R.id.start_text);
        detailsText = (TextView) rootView.findViewById(R.id.details_text);
        regionSpinner = (Spinner) rootView.findViewById(R.id.pager_item_spinner);
        confirmButton = (Button) rootView.findViewById(R.id.btn_confirm);
        // The confirm button and the spinner stay hidden until populateRegions receives at least
        // one region.
        confirmButton.setVisibility(View.GONE);
        regionSpinner.setVisibility(View.GONE);
        regionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing a spinner entry moves the pager to the page with the same index.
                getPager(ValidityRegionFragment.this).setCurrentItem(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        pageIndicator = (CirclePageIndicator) rootView.findViewById(R.id.indicator);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Swiping the pager selects the spinner entry with the same index, keeping the two
                // views in step.
                getRegionSpinner(ValidityRegionFragment.this).setSelection(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Loading starts each time the view is created, so coming back to this fragment loads the
        // regions again.
        loadRegions();
        return rootView;
    }

    /**
     * Wraps the protected method.
     */
    public static void showFragment(ValidityRegionFragment fragment, Fragment frag, boolean addToBackStack) {
        // Lets the click listener inside populateRegions open the next step.
        fragment.openFragment(frag, addToBackStack);
    }

    /**
     * Populates the spinner and ViewPager with the loaded regions.
     *
     * @param regions The list of regions.
     */
    public final void populateRegions(final List<Pair<String, String>> regions) {
        // Builds two parallel lists from each pair: the first value goes to the pager pages, and
        // the second is appended to the valid-in-region label for the spinner. For two pairs both
        // lists get two entries in the same order, so index i names the same region in the pager,
        // the spinner and the regions list.
        List<String> pagerData = new ArrayList<>();
        List<String> regionCodes = new ArrayList<>();
        for (Pair<String, String> region : regions) {
            regionCodes.add(region.first);
            pagerData.add(getString(R.string.valid_in_region) + region.second);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.simple_spinner_item_aligned, pagerData);
        adapter.setDropDownViewResource(R.layout.simple_spinner_item_two_lines);
        // At least a single region must be present.
        if (regionCodes.size() > 0) {
            confirmButton.setVisibility(View.VISIBLE);
            regionSpinner.setVisibility(View.VISIBLE);
            // The heading joins the start label and the region name given at creation, and the
            // details text shows the selection hint.
            startText.setText(getText(R.string.vba_start) + " " + regionName);
            detailsText.setText(R.string.select_region_hint);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The current pager page picks the pair, and its second value becomes the
                    // region of the shared selection ticket that later steps read.
                    Ticket2 ticket2 = ConnectorRouter.getSelection();
                    ticket2.setRegion(regions.get(getPager(ValidityRegionFragment.this).getCurrentItem()).second);
                    ticket2.setParam(5, "");
                    // The next step is created with null arguments and opened with addToBackStack
                    // false.
                    BaseFragment newFragment = ParamSelector.createStep(null, ValidityRegionFragment.this);
                    showFragment(ValidityRegionFragment.this, newFragment, false);
                }
            });
        }
        // Adapters are set even for an empty list, which leaves an empty pager while the spinner
        // and button stay hidden.
        regionSpinner.setAdapter(adapter);
        RegionPagerAdapter pagerAdapter = new RegionPagerAdapter(getChildFragmentManager(), regionCodes);
        pager.setAdapter(pagerAdapter);
        pageIndicator.setViewPager(pager);
        // Title comes from the config for the selected ticket.
        setHeaderTitle(AppConfig.getInstance(getActivity()).getParamTitle(AppPrefs.lowestSetBitIndex(ConnectorRouter.getSelection().bits[0]), 1));
    }

    /**
     * Called by {@link RegionLoadTask} when the regions are loaded.
     *
     * @param task    The task sending data.
     * @param regions The list of regions.
     */
    @Override
    public void put(String task, List<Pair<String, String>> regions) {
        // Results that arrive after the fragment is detached are dropped, since populateRegions
        // needs a context and the views.
        if (isAdded()) {
            populateRegions(regions);
            hideProgress();
        }
    }

    @Override
    public void putText(String s, String s2) {
        // The other callback of the load task; its two text values are not used here, it only
        // closes the progress dialog.
        hideProgress();
    }

    /**
     * Returns the {@link #pager} of the given fragment.
     *
     * @return Internal pager.
     */
    public static ViewPager getPager(ValidityRegionFragment fragment) {
        // Static accessors let the anonymous listeners reach this fragment's views.
        return fragment.pager;
    }

    /**
     * Returns the {@link #regionSpinner} of the given fragment.
     *
     * @return Internal spinner.
     */
    public static Spinner getRegionSpinner(ValidityRegionFragment fragment) {
        return fragment.regionSpinner;
    }

    @Override
    public String getScreenName() {
        return "SelectValidityRegion";
    }

}
