/*
 * Lists the driver's custom routes page by page and lets one be returned to the caller. Each
 * resume triggers a refresh, which loads page 1; the adapter's page control asks for later pages.
 * Each request carries its page number as an attachment, so the result listener knows to clear the
 * list for page 1. Tapping a route whose is_notice flag is true returns it as JSON with RESULT_OK
 * and finishes the activity. The action bar's right button opens RouteListFragment, and the add
 * button opens AddRouteFragment.
 */
package com.jalletra.driver.fragment;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.chonwhite.core.ContextProvider;
import com.chonwhite.http.HttpRequest;
import com.chonwhite.http.ListResult;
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
import com.jalletra.common.ui.DefaultActionBarController;
import com.jalletra.common.ui.ErrorHandler;
import com.jalletra.common.util.ToastUtil;
import com.jalletra.driver.R;
import com.jalletra.driver.adapter.RouteFilterAdapter;

@ActionBar(title = "定制货源")
@Layout(id = R.layout.fragment_route_filter)
@Statistics(page = "定制货源")
public class RouteFilterFragment extends BaseFragment {

	/**
	 * Despite the "startCity" value, this extra carries the whole tapped route model as a JSON
	 * string.
	 */
	public static final String KEY_ROUTE = "startCity";
	private RouteFilterAdapter routeAdapter = new RouteFilterAdapter();
	private SwipeRefreshLayoutControl refreshLayoutControl = new SwipeRefreshLayoutControl();
	private Binder binder = new Binder();
	@Binding(id = R.id.empty_container)
	private View emptyContainer;
	private DefaultActionBarController actionBarController = new DefaultActionBarController();

	@Override
	protected void onConfigureView(View rootView) {

		super.onConfigureView(rootView);
		binder.bindView(this, rootView);

		// The adapter calls pageControl to fetch further pages and also keeps a reference to this
		// fragment.
		routeAdapter.setPageControl(pageControl);
		routeAdapter.setFilterFragment(this);
		ListView routeListView = (ListView) rootView
				.findViewById(R.id.route_list_view);
		routeListView.setAdapter(routeAdapter);
		routeListView.setOnItemClickListener(onItemClickListener);

		SwipeRefreshLayout layout = (SwipeRefreshLayout) rootView
				.findViewById(R.id.refresh_layout);
		refreshLayoutControl.setSwipeRefreshLayout(layout);
		refreshLayoutControl.setOnRefreshListener(refreshListener);

		showContent();
	}

	private View.OnClickListener managerRoutesButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(),
					FragmentContainerActivity.class);
			intent.putExtra("key.FragmentClass", RouteListFragment.class);
			startActivity(intent);
		}
	};

	@OnClick(id = R.id.add_button)
	private View.OnClickListener addButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(),
					FragmentContainerActivity.class);
			intent.putExtra("key.FragmentClass", AddRouteFragment.class);
			startActivity(intent);
		}
	};

	@Override
	public void didSetContentView(Activity activity) {
		super.didSetContentView(activity);
		// Adds a right-hand "管理" button that opens RouteListFragment; it is not bound by @OnClick,
		// so this call is its only wiring.
		actionBarController.setRightButton("管理", managerRoutesButtonListener);
	}

	@Override
	protected ActionBarController getActionBarController() {
		return actionBarController;
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			JSONModel m = routeAdapter.getItem(position);
			// Routes without is_notice set to true do nothing when tapped.
			if (m.getBoolean("is_notice")) {
				// 点击此条路线的定制通知
				Intent intent = new Intent();
				intent.putExtra(KEY_ROUTE, m.toJsonString());
				getActivity().setResult(Activity.RESULT_OK, intent);
				getActivity().finish();
			}

		}
	};
	private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {

		@Override
		public void onRefresh() {
			// Pull-to-refresh always restarts from the first page.
			load(1);
		}
	};

	private ModelAdapter.PageControl pageControl = new ModelAdapter.PageControl() {

		@Override
		public void onLoadPage(int page) {
			load(page);
		}
	};

	@Override
	public void onResume() {
		super.onResume();

		// Runs on first display and again on return from the add and manage screens, so the list
		// is reloaded after edits made there.
		refreshLayoutControl.triggerRefresh();
	}

	public void load(int page) {

		String url = ContextProvider.getBaseURL() + "/route";

		HttpRequest<ListResult<JSONModel>> req = new HttpRequest<ListResult<JSONModel>>(
				url, routesListener);

		req.addParam("page", String.valueOf(page));
		// The page size is fixed at 20 items per request.
		req.addParam("pagenum", "20");
		// Stored so routesListener can tell which page this response answers, since responses only
		// arrive through the shared listener.
		req.setAttachment(page);
		req.setParser(new JSONListParser());

		VolleyDispatcher.getInstance().dispatch(req);
	}

	private HttpRequest.ResultListener<ListResult<JSONModel>> routesListener = new HttpRequest.ResultListener<ListResult<JSONModel>>() {
		@Override
		public void onResult(HttpRequest<ListResult<JSONModel>> request,
				ListResult<JSONModel> data) {
			// Stops the refresh spinner before the success check, so it stops on failures too.
			refreshLayoutControl.getSwipeRefreshLayout().setRefreshing(false);
			if (data.isSuccess()) {
				int page = request.getAttachment(Integer.class);
				if (page == 1) {
					// Clearing only for page 1 makes a refresh replace the list, while later pages
					// are added to the items already shown.
					routeAdapter.clear();
				}

				routeAdapter.setData(data);

				// The count is checked after the update; for example, a page 1 response with no
				// routes leaves 0 items and shows the empty container.
				if (routeAdapter.getCount() == 0) {
					emptyContainer.setVisibility(View.VISIBLE);
				} else {
					emptyContainer.setVisibility(View.GONE);
				}
			} else {
				ErrorHandler e = new ErrorHandler();
				e.setSplashFragment(SplashFragment.class);
				e.handleError(new BaseFragment(), data);

				ToastUtil.showLong(data.getDesc());
			}
		}
	};
}
