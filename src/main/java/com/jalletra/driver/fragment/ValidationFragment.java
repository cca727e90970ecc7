/*
 * Shows a two-tab verification screen where a TabLayout and a ViewPager stay in step. Tab 0 shows
 * personal info and tab 1 shows vehicle management. A boolean intent extra opens the vehicle tab
 * first, and activity results are passed on to the personal-info controller.
 */
package com.jalletra.driver.fragment;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.chonwhite.ui.ActionBar;
import com.chonwhite.ui.ActionBarController;
import com.chonwhite.ui.BaseFragment;
import com.chonwhite.ui.Layout;
import com.chonwhite.ui.Statistics;
import com.chonwhite.ui.ViewControllerAdapter;
import com.jalletra.common.ui.BaseViewController;
import com.jalletra.common.ui.DefaultActionBarController;
import com.jalletra.driver.R;

import java.util.ArrayList;

@ActionBar(title = "认证管理")
@Layout(id = R.layout.fragment_validation)
@Statistics(page = "认证管理")
public class ValidationFragment extends BaseFragment {
    /**
     * Boolean intent extra; when true the pager starts on the vehicle page at index 1.
     */
    public static final String KEY_CAR_VEHICELES = "key.car.vehiceles";

    private ViewPager viewPager;
    TabLayout tabLayout;

    /**
     * Kept in a field because onActivityResult passes results to it; the vehicle controller is
     * created anew in each onConfigureView.
     */
    private PersonalInfoFragment userValidatioiViewController = new PersonalInfoFragment();
    private DefaultActionBarController actionBarController = new DefaultActionBarController();

    boolean isCarVehicles = false;

    /**
     * Tab taps move the pager, and onPageChangeListener selects the matching tab on swipes, so
     * both stay aligned whichever one the user uses.
     */
    private TabLayout.OnTabSelectedListener onTabChangeListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            viewPager.setCurrentItem(tab.getPosition());
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            tabLayout.getTabAt(position).select();
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    @Override
    protected ActionBarController getActionBarController() {
        return actionBarController;
    }

    @Override
    public void onActivityCreated(Activity activity) {
        super.onActivityCreated(activity);
        // onConfigureView reads this flag, so it only takes effect if this runs first.
        isCarVehicles = activity.getIntent().getBooleanExtra(KEY_CAR_VEHICELES, false);
    }

    @Override
    protected void onConfigureView(View rootView) {
        super.onConfigureView(rootView);
        showContent();
        tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);
        // Tab order must match the controller order built below: index 0 is personal info and
        // index 1 is vehicles.
        tabLayout.addTab(tabLayout.newTab().setText("实名认证"));
        tabLayout.addTab(tabLayout.newTab().setText("车辆认证"));
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);

        // Removing before adding keeps a repeat onConfigureView from registering the listener
        // twice.
        viewPager.removeOnPageChangeListener(onPageChangeListener);
        viewPager.addOnPageChangeListener(onPageChangeListener);

        ViewControllerAdapter adapter = new ViewControllerAdapter();

        ArrayList<BaseViewController> controllers = new ArrayList<BaseViewController>();
        controllers.add(userValidatioiViewController);
        controllers.add(new ManageVehiclesFragment());

        for (BaseViewController vc : controllers) {
            // Each controller gets the host activity before the adapter uses it.
            vc.setActivity(getActivity());
        }

        tabLayout.setOnTabSelectedListener(onTabChangeListener);

        adapter.setViewControllers(controllers);
        viewPager.setAdapter(adapter);

        if (isCarVehicles) {
            // Index 1 is the ManageVehiclesFragment page.
            viewPager.setCurrentItem(1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the personal-info controller receives activity results; the vehicle controller gets
        // none.
        userValidatioiViewController.onActivityResult(requestCode, resultCode, data);
    }
}
