/*
 * Home screen of the driver app: it shows a swipeable banner carousel filled from the "/banner"
 * endpoint, a badge driven by the "/notice" endpoint, and buttons that each open another screen by
 * passing the target fragment class as an intent extra. onConfigureView wires the pager and
 * indicator, starts both requests, sizes the banner once after the first layout and registers a
 * user listener that onDestroyView removes again. Notices are reloaded on every resume so the
 * badge tracks the current order. A scan result that begins with a fixed cargo-link prefix opens
 * the product detail screen for the cid that follows it.
 */
package com.jalletra.driver.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.chonwhite.core.ContextProvider;
import com.chonwhite.core.ModelStatusListener;
import com.chonwhite.http.HttpRequest;
import com.chonwhite.http.ListResult;
import com.chonwhite.http.parser.ModelResult;
import com.chonwhite.http.util.ImageLoader;
import com.chonwhite.http.volley.VolleyDispatcher;
import com.chonwhite.json.JSONListParser;
import com.chonwhite.json.JSONModel;
import com.chonwhite.json.JSONModelParser;
import com.chonwhite.ui.BaseFragment;
import com.chonwhite.ui.Binding;
import com.chonwhite.ui.FragmentContainerActivity;
import com.chonwhite.ui.Layout;
import com.chonwhite.ui.OnClick;
import com.chonwhite.ui.Statistics;
import com.chonwhite.widget.CirclePageIndicator;
import com.dtr.zxing.activity.CaptureActivity;
import com.jalletra.common.fragment.WebViewFragment;
import com.jalletra.common.ui.ContainerActivity;
import com.jalletra.common.ui.ErrorHandler;
import com.jalletra.common.user.UserEvent;
import com.jalletra.common.user.UserManager;
import com.jalletra.common.user.UserModel;
import com.jalletra.common.util.UpdateManager;
import com.jalletra.driver.R;

import java.util.List;

@Layout(id = R.layout.fragment_home)
@Statistics(page = "主页")
public class HomeFragment extends BaseFragment {

    /**
     * Intent extra flag; when the hosting activity was started with it set to true,
     * onActivityCreated opens the vehicle management screen on top of home right away.
     */
    public static final String KEY_NOT_VALIDATED = "notValidated";
    /**
     * Request code given to startActivityForResult for the scanner; onActivityResult only handles
     * results that carry this code together with RESULT_OK.
     */
    private static final int REQUEST_CODE_SCAN = 100;
    /**
     * Pager adapter for the carousel; its page count comes from bannersItems, so it shows no pages
     * until the banner request succeeds.
     */
    private BannerAdapter banner = new BannerAdapter();
    private UpdateManager updateManager = new UpdateManager();

    @Override
    public void onActivityCreated(final Activity activity) {
        super.onActivityCreated(activity);
        Intent intent = activity.getIntent();
        // A missing extra defaults to false, so a normal launch stays on home.
        if (intent.getBooleanExtra(KEY_NOT_VALIDATED, false)) {
            Intent nextIntent = new Intent(activity, ContainerActivity.class);
            nextIntent.putExtra("viewControllerClass", ManageVehiclesFragment.class);
            activity.startActivity(nextIntent);
        }
    }

    /**
     * Made visible only while the notice response reports a current order above zero.
     */
    @Binding(id = R.id.current_order_badge)
    private View currentOrderBadge;
    /**
     * Banner entries from the last successful "/banner" response, null until then; each entry is
     * read for "image" (the page picture) and "url" (the page opened on tap).
     */
    private List<JSONModel> bannersItems;

    private HttpRequest.ResultListener<ModelResult<JSONModel>> noticeListener = new HttpRequest.ResultListener<ModelResult<JSONModel>>() {

        @Override
        public void onResult(HttpRequest<ModelResult<JSONModel>> request, ModelResult<JSONModel> data) {
            if (data.isSuccess()) {
                JSONModel model = data.getModel();
                // For example current_order 2 makes the badge visible and 0 hides it; INVISIBLE
                // keeps the badge's layout space so nothing shifts.
                int currentOrder = model.getInt("current_order");
                if (currentOrder > 0) {
                    currentOrderBadge.setVisibility(View.VISIBLE);
                } else {
                    currentOrderBadge.setVisibility(View.INVISIBLE);
                }
            } else {
                // Failed responses go to the shared error handler, which is first told which
                // splash screen class to use.
                ErrorHandler e = new ErrorHandler();
                e.setSplashFragment(SplashFragment.class);
                e.handleError(new BaseFragment(), data);
            }
        }
    };

    private HttpRequest.ResultListener<ListResult<JSONModel>> bannerListener = new HttpRequest.ResultListener<ListResult<JSONModel>>() {

        @Override
        public void onResult(HttpRequest<ListResult<JSONModel>> request, ListResult<JSONModel> data) {
            if (data.isSuccess()) {
                // Replacing the list and then calling notifyDataSetChanged makes the pager ask
                // getCount again and build pages for the new entries.
                bannersItems = data.getModels();
                banner.notifyDataSetChanged();
            } else {
                ErrorHandler e = new ErrorHandler();
                e.setSplashFragment(SplashFragment.class);
                e.handleError(new BaseFragment(), data);
            }
        }
    };

    @OnClick(id = R.id.market_button)
    private View.OnClickListener marketButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
            intent.putExtra("key.FragmentClass", MarketFragment.class);
            startActivity(intent);
        }
    };
    @OnClick(id = R.id.current_order_button)
    private View.OnClickListener currentOrderButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent nextIntent = new Intent(getActivity(), ContainerActivity.class);
            nextIntent.putExtra("viewControllerClass", OrderContainerFragment.class);
            startActivity(nextIntent);
        }
    };

    @OnClick(id = R.id.manage_vehicles_button)
    private View.OnClickListener manageVehiclesButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent nextIntent = new Intent(getActivity(), FragmentContainerActivity.class);
            nextIntent.putExtra("key.FragmentClass", ValidationFragment.class);
            startActivity(nextIntent);
        }
    };
    @OnClick(id = R.id.scan_button)
    private View.OnClickListener scanButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The scanner receives nextIntent, the manual order-number entry screen, as an extra;
            // its decoded result is read back in onActivityResult.
            Intent intent = new Intent(getActivity(), CaptureActivity.class);

            Intent nextIntent = new Intent(getActivity(), FragmentContainerActivity.class);
            nextIntent.putExtra("key.FragmentClass", InputOrderNumberFragment.class);

            intent.putExtra("nextIntent", nextIntent);

            // Started from the host activity with REQUEST_CODE_SCAN, so the result is delivered to
            // that activity's onActivityResult.
            getActivity().startActivityForResult(intent, REQUEST_CODE_SCAN);

        }
    };
    @OnClick(id = R.id.mine_button)
    private View.OnClickListener mineButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
            intent.putExtra("key.FragmentClass", PersonalCenterFragment.class);
            startActivity(intent);
        }
    };

    @OnClick(id = R.id.contact_service_button)
    private View.OnClickListener contactServiceButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The call_service string resource is parsed as a URI for ACTION_DIAL, which only
            // fills in the dialer and does not place the call.
            Intent intent = new Intent(Intent.ACTION_DIAL,
                    Uri.parse(getActivity().getString(R.string.call_service)));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);

        }
    };

    @OnClick(id = R.id.history_order_button)
    private View.OnClickListener historyOrderCliclListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
            intent.putExtra("key.FragmentClass", HistoryOrderListFragment.class);
            startActivity(intent);
        }
    };

    private CirclePageIndicator.OnPageItemClickListener bannerItemClickListener = new CirclePageIndicator.OnPageItemClickListener() {

        @Override
        public void onPageItemClicked(int position) {
            // The position is the pager page index, which matches the index in bannersItems
            // because instantiateItem loads page n from entry n.
            JSONModel model = bannersItems.get(position);
            String url = model.getString("url");
            Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
            intent.putExtra("key.FragmentClass", WebViewFragment.class);
            intent.putExtra("url", url);
            getActivity().startActivity(intent);
        }
    };

    @Override
    protected void onConfigureView(View rootView) {
        super.onConfigureView(rootView);
        // Content is shown at once; the banner and badge fill in as their requests return.
        showContent();

        CirclePageIndicator pageIndicator = (CirclePageIndicator) rootView.findViewById(R.id.page_indicator);
        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
        pageIndicator.setViewPager(viewPager);
        pageIndicator.setOnPageItemClickListener(bannerItemClickListener);
        viewPager.setAdapter(banner);

        loadBanner();
        loadNotices();

        final View bannerContainer = rootView.findViewById(R.id.banner_container);

        // View widths are zero before layout, so the banner height is computed in the first
        // global-layout callback, and the listener removes itself so the sizing runs only once.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(

                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // removeOnGlobalLayoutListener exists from API 16 (JELLY_BEAN); older
                        // devices use the deprecated removeGlobalOnLayoutListener.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                        // keep the banner at a 1200x800 aspect ratio
                        int width = rootView.getWidth();
                        // The height is two thirds of the width: a 1080 px wide root gives 1080 *
                        // 800 / 1200 = 720 px.
                        int height = (int) (width * 800d / 1200d);
                        bannerContainer.setLayoutParams(new LinearLayout.LayoutParams(width, height));
                    }
                });
        // Requests fresh user info and subscribes to user events; onDestroyView unsubscribes, so
        // each created view holds one registration.
        UserManager.getInstance().getUserInfo();
        UserManager.getInstance().registerListener(userStatusListener);
        updateManager.prepare4UmengUpdate();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the badge each time the fragment resumes, for example on return from the
        // current order screen.
        loadNotices();
    }

    /**
     * Sends a request to the base URL plus "/notice", parsed as a single JSON model;
     * noticeListener handles the result.
     */
    private void loadNotices() {
        String url = ContextProvider.getBaseURL() + "/notice";
        HttpRequest<ModelResult<JSONModel>> req = new HttpRequest<ModelResult<JSONModel>>(url, noticeListener);
        req.setParser(new JSONModelParser());
        VolleyDispatcher.getInstance().dispatch(req);
    }


    /**
     * Sends a request to the base URL plus "/banner", parsed as a list of JSON models;
     * bannerListener stores it for the adapter.
     */
    private void loadBanner() {
        String url = ContextProvider.getBaseURL() + "/banner";
        HttpRequest<ListResult<JSONModel>> req = new HttpRequest<ListResult<JSONModel>>(url, bannerListener);
        req.setParser(new JSONListParser());
        VolleyDispatcher.getInstance().dispatch(req);
    }

    @Override
    public void didSetContentView(Activity activity) {
        super.didSetContentView(activity);
        // Home is shown without an action bar.
        hideActionBar();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SCAN && resultCode == Activity.RESULT_OK) {
            // The scanner returns its decoded text under "key.ResultString".
            String url = data.getStringExtra("key.ResultString");
            String prefix = "http://m.cargo-app.example/cargo?cid=";
            // Only text with this prefix is handled and anything else is ignored; the prefix
            // followed by "12345" opens product detail with cid "12345".
            if (url.startsWith(prefix)) {

                String cid = url.substring(prefix.length());

                Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
                intent.putExtra("key.FragmentClass", ProductDetailFragment.class);
                intent.putExtra("cid", cid);
                getActivity().startActivity(intent);
            }
        }
    }

    /**
     * Recycles a fixed pool of five ImageViews: page n uses view n % 5, so pages 0 and 5 share the
     * same view.
     */
    public class BannerAdapter extends PagerAdapter {

        int[] banners = {R.drawable.banner1, R.drawable.banner2, R.drawable.banner3};
        ImageView[] mImageViews = new ImageView[]{
                new ImageView(ContextProvider.getContext()),
                new ImageView(ContextProvider.getContext()),
                new ImageView(ContextProvider.getContext()),
                new ImageView(ContextProvider.getContext()),
                new ImageView(ContextProvider.getContext())};

        @Override
        public int getCount() {
            // Zero pages until the first successful banner load.
            return bannersItems == null ? 0 : bannersItems.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the ImageView itself as the page key, so an identity
            // comparison is enough.
            return view == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the pooled view found by the same index rule that instantiateItem used.
            container.removeView(mImageViews[position
                    % mImageViews.length]);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView iv = mImageViews[position % mImageViews.length];

            ViewPager vp = (ViewPager) container;
            // A View can have only one parent, so the pooled view is detached from the pager and
            // from any other parent before addView, which would otherwise throw.
            vp.removeView(iv);
            ViewGroup parent = (ViewGroup) iv.getParent();
            if (parent != null) {
                parent.removeView(iv);
            }
            vp.addView(iv, 0);
            JSONModel model = bannersItems.get(position);
            String url = model.getString("image");
            Log.e("xx", "pos:" + bannersItems.get(position));
            // Loads the entry's "image" URL into the pooled view, with the banner1 drawable given
            // for both drawable arguments.
            ImageLoader.load(url, iv, R.drawable.banner1, R.drawable.banner1);
            return iv;
        }

    }

    private ModelStatusListener<UserEvent, UserModel> userStatusListener = new ModelStatusListener<UserEvent, UserModel>() {

        @Override
        public void onModelEvent(UserEvent type, UserModel model) {
            // Only Logout is acted on; every other event falls to the default branch and is
            // ignored.
            switch (type) {
                // On logout the splash screen is opened in a cleared task and this activity
                // finished, so back does not return to a logged-in screen.
                case Logout:
                    Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
                    intent.putExtra("key.FragmentClass", SplashFragment.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);

                    getActivity().finish();
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onConfigureView, so a destroyed view's listener stops
        // receiving user events.
        UserManager.getInstance().unregisterListener(userStatusListener);
    }
}
