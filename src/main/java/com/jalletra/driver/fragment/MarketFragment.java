/*
 * Hosts the cargo market as a ViewPager of two CargoListViewControllers, one for the start region
 * or current city and one in near-by mode, under a custom action bar whose two tabs mirror the
 * pages. Location updates set the first controller's start region, and a route picked in
 * RouteFilterFragment returns through onActivityResult, which maps the JSON extra to start and end
 * regions and pushes them into both controllers. A tab click moves the pager, and a page change
 * clicks the matching tab, which keeps the two in step. showTabs and showMarket rebuild the pager
 * adapter with two pages or with only the first.
 */
package com.jalletra.driver.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.chonwhite.core.ModelStatusListener;
import com.chonwhite.json.JSONModel;
import com.chonwhite.json.JSONModelMapper;
import com.chonwhite.location.LocationEvent;
import com.chonwhite.location.LocationManager;
import com.chonwhite.location.LocationModel;
import com.chonwhite.ui.ActionBar;
import com.chonwhite.ui.BaseFragment;
import com.chonwhite.ui.DimensionUtil;
import com.chonwhite.ui.FragmentContainerActivity;
import com.chonwhite.ui.Layout;
import com.chonwhite.ui.Statistics;
import com.chonwhite.ui.ViewControllerAdapter;
import com.chonwhite.widget.BadgeView;
import com.jalletra.common.region.RegionManager;
import com.jalletra.common.region.RegionModel;
import com.jalletra.common.user.UserManager;
import com.jalletra.driver.R;
import com.jalletra.driver.ui.CargoListViewController;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@ActionBar(title = "找活")
@Layout(id = R.layout.fragment_market)
@Statistics(page = "货源大厅")
public class MarketFragment extends BaseFragment {

    private ViewPager viewPager;

    private BadgeView badgeView;

    private View tabsContainer;
    private TextView locationTab;
    private TextView nearByTextView;
    private View nearByTab;
    /**
     * Tracks which tab is highlighted; it starts as locationTab in configureActionBar and decides
     * which way tabOnClickListener switches.
     */
    private View currentTab;
    private TextView marketTitleTextView;

    /**
     * Last regions set through setStartRegion and setEndRegion; the controllers keep their own
     * copies.
     */
    private RegionModel start;
    private RegionModel end;

    /**
     * Boolean Intent extra; when true, onConfigureView opens the route filter screen straight away
     * with request code 100.
     */
    public static final String KEY_TO_CUSTOMIZED_ROUTES = "toCustomizedRoutes";
    private LocationManager locationManager = new LocationManager();

    /**
     * Page 0 of the pager; page 1 is nearByViewController.
     */
    private CargoListViewController cargoListViewController = new CargoListViewController(); //currentCity
    private CargoListViewController nearByViewController = new CargoListViewController();

    /**
     * Only OnReceiveLocation events count; the city name is resolved through RegionManager, and an
     * unknown name leaves the current region as it is. Only page 0 is updated, and the location
     * tab text is not changed.
     */
    private ModelStatusListener<LocationEvent, LocationModel> locationListener = new ModelStatusListener<LocationEvent, LocationModel>() {
        @Override
        public void onModelEvent(LocationEvent event, LocationModel model) {
            if (event == LocationEvent.OnReceiveLocation) {
                RegionModel localRegion = RegionManager.getInstance().getRegionByName(model.getCityName());
                if(localRegion != null) {
                    cargoListViewController.setStartRegion(localRegion, true);
                }
            }
        }
    };

    /**
     * Relies on configureActionBar having run, since locationTab is assigned there; a null region
     * falls back to the fixed label. The region goes to the near-by controller only, then showTabs
     * rebuilds the pager.
     */
    public void setStartRegion(RegionModel start, boolean refresh){
        this.start = start;
        if(start!= null) {
            getLocationTab().setText(start.getName());
        } else {
            getLocationTab().setText("全国");
        }
        nearByViewController.setStartRegion(this.start, refresh);

        showTabs();
    }
    /**
     * Stores the end region and rebuilds the pager; the controllers get the end region separately
     * in onActivityResult.
     */
    public void setEndRegion(RegionModel end){
        this.end = end;
        showTabs();
    }

    @Override
    protected void onConfigureView(final View rootView) {
        super.onConfigureView(rootView);
        UserManager.getInstance().getUserInfo();
        showContent();
        // The action bar must be inflated and configured first, because tabsContainer, locationTab
        // and the badge are all looked up inside it.
        View actionBarView = setActionBarLayout(R.layout.ab_market);
        configureActionBar(actionBarView);
        tabsContainer = actionBarView.findViewById(R.id.tab_container);

        marketTitleTextView = (TextView) actionBarView.findViewById(R.id.market_title_text_view);


        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);

        ViewControllerAdapter adapter = new ViewControllerAdapter();
        List<CargoListViewController> viewControllers = new ArrayList<CargoListViewController>();

        viewControllers.add(cargoListViewController);
        viewControllers.add(nearByViewController);

        // Each controller gets the activity and a back-reference to this fragment before the
        // adapter is built.
        for(CargoListViewController vc: viewControllers) {
            vc.setActivity(getActivity());
            vc.setMarketFragment(this);
        }

        nearByViewController.setNearBy(true);

        adapter.setViewControllers(viewControllers);
        viewPager.setAdapter(adapter);

        // Removing the listener before adding it keeps a single registration if the view is
        // configured again on the same pager.
        viewPager.removeOnPageChangeListener(onPageChangeListener);
        viewPager.addOnPageChangeListener(onPageChangeListener);

        locationManager.registerListener(locationListener);

        if(getActivity().getIntent().getBooleanExtra(KEY_TO_CUSTOMIZED_ROUTES, false)) {
            //跳转到选择路线
            Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
            intent.putExtra("key.FragmentClass", RouteFilterFragment.class);
            getActivity().startActivityForResult(intent, 100);
        }
    }

    /**
     * Switches to a single page showing only the current-city list and hides the tabs; INVISIBLE
     * keeps the tab container's layout space.
     */
    public void showMarket(){
        tabsContainer.setVisibility(View.INVISIBLE);
        marketTitleTextView.setVisibility(View.VISIBLE);

        ViewControllerAdapter adapter = new ViewControllerAdapter();

        List<CargoListViewController> viewControllers = new ArrayList<CargoListViewController>();

        viewControllers.add(cargoListViewController);

        for(CargoListViewController vc: viewControllers) {
            vc.setActivity(getActivity());
            vc.setMarketFragment(this);
        }

        nearByViewController.setNearBy(true);

        adapter.setViewControllers(viewControllers);
        viewPager.setAdapter(adapter);
    }

    /**
     * Builds a fresh adapter with both pages on every call and shows the tabs in place of the
     * title.
     */
    public void showTabs(){
        tabsContainer.setVisibility(View.VISIBLE);
        marketTitleTextView.setVisibility(View.INVISIBLE);

        ViewControllerAdapter adapter = new ViewControllerAdapter();

        List<CargoListViewController> viewControllers = new ArrayList<CargoListViewController>();

        viewControllers.add(cargoListViewController);
        viewControllers.add(nearByViewController);

        for(CargoListViewController vc: viewControllers) {
            vc.setActivity(getActivity());
            vc.setMarketFragment(this);
        }

        nearByViewController.setNearBy(true);

        adapter.setViewControllers(viewControllers);
        viewPager.setAdapter(adapter);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        locationManager.unregisterListener(locationListener);
    }

    @Override
    protected void configureActionBar(View view) {
        // Wires the toolbar back button, the badge and both tabs, with locationTab as the initial
        // current tab.
        super.onConfigureView(view);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.ab_toolbar);
        toolbar.setNavigationIcon(R.drawable.ab_back);
        toolbar.setNavigationOnClickListener(backButtonListener);


        badgeView = (BadgeView)view.findViewById(R.id.badge_view);
        // Converts 12 dip to pixels for the badge text size.
        badgeView.setTextSize(DimensionUtil.dip2px(12));


        //Tab页面
        locationTab = (TextView) view.findViewById(R.id.location_tab);
        nearByTab = view.findViewById(R.id.near_by_tab);

        nearByTextView = (TextView) view.findViewById(R.id.near_by_text_view);

        currentTab = locationTab;

        locationTab.setOnClickListener(tabOnClickListener);
        nearByTab.setOnClickListener(tabOnClickListener);

    }

    private void selectTab() {

    }

    public BadgeView getBadgeView() {
        return badgeView;
    }

    public TextView getLocationTab() {
        return locationTab;
    }

    /**
     * A click on the already current tab does nothing. Otherwise the branch follows currentTab
     * rather than v, so it swaps highlight and text colours and moves the pager to the other page.
     */
    private View.OnClickListener tabOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(currentTab != v) {
                if(currentTab == locationTab) {
                    locationTab.setBackgroundResource(android.R.color.transparent);
                    nearByTab.setBackgroundResource(R.drawable.tab_white_solid);

                    nearByTextView.setTextColor(getResources().getColor(R.color.primary_dark));
                    locationTab.setTextColor(Color.WHITE);

                    viewPager.setCurrentItem(1);
                } else {
                    locationTab.setBackgroundResource(R.drawable.tab_white_solid);
                    nearByTab.setBackgroundResource(android.R.color.transparent);

                    nearByTextView.setTextColor(Color.WHITE);
                    locationTab.setTextColor(getResources().getColor(R.color.primary_dark));

                    viewPager.setCurrentItem(0);
                }


                currentTab = v;
            }


        }
    };

    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Clicking the matching tab keeps the highlight in step with a swipe; for example, a
            // swipe to page 1 clicks nearByTab, and the later setCurrentItem(1) targets the page
            // already shown.
            if(position==0) {
                locationTab.performClick();
            } else {
                nearByTab.performClick();
            }

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Expects a "startCity" extra holding a route as JSON; a missing extra or a cancelled
        // result changes nothing.
        if(resultCode == Activity.RESULT_OK) {
            String modelStr = data.getStringExtra("startCity");

            if (modelStr != null) {
                try {
                    JSONObject obj = new JSONObject(modelStr);
                    JSONModel model = new JSONModel();
                    JSONModelMapper.mapObject(obj, model);

                    Log.e("xx", "model:" + model);

                    //設置起點
                    int startId = model.getInt("start_county_id");

                    if (startId == 0) {
                        startId = model.getInt("start_city_id");
                    }

                    int endID = model.getInt("end_county_id");
                    if (endID == 0) {
                        endID = model.getInt("end_city_id");
                    }

                    Log.e("xx", model.toString());
                    RegionModel startRegion = RegionManager.getInstance().getRegionById(startId);

                    RegionModel endRegion = RegionManager.getInstance().getRegionById(endID);

                    // setStartRegion and setEndRegion each call showTabs, so the pager is rebuilt
                    // twice. The near-by controller gets the start and end regions, and page 0
                    // gets the start, end and route id, without an immediate refresh.
                    setStartRegion(startRegion, false);
                    nearByViewController.setEndregion(endRegion);
                    setEndRegion(endRegion);
                    cargoListViewController.setStartRegion(startRegion, false);
                    cargoListViewController.setRouteId(""+model.getInt("id"));
                    cargoListViewController.setEndregion(endRegion);


                    Log.e("xx", "start:"+startRegion);
                    Log.e("xx", "end:"+endRegion);
                } catch (JSONException e) {
                    // A malformed JSON extra is printed and otherwise ignored, leaving all regions
                    // unchanged.
                    e.printStackTrace();
                }
            }
        }
    }
}
