/*
 * Shows a paged list of cargo listings from the "/cargo/lists" endpoint, filtered by a start
 * region, an end region, an optional route id and a nearby flag. Pull-to-refresh and the adapter's
 * page control both end in loadPage, which builds the request from the current filter fields.
 * productsListener replaces or extends the adapter's data and updates the market fragment's badge.
 * Region pickers shown in action sheets change the filters and trigger a refresh, and tapping a
 * row opens the product detail screen. setMarketFragment must be called before onConfigureView,
 * because onConfigureView calls updateStartLocation, which uses marketFragment unless nearBy is
 * set.
 */
package com.jalletra.driver.ui;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.chonwhite.core.ContextProvider;
import com.chonwhite.http.HttpError;
import com.chonwhite.http.HttpRequest;
import com.chonwhite.http.volley.VolleyDispatcher;
import com.chonwhite.json.JSONModel;
import com.chonwhite.ui.ActionSheet;
import com.chonwhite.ui.Binder;
import com.chonwhite.ui.Binding;
import com.chonwhite.ui.FragmentContainerActivity;
import com.chonwhite.ui.Layout;
import com.chonwhite.ui.ModelAdapter;
import com.chonwhite.ui.OnClick;
import com.chonwhite.widget.SwipeRefreshLayoutControl;
import com.jalletra.common.fragment.SelectRegionViewController;
import com.jalletra.common.region.RegionManager;
import com.jalletra.common.region.RegionModel;
import com.jalletra.common.ui.BaseViewController;
import com.jalletra.common.ui.ErrorHandler;
import com.jalletra.common.util.ToastUtil;
import com.jalletra.driver.R;
import com.jalletra.driver.RegionParser;
import com.jalletra.driver.RegionResult;
import com.jalletra.driver.adapter.ProductsAdapter;
import com.jalletra.driver.fragment.MarketFragment;
import com.jalletra.driver.fragment.ProductDetailFragment;
import com.jalletra.driver.fragment.RouteFilterFragment;
import com.jalletra.driver.fragment.SplashFragment;

@Layout(id = R.layout.vc_cargo_list)
public class CargoListViewController extends BaseViewController {

    @Binding(id = R.id.listview)
    private ListView mListView;

    @Binding(id = R.id.start_city_button)
    private TextView startCityButton;

    @Binding(id = R.id.destination_city_button)
    private TextView endCityButton;

    private ProductsAdapter productsAdapter = new ProductsAdapter();

    /**
     * The adapter calls onLoadPage when it needs another page, so paging and refresh share the
     * single request path in loadPage.
     */
    private ModelAdapter.PageControl pageControl = new ModelAdapter.PageControl() {
        @Override
        public void onLoadPage(int page) {
            loadPage(page);
        }
    };


    private SwipeRefreshLayoutControl refreshLayoutControl = new SwipeRefreshLayoutControl();

    /**
     * Sent as route_id only when non-null; setStartRegion clears it, so choosing a start region by
     * hand drops the route filter.
     */
    private String routeId;

    /**
     * When true, loadPage sends searchtype 2 instead of 1, the location and bottom panels are
     * hidden, and updateStartLocation does not push the start region to the market fragment.
     */
    private boolean nearBy;

    public void setRouteId(String routeId) {
        this.routeId = routeId;
    }

    public void setNearBy(boolean nearBy) {
        this.nearBy = nearBy;
    }

    public void setMarketFragment(MarketFragment marketFragment) {
        this.marketFragment = marketFragment;
    }

    /**
     * 设置发货地,不更新按钮文字也不刷新
     *
     * @param start 发货地
     */
    public void setStarRegion(RegionModel start) {
        this.startRegion = start;
    }

    /**
     * Label rule: null shows "全国", a region with id 0 shows its parent's name, and any other
     * region shows its own name. endCityButton is not null-checked, so this must run after
     * onConfigureView has bound the views. It ends by triggering a refresh, which reloads page 1
     * with the new filter.
     */
    public void setEndregion(RegionModel end) {
        this.endRegion = end;
        String locationName;
        if (end == null) {
            locationName = "全国";
        } else {
            if (end.getId() == 0) {
                locationName = end.getParent().getName();
            } else {
                locationName = end.getName();
            }
        }
        endCityButton.setText(locationName);
        refreshLayoutControl.triggerRefresh();
    }

    @Override
    protected void onConfigureView(View rootView) {
        super.onConfigureView(rootView);

        // Binding comes first so that mListView and the city buttons exist before the adapter and
        // listeners are attached to them.
        binder.bindView(this, rootView);
        hideActionBar();
        productsAdapter.setActivity(getActivity());
        productsAdapter.setPageControl(pageControl);
        mListView.setAdapter(productsAdapter);
        mListView.setOnItemClickListener(productItemClickListener);
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_layout);
        refreshLayoutControl.setSwipeRefreshLayout(swipeRefreshLayout);
        refreshLayoutControl.setOnRefreshListener(refreshListener);
        // The delayed trigger fires refreshListener, which starts the first load of page 1.
        refreshLayoutControl.triggerRefreshDelayed();

        View actionBarView = setActionBarLayout(R.layout.ab_market);
        configureActionBar(actionBarView);

        updateStartLocation();

        // In nearby mode the region filters and the bottom panel are hidden, since the list is not
        // filtered by chosen cities.
        if (nearBy) {
            rootView.findViewById(R.id.location_container).setVisibility(View.GONE);
            rootView.findViewById(R.id.bottom_panel).setVisibility(View.GONE);
        }
    }

    /**
     * Uses the same label rule as setEndregion; for example, a start region with id 0 whose parent
     * is named X shows X on the button.
     */
    private void updateStartLocation() {
        String locationName = "全国";
        if (startRegion != null) {
            if (startRegion.getId() == 0) {
                locationName = startRegion.getParent().getName();
            } else {
                locationName = startRegion.getName();
            }
        }

        if (startCityButton != null) {
            startCityButton.setText(locationName);
        }

        if (!nearBy) {
            marketFragment.setStartRegion(startRegion, true);
        }
    }

    /**
     * The button first gets the raw region name, then updateStartLocation overwrites it using the
     * id-0 rule and syncs the market fragment. Passing refresh as false lets a caller change
     * several filters and refresh only once.
     */
    public void setStartRegion(RegionModel regionModel, boolean refresh) {
        this.startRegion = regionModel;
        String cityName = regionModel == null ? "全国" : regionModel.getName();
        if (startCityButton != null) {
            startCityButton.setText(cityName);
        }
        this.routeId = null;
        updateStartLocation();
        if (refresh) {
            refreshLayoutControl.triggerRefresh();
        }
    }

    private HttpRequest.ResultListener<RegionResult> productsListener = new HttpRequest.ResultListener<RegionResult>() {
        @Override
        public void onResult(HttpRequest<RegionResult> request, RegionResult data) {
            // The spinner is stopped before the success check, so it ends on both the success and
            // failure branches.
            refreshLayoutControl.getSwipeRefreshLayout().setRefreshing(false);
            if (data.isSuccess()) {
                // The attachment is the page number stored by loadPage. Page 1 clears the adapter
                // so a refresh replaces the list, and later pages are added to the existing rows.
                int page = request.getAttachment(Integer.class);
                if (page == 1) {
                    productsAdapter.clear();
                }
                productsAdapter.setData(data);
                // The badge is left blank when the around count is 0; otherwise it shows the count
                // as text, for example 3 shows "3".
                if (data.getAround() == 0) {
                    marketFragment.getBadgeView().setText("");
                } else {
                    marketFragment.getBadgeView().setText("" + data.getAround());
                }
            } else {
                // On a failed result the error handler is given the splash fragment class, and the
                // server's description is also shown as a long toast.
                ErrorHandler errorHandler = new ErrorHandler();
                errorHandler.setSplashFragment(SplashFragment.class);
                errorHandler.handleError(new BaseViewController(), data);
                ToastUtil.showLong(data.getDesc());
            }
        }
    };


    @OnClick(id = R.id.start_city_button)
    private View.OnClickListener startCityButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // The sheet height is taken from the market fragment's content height. The chosen
            // region goes through setStartRegion with refresh, which also clears routeId.
            ActionSheet actionSheet = new ActionSheet();
            actionSheet.setHeight(marketFragment.getContentHeight());
            SelectRegionViewController selectRegionViewController = new SelectRegionViewController();
            selectRegionViewController.setActionSheet(actionSheet);
            selectRegionViewController.setOnRegionSelectListener(new SelectRegionViewController.OnRegionSelectListener() {
                @Override
                public void onRegionSelect(RegionModel region) {
                    setStartRegion(region, true);
                }
            });
            actionSheet.setViewController(selectRegionViewController);
            actionSheet.show(getActivity().getSupportFragmentManager(), "tag");
        }
    };

    @OnClick(id = R.id.destination_city_button)
    private View.OnClickListener destinationCityButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Works like the start picker, but the chosen region becomes the destination filter
            // through setEndregion.
            ActionSheet actionSheet = new ActionSheet();
            actionSheet.setHeight(marketFragment.getContentHeight());
            SelectRegionViewController selectRegionViewController = new SelectRegionViewController();
            selectRegionViewController.setActionSheet(actionSheet);
            selectRegionViewController.setOnRegionSelectListener(new SelectRegionViewController.OnRegionSelectListener() {
                @Override
                public void onRegionSelect(RegionModel region) {
                    setEndregion(region);
                    refreshLayoutControl.triggerRefresh();
                }
            });
            actionSheet.setViewController(selectRegionViewController);
            actionSheet.show(getActivity().getSupportFragmentManager(), "tag");

        }
    };

    @OnClick(id = R.id.customize_routes_button)
    private View.OnClickListener customizeProductsButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Opens RouteFilterFragment inside FragmentContainerActivity. Request code 100
            // identifies the result when it comes back to the hosting activity.
            Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
            intent.putExtra("key.FragmentClass", RouteFilterFragment.class);
            getActivity().startActivityForResult(intent, 100);
        }
    };

    @OnClick(id = R.id.market_routes_button)
    private View.OnClickListener marketButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Both filters are reset. setStartRegion gets false so it does not refresh, and
            // setEndregion then triggers the single reload before the market view is shown.
            setStartRegion(null, false);
            setEndregion(null);
            marketFragment.showMarket();
        }
    };

    private AdapterView.OnItemClickListener productItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            // The row's integer "id" is passed as a string extra, and its "current" flag is passed
            // as isCurrentOrder.
            Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
            intent.putExtra("key.FragmentClass", ProductDetailFragment.class);
            intent.putExtra("id", "" + productsAdapter.getItem(position).getInt("id"));
            intent.putExtra("isCurrentOrder", productsAdapter.getItem(position).getBoolean("current"));
            getActivity().startActivity(intent);
        }
    };

    private void loadPage(int page) {
        // Page size is fixed at 8 through pagenum. The region parameters come from the start and
        // end regions as traced below.
        String url = ContextProvider.getBaseURL() + "/cargo/lists";
        HttpRequest<RegionResult> req = new HttpRequest<>(url, productsListener);
        req.addParam("page", String.valueOf(page));
        req.addParam("pagenum", "8");
        if (nearBy) {
            req.addParam("searchtype", "2");
        } else {
            req.addParam("searchtype", "1");
        }
        // For a start region with id 0: level 1 sends send_city_id 0, levels 2 and 3 send the
        // parent id, and any other level sends no city parameter. For a nonzero id, level 2 sends
        // its own id as the city. Other levels send the parent id as the city and their own id as
        // the county; for example, a region with id 5 and parent 2 gives send_city_id=2 and
        // send_county_id=5.
        if (startRegion != null) {
            if (startRegion.getId() == 0) {
                Log.e("xx", "level" + startRegion.getLevel());
                switch (startRegion.getLevel()) {
                    case 1:
                        req.addParam("send_city_id", "0");
                        break;
                    case 2:
                        req.addParam("send_city_id", "" + startRegion.getParentId());
                        break;
                    case 3:
                        req.addParam("send_city_id", "" + startRegion.getParentId());
                        break;
                }
            } else {
                if (startRegion.getLevel() == 2) {
                    req.addParam("send_city_id", "" + startRegion.getId());
                } else {
                    req.addParam("send_city_id", "" + startRegion.getParentId());
                    if (startRegion.getId() != 0) {
                        req.addParam("send_county_id", "" + startRegion.getId());
                    }

                }
            }
        }
        // The destination uses the same mapping as the start region, but with the take_city_id and
        // take_county_id parameters.
        if (endRegion != null) {
            if (endRegion.getId() == 0) {
                Log.e("xx", "level" + endRegion.getLevel());
                switch (endRegion.getLevel()) {
                    case 1:
                        req.addParam("take_city_id", "0");
                        break;
                    case 2:
                        req.addParam("take_city_id", "" + endRegion.getParentId());
                        break;
                    case 3:
                        req.addParam("take_city_id", "" + endRegion.getParentId());
                        break;
                }
            } else {
                if (endRegion.getLevel() == 2) {
                    req.addParam("take_city_id", "" + endRegion.getId());
                } else {
                    req.addParam("take_city_id", "" + endRegion.getParentId());
                    if (endRegion.getId() != 0) {
                        req.addParam("take_county_id", "" + endRegion.getId());
                    }
                }
            }
        }

        if (routeId != null) {
            req.addParam("route_id", routeId);
        }

        // The page number travels with the request so productsListener can tell a first-page
        // reload from an appended page.
        req.setAttachment(page);
        req.setParser(new RegionParser());
        // On a network error only the spinner and a toast change; the adapter keeps the rows it
        // already has.
        req.setErrorListener(new HttpRequest.ErrorListener() {
            @Override
            public void onError(HttpRequest<?> request, HttpError error) {
                refreshLayoutControl.getSwipeRefreshLayout().setRefreshing(false);
                ToastUtil.showLong(error.getErrorMsg());
            }
        });
        VolleyDispatcher.getInstance().dispatch(req);

    }

    /**
     * The default start region is looked up in RegionManager by a fixed id when the controller is
     * constructed.
     */
    private RegionModel startRegion = RegionManager.getInstance().getRegionById(110100);

    /**
     * Null means no destination filter; the button then shows "全国" and no take_ parameters are
     * sent.
     */
    private RegionModel endRegion;

    private Binder binder = new Binder();

    /**
     * Every refresh reloads from page 1, and productsListener clears the adapter when that page
     * arrives.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            loadPage(1);
        }
    };

    private MarketFragment marketFragment;
}
