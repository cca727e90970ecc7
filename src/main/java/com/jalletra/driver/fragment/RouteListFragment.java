/*
 * Shows the driver's saved routes as a paged, pull-to-refresh list and lets the driver add routes
 * or delete one. Every page request goes through load, and routesListener writes the reply into
 * the shared routeAdapter; page 1 replaces the list and later pages come from the adapter's page
 * control. The manage button switches the adapter and the buttons into selection mode, and delete
 * then posts the chosen row's id. A success event from AddRouteManager triggers a fresh page-1
 * load, and the back key leaves selection mode before it closes the screen.
 */
package com.jalletra.driver.fragment;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Request;
import com.chonwhite.core.ContextProvider;
import com.chonwhite.core.ModelStatusListener;
import com.chonwhite.http.HttpRequest;
import com.chonwhite.http.ListResult;
import com.chonwhite.http.parser.ModelParser;
import com.chonwhite.http.parser.ModelResult;
import com.chonwhite.http.volley.VolleyDispatcher;
import com.chonwhite.json.JSONListParser;
import com.chonwhite.json.JSONModel;
import com.chonwhite.ui.ActionBar;
import com.chonwhite.ui.ActionBarController;
import com.chonwhite.ui.BaseFragment;
import com.chonwhite.ui.Binder;
import com.chonwhite.ui.Binding;
import com.chonwhite.ui.FragmentContainerActivity;
import com.chonwhite.ui.Layout;
import com.chonwhite.ui.ModelAdapter;
import com.chonwhite.ui.OnClick;
import com.chonwhite.ui.Statistics;
import com.chonwhite.widget.SwipeRefreshLayoutControl;
import com.jalletra.common.ui.ConfirmDialog;
import com.jalletra.common.ui.DefaultActionBarController;
import com.jalletra.common.ui.ErrorHandler;
import com.jalletra.common.util.ToastUtil;
import com.jalletra.driver.R;
import com.jalletra.driver.adapter.RouteAdapter;
import com.jalletra.driver.event.AddRouteEvent;
import com.jalletra.driver.manager.AddRouteManager;

@ActionBar(title = "常跑线路")
@Layout(id = R.layout.fragment_route_list)
@Statistics(page = "常跑线路")
public class RouteListFragment extends BaseFragment {
    @Binding(id = R.id.empty_container)
    private View emptyContainer;
    @Binding(id = R.id.add_route_button)
    private View addRouteButton;
    @Binding(id = R.id.manage_routes_button)
    private View manageRoutesButton;
    @Binding(id = R.id.delete_button)
    private View deleteButton;

    /**
     * Single source of the list rows and of the selection state; the page, delete and add-route
     * callbacks all change it.
     */
    private RouteAdapter routeAdapter = new RouteAdapter();
    private SwipeRefreshLayoutControl refreshLayoutControl = new SwipeRefreshLayoutControl();

    private Binder binder = new Binder();
    private DefaultActionBarController actionBarController = new DefaultActionBarController();
    private ConfirmDialog confirmDialog;

    /**
     * Handles every page request sent by load, whether it came from pull-to-refresh, the adapter's
     * paging or an added route.
     */
    private HttpRequest.ResultListener<ListResult<JSONModel>> routesListener = new HttpRequest.ResultListener<ListResult<JSONModel>>() {
        @Override
        public void onResult(HttpRequest<ListResult<JSONModel>> httpRequest, ListResult<JSONModel> result) {
            // Runs on success and on failure, so the spinner always stops and the content view is
            // shown.
            showContent();

            refreshLayoutControl.getSwipeRefreshLayout().setRefreshing(false);
            if (result.isSuccess()) {
                // The page number is the attachment set in load, so this tells a first-page reply
                // from a later page.
                int page = httpRequest.getAttachment(Integer.class);
                // A page-1 reply clears the old rows first, so a refresh replaces the list instead
                // of appending to it.
                if (page == 1) {
                    routeAdapter.clear();
                }

                routeAdapter.setData(result);

                //显示空提示
                if (0 == routeAdapter.getCount()) {
                    emptyContainer.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE, so the empty-state view keeps its place in the
                    // layout.
                    emptyContainer.setVisibility(View.INVISIBLE);
                }
            } else {
                // On failure the error goes to ErrorHandler with SplashFragment as its splash
                // target, and the server's description is then shown as a toast.
                ErrorHandler e = new ErrorHandler();
                e.setSplashFragment(SplashFragment.class);
                e.handleError(RouteListFragment.this, result);
                ToastUtil.showLong(result.getDesc());
            }
        }
    };

    /**
     * The adapter calls this when it wants another page, and the request goes through the same
     * load path as a refresh.
     */
    private ModelAdapter.PageControl pageControl = new ModelAdapter.PageControl() {
        @Override
        public void onLoadPage(int page) {
            load(page);
        }
    };
    /**
     * A pull always restarts from page 1, which clears the list in routesListener.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            load(1);
        }
    };

    /**
     * This and the next listener do the same thing: they open AddRouteFragment in a container
     * activity. The new route comes back through addRouteListener, not through an activity result.
     */
    @OnClick(id = R.id.add_route_button)
    private View.OnClickListener addRouteButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
            intent.putExtra("key.FragmentClass", AddRouteFragment.class);
            startActivity(intent);
        }
    };

    @OnClick(id = R.id.add_button)
    private View.OnClickListener addButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
            intent.putExtra("key.FragmentClass", AddRouteFragment.class);
            startActivity(intent);
        }
    };

    @OnClick(id = R.id.manage_routes_button)
    private View.OnClickListener manageRoutesButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // setSelectionMode(true) also sets the adapter flag, so entering selection mode
            // depends on that call as well.
            routeAdapter.setSelectionMode(true);
            setSelectionMode(true);
        }
    };

    @OnClick(id = R.id.delete_button)
    private View.OnClickListener deleteButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Delete needs exactly the row chosen in selection mode; with none chosen only a hint
            // toast is shown and no request is sent.
            if (null == routeAdapter.getSelectedModel()) {
                ToastUtil.showLong("请先选择一条线路！");
            } else {
                delete(routeAdapter.getSelectedModel());
            }
        }
    };

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            // Row taps do nothing outside selection mode; in selection mode they toggle the tapped
            // row.
            if (routeAdapter.isSelectionMode()) {
                routeAdapter.toggleSelection(routeAdapter.getItem(position));
            }
        }
    };

    /**
     * The attachment is the model passed to delete, so on success that row is removed locally and
     * no reload is needed.
     */
    private HttpRequest.ResultListener<ModelResult<Void>> deleteListener = new HttpRequest.ResultListener<ModelResult<Void>>() {
        @Override
        public void onResult(HttpRequest<ModelResult<Void>> httpRequest, ModelResult<Void> result) {
            if (result.isSuccess()) {
                routeAdapter.delete(httpRequest.getAttachment(JSONModel.class));
                ToastUtil.showLong("删除成功");
            } else {
                ErrorHandler e = new ErrorHandler();
                e.setSplashFragment(SplashFragment.class);
                e.handleError(new BaseFragment(), result);
                ToastUtil.showLong(result.getDesc());
            }
        }
    };

    /**
     * Other add-route events are ignored; success clears the rows and reloads from page 1 so the
     * new route appears.
     */
    private ModelStatusListener<AddRouteEvent, String> addRouteListener = new ModelStatusListener<AddRouteEvent, String>() {
        @Override
        public void onModelEvent(AddRouteEvent event, String model) {
            switch (event) {
                case SUCC:
                    routeAdapter.clear();
                    load(1);
                    break;
                default:
            }
        }
    };


    @Override
    protected ActionBarController getActionBarController() {
        return actionBarController;
    }

    @Override
    protected void onConfigureView(View rootView) {
        super.onConfigureView(rootView);
        // The @Binding view fields are used by setSelectionMode and routesListener, so binding
        // runs before anything can call them.
        binder.bindView(this, rootView);
        routeAdapter.setPageControl(pageControl);
        ListView routeListView = (ListView) rootView.findViewById(R.id.route_list_view);
        routeListView.setAdapter(routeAdapter);
        routeListView.setOnItemClickListener(onItemClickListener);
        SwipeRefreshLayout layout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_layout);
        refreshLayoutControl.setSwipeRefreshLayout(layout);
        refreshLayoutControl.setOnRefreshListener(refreshListener);
        // The first load is started through the refresh control, so the spinner shows while page 1
        // is fetched.
        refreshLayoutControl.triggerRefreshDelayed();
        routeListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh is enabled only while row 0
                // is visible, so swiping up inside a scrolled list scrolls it instead of
                // refreshing.
                if (0 == firstVisibleItem) {
                    refreshLayoutControl.getSwipeRefreshLayout().setEnabled(true);
                } else {
                    refreshLayoutControl.getSwipeRefreshLayout().setEnabled(false);
                }
            }
        });

        // Paired with the unregister in onDestroyView; both are tied to this view's lifetime.
        AddRouteManager.getInstance().registerListener(addRouteListener);
    }

    /**
     * Requests one page of routes with a page size of 20, for example page 2 asks for rows 21 to
     * 40. The page number is attached so routesListener knows whether to clear.
     */
    private void load(int page) {
        String url = ContextProvider.getBaseURL() + "/route";
        HttpRequest<ListResult<JSONModel>> req = new HttpRequest<ListResult<JSONModel>>(url, routesListener);
        req.addParam("page", String.valueOf(page));
        req.addParam("pagenum", "20");
        req.setAttachment(page);
        req.setParser(new JSONListParser());
        VolleyDispatcher.getInstance().dispatch(req);
    }

    /**
     * Selection mode shows only the delete button; normal mode shows the manage and add buttons
     * instead.
     */
    public void setSelectionMode(boolean selectionMode) {
        if (selectionMode) {
            routeAdapter.setSelectionMode(true);
            deleteButton.setVisibility(View.VISIBLE);
            manageRoutesButton.setVisibility(View.GONE);
            addRouteButton.setVisibility(View.GONE);
        } else {
            routeAdapter.setSelectionMode(false);
            deleteButton.setVisibility(View.GONE);
            manageRoutesButton.setVisibility(View.VISIBLE);
            addRouteButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * POSTs the row's integer id to the destroy endpoint and attaches the model so deleteListener
     * can remove that exact row.
     */
    private void delete(JSONModel model) {
        String url = ContextProvider.getBaseURL() + "/route/destroy";
        HttpRequest<ModelResult<Void>> req = new HttpRequest<ModelResult<Void>>(url, deleteListener);
        req.setMethod(Request.Method.POST);
        req.setAttachment(model);
        req.addParam("id", "" + model.getInt("id"));
        req.setParser(new ModelParser<Void>(Void.class));
        VolleyDispatcher.getInstance().dispatch(req);
    }

    @Override
    public boolean handleBackKey() {
        boolean handle = false;
        // In selection mode the back key only leaves selection mode and is reported as handled, so
        // the screen stays open.
        if (routeAdapter.isSelectionMode()) {
            setSelectionMode(false);
            handle = true;
        } else {
            // Otherwise any showing confirm dialog is dismissed before the default back handling
            // runs.
            if (null != confirmDialog && confirmDialog.isShowing()) {
                confirmDialog.dismiss();
            }
            handle = super.handleBackKey();
        }

        return handle;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AddRouteManager.getInstance().unregisterListener(addRouteListener);
    }
}
