/*
 * Shows a paged list of orders that friends have shared, loaded from "/order/sharelist" eight rows
 * per page. Pull-to-refresh asks for page 1, and the adapter asks for later pages through
 * pageControl. Both paths run load, which tags each request with its page. shareListListener
 * clears the adapter on page 1 and shows a fixed empty message when a page returns no models.
 * Tapping a row opens OrderCurrentDetailFragment in ContainerActivity, flagged as shared and not
 * the current order.
 */
package com.jalletra.driver.fragment;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.chonwhite.core.ContextProvider;
import com.chonwhite.http.HttpRequest;
import com.chonwhite.http.ListResult;
import com.chonwhite.http.volley.VolleyDispatcher;
import com.chonwhite.json.JSONListParser;
import com.chonwhite.json.JSONModel;
import com.chonwhite.ui.Binder;
import com.chonwhite.ui.Binding;
import com.chonwhite.ui.Layout;
import com.chonwhite.ui.ModelAdapter;
import com.chonwhite.ui.OnClick;
import com.chonwhite.ui.ViewController;
import com.chonwhite.widget.SwipeRefreshLayoutControl;
import com.jalletra.common.ui.BaseViewController;
import com.jalletra.common.ui.ContainerActivity;
import com.jalletra.common.ui.ErrorHandler;
import com.jalletra.common.util.ToastUtil;
import com.jalletra.driver.R;
import com.jalletra.driver.adapter.OrderShareListAdapter;

@Layout(id = R.layout.fragment_frame_listview_empty_layout)
public class OrderShareListFragment extends ViewController
{
    private Binder binder = new Binder();
    @Binding(id = R.id.listview)
    private ListView listView;
    @Binding(id = R.id.empty_layout)
    private LinearLayout emptyLayout;
    @Binding(id = R.id.empty_title)
    private TextView emptyTitle;
    @Binding(id = R.id.empty_image)
    private ImageView emptyImage;
    @Binding(id = R.id.submit_button)
    private TextView submit_button;
    /**
     * The callbacks below dereference this control's layout, so they expect onConfigureView to
     * have set it before any response arrives.
     */
    private SwipeRefreshLayoutControl refreshLayoutControl = new SwipeRefreshLayoutControl();

    /**
     * mAdapter stays null until onConfigureView creates it, so the listeners below depend on that
     * setup having run.
     */
    private OrderShareListAdapter mAdapter;

    @OnClick(id = R.id.submit_button)
    private View.OnClickListener submitClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
        }
    };
    /**
     * A pull always requests page 1, which the result listener treats as a refresh.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener()
    {

        @Override
        public void onRefresh()
        {
            load(1);
        }
    };
    private HttpRequest.ResultListener<ListResult<JSONModel>> shareListListener = new HttpRequest.ResultListener<ListResult<JSONModel>>() {
        @Override
        public void onResult(HttpRequest<ListResult<JSONModel>> request,
                             ListResult<JSONModel> data) {
            // The spinner stops on every parsed response, whether it succeeded or failed.
            refreshLayoutControl.getSwipeRefreshLayout().setRefreshing(false);
            if (data.isSuccess()) {
                // An empty result shows the empty layout; an empty page 1 (a refresh) also clears
                // the old rows. setEmptyView makes the ListView show that layout only while the
                // adapter holds no rows.
                if (data.getModels().size() == 0)
                {
                    if (request.getAttachment(Integer.class) == 1) {
                        mAdapter.clear();
                    }
                    emptyLayout.setVisibility(View.VISIBLE);
                    // The empty state hides submit_button and fills in this screen's own title and
                    // image, since the layout is shared.
                    submit_button.setVisibility(View.GONE);
                    emptyTitle.setText("您还没有好友分享过来的订单！");
                    emptyImage.setBackgroundResource(R.drawable.ic_order_empty);
                    listView.setEmptyView(emptyLayout);
                }else {
                    if (request.getAttachment(Integer.class) == 1) {
                        // 刷新
                        mAdapter.clear();
                    }
                    mAdapter.setData(data);
                }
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
    /**
     * The adapter calls this with the next page number, and that request goes through the same
     * load path as a refresh.
     */
    private ModelAdapter.PageControl pageControl = new ModelAdapter.PageControl() {
        @Override
        public void onLoadPage(int page) {
            load(page);
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            // ContainerActivity takes the screen class under "viewControllerClass", unlike the
            // "key.FragmentClass" extra that FragmentContainerActivity uses.
            Intent intent = new Intent(getActivity(), ContainerActivity.class);
            // The detail screen shows the tapped row's cargo, read-only.
            intent.putExtra("viewControllerClass", OrderCurrentDetailFragment.class);
            intent.putExtra("isShared", true);
            // The id is turned into a String by concatenating it with "", so the detail screen has
            // to read it back as a string extra.
            intent.putExtra("id", "" + mAdapter.getItem(position).getInt("id"));
            // "isCurrentOrder" is always false from this list, which tells the detail screen the
            // order belongs to someone else.
            intent.putExtra("isCurrentOrder", false);
            getActivity().startActivity(intent);
        }
    };

    @Override
    protected void onConfigureView() {
        super.onConfigureView();
        binder.bindView(this, getView());
        // The adapter is created here rather than where the field is declared, which is why it is
        // null before this method runs.
        mAdapter = new OrderShareListAdapter();
        mAdapter.setActivity(getActivity());
        mAdapter.setPageControl(pageControl);
        listView.setAdapter(mAdapter);
        // setDividerHeight takes pixels, so the gap between rows is 24 pixels whatever the screen
        // density.
        listView.setDividerHeight(24);
        listView.setOnItemClickListener(itemClickListener);
        SwipeRefreshLayout layout = (SwipeRefreshLayout) getView().findViewById(R.id.refresh_layout);
        refreshLayoutControl.setSwipeRefreshLayout(layout);
        refreshLayoutControl.setOnRefreshListener(refreshListener);
        // This runs after the refresh listener is set, so the first delayed refresh can call
        // load(1).
        refreshLayoutControl.triggerRefreshDelayed();
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The swipe is enabled only while row 0 is visible at the top, so a downward drag
                // elsewhere in the list scrolls it instead of reloading.
                if (firstVisibleItem == 0) {
                    refreshLayoutControl.getSwipeRefreshLayout().setEnabled(true);
                } else {
                    refreshLayoutControl.getSwipeRefreshLayout().setEnabled(false);
                }
            }
        });
    }

    private void load(int page) {
        String url = ContextProvider.getBaseURL() + "/order/sharelist";
        HttpRequest<ListResult<JSONModel>> req = new HttpRequest<ListResult<JSONModel>>(url, shareListListener);
        req.addParam("page", String.valueOf(page));
        req.addParam("pagenum", "8");
        // shareListListener reads this back as an Integer to detect a page-1 refresh.
        req.setAttachment(page);
        req.setParser(new JSONListParser());
        // Only a result listener is attached to this request, and no error listener is set.
        VolleyDispatcher.getInstance().dispatch(req);
    }


}
