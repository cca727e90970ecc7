/*
 * Shows the personal-center menu as a list whose adapter also receives the user's info from the
 * "/myinfo" endpoint. Both the delayed first refresh and each pull call getInfo. getInfo sends the
 * request, and infoListener either passes the returned model to the adapter or runs the error
 * path. A tap on a row opens a fixed fragment in FragmentContainerActivity, chosen by the row's
 * position.
 */
package com.jalletra.driver.fragment;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.chonwhite.core.ContextProvider;
import com.chonwhite.http.HttpRequest;
import com.chonwhite.http.parser.ModelResult;
import com.chonwhite.http.volley.VolleyDispatcher;
import com.chonwhite.json.JSONModel;
import com.chonwhite.json.JSONModelParser;
import com.chonwhite.ui.ActionBar;
import com.chonwhite.ui.ActionBarController;
import com.chonwhite.ui.BaseFragment;
import com.chonwhite.ui.FragmentContainerActivity;
import com.chonwhite.ui.Layout;
import com.chonwhite.ui.Statistics;
import com.chonwhite.widget.SwipeRefreshLayoutControl;
import com.jalletra.common.fragment.ContactsListFragment;
import com.jalletra.common.fragment.SettingFragment;
import com.jalletra.common.ui.CommonErrorHandler;
import com.jalletra.common.ui.DefaultActionBarController;
import com.jalletra.common.ui.ErrorHandler;
import com.jalletra.common.util.ToastUtil;
import com.jalletra.driver.R;
import com.jalletra.driver.adapter.PersonalCenterAdapter;

@ActionBar(title = "个人中心")
@Layout(id = R.layout.fragment_frame_listview_layout)
@Statistics(page="个人中心")
public class PersonalCenterFragment extends BaseFragment
{

    /**
     * onConfigureView fills in this control, and both infoListener and getInfo read its layout, so
     * neither may run before that.
     */
    private SwipeRefreshLayoutControl refreshLayoutControl = new SwipeRefreshLayoutControl();

    private PersonalCenterAdapter mAdapter = new PersonalCenterAdapter();

    private DefaultActionBarController actionBarController = new DefaultActionBarController();

    @Override
    protected ActionBarController getActionBarController() {
        return actionBarController;
    }

    /**
     * infoListener handles parsed responses only. Transport errors go to the CommonErrorHandler
     * attached in getInfo.
     */
    private HttpRequest.ResultListener<ModelResult<JSONModel>> infoListener = new HttpRequest.ResultListener<ModelResult<JSONModel>>()
    {

        @Override
        public void onResult(HttpRequest<ModelResult<JSONModel>> request,
                             ModelResult<JSONModel> data)
        {
            // The spinner stops on every parsed response, before the outcome is checked.
            refreshLayoutControl.getSwipeRefreshLayout().setRefreshing(false);
            if (data.isSuccess())
            {
                // On success the single model from ModelResult is handed to the adapter, which is
                // the only place the user info is stored.
                mAdapter.setUserInfo(data.getModel());
            }
            else
            {
                // A failed response goes to ErrorHandler with SplashFragment as its splash target,
                // and the server's description is then shown as a long toast.
                ErrorHandler e = new ErrorHandler();
                e.setSplashFragment(SplashFragment.class);
                e.handleError(new BaseFragment(), data);
                ToastUtil.showLong(data.getDesc());
            }
        }
    };
    /**
     * A pull reloads the whole profile, because there is no paging on this screen.
     */
    private SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener()
    {
        @Override
        public void onRefresh()
        {
            getInfo();
        }
    };

    @Override
    protected void onConfigureView(View rootView) {
        super.onConfigureView(rootView);
        // The content is shown right away, so the menu rows appear before any user info arrives.
        showContent();
        ListView mListView = (ListView) rootView.findViewById(R.id.listview);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(personalCenterClickListener);
        SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_layout);
        refreshLayoutControl.setSwipeRefreshLayout(refreshLayout);
        refreshLayoutControl.setOnRefreshListener(onRefreshListener);
        // The first getInfo call comes from this delayed refresh, after the listener above is in
        // place.
        refreshLayoutControl.triggerRefreshDelayed();
    }


    private AdapterView.OnItemClickListener personalCenterClickListener=new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // The intent is built before the switch, and a case that should open nothing sets it
            // to null.
            Intent intent = new Intent(getActivity(),
                    FragmentContainerActivity.class);
            // Positions are fixed row indexes. Reordering the menu rows means updating this
            // switch. Any position not listed opens nothing.
            switch (position) {
                case 0:
                    intent.putExtra("key.FragmentClass", ValidationFragment.class);
                    break;

                case 1:
                    // Row 1 sets the intent to null, so tapping it opens nothing.
                    intent = null;
                    break;

                case 2:
                    intent.putExtra("key.FragmentClass", ContactsListFragment.class);
                    break;

                case 3:
                    intent.putExtra("key.FragmentClass", RouteListFragment.class);
                    break;

                case 4:
                    intent.putExtra("key.FragmentClass", SettingFragment.class);
                    break;

                default:
                    intent = null;
                    break;
            }
            // A null intent means the tapped row opens nothing, so startActivity is skipped.
            if (intent != null) {

                startActivity(intent);
            }
        }
    };

    private void getInfo()
    {
        String url = ContextProvider.getBaseURL() + "/myinfo";
        HttpRequest<ModelResult<JSONModel>> req = new HttpRequest<ModelResult<JSONModel>>(
                url, infoListener);
        // JSONModelParser produces a single model wrapped in ModelResult, unlike the list parsers
        // the other screens use.
        req.setParser(new JSONModelParser());
        // The error handler is given this fragment and the same swipe layout that infoListener
        // stops, so transport errors are handled separately from parsed results.
        CommonErrorHandler errorHandler = new CommonErrorHandler(this);
        errorHandler.setRefreshLayout(refreshLayoutControl.getSwipeRefreshLayout());
        req.setErrorListener(errorHandler);
        VolleyDispatcher.getInstance().dispatch(req);

    }
}
