/*
 * Shows either one cargo listing or the driver's current order, and lets the driver move that
 * order through its stages. onConfigureView reads the host activity's intent extras and requests a
 * refresh; the refresh listener calls loadData, and dataListener stores the returned JSON in the
 * model field, binds it into the annotated views and picks which stage panel to show. Push
 * OrderUpdate events start the same refresh while the fragment is resumed. Order-action buttons go
 * through callActionUrl; its listeners, dataListener and the confirm-unload button share the
 * actionButton, isOver and historyID fields, and a successful action ends in another refresh.
 */
package com.jalletra.driver.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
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
import com.chonwhite.ui.ActionBar;
import com.chonwhite.ui.ActionBarController;
import com.chonwhite.ui.ActionSheet;
import com.chonwhite.ui.BaseFragment;
import com.chonwhite.ui.Binding;
import com.chonwhite.ui.FragmentContainerActivity;
import com.chonwhite.ui.Layout;
import com.chonwhite.ui.OnClick;
import com.chonwhite.ui.Statistics;
import com.chonwhite.widget.SwipeRefreshLayoutControl;
import com.jalletra.common.fragment.ContactsListFragment;
import com.jalletra.common.manager.PushEvent;
import com.jalletra.common.manager.PushManager;
import com.jalletra.common.region.RegionManager;
import com.jalletra.common.region.RegionModel;
import com.jalletra.common.ui.DefaultActionBarController;
import com.jalletra.common.ui.ErrorHandler;
import com.jalletra.common.user.UserManager;
import com.jalletra.common.util.ToastUtil;
import com.jalletra.driver.R;
import com.jalletra.driver.dialog.AcceptDialog;
import com.jalletra.driver.dialog.CallDriverDialog;

@Layout(id = R.layout.fragment_product_detail)
@ActionBar(title = "货单详情")
@Statistics(page = "货单详情")
public class ProductDetailFragment extends BaseFragment {

	/**
	 * Intent extra names. loadData sends id when it is non-null and falls back to cid otherwise,
	 * and it sends either one only when the screen is not in current-order mode.
	 */
	public static final String KEY_ID = "id";
	public static final String KEY_CID = "cid";

	/**
	 * When this extra is true, loadData asks /order/current with no parameters and
	 * didSetContentView changes the action bar title.
	 */
	public static final String KEY_CURRENT_ORDER = "isCurrentOrder";

	@Binding(id = R.id.action_container)
	private View actionContainer;
	@Binding(id = R.id.start_avatar_image_view)
	private ImageView startAvatarImageView;
	@Binding(id = R.id.end_avatar_image_view)
	private ImageView endAvatarImageView;
	@Binding(id = R.id.cargo_container)
	private View cargoContainer;
	@Binding(id = R.id.accept_container)
	private View acceptViewContainer;
	@Binding(id = R.id.accepted_container)
	private View acceptedContainer;
	@Binding(id = R.id.confirm_weight_container)
	private View confirmWeightContainer;
	@Binding(id = R.id.waiting_for_response_container)
	private View waitingForResponseContainer;
	@Binding(id = R.id.bottom_panel)
	private View bottomPanel;
	@Binding(id = R.id.cargo_arrived_container)
	private View cargoArrivedContainer;
	@Binding(id = R.id.finished_container)
	private View finishedContainer;
	@Binding(format = "货运号:{{cargo.cid}}", id = R.id.product_id_text_view)
	private TextView productIdTextView;
	@Binding(format = "{{cargo.type_name}}", id = R.id.product_name_text_view)
	private TextView productNameTextView;
	@Binding(format = "{{order.status_name}}", id = R.id.status_text_view)
	private TextView statusTextView;
	@Binding(format = "{{cargo.send_name}} -- {{cargo.take_name}}", id = R.id.location_text_view)
	private TextView locationTextView;
	@Binding(format = "{{order.can_weight}}", id = R.id.weight_text_view)
	private TextView weightTextView;
	@Binding(format = "{{cargo.vehicle_surplus}}车", id = R.id.vehicle_left_text_view)
	private TextView vehicleLeftTextView;
	@Binding(format = "{{cargo.transport_price}}元/吨", id = R.id.transport_price_text_view)
	private TextView transportPriceTextView;
	@Binding(format = "{{cargo.load_price|money}}元/吨", id = R.id.load_price_text_view)
	private TextView loadPriceTextView;
	@Binding(format = "{{cargo.unload_price|money}}元", id = R.id.unload_price_text_view)
	private TextView unloadPriceTextView;
	@Binding(format = "{{cargo.consult_price | money}}元", id = R.id.consult_price_text_view)
	private TextView consultPriceTextView;
	/**
	 * _end_time is not a field of the response: dataListener copies cargo.end_time into
	 * cargo._end_time just before binding.
	 */
	@Binding(format = "有效期:{{cargo.start_time}} - {{cargo._end_time}}", id = R.id.expire_date_text_view)
	private TextView expireDateTextView;
	@Binding(format = "{{order.vehicle_number}}", id = R.id.vehicle_text_view)
	private TextView vehicleTextView;
	@Binding(format = "{{order.vehicle_mobile}}", id = R.id.phone_text_view)
	private TextView phoneTextView;
	@Binding(format = "{{cargo.remark}}", id = R.id.remark_text_view)
	private TextView remarkTextView;

	/**
	 * Fields with no format get no text from a {{...}} template; configureOrder only switches
	 * their visibility, and the two location views are filled in code.
	 */
	@Binding(id = R.id.vehicle_arrived_text_view)
	private TextView vehicleArrivedTextView;
	/**
	 * {{distance}} is a top-level key that dataListener writes into the model before binding, with
	 * an unknown-distance default when the coordinates do not qualify.
	 */
	@Binding(format = "本单装货{{order.load_suttle}}吨\n{{distance}}", id = R.id.in_transport_text_view)
	private TextView inTransportTextView;
	@Binding(format = "本单发货{{order.load_suttle}}吨", id = R.id.confirm_load_weight_text_view)
	private TextView confirmLoadWeightTextView;
	@Binding(format = "本单到货净重{{order.load_suttle}}吨，亏{{order.loss_weight}}吨", id = R.id.cargo_arrived_text_view)
	private TextView cargoArrivedTextView;
	@Binding(id = R.id.waiting_for_unload_text_view)
	private TextView waitingForUnloadTextView;
	@Binding(id = R.id.confirm_load_text_view)
	private View confirmLoadTextView;

	@Binding(format = "{{cargo.consignor.name}}", id = R.id.start_name_text_view)
	private TextView startNameTextView;
	@Binding(format = "{{cargo.consignee.name}}", id = R.id.end_name_text_view)
	private TextView endNameTextView;
	@Binding(id = R.id.start_location_text_view)
	private TextView startLocationTextView;
	@Binding(id = R.id.end_location_text_view)
	private TextView endLocationTextView;
	@Binding(id = R.id.empty_view)
	private View emptyView;
	@Binding(id = R.id.order_container)
	private View orderContainer;
	/**
	 * Both start from the intent extras, then every successful load overwrites them from cargo.id
	 * and cargo.cid, so sharing, accepting and later reloads use the server's values.
	 */
	private String id;
	private String cid;

	/**
	 * Set from the intent, then switched to true once AcceptDialog completes, so every later
	 * refresh loads /order/current instead of the cargo.
	 */
	private boolean isCurrentOrder;
	private SwipeRefreshLayoutControl refreshLayoutControl = new SwipeRefreshLayoutControl();

	/**
	 * Order stages in sequence. configureOrder maps each one to a single panel, and the call
	 * dialogs compare against STATUS_LOAD, so the two sides of that comparison must stay in this
	 * order.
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

	@Override
	protected ActionBarController getActionBarController() {
		return actionBarController;
	}

	@Override
	protected void onConfigureView(View rootView) {
		super.onConfigureView(rootView);
		// The content is shown at once; until the first response arrives the bound views keep
		// their layout defaults.
		showContent();

		// The extras come from the host activity's intent, not from fragment arguments.
		this.id = getActivity().getIntent().getStringExtra(KEY_ID);
		this.cid = getActivity().getIntent().getStringExtra(KEY_CID);

		isCurrentOrder = getActivity().getIntent().getBooleanExtra(KEY_CURRENT_ORDER, false);

		// This button is wired by hand to the same listener that @OnClick attaches to
		// cancel_button, so both buttons post to /order/closeorder.
		rootView.findViewById(R.id.cancel_accepted_button).setOnClickListener(cancelButtonListener);

		SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_layout);
		this.refreshLayoutControl.setSwipeRefreshLayout(refreshLayout);
		refreshLayoutControl.setOnRefreshListener(onRefreshListener);
		// The refresh control holds onRefreshListener, whose onRefresh calls loadData; this
		// requests the first load through that control.
		refreshLayoutControl.triggerRefreshDelayed();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The handler is registered only while the fragment is resumed and is removed in onPause,
		// so a push that arrives while paused starts no refresh. The same field instance must
		// reach both calls for the removal to match.
		PushManager.getInstance().registerMsgHandler(msgHandler);
	}

	@Override
	public void onPause() {
		super.onPause();

		PushManager.getInstance().unregisterMsgHandler(msgHandler);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	private PushManager.MsgHandler msgHandler = new PushManager.MsgHandler() {
		@Override
		public boolean handleMsg(PushEvent event, JSONModel json) {
			Log.e("xx", "handle:" + event + json);
			Log.e("xx", "pd_id:"+id+"cid:"+cid);
			// Only OrderUpdate is consumed, by returning true after a refresh; the handler returns
			// false for every other event.
			if (event == PushEvent.OrderUpdate) {
				refreshLayoutControl.triggerRefresh();
				return true;
			}
			return false;
		}
	};

	@Override
	public void didSetContentView(Activity activity) {
		super.didSetContentView(activity);

		// The title changes only in current-order mode. The flag is read from the activity passed
		// in here, not from the isCurrentOrder field.
		boolean isCurrent = activity.getIntent().getBooleanExtra(KEY_CURRENT_ORDER, false);
		if (isCurrent) {
			actionBarController.setTitle("当前订单");
		}
	}

	private SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh() {
			loadData();
		}
	};

	private void loadData() {
		String url;

		if (isCurrentOrder) {
			url = ContextProvider.getBaseURL() + "/order/current";
		} else {
			url = ContextProvider.getBaseURL() + "/cargo/show";
		}

		HttpRequest<ModelResult<JSONModel>> req = new HttpRequest<>(url, dataListener);
		// A current-order request carries no parameters. A cargo request carries id when it is
		// set, otherwise cid, which may itself be null when neither extra was given.
		if (!isCurrentOrder) {
			if (id != null) {
				req.addParam("id", id);
			} else {
				req.addParam("cid", cid);
			}
		}
		req.setParser(new JSONModelParser());
		req.setErrorListener(new HttpRequest.ErrorListener() {
			@Override
			public void onError(HttpRequest<?> request, HttpError error) {
				// A transport error only stops the spinner and shows the message, so the views
				// keep whatever the last successful load bound.
				refreshLayoutControl.getSwipeRefreshLayout().setRefreshing(false);
				ToastUtil.showLong(error.getErrorMsg());
			}
		});
		VolleyDispatcher.getInstance().dispatch(req);
	}

	/**
	 * dataListener fills driverMobile and driverMobileBar from cargo.contact_url.usually and
	 * .backup, and the three call buttons pass both to their dialogs. callActionUrl writes
	 * historyID, and the confirm-unload button sets isOver.
	 */
	String driverMobile;
	String driverMobileBar;
	private JSONModel model;
	String historyID;
	boolean isOver;
	private HttpRequest.ResultListener<ModelResult<JSONModel>> dataListener = new HttpRequest.ResultListener<ModelResult<JSONModel>>() {
		@Override
		public void onResult(HttpRequest<ModelResult<JSONModel>> request, ModelResult<JSONModel> result) {
			// This runs on every server reply, success or not, because a successful order action
			// ends in a refresh that lands here. actionButton stays null until the first action is
			// sent, hence the check.
			refreshLayoutControl.getSwipeRefreshLayout().setRefreshing(false);
			if (actionButton!=null){
				actionButton.setEnabled(true);
			}
			if (result.isSuccess()) {
				JSONModel model = result.getModel();
				// The click handlers read order URLs, ids and status from this field, so it must
				// hold the newest response before they run.
				ProductDetailFragment.this.model = model;
				emptyView.setVisibility(View.GONE);
				// isOver is set only by the confirm-unload button and cleared when its request
				// fails. The first successful load after that click replaces this screen with the
				// history detail for historyID and finishes the activity.
				if (isOver){
					// the order was just finished: show its history detail instead
					Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
					// historyID was set by callActionUrl from order.id, so for order id 42 the URL
					// ends in /order/historydetail?id=42.
					intent.putExtra("key.FragmentClass", HistoryOrderDetailFragment.class);
					intent.putExtra("key.history.detail.url", ContextProvider.getBaseURL() + "/order/historydetail?id=" + historyID);
					getActivity().startActivity(intent);
					getActivity().finish();
					isOver=false;
					return;
				}
				// A success with no model means there is nothing to show, such as having no
				// current order: the refresh layout and bottom panel are hidden and the empty view
				// is shown.
				if (model == null) {
					refreshLayoutControl.getSwipeRefreshLayout().setVisibility(View.GONE);
					bottomPanel.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				} else {
					refreshLayoutControl.getSwipeRefreshLayout().setVisibility(View.VISIBLE);

					emptyView.setVisibility(View.GONE);
					// For example, cargo.id 15 and cargo.cid 9001 become the strings "15" and
					// "9001".
					id = "" + model.getKeyPath("cargo.id", Integer.class);
					cid = "" + model.getKeyPath("cargo.cid", Long.class);
					cargoContainer.setVisibility(View.VISIBLE);
					bottomPanel.setVisibility(View.VISIBLE);

					// The county id is preferred and 0 means it is absent. With send_county_id 0
					// and send_city_id 120, the start region is looked up with 120; the end region
					// follows the same rule.
					int startCityId = model.getKeyPath("cargo.send_county_id", Integer.class);
					if (startCityId == 0) {
						startCityId = model.getKeyPath("cargo.send_city_id", Integer.class);
					}

					int endCityId = model.getKeyPath("cargo.take_county_id", Integer.class);
					if (endCityId == 0) {
						endCityId = model.getKeyPath("cargo.take_city_id", Integer.class);
					}
					RegionModel startCity = RegionManager.getInstance().getRegionById(startCityId);
					RegionModel endCity = RegionManager.getInstance().getRegionById(endCityId);

					model.getModel("cargo").set("_end_time", model.getKeyPath("cargo.end_time", String.class));
					// The default text stays unless all four coordinates parse and every one
					// exceeds 1. A missing or non-numeric value makes Double.parseDouble throw,
					// and the catch keeps the default. A lat of "0" parses but fails the check,
					// which also keeps it.
					String distance="距离收货地距离:未知";
					try {
						double lat1 = Double.parseDouble(ProductDetailFragment.this.model.getKeyPath("location.lat", String.class));
						double lng1 = Double.parseDouble(ProductDetailFragment.this.model.getKeyPath("location.lng", String.class));
						double lat2 = Double.parseDouble(ProductDetailFragment.this.model.getKeyPath("cargo.take_lat", String.class));
						double lng2 = Double.parseDouble(ProductDetailFragment.this.model.getKeyPath("cargo.take_lng", String.class));
						if (lat1 > 1&&lng1>1&&lat2>1&&lng2>1) {
							distance=LocationManager.distance(lat1, lng1, lat2, lng2);
							distance = "距离收货地大概:" + distance + "公里";
						}
					} catch (Exception e){
						e.printStackTrace();
					}
					// This must come before bindData so that {{distance}} in inTransportTextView
					// resolves.
					ProductDetailFragment.this.model.set("distance",distance);
					getBinder().bindData(model);

					// Each location reads as the region's merger name, two spaces, then the street
					// address. The span starts where the region name ends, so only the spaces and
					// the address get the color (6, 102, 197).
					int markColor = Color.rgb(6, 102, 197);
					SpannableStringBuilder builder = new SpannableStringBuilder(startCity.getMergerName());
					int start = builder.length();
					builder.append("  ");
					builder.append(model.getKeyPath("cargo.send_address", String.class));
					ForegroundColorSpan colorSpan = new ForegroundColorSpan(markColor);
					builder.setSpan(colorSpan, start, builder.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
					startLocationTextView.setText(builder);

					builder = new SpannableStringBuilder(endCity.getMergerName());
					start = builder.length();
					builder.append("  ");
					builder.append(model.getKeyPath("cargo.take_address", String.class));
					colorSpan = new ForegroundColorSpan(markColor);
					builder.setSpan(colorSpan, start, builder.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
					endLocationTextView.setText(builder);

					String avatarURL = model.getKeyPath("cargo.consignor.avatar", String.class);
					// default_avatar is passed for both drawable arguments; the end avatar view is
					// not loaded here.
					ImageLoader.load(avatarURL, startAvatarImageView, R.drawable.default_avatar, R.drawable.default_avatar);

					// With no order object only the accept panel shows. With an order,
					// configureOrder picks the stage panel and the status view gets a fixed icon
					// and background whatever the stage.
					JSONModel orderModel = model.getModel("order");
					if (orderModel == null) {
						acceptViewContainer.setVisibility(View.VISIBLE);
						orderContainer.setVisibility(View.GONE);
					} else {
						acceptViewContainer.setVisibility(View.GONE);
						orderContainer.setVisibility(View.VISIBLE);
						actionContainer.setVisibility(View.VISIBLE);
						configureOrder(orderModel);

						statusTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_order_pending, 0, 0, 0);
						statusTextView.setBackgroundResource(R.drawable.rectangle_green);
					}

					// This runs after bindData, so the placeholder text replaces the empty remark
					// the binder wrote.
					if (TextUtils.isEmpty(model.getKeyPath("cargo.remark", String.class))) {
					    remarkTextView.setText("电话沟通请说明消息来自大运来！");
                    }

					driverMobile = ProductDetailFragment.this.model.getKeyPath("cargo.contact_url.usually", String.class);
					driverMobileBar = ProductDetailFragment.this.model.getKeyPath("cargo.contact_url.backup",String.class);
				}

			} else {
				// A refused load is handed to ErrorHandler, with SplashFragment set on it, before
				// its description is shown.
				ErrorHandler errorHandler = new ErrorHandler();
				errorHandler.setSplashFragment(SplashFragment.class);
				errorHandler.handleError(new BaseFragment(), result);
				ToastUtil.showLong(result.getDesc());
			}
		}
	};

	/**
	 * The dialog's prompt depends on the model's top-level "status": 4 or less gives the first
	 * prompt, anything higher the second. With no model, no prompt is set.
	 */
	@OnClick(id = R.id.phone_button)
	private View.OnClickListener phoneButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ActionSheet actionSheet = new ActionSheet();
			CallDriverDialog dialog = new CallDriverDialog();
			actionSheet.setViewController(dialog);
			dialog.setActionSheet(actionSheet);
			dialog.setDriverMobile(driverMobile,driverMobileBar);
			if (model != null) {
				if (model.getInt("status") <= STATUS_LOAD) {
					dialog.setText("拨打发货人电话");
				} else {
					dialog.setText("拨打收货人电话");
				}
			}
			// This dialog uses the child fragment manager; the consult button shows the same
			// dialog through the activity's manager.
			actionSheet.show(getSupportChildFragmentManager(), "");
		}
	};
	@OnClick(id = R.id.share_button)
	private View.OnClickListener shareButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// id holds the server's cargo id once a load has succeeded, otherwise the value from
			// the intent.
			Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
			intent.putExtra("key.FragmentClass", ContactsListFragment.class);
			intent.putExtra("key.share.id", id);
			intent.putExtra("key.is.share", true);
			intent.putExtra("key.manager.driver", 2);
			getActivity().startActivity(intent);
		}
	};
	@OnClick(id = R.id.accept_button)
	private View.OnClickListener acceptButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Two checks in sequence: the user's status must equal 4, then vehicle.status must
			// equal 4. Failing either opens ValidationFragment, with key.car.vehiceles set for the
			// vehicle case, and shows a toast, so the accept dialog never opens.
			if (UserManager.getInstance().getCurrentUser().getJsonModel().getInt("status") != 4) {
				Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
				intent.putExtra("key.FragmentClass", ValidationFragment.class);
				getActivity().startActivity(intent);
				ToastUtil.showShort("您还没有完成实名认证");
				return;
			}
			if (UserManager.getInstance().getCurrentUser().getJsonModel().getKeyPath("vehicle.status", Integer.class) != 4) {
				Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
				intent.putExtra("key.FragmentClass", ValidationFragment.class);
				intent.putExtra("key.car.vehiceles", true);
				getActivity().startActivity(intent);
				ToastUtil.showShort("您还没有完成车辆认证");
				return;
			}
			final AcceptDialog dialog = new AcceptDialog();
			dialog.setCargoId(id);
			dialog.setOnCompleteListener(new AcceptDialog.OnCompleteListener() {
				@Override
				public void onComplete(String orderId) {
					// After a completed accept the screen switches to current-order mode, so the
					// delayed refresh loads /order/current and shows the new order's stage.
					isCurrentOrder = true;
					refreshLayoutControl.triggerRefreshDelayed();
					dialog.dismissAllowingStateLoss();
				}
			});
			dialog.show(getSupportChildFragmentManager(), "");
		}
	};
	/**
	 * The last view passed to callActionUrl. The action listeners and dataListener enable it
	 * again.
	 */
	private View actionButton;
	@OnClick(id = R.id.report_button)
	private View.OnClickListener reportButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
			intent.putExtra("key.FragmentClass", ReportFragment.class);
			// The cargo id is added only when a model has loaded; otherwise ReportFragment starts
			// without it.
			if (model != null) intent.putExtra(ReportFragment.KEY_CARGO_ID, (int) model.getKeyPath("cargo.id", Integer.class));
			startActivity(intent);
		}
	};
    /**
     * This result listener serves every action sent through callActionUrl. On
     * success it reloads the screen, and dataListener then enables the button again. On failure it
     * enables the button here.
     */
    private HttpRequest.ResultListener<ModelResult<Void>> actionResultListener = new HttpRequest.ResultListener<ModelResult<Void>>() {
        @Override
        public void onResult(HttpRequest<ModelResult<Void>> request, ModelResult<Void> result) {
            if (result.isSuccess()) {
                refreshLayoutControl.triggerRefreshDelayed();
            } else {
				actionButton.setEnabled(true);
				// A refused action finished no order: the next load is not redirected.
				isOver = false;
                ErrorHandler errorHandler = new ErrorHandler();
                errorHandler.setSplashFragment(SplashFragment.class);
                errorHandler.handleError(new BaseFragment(), result);
                ToastUtil.showShort(result.getDesc());
            }
        }
    };

	@OnClick(id = R.id.cancel_button)
	private View.OnClickListener cancelButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            // The close URL is fixed here, while the confirm-load and load-error URLs come from
            // the order object in the model.
            String url = ContextProvider.getBaseURL() + "/order/closeorder";
            callActionUrl(url, v);
		}
	};

	@OnClick(id = R.id.confirm_load_weight_button)
	private View.OnClickListener confirmLoadWeightButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            // The URL comes from the server in order.confirmload_url, so its target can differ
            // between orders.
            String url = model.getKeyPath("order.confirmload_url", String.class);
			callActionUrl(url, v);
		}
	};

	@OnClick(id = R.id.disconfirm_load_weight_button)
	View.OnClickListener disConfirmLoadWeightButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String url = model.getKeyPath("order.loaderror_url", String.class);
            callActionUrl(url, v);
		}
	};

	@OnClick(id = R.id.confirm_unload_weight_button)
	private View.OnClickListener confirmUnloadWeightButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            String url = ContextProvider.getBaseURL() + "/order/confirmunload";
            callActionUrl(url, v);
			// isOver is set after the request is dispatched. The click and the reply both run on
			// the main thread, so the reply cannot be handled before this line runs.
			isOver=true;
		}
	};

	@OnClick(id = R.id.go_marker)
	private View.OnClickListener goMarkerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens the market screen and finishes this activity, so back does not return here.
			Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
			intent.putExtra("key.FragmentClass", MarketFragment.class);
			getActivity().startActivity(intent);
			getActivity().finish();
		}
	};
	@OnClick(id = R.id.call_mobile)
	private View.OnClickListener callMobileClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// ACTION_DIAL only opens the dialer with the service number from
			// R.string.call_service; it places no call.
			Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(getActivity().getString(R.string.call_service)));
			dialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getActivity().startActivity(dialIntent);
		}
	};
	@OnClick(id = R.id.disconfirm_unload_weight_button)
	private View.OnClickListener disConfirmUnloadWeightButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String url = model.getKeyPath("order.unloaderror_url", String.class);
			callActionUrl(url, v);
		}
	};
	/**
	 * Network-level failure of an order action: the message is shown, the button is enabled again,
	 * and isOver is cleared so the next load is not redirected to the history screen.
	 */
	private HttpRequest.ErrorListener errorListener = new HttpRequest.ErrorListener() {
        @Override
        public void onError(HttpRequest<?> request, HttpError error) {
            ToastUtil.showLong(error.getErrorMsg());
			actionButton.setEnabled(true);
			isOver = false;
        }
    };

	/**
	 * The same dialog and prompt rule as the phone button, shown through the child fragment
	 * manager.
	 */
	@OnClick(id = R.id.call_cargo_mobile)
	private View.OnClickListener callCargoMobileClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ActionSheet actionSheet = new ActionSheet();
			CallDriverDialog dialog = new CallDriverDialog();
			actionSheet.setViewController(dialog);
			dialog.setActionSheet(actionSheet);
			dialog.setDriverMobile(driverMobile,driverMobileBar);
			if (model != null) {
				if (model.getInt("status") <= STATUS_LOAD) {
					dialog.setText("拨打发货人电话");
				} else {
					dialog.setText("拨打收货人电话");
				}
			}
			actionSheet.show(getSupportChildFragmentManager(), "");
		}
	};
	@OnClick(id = R.id.consult_button)
	private View.OnClickListener consultCallClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ActionSheet actionSheet = new ActionSheet();
			CallDriverDialog dialog = new CallDriverDialog();
			actionSheet.setViewController(dialog);
			dialog.setActionSheet(actionSheet);
			dialog.setDriverMobile(driverMobile,driverMobileBar);
			if (model != null) {
				if (model.getInt("status") <= STATUS_LOAD) {
					dialog.setText("拨打发货人电话");
				} else {
					dialog.setText("拨打收货人电话");
				}
			}
            actionSheet.show(getActivity().getSupportFragmentManager(), "");
		}
	};


	/**
	 * All eight stage views are hidden first, then at most one is shown. Status 5, for example,
	 * shows only inTransportTextView with the load weight and distance. STATUS_CLOSE and unknown
	 * values leave every stage view hidden.
	 */
	private void configureOrder(JSONModel orderModel) {
		int status = orderModel.getInt("status");
		this.waitingForResponseContainer.setVisibility(View.GONE);
		this.waitingForUnloadTextView.setVisibility(View.GONE);
		this.acceptedContainer.setVisibility(View.GONE);
		this.vehicleArrivedTextView.setVisibility(View.GONE);
		this.confirmWeightContainer.setVisibility(View.GONE);
		this.inTransportTextView.setVisibility(View.GONE);
		this.cargoArrivedContainer.setVisibility(View.GONE);
		this.finishedContainer.setVisibility(View.GONE);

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
		case STATUS_CLOSE:
			break;
		default:
			break;
		}
	}

    /**
     * Posts the order id to an order-action URL. The model must already hold an "order" object.
     * The clicked view is disabled at once, and actionResultListener or errorListener enables it again,
     * so a second tap cannot send a duplicate request while one is in flight.
     */
    private void callActionUrl(String url, View v) {
		actionButton = v;
        HttpRequest<ModelResult<Void>> request = new HttpRequest<>(url, actionResultListener);
        request.setMethod(Request.Method.POST);
        request.setParser(new ModelParser<>(Void.class));
        request.addParam("id", "" + model.getModel("order").getInt("id"));
        request.setErrorListener(errorListener);
		// historyID is recorded for every action, but only the redirect that follows a
		// confirm-unload reads it.
		historyID = "" + model.getModel("order").getInt("id");
        VolleyDispatcher.getInstance().dispatch(request);
		v.setEnabled(false);
    }

	/**
	 * getActionBarController returns this instance, and didSetContentView changes its title in
	 * current-order mode.
	 */
	private DefaultActionBarController actionBarController = new DefaultActionBarController();
}
