/*
 * Shows a paged list of cargo items fetched from the server's "/cargo/lists" endpoint, where both
 * pull-to-refresh and the adapter's page requests run through loadPage. loadPage tags each request
 * with its page number. productsListener reads that tag back, so page 1 clears the adapter before
 * its rows are set, while any other page is passed to setData without clearing. Tapping a row
 * opens ProductDetailFragment inside FragmentContainerActivity with that row's id and "current"
 * flag. The swipe gesture is enabled only while the list's first visible row is row 0.
 */
package com.jalletra.driver.fragment;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.chonwhite.core.ContextProvider;
import com.chonwhite.http.HttpError;
import com.chonwhite.http.HttpRequest;
import com.chonwhite.http.ListResult;
import com.chonwhite.http.volley.VolleyDispatcher;
import com.chonwhite.json.JSONListParser;
import com.chonwhite.json.JSONModel;
import com.chonwhite.ui.Binder;
import com.chonwhite.ui.FragmentContainerActivity;
import com.chonwhite.ui.Layout;
import com.chonwhite.ui.ModelAdapter;
import com.chonwhite.widget.SwipeRefreshLayoutControl;
import com.jalletra.common.ui.BaseViewController;
import com.jalletra.common.ui.ErrorHandler;
import com.jalletra.common.util.ToastUtil;
import com.jalletra.driver.R;
import com.jalletra.driver.adapter.ProductsAdapter;

@Layout(id = R.layout.ui_near_by)
public class NearByListViewController extends BaseViewController {

	private ListView mListView;

	private ProductsAdapter productsAdapter = new ProductsAdapter();
	/**
	 * The adapter calls onLoadPage with the page it wants next, and that request takes the same
	 * path as a refresh.
	 */
	private ModelAdapter.PageControl pageControl = new ModelAdapter.PageControl() {
		@Override
		public void onLoadPage(int page) {
			loadPage(page);
		}
	};

	private SwipeRefreshLayoutControl refreshLayoutControl = new SwipeRefreshLayoutControl();

	private Binder binder = new Binder();
	/**
	 * A refresh always asks for page 1, which productsListener treats as a reset of the list.
	 */
	private SwipeRefreshLayout.OnRefreshListener refreshListener=new SwipeRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh() {
			loadPage(1);
		}
	};
	private HttpRequest.ResultListener<ListResult<JSONModel>> productsListener = new HttpRequest.ResultListener<ListResult<JSONModel>>() {
		@Override
		public void onResult(HttpRequest<ListResult<JSONModel>> request,
				ListResult<JSONModel> data) {
			// The spinner is stopped before the success check, so it ends on both successful and
			// failed responses; transport errors are handled by the error listener set in
			// loadPage.
			refreshLayoutControl.getSwipeRefreshLayout().setRefreshing(false);
			if (data.isSuccess()) {

				// The attachment is the Integer page set in loadPage and is unboxed for the
				// comparison. For example, a refresh sends page 1, so the old rows are dropped
				// before setData, while a response for page 3 keeps them.
				if (request.getAttachment(Integer.class) == 1) {
					// 刷新
					productsAdapter.clear();
				}
				productsAdapter.setData(data);
			} else {

				// A failed response goes to ErrorHandler with SplashFragment as its splash target,
				// and the server's description is then shown as a long toast.
				ErrorHandler e = new ErrorHandler();
				e.setSplashFragment(SplashFragment.class);
				e.handleError(new BaseViewController(), data);
				ToastUtil.showLong(data.getDesc());
			}
		}
	};
	private AdapterView.OnItemClickListener productItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			Intent intent = new Intent(getActivity(),
					FragmentContainerActivity.class);
			intent.putExtra("key.FragmentClass", ProductDetailFragment.class);
			// The id is sent as a String by concatenating the int with "", so the receiving screen
			// must read it as a string extra.
			intent.putExtra("id", productsAdapter.getItem(position).getInt("id") + "");

			intent.putExtra("isCurrentOrder", productsAdapter.getItem(position).getBoolean("current"));

			getActivity().startActivity(intent);
		}
	};

	@Override
	protected void onConfigureView(View rootView) {
		super.onConfigureView(rootView);
		binder.bindView(this, rootView);
		hideActionBar();
		productsAdapter.setActivity(getActivity());
		productsAdapter.setPageControl(pageControl);
		mListView.setAdapter(productsAdapter);
		mListView.setOnItemClickListener(productItemClickListener);
		SwipeRefreshLayout layout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_layout);
		refreshLayoutControl.setSwipeRefreshLayout(layout);
		refreshLayoutControl.setOnRefreshListener(refreshListener);
		// This runs after setOnRefreshListener, so the first delayed refresh already has a
		// listener that calls loadPage(1).
		refreshLayoutControl.triggerRefreshDelayed();
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Limiting the swipe to a list scrolled to the top means a downward drag in the
                // middle of the list scrolls the list instead of reloading page 1.
                if (firstVisibleItem == 0) {
                    refreshLayoutControl.getSwipeRefreshLayout().setEnabled(true);
                } else {
                    refreshLayoutControl.getSwipeRefreshLayout().setEnabled(false);
                }
            }
        });
	}

	private void loadPage(int page) {
		String url = ContextProvider.getBaseURL() + "/cargo/lists";
		HttpRequest<ListResult<JSONModel>> req = new HttpRequest<ListResult<JSONModel>>(
				url, productsListener);
		req.addParam("page", String.valueOf(page));
		// Each request asks for 8 rows per page with searchtype fixed at 1, and only the page
		// number changes.
		req.addParam("pagenum", "8");
		req.addParam("searchtype", "1");
		req.setAttachment(page);
		req.setParser(new JSONListParser());
		// A transport error only clears the spinner, and no message is shown to the user.
		req.setErrorListener(new HttpRequest.ErrorListener() {
			@Override
			public void onError(HttpRequest<?> request, HttpError e) {
                refreshLayoutControl.getSwipeRefreshLayout().setRefreshing(false);
			}
		});
		VolleyDispatcher.getInstance().dispatch(req);
	}
}
