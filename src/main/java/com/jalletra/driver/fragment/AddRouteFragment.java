/*
 * Lets the driver choose a start region and a destination region, then posts them to the server as
 * a new route. Each city button opens a new ActionSheet that holds a SelectRegionViewController.
 * That controller's listener updates the button label and stores the chosen RegionModel in
 * startCity or destinationCity. submit requires both regions, turns each one into city and county
 * parameters and sends a POST through Volley. saveListener then either reports SUCC to
 * AddRouteManager and finishes the activity, or passes the result to ErrorHandler. The actionSheet
 * field remembers the most recently opened sheet so that the back key can dismiss it.
 */
package com.jalletra.driver.fragment;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.chonwhite.core.ContextProvider;
import com.chonwhite.http.HttpError;
import com.chonwhite.http.HttpRequest;
import com.chonwhite.http.parser.ModelResult;
import com.chonwhite.http.volley.VolleyDispatcher;
import com.chonwhite.json.JSONModel;
import com.chonwhite.json.JSONModelParser;
import com.chonwhite.ui.ActionBar;
import com.chonwhite.ui.ActionBarController;
import com.chonwhite.ui.ActionSheet;
import com.chonwhite.ui.BaseFragment;
import com.chonwhite.ui.Binding;
import com.chonwhite.ui.Layout;
import com.chonwhite.ui.OnClick;
import com.chonwhite.ui.Statistics;
import com.jalletra.common.fragment.SelectRegionViewController;
import com.jalletra.common.region.RegionModel;
import com.jalletra.common.ui.DefaultActionBarController;
import com.jalletra.common.ui.ErrorHandler;
import com.jalletra.common.util.ToastUtil;
import com.jalletra.driver.R;
import com.jalletra.driver.event.AddRouteEvent;
import com.jalletra.driver.manager.AddRouteManager;

@Layout(id = R.layout.fragment_add_route)
@ActionBar(title = "添加线路")
@Statistics(page = "添加线路")
public class AddRouteFragment extends BaseFragment {
    @Binding(id = R.id.start_city_button)
    private TextView startCityButton;

    /**
     * Null until a start region is picked; submit sends nothing while this or destinationCity is
     * null.
     */
    private RegionModel startCity;

    @Binding(id = R.id.destination_city_button)
    private TextView destinationCityButton;

    private RegionModel destinationCity;

    @Binding(id = R.id.submit_button)
    private View submitButton;

    /**
     * Replaced each time either city button is clicked, so handleBackKey only sees the latest
     * sheet.
     */
    private ActionSheet actionSheet;

    private DefaultActionBarController actionBarController = new DefaultActionBarController();

    @Override
    public void onActivityCreated(Activity activity) {
        super.onActivityCreated(activity);
        setContentView(R.layout.fragment_add_route);
    }

    @Override
    protected ActionBarController getActionBarController() {
        return actionBarController;
    }

    @Override
    protected void onConfigureView(View rootView) {
        super.onConfigureView(rootView);
        showContent();
    }

    /**
     * Runs when the user picks a start region. It stores the region for submit and sets the button
     * label.
     */
    private SelectRegionViewController.OnRegionSelectListener startRegionSelectListener = new SelectRegionViewController.OnRegionSelectListener() {
        @Override
        public void onRegionSelect(RegionModel region) {
            // A level-3 region with id 0 is labelled with its parent's name. submit treats the
            // same case alike and sends only the parent id as the city.
            if (region.getId() == 0 && region.getLevel() == 3) {
                startCityButton.setText(region.getParent().getName());
            } else {
                startCityButton.setText(region.getName());
            }

            startCity = region;
        }
    };

    @OnClick(id = R.id.start_city_button)
    View.OnClickListener startCityButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A fresh sheet is built on every click and sized to the fragment's content height.
            actionSheet = new ActionSheet();
            actionSheet.setHeight(getContentHeight());

            SelectRegionViewController selectRegionViewController = new SelectRegionViewController();
            selectRegionViewController.setActionSheet(actionSheet);
            // Allows the whole-region choice that the id-0, level-3 branches in the listeners and
            // in submit handle.
            selectRegionViewController.setAllowWholeRegion(true);
            selectRegionViewController.setOnRegionSelectListener(startRegionSelectListener);
            actionSheet.setViewController(selectRegionViewController);
            actionSheet.show(getActivity().getSupportFragmentManager(), "tag");
        }
    };

    /**
     * Same labelling rule as startRegionSelectListener, but it fills destinationCityButton and
     * destinationCity.
     */
    private SelectRegionViewController.OnRegionSelectListener destinationRegionSelectListener = new SelectRegionViewController.OnRegionSelectListener() {
        @Override
        public void onRegionSelect(RegionModel region) {
            if (region.getId() == 0 && region.getLevel() == 3) {
                destinationCityButton.setText(region.getParent().getName());
            } else {
                destinationCityButton.setText(region.getName());
            }

            destinationCity = region;
        }
    };

    @OnClick(id = R.id.destination_city_button)
    private View.OnClickListener destinationCityButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Same setup as the start button, except that picks go to
            // destinationRegionSelectListener.
            actionSheet = new ActionSheet();
            actionSheet.setHeight(getContentHeight());

            SelectRegionViewController selectRegionViewController = new SelectRegionViewController();
            selectRegionViewController.setActionSheet(actionSheet);
            selectRegionViewController.setAllowWholeRegion(true);
            selectRegionViewController.setOnRegionSelectListener(destinationRegionSelectListener);
            actionSheet.setViewController(selectRegionViewController);
            actionSheet.show(getActivity().getSupportFragmentManager(), "tag");
        }
    };


    @OnClick(id = R.id.submit_button)
    private View.OnClickListener submitButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            submit();
        }
    };

    /**
     * Checks start then destination, so only the first missing region is reported in a toast. Once
     * both are set, the POST is built and dispatched.
     */
    private void submit() {
        if (startCity == null) {
            ToastUtil.showLong("请选择开始城市后再试！");
        } else if (destinationCity == null) {
            ToastUtil.showLong("请选择终点后再试！");
        } else {
            String url = ContextProvider.getBaseURL() + "/route/store";
            HttpRequest<ModelResult<JSONModel>> req = new HttpRequest<ModelResult<JSONModel>>(url, saveListener);
            req.setMethod(Request.Method.POST);

            // Example: a level-3 start with id 57 and parentId 5 sends start_county_id=57 and
            // start_city_id=5. With id 0 at level 3 it sends only start_city_id=5. At any other
            // level it sends start_city_id as the region's own id.
            if (startCity.getLevel() == 3) {
                if (startCity.getId() != 0) {
                    req.addParam("start_county_id", "" + startCity.getId());
                }
                req.addParam("start_city_id", "" + startCity.getParentId());
            } else {
                req.addParam("start_city_id", "" + startCity.getId());
            }

            // Same mapping as for the start region, but it writes end_county_id and end_city_id.
            if (destinationCity.getLevel() == 3) {
                if (destinationCity.getId() != 0) {
                    req.addParam("end_county_id", "" + destinationCity.getId());
                }
                req.addParam("end_city_id", "" + destinationCity.getParentId());
            } else {
                req.addParam("end_city_id", "" + destinationCity.getId());
            }


            req.setParser(new JSONModelParser());
            // On a transport failure the error message is shown and the loading state is cleared;
            // the screen stays open so the user can retry.
            req.setErrorListener(new HttpRequest.ErrorListener() {
                @Override
                public void onError(HttpRequest<?> request, HttpError error) {
                    ToastUtil.showLong(error.getErrorMsg());
                    hideLoading();
                }
            });
            VolleyDispatcher.getInstance().dispatch(req);
            // Loading is shown after dispatch and hidden again in saveListener or the error
            // listener.
            showLoading();
        }
    }

    /**
     * Handles the server reply to the POST. Loading is hidden first on both the success and the
     * failure path.
     */
    private HttpRequest.ResultListener<ModelResult<JSONModel>> saveListener = new HttpRequest.ResultListener<ModelResult<JSONModel>>() {
        @Override
        public void onResult(HttpRequest<ModelResult<JSONModel>> request, ModelResult<JSONModel> data) {
            hideLoading();
            if (data.isSuccess()) {
                ToastUtil.showShort(data.getDesc());

                // SUCC is recorded on AddRouteManager before the activity is finished.
                AddRouteManager.getInstance().setAddRoute(AddRouteEvent.SUCC, "suc");
                getActivity().finish();

            } else {
                /**
                 * 处理常见的错误
                 */
                ErrorHandler e = new ErrorHandler();
                // Common failures go through ErrorHandler with SplashFragment set. The server's
                // description is still shown as a toast afterwards.
                e.setSplashFragment(SplashFragment.class);
                e.handleError(new BaseFragment(), data);

                ToastUtil.showShort(data.getDesc());
            }
        }
    };

    /**
     * A showing region sheet takes the back press first; otherwise the press goes to
     * BaseFragment's handling.
     */
    @Override
    public boolean handleBackKey() {
        boolean handled;
        if (actionSheet != null && actionSheet.isShowing()) {
            actionSheet.dismiss();
            handled = true;
        } else {
            handled = super.handleBackKey();
        }

        return handled;
    }
}
