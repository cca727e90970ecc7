/*
 * Hosts two order pages in a ViewPager and switches between them either by swiping or with a
 * two-button RadioGroup. The radio listener maps a checked button to a page, and the page listener
 * maps the selected page back to a button, so the two stay in step. The right button, labelled
 * "current order", selects page 0, and the left button, labelled "share order", selects page 1.
 * The current-order page is registered in onResume and unregistered in onPause. The toolbar's back
 * icon finishes the hosting activity.
 */
package com.jalletra.driver.fragment;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.chonwhite.ui.ActionBar;
import com.chonwhite.ui.ActionBarController;
import com.chonwhite.ui.Binder;
import com.chonwhite.ui.Binding;
import com.chonwhite.ui.Layout;
import com.chonwhite.ui.ViewController;
import com.chonwhite.ui.ViewControllerAdapter;
import com.jalletra.common.ui.BaseViewController;
import com.jalletra.common.ui.DefaultActionBarController;
import com.jalletra.driver.R;

import java.util.ArrayList;

@ActionBar(title = "")
@Layout(id = R.layout.fragment_order_container)
public class OrderContainerFragment extends BaseViewController {
    private Binder binder = new Binder();
    /**
     * This is the Intent extra read in onConfigureView. It defaults to true when the launching
     * Intent lacks it.
     */
    private static final String KEY_SHOW_ICON = "key.show.icon";
    private boolean isShowIcon;

    @Binding(id = R.id.radio_group)
    RadioGroup radioGroup;
    @Binding(id = R.id.left_button)
    RadioButton leftButton;
    @Binding(id = R.id.right_button)
    RadioButton rightButton;
    @Binding(id = R.id.viewpager)
    private ViewPager mViewPager;
    /**
     * This controller is kept as a field, unlike the share list controller, because onResume and
     * onPause must reach it.
     */
    OrderCurrentDetailFragment currentOrderController = new OrderCurrentDetailFragment();

    private DefaultActionBarController actionBarController = new DefaultActionBarController();

    @Override
    protected ActionBarController getActionBarController() {
        return actionBarController;
    }

    protected View.OnClickListener backButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getActivity().finish();
        }

    };
    RadioGroup.OnCheckedChangeListener radioGroupCheckListener = new RadioGroup.OnCheckedChangeListener()
    {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId)
        {
            // When a button is checked, the pager moves to its page. The onPageSelected that
            // follows calls setChecked on a button that is already checked, which does not fire
            // this listener again, so the two listeners do not loop.
            switch (checkedId)
            {
                case R.id.right_button:
                    mViewPager.setCurrentItem(0);
                    break;
                case R.id.left_button:
                    mViewPager.setCurrentItem(1);
                    break;
            }
        }
    };
    ViewPager.OnPageChangeListener viewPagerChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Only positions 0 and 1 exist, and they mirror the mapping in
            // radioGroupCheckListener. Any other position leaves the buttons unchanged.
            switch (position) {
                case 0:
                    rightButton.setChecked(true);
                    break;

                case 1:
                    leftButton.setChecked(true);
                    break;
            }

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

    };

    @Override
    protected void onConfigureView() {
        // The action bar is hidden because the layout's own ab_toolbar supplies the back
        // navigation.
        hideActionBar();
        binder.bindView(this, getView());
        Toolbar toolbar= (Toolbar) getView().findViewById(R.id.ab_toolbar);
        toolbar.setNavigationIcon(R.drawable.ab_back);
        toolbar.setNavigationOnClickListener(backButtonListener);
        // isShowIcon is read here from the activity's Intent, so it must be re-read if the
        // activity is relaunched with a different extra.
        isShowIcon = getActivity().getIntent().getBooleanExtra(
                KEY_SHOW_ICON, true);
        radioGroup.setOnCheckedChangeListener(radioGroupCheckListener);
        rightButton.setText("当前订单");
        leftButton.setText("分享订单");
        OrderShareListFragment shareListController = new OrderShareListFragment();
        shareListController.setActivity(getActivity());
        currentOrderController.setActivity(getActivity());
        // The list order fixes the page index: currentOrderController is 0 and shareListController
        // is 1.
        ArrayList<ViewController> controllers = new ArrayList<ViewController>();
        controllers.add(currentOrderController);
        controllers.add(shareListController);
        // Each page controller needs both the activity and the hosting fragment before the adapter
        // builds its views.
        for (ViewController vc : controllers) {
            vc.setActivity(getActivity());
            vc.setFragment(getFragment());
        }
        // With only two pages, a limit of 2 keeps both pages alive while swiping, so neither page
        // is rebuilt when it comes back into view.
        mViewPager.setOffscreenPageLimit(2);
        // Removing the listener before adding it keeps a repeated onConfigureView from attaching
        // viewPagerChangeListener twice.
        mViewPager.removeOnPageChangeListener(viewPagerChangeListener);
        mViewPager.addOnPageChangeListener(viewPagerChangeListener);
        ViewControllerAdapter adapter = new ViewControllerAdapter();
        adapter.setViewControllers(controllers);
        mViewPager.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentOrderController.register();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This pairs with register() in onResume, so currentOrderController is registered only
        // while this screen is resumed.
        currentOrderController.unRegister();
    }

}
