/*
 * Shows one cargo and, when the driver holds an order on it, that order's progress, and lets the
 * driver act on it. loadData fetches either the current order or a single cargo; dataListener
 * stores the JSON model, fills the annotated views through the Binder, builds the location and
 * distance texts, and hands the order to configureOrder, which shows the one panel that matches
 * the order status. Action buttons go through callActionUrl, whose shared listeners reload on
 * success or re-enable the button on failure. The isOver and historyID fields carry state from a
 * confirmed unload into the next load. Push OrderUpdate events, once register has been called, and
 * the accept dialog both start a fresh load.
 */
package com.jalletra.driver.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.chonwhite.core.ContextProvider;
import com.chonwhite.http.HttpError;
import com.chonwhite.http.HttpRequest;
import com.chonwhite.http.parser.ModelParser;
import com.chonwhite.http.parser.ModelResult;
import com.chonwhite.http.util.ImageLoader;
import com.chonwhite.http.volley.VolleyDispatcher;
import com.chonwhite.json.JSONModel;
import com.chonwhite.json.JSONModelParser;
import com.chonwhite.location.LocationManager;
import com.chonwhite.ui.ActionSheet;
import com.chonwhite.ui.BaseFragment;
import com.chonwhite.ui.Binder;
import com.chonwhite.ui.Binding;
import com.chonwhite.ui.FragmentContainerActivity;
import com.chonwhite.ui.Layout;
import com.chonwhite.ui.OnClick;
import com.chonwhite.widget.SwipeRefreshLayoutControl;
import com.jalletra.common.fragment.ContactsListFragment;
import com.jalletra.common.manager.PushEvent;
import com.jalletra.common.manager.PushManager;
import com.jalletra.common.region.RegionManager;
import com.jalletra.common.region.RegionModel;
import com.jalletra.common.ui.BaseViewController;
import com.jalletra.common.ui.ErrorHandler;
import com.jalletra.common.util.ToastUtil;
import com.jalletra.driver.R;
import com.jalletra.driver.dialog.AcceptDialog;
import com.jalletra.driver.dialog.CallDriverDialog;

@Layout(id = R.layout.fragment_product_detail)
public class OrderCurrentDetailFragment extends BaseViewController {

    /**
     * Intent extra keys read in onConfigureView: the two booleans pick the endpoint and the shared
     * mode, and id or cid selects the cargo when the current-order endpoint is not used.
     */
    public static final String KEY_CURRENT_ORDER = "isCurrentOrder";
    public static final String KEY_SHARED = "isShared";
    public static final String KEY_ID = "id";
    public static final String KEY_CID = "cid";


    /**
     * Values of order.status. configureOrder switches on them, and the call dialogs compare
     * against STATUS_LOAD. STATUS_CLOSE has no case in the switch, so a closed order shows none of
     * the status panels.
     */
    private static final int STATUS_CREATE = 1;
    private static final int STATUS_CONSENT = 2;
    private static final int STATUS_VEHICLE_ARRIVE = 3;
    private static final int STATUS_LOAD = 4;
    private static final int STATUS_CONFIRM_LOAD = 5;
    private static final int STATUS_CARGO_ARRIVE = 6;
    private static final int STATUS_UNLOAD = 7;
    private static final int STATUS_FINISH = 8;
    private static final int STATUS_CLOSE = 9;

    /**
     * Chooses the endpoint in loadData: true loads the driver's current order, false loads one
     * cargo. Accepting a cargo sets it back to true, so the next load shows the new order.
     */
    private boolean isCurrentOrder = true;
    /**
     * In shared mode the action buttons are hidden, a toolbar with a back button is shown, and
     * push updates do not trigger reloads.
     */
    private boolean isShared = false;
    /**
     * Wraps the swipe layout found in onConfigureView. The listener set there runs loadData on
     * each refresh, and every load path stops the spinner through it.
     */
    private SwipeRefreshLayoutControl refreshLayoutControl = new SwipeRefreshLayoutControl();


    /**
     * A format of the form {{a.b}} is filled by binder.bindData from the loaded model, so a key
     * path here must exist in the order or cargo JSON, or in the keys dataListener adds.
     */
    @Binding(id = R.id.status_text_view, format = "{{order.status_name}}")
    private TextView statusTextView;

    @Binding(id = R.id.empty_view)
    private View emptyView;

    @Binding(id = R.id.start_name_text_view, format = "{{cargo.consignor.name}}")
    private TextView startNameTextView;

    /**
     * No format is given: dataListener sets this text itself, with the region name followed by a
     * colored street address.
     */
    @Binding(id = R.id.start_location_text_view)
    private TextView startLocationTextView;

    @Binding(format = "{{order.vehicle_mobile}}", id = R.id.phone_text_view)
    private TextView phoneTextView;

    @Binding(format = "{{order.vehicle_number}}", id = R.id.vehicle_text_view)
    private TextView vehicleTextView;

    @Binding(id = R.id.end_name_text_view, format = "{{cargo.consignee.name}}")
    private TextView endNameTextView;

    @Binding(id = R.id.end_location_text_view)
    private TextView endLocationTextView;

    // 位置
    @Binding(format = "{{cargo.send_name}} -- {{cargo.take_name}}", id = R.id.location_text_view)
    private TextView locationTextView;


    @Binding(id = R.id.product_name_text_view, format = "{{cargo.type_name}}")
    private TextView productNameTextView;
    /**
     * _end_time is not a server key. dataListener copies cargo.end_time into it on the cargo
     * submodel before binding.
     */
    @Binding(id = R.id.expire_date_text_view, format = "有效期:{{cargo.start_time}} - {{cargo._end_time}}")
    private TextView expireDateTextView;
    @Binding(id = R.id.product_id_text_view,format = "货运号:{{cargo.cid}}")
    private TextView productIdTextView;
    @Binding(id = R.id.vehicle_left_text_view, format = "{{cargo.vehicle_surplus}}车")
    private TextView vehicleLeftTextView;
    @Binding(id = R.id.weight_text_view, format = "{{order.can_weight}}")
    private TextView weightTextView;
    /**
     * The |money suffix applies a named Binder filter to the value before it is shown.
     */
    @Binding(id = R.id.load_price_text_view, format = "{{cargo.load_price|money}}元/吨")
    private TextView loadPriceTextView;

    @Binding(id = R.id.unload_price_text_view, format = "{{cargo.unload_price|money}}元")
    private TextView unloadPriceTextView;

    @Binding(id = R.id.consult_price_text_view, format = "{{cargo.consult_price | money}}元")
    private TextView consultPriceTextView;
    @Binding(id = R.id.transport_price_text_view, format = "{{cargo.transport_price}}元/吨")
    private TextView transportPriceTextView;

    @Binding(id = R.id.remark_text_view, format = "{{cargo.remark}}")
    private TextView remarkTextView;

    @Binding(id = R.id.cargo_container)
    private View cargoContainer;
    @Binding(id = R.id.bottom_panel)
    private View bottomPanel;
    @Binding(id = R.id.order_container)
    private View orderContainer;
    @Binding(id = R.id.accepted_container)
    private View acceptedContainer;
    @Binding(id = R.id.waiting_for_response_container)
    private View waitingForResponseContainer;
    @Binding(id = R.id.vehicle_arrived_text_view)
    private TextView vehicleArrivedTextView;

    @Binding(id = R.id.accept_container)
    private View acceptViewContainer;

    @Binding(id = R.id.start_avatar_image_view)
    private ImageView startAvatarImageView;
    @Binding(id = R.id.end_avatar_image_view)
    private ImageView endAvatarImageView;
    @Binding(id = R.id.cancel_accepted_button)
    private View cancelAcceptedButton;
    @Binding(id = R.id.confirm_weight_container)
    private View confirmWeightContainer;
    @Binding(format = "本单发货{{order.load_suttle}}吨", id = R.id.confirm_load_weight_text_view)
    private TextView confirmLoadWeightTextView;

    @Binding(id = R.id.confirm_load_text_view)
    private View confirmLoadTextView;

    @Binding(id = R.id.confirm_load_weight_button)
    private View confirmLoadWeightButton;

    @Binding(id = R.id.disconfirm_load_weight_button)
    private View disConfirmLoadWeightButton;

    @Binding(id = R.id.confirm_unload_weight_button)
    private View confirmUnloadWeightButton;

    @Binding(id = R.id.disconfirm_unload_weight_button)
    private View disConfirmUnloadWeightButton;

    /**
     * {{distance}} reads the top-level key that dataListener writes just before bindData, either
     * an estimate in kilometres or the unknown text.
     */
    @Binding(id = R.id.in_transport_text_view, format = "本单装货{{order.load_suttle}}吨\n{{distance}}")
    private TextView inTransportTextView;
    @Binding(id = R.id.waiting_for_unload_text_view)
    private TextView waitingForUnloadTextView;

    //交易完成
    @Binding(id = R.id.finished_container)
    private View finishedContainer;

    @Binding(format = "本单到货净重{{order.load_suttle}}吨，亏{{order.loss_weight}}吨", id = R.id.cargo_arrived_text_view)
    private TextView cargoArrivedTextView;
    @Binding(id = R.id.cargo_arrived_container)
    private View cargoArrivedContainer;

    //操作
    @Binding(id = R.id.action_container)
    private View actionContainer;
    /**
     * The view of the last action started through callActionUrl. The result and error listeners
     * re-enable it, and a successful load does too.
     */
    private View actionButton;

    /**
     * Null until a load returns a body. The call dialogs, share and report listeners check for
     * null; the action listeners read order data from it directly.
     */
    private JSONModel model;
    /**
     * bindView in onConfigureView attaches the annotated fields and must run before any bindData
     * call in dataListener.
     */
    private Binder binder = new Binder();
    /**
     * Start from the intent extras. Each successful load overwrites them with the cargo's id and
     * cid, so later actions use the loaded cargo.
     */
    private String id;
    private String cid;

    /**
     * Primary and backup contact numbers from cargo.contact_url, handed to every call dialog. They
     * stay null until a load succeeds.
     */
    String driverMobile;
    String driverMobileBar;

    /**
     * Attached only to the toolbar created in shared mode, where it closes the hosting activity.
     */
    private View.OnClickListener backButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            getActivity().finish();
        }
    };

    /**
     * Reloads on an OrderUpdate push unless the screen is in shared mode, and returns true only in
     * that case. It receives events only between register and unRegister.
     */
    private PushManager.MsgHandler msgHandler = new PushManager.MsgHandler() {
        @Override
        public boolean handleMsg(PushEvent event, JSONModel o) {
            boolean result = false;
            Log.e("xx", "handle:" + event + o);
            Log.e("xx", "id:" + id + "cid:" + cid);
            if (!isShared()) {
                if (event == PushEvent.OrderUpdate) {
                    refreshLayoutControl.triggerRefresh();
                    result = true;
                }
            }
            return result;
        }
    };


    private boolean isShared() {
        return this.isShared;
    }

    /**
     * Binding and the intent extras come first because loadData reads isCurrentOrder, id and cid
     * when the delayed refresh fires. The shared branch then hides every action control.
     */
    @Override
    protected void onConfigureView() {
        super.onConfigureView();

        binder.bindView(this, getView());

        isShared = getActivity().getIntent().getBooleanExtra(KEY_SHARED, false);
        isCurrentOrder = getActivity().getIntent().getBooleanExtra(KEY_CURRENT_ORDER, true);
        id = getActivity().getIntent().getStringExtra(KEY_ID);
        cid = getActivity().getIntent().getStringExtra(KEY_CID);
        // The cancel button inside the accepted panel gets the same listener as cancel_button, so
        // both post to closeorder.
        cancelAcceptedButton = getView().findViewById(R.id.cancel_accepted_button);
        cancelAcceptedButton.setOnClickListener(cancelButtonListener);

        SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout)getView().findViewById(R.id.refresh_layout);
        refreshLayoutControl.setSwipeRefreshLayout(refreshLayout);
        refreshLayoutControl.setOnRefreshListener(onRefreshListener);
        // The load is started through the refresh control rather than by calling loadData
        // directly, so the spinner shows while it runs.
        refreshLayoutControl.triggerRefreshDelayed();

        if (isShared()) {

            Toolbar toolbar = (Toolbar) setActionBarLayout(R.layout.ab_title_right);
            toolbar.setNavigationIcon(R.drawable.ab_back);
            toolbar.setNavigationOnClickListener(backButtonListener);

            setTitle("共享订单");

            actionContainer.setVisibility(View.GONE);
            cancelAcceptedButton.setVisibility(View.GONE);

            confirmLoadWeightButton.setVisibility(View.GONE);
            disConfirmLoadWeightButton.setVisibility(View.GONE);
            confirmUnloadWeightButton.setVisibility(View.GONE);
            disConfirmUnloadWeightButton.setVisibility(View.GONE);

        } else {
            hideActionBar();
        }
    }

    private void loadData() {
        String url = null;
        // The current-order endpoint takes no parameters. The cargo endpoint takes id when it is
        // known, and cid otherwise.
        if (isCurrentOrder) {
            url = ContextProvider.getBaseURL() + "/order/current";
        } else {
            url = ContextProvider.getBaseURL() + "/cargo/show";
        }

        HttpRequest<ModelResult<JSONModel>> req = new HttpRequest<>(url, dataListener);
        if (!isCurrentOrder) {
            if (id != null) {
                req.addParam("id", id);
            } else {
                req.addParam("cid", cid);
            }
        }
        req.setParser(new JSONModelParser());
        // A transport failure only stops the spinner and shows the message. The screen keeps
        // whatever it last showed.
        req.setErrorListener(new HttpRequest.ErrorListener() {
            @Override
            public void onError(HttpRequest<?> request, HttpError error) {
                refreshLayoutControl.getSwipeRefreshLayout().setRefreshing(false);
                ToastUtil.showLong(error.getErrorMsg());
            }
        });
        VolleyDispatcher.getInstance().dispatch(req);
    }

    @OnClick(id = R.id.consult_button)
    private View.OnClickListener consultCallClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ActionSheet actionSheet = new ActionSheet();

            CallDriverDialog dialog = new CallDriverDialog();
            actionSheet.setViewController(dialog);
            dialog.setActionSheet(actionSheet);
            dialog.setDriverMobile(driverMobile, driverMobileBar);
            if (model != null) {
                int status = model.getKeyPath("order.status", Integer.class);
                if (status <= STATUS_LOAD) {
                    dialog.setText("拨打发货人电话");
                } else {
                    dialog.setText("拨打收货人电话");
                }
            }
            actionSheet.show(getActivity().getSupportFragmentManager(), "");
        }
    };

    @OnClick(id = R.id.call_mobile)
    private View.OnClickListener callMobileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(getActivity().getString(R.string.call_service)));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);
        }
    };

    @OnClick(id = R.id.call_cargo_mobile)
    private View.OnClickListener callCargoMobileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ActionSheet actionSheet = new ActionSheet();

            CallDriverDialog dialog = new CallDriverDialog();
            actionSheet.setViewController(dialog);
            dialog.setActionSheet(actionSheet);
            dialog.setDriverMobile(driverMobile, driverMobileBar);
            if (model != null) {
                int status = model.getKeyPath("order.status", Integer.class);
                if (status <= STATUS_LOAD) {
                    dialog.setText("拨打发货人电话");
                } else {
                    dialog.setText("拨打收货人电话");
                }
            }
            actionSheet.show(getActivity().getSupportFragmentManager(), "");
        }
    };

    @OnClick(id = R.id.go_marker)
    private View.OnClickListener goMarkerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
            intent.putExtra("key.FragmentClass", MarketFragment.class);
            getActivity().startActivity(intent);
            getActivity().finish();
        }
    };

    @OnClick(id = R.id.phone_button)
    private View.OnClickListener phoneButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ActionSheet actionSheet = new ActionSheet();

            CallDriverDialog dialog = new CallDriverDialog();
            actionSheet.setViewController(dialog);
            dialog.setActionSheet(actionSheet);
            dialog.setDriverMobile(driverMobile, driverMobileBar);
            if (model != null) {
                int status = model.getKeyPath("order.status", Integer.class);
                if (status <= STATUS_LOAD) {
                    dialog.setText("拨打发货人电话");
                } else {
                    dialog.setText("拨打收货人电话");
                }
            }
            actionSheet.show(getActivity().getSupportFragmentManager(), "");
        }
    };

    @OnClick(id = R.id.share_button)
    private View.OnClickListener shareButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {

            if (model != null) {
                Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
                intent.putExtra("key.FragmentClass", ContactsListFragment.class);
                intent.putExtra("key.share.id", "" + model.getKeyPath("order.id", Integer.class));
                intent.putExtra("key.is.share", true);
                intent.putExtra("key.manager.driver", 2);
                getActivity().startActivity(intent);
            }
        }
    };

    /**
     * Target of every refresh started through refreshLayoutControl.
     */
    private SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            loadData();
        }
    };

    private HttpRequest.ResultListener<ModelResult<JSONModel>> dataListener = new HttpRequest.ResultListener<ModelResult<JSONModel>>() {
        @Override
        public void onResult(HttpRequest<ModelResult<JSONModel>> request, ModelResult<JSONModel> data) {

            // The spinner stops and the last action button is re-enabled before the result is
            // checked, so a failed response leaves both in a usable state.
            refreshLayoutControl.getSwipeRefreshLayout().setRefreshing(false);
            if (actionButton != null) {
                actionButton.setEnabled(true);
            }

            if (data.isSuccess()) {
                JSONModel jsonModel = data.getModel();
                model = jsonModel;
                // The confirm-unload button sets isOver before its POST, and a successful POST
                // triggers a refresh; a failed one clears it. The first successful load after that
                // opens the history detail for historyID and finishes this screen instead of
                // rendering. The flag is then cleared, so only that one load is redirected.
                if (isOver) {
                    Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
                    intent.putExtra("key.FragmentClass", HistoryOrderDetailFragment.class);
                    intent.putExtra("key.history.detail.url", ContextProvider.getBaseURL() + "/order/historydetail?id=" + historyID);
                    getActivity().startActivity(intent);
                    getActivity().finish();
                    isOver = false;
                } else {
                    // A success with no body means there is nothing to show: the list and bottom
                    // panel are hidden and the empty view takes their place.
                    if (jsonModel == null) {
                        refreshLayoutControl.getSwipeRefreshLayout().setVisibility(View.GONE);
                        bottomPanel.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);

                    } else {
                        refreshLayoutControl.getSwipeRefreshLayout().setVisibility(View.VISIBLE);

                        emptyView.setVisibility(View.GONE);

                        // Concatenating with an empty string turns the boxed values into text, for
                        // example 57 becomes "57". These ids replace the intent extras for accept
                        // and later loads.
                        id = model.getKeyPath("cargo.id", Integer.class) + "";
                        cid = model.getKeyPath("cargo.cid", Long.class) + "";

                        cargoContainer.setVisibility(View.VISIBLE);
                        bottomPanel.setVisibility(View.VISIBLE);

                        // A county id of 0 falls back to the city id, so a cargo with
                        // send_county_id 0 and send_city_id 12 looks up region 12.
                        int startCountyId = jsonModel.getKeyPath("cargo.send_county_id", Integer.class);
                        if (startCountyId == 0) {
                            startCountyId = jsonModel.getKeyPath("cargo.send_city_id", Integer.class);
                        }

                        int endCountyId = jsonModel.getKeyPath("cargo.take_county_id", Integer.class);
                        if (endCountyId == 0) {
                            endCountyId = jsonModel.getKeyPath("cargo.take_city_id", Integer.class);
                        }

                        RegionModel startRegionModel = RegionManager.getInstance().getRegionById(startCountyId);

                        RegionModel endRegionModel = RegionManager.getInstance().getRegionById(endCountyId);

                        // The copy is written onto the cargo submodel because the expiry format
                        // reads cargo._end_time.
                        JSONModel jsonCargo = jsonModel.getModel("cargo");
                        jsonCargo.set("_end_time", jsonModel.getKeyPath("cargo.end_time", String.class));

                        // Stays the unknown text when a coordinate is missing or not numeric,
                        // since the parse then throws, or when any coordinate is 1.0 or less; a
                        // latitude of "0" therefore gives unknown.
                        String distanceText = "距离收货地距离:未知";

                        try {
                            Double oLat = Double.parseDouble(model.getKeyPath("order.location.lat", String.class));
                            Double oLng = Double.parseDouble(model.getKeyPath("order.location.lng", String.class));

                            Double eLat = Double.parseDouble(model.getKeyPath("cargo.take_lat", String.class));
                            Double eLng = Double.parseDouble(model.getKeyPath("cargo.take_lng", String.class));

                            if (oLat > 1.0 && oLng > 1.0 && eLat > 1.0 && eLng > 1.0) {
                                // The order's location is measured against the cargo's unloading
                                // point, and the result is put into the estimate text.
                                String distance = LocationManager.distance(oLat, oLng, eLat, eLng);
                                distanceText = "距离收货地大概:" + distance + "公里";
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Written before bindData so the {{distance}} placeholder in the
                        // in-transport text resolves on this pass.
                        model.set("distance", distanceText);

                        binder.bindData(jsonModel);
                        int color = Color.rgb(6, 102, 197);

                        // start marks the end of the region name, so the span covers the two
                        // spaces and the street address only. With a 6-character name and a
                        // 10-character address, the blue span runs from 6 to 18.
                        SpannableStringBuilder builder = new SpannableStringBuilder(startRegionModel.getMergerName());
                        int start = builder.length();
                        builder.append("  ");
                        builder.append(jsonModel.getKeyPath("cargo.send_address", String.class));
                        builder.setSpan(new ForegroundColorSpan(color), start, builder.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        startLocationTextView.setText(builder);

                        builder = new SpannableStringBuilder(endRegionModel.getMergerName());
                        start = builder.length();
                        builder.append("  ");
                        builder.append(jsonModel.getKeyPath("cargo.take_address", String.class));
                        builder.setSpan(new ForegroundColorSpan(color), start, builder.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        endLocationTextView.setText(builder);

                        // Only the consignor avatar is loaded here; both default-avatar arguments
                        // are given for the placeholder and error images.
                        String avatar = jsonModel.getKeyPath("cargo.consignor.avatar", String.class);
                        ImageLoader.load(avatar, startAvatarImageView, R.drawable.default_avatar, R.drawable.default_avatar);

                        JSONModel jsonOrderModel = jsonModel.getModel("order");
                        // A cargo without an order shows the accept panel and hides the order
                        // panel. An order hides nothing here but shows the action row, except in
                        // shared mode, and sets the status badge style.
                        if (jsonOrderModel == null) {
                            acceptViewContainer.setVisibility(View.VISIBLE);
                            orderContainer.setVisibility(View.GONE);
                        } else {
                            if (!isShared()) {
                                actionContainer.setVisibility(View.VISIBLE);
                            }
                            configureOrder(jsonOrderModel);
                            statusTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_order_pending, 0, 0, 0);
                            statusTextView.setBackgroundResource(R.drawable.rectangle_green);
                        }

                        // Read after binding, so a call dialog opened before the first successful
                        // load gets null numbers.
                        driverMobile = model.getKeyPath("cargo.contact_url.usually", String.class);
                        driverMobileBar = model.getKeyPath("cargo.contact_url.backup", String.class);

                    }
                }

            } else {
                // Server-side failures go to ErrorHandler, which is given the splash screen class
                // to use, and the server's message is shown as a toast.
                ErrorHandler errorHandler = new ErrorHandler();
                errorHandler.setSplashFragment(SplashFragment.class);
                errorHandler.handleError(new BaseFragment(), data);
                ToastUtil.showLong(data.getDesc());
            }
        }
    };

    private void configureOrder(JSONModel jsonOrderModel) {
        // Every status panel is hidden first and then at most one is shown, so a status that
        // changes between loads never leaves an old panel visible. Status 5, for example, shows
        // only the in-transport text with the distance.
        int status = jsonOrderModel.getInt("status");


        waitingForResponseContainer.setVisibility(View.GONE);
        waitingForUnloadTextView.setVisibility(View.GONE);
        acceptedContainer.setVisibility(View.GONE);
        vehicleArrivedTextView.setVisibility(View.GONE);
        confirmWeightContainer.setVisibility(View.GONE);
        inTransportTextView.setVisibility(View.GONE);
        cargoArrivedContainer.setVisibility(View.GONE);
        finishedContainer.setVisibility(View.GONE);

        switch (status) {
            case STATUS_CREATE:
                waitingForResponseContainer.setVisibility(View.VISIBLE);
                break;
            case STATUS_CONSENT:
                acceptedContainer.setVisibility(View.VISIBLE);
                break;
            case STATUS_VEHICLE_ARRIVE:
                vehicleArrivedTextView.setVisibility(View.VISIBLE);
                break;
            case STATUS_LOAD:
                confirmWeightContainer.setVisibility(View.VISIBLE);
                break;
            case STATUS_CONFIRM_LOAD:
                inTransportTextView.setVisibility(View.VISIBLE);
                break;
            case STATUS_CARGO_ARRIVE:
                waitingForUnloadTextView.setVisibility(View.VISIBLE);
                break;
            case STATUS_UNLOAD:
                cargoArrivedContainer.setVisibility(View.VISIBLE);
                break;
            case STATUS_FINISH:
                finishedContainer.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Shared by every action POST in callActionUrl. Success reloads the order;
     * failure re-enables the pressed button and reports the error.
     */
    private HttpRequest.ResultListener<ModelResult<Void>> actionResultListener = new HttpRequest.ResultListener<ModelResult<Void>>() {
        @Override
        public void onResult(HttpRequest<ModelResult<Void>> request, ModelResult<Void> data) {
            if (data.isSuccess()) {
                // The reload goes through the refresh control. If a confirmed unload set isOver,
                // that reload is the one that opens the history detail.
                refreshLayoutControl.triggerRefreshDelayed();
            } else {
                actionButton.setEnabled(true);
                // A refused action finished no order: the next load is not redirected.
                isOver = false;

                ErrorHandler errorHandler = new ErrorHandler();
                errorHandler.setSplashFragment(SplashFragment.class);
                errorHandler.handleError(new BaseFragment(), data);
                ToastUtil.showShort(data.getDesc());
            }
        }
    };

    @OnClick(id = R.id.cancel_button)
    private View.OnClickListener cancelButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            String closeOrderUrl = ContextProvider.getBaseURL() + "/order/closeorder";
            callActionUrl(closeOrderUrl, v);
        }
    };

    //确定装货
    @OnClick(id = R.id.confirm_load_weight_button)
    private View.OnClickListener confirmLoadWeightButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // The URL comes from the order JSON, so the server decides where the confirmation
            // goes.
            String confirmLoadUrl = model.getKeyPath("order.confirmload_url", String.class);
            callActionUrl(confirmLoadUrl, v);

            // After the request is sent, a location request is made with 1000 * 15 = 15000 as its
            // argument.
            LocationManager.getInstance().requestLocation(1000 * 15);
        }
    };

    @OnClick(id = R.id.disconfirm_load_weight_button)
    View.OnClickListener disConfirmLoadWeightButtonListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            // Reporting a load problem posts to the order's loaderror_url, with the same handling
            // as the other actions.
            String confirmErrorUrl = model.getKeyPath("order.loaderror_url", String.class);
            callActionUrl(confirmErrorUrl, v);

        }
    };

    /**
     * Set only by confirm-unload. Cleared by a refused POST, a network failure, or the redirect in
     * dataListener.
     */
    boolean isOver;
    @OnClick(id = R.id.confirm_unload_weight_button)
    private View.OnClickListener confirmUnloadWeightButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            String urlPath = ContextProvider.getBaseURL() + "/order/confirmunload";
            // Set before dispatch so the flag is in place before any response can arrive.
            isOver = true;
            callActionUrl(urlPath, v);
        }
    };

    @OnClick(id = R.id.disconfirm_unload_weight_button)
    private View.OnClickListener disConfirmUnloadWeightButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reporting an unload problem posts to the order's unloaderror_url.
            String confirmErrorUrl = model.getKeyPath("order.unloaderror_url", String.class);
            callActionUrl(confirmErrorUrl, v);

        }
    };

    /**
     * The order id from the most recent action, used by dataListener to build the history-detail
     * URL.
     */
    String historyID;

    /**
     * Needs a loaded model that has an order, because the order id is read for both the request
     * parameter and historyID. Each call replaces actionButton, so only the latest pressed view is
     * re-enabled.
     */
    private void callActionUrl(String urlPath, View button) {
        actionButton = button;

        HttpRequest<ModelResult<Void>> request = new HttpRequest<>(urlPath, actionResultListener);
        request.setMethod(Request.Method.POST);
        request.setParser(new ModelParser<Void>(Void.class));
        request.addParam("id", model.getModel("order").getInt("id") + "");
        historyID = model.getModel("order").getInt("id")+"";
        request.setErrorListener(errorListener);

        VolleyDispatcher.getInstance().dispatch(request);

        // Disabled after dispatch and enabled again by whichever listener handles the result,
        // which blocks double submission while the request is pending.
        button.setEnabled(false);
    }

    /**
     * Network failures of action POSTs end here. The button is re-enabled so the action can be
     * retried, and no confirmed unload is left pending.
     */
    private HttpRequest.ErrorListener errorListener = new HttpRequest.ErrorListener() {
        @Override
        public void onError(HttpRequest<?> request, HttpError error) {
            ToastUtil.showLong(error.getErrorMsg());
            actionButton.setEnabled(true);
            isOver = false;
        }
    };

    @OnClick(id = R.id.accept_button)
    private View.OnClickListener acceptButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AcceptDialog dialog = new AcceptDialog();
            dialog.setCargoId(id);
            dialog.setOnCompleteListener(new AcceptDialog.OnCompleteListener() {
                @Override
                public void onComplete(String cargoId) {
                    isCurrentOrder = true;
                    refreshLayoutControl.triggerRefreshDelayed();
                    dialog.dismissAllowingStateLoss();
                }
            });
            dialog.show(getActivity().getSupportFragmentManager(), "");
        }
    };

    @OnClick(id = R.id.report_button)
    private View.OnClickListener reportButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
            intent.putExtra("key.FragmentClass", ReportFragment.class);
            if (model != null) intent.putExtra(ReportFragment.KEY_CARGO_ID, (int) model.getKeyPath("cargo.id", Integer.class));
            getActivity().startActivity(intent);
        }
    };

    /**
     * register and unRegister must be paired by the caller; push-driven reloads happen only while
     * registered.
     */
    public void register() {
        PushManager.getInstance().registerMsgHandler(msgHandler);
    }

    public void unRegister() {
        PushManager.getInstance().unregisterMsgHandler(msgHandler);
    }

}
