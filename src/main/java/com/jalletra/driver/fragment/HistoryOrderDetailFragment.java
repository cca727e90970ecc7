/*
 * Shows the detail of one cargo and its order for a driver, loaded from a URL passed in the
 * launching intent, and lets the driver act on that order. A pull-to-refresh control triggers
 * every load. The JSON result is stored in model, given derived fields, and bound into the
 * annotated views. One status panel and a weight-balance badge are picked from the order fields.
 * Order actions post the loaded order id and reload the detail on success, so an action button
 * only works after a successful load has filled model with an "order" node. id, model and the two
 * contact numbers are shared between the load callback and the click listeners.
 */
package com.jalletra.driver.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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
import com.jalletra.common.region.RegionManager;
import com.jalletra.common.region.RegionModel;
import com.jalletra.common.ui.DefaultActionBarController;
import com.jalletra.common.ui.ErrorHandler;
import com.jalletra.common.util.Format;
import com.jalletra.common.util.ToastUtil;
import com.jalletra.driver.R;
import com.jalletra.driver.dialog.AcceptDialog;
import com.jalletra.driver.dialog.CallDriverDialog;

@ActionBar(title = "货单详情")
@Layout(id = R.layout.fragment_product_detail)
@Statistics(page = "货单详情")
public class HistoryOrderDetailFragment extends BaseFragment{

	/**
	 * Intent extra keys read in onConfigureView from the hosting activity's intent.
	 */
	public static final String KEY_HISTORY_DETAIL_URL = "key.history.detail.url";
	public static final String KEY_CURRENT_ORDER = "isCurrentOrder";
	public static final String KEY_CID = "cid";
	public static final String KEY_ID = "id";
	/**
	 * Drives both the user's pull-to-refresh and the programmatic reloads; each of them ends in
	 * loadData through onRefreshListener.
	 */
	private SwipeRefreshLayoutControl refreshLayoutControl = new SwipeRefreshLayoutControl();
	
	private boolean isCurrentOrder;

	/**
	 * The last detail returned with a success flag. It is null until the first load returns, and
	 * it is set back to null when a successful reply has no model.
	 */
	private JSONModel model;

	/**
	 * Route label built from the sender and receiver names in the cargo node.
	 */
	@Binding(id = R.id.location_text_view, format = "{{cargo.send_name}} -- {{cargo.take_name}}")
	private TextView locationTextView;

	@Binding(id = R.id.cargo_container)
	private View cargoContainer;

	@Binding(id = R.id.action_container)
	private View actionContainer;

	@Binding(id = R.id.bottom_panel)
	private View bottomPanel;

	@Binding(id = R.id.start_location_text_view)
	private TextView startLocationTextView;

	@Binding(id = R.id.end_location_text_view)
	private TextView endLocationTextView;

	@Binding(id = R.id.start_avatar_image_view)
	private ImageView startAvatarImageView;

	@Binding(id = R.id.end_avatar_image_view)
	private ImageView endAvatarImageView;
	
	@Binding(id=R.id.start_name_text_view, format = "{{cargo.consignor.name}}")
	private TextView startNameTextView;
	
	@Binding(id=R.id.end_name_text_view, format = "{{cargo.consignee.name}}")
	private TextView endNameTextView;
	
	@Binding(id = R.id.show_status)
	private TextView showStatus;
	
	@Binding(id=R.id.status_text_view, format = "{{order.status_name}}")
	private TextView statusTextView;

	@Binding(id=R.id.product_name_text_view, format = "{{cargo.type_name}}")
	private TextView productNameTextView;
	
	@Binding(id=R.id.product_id_text_view, format = "货运号:{{cargo.cid}}")
	private TextView productIdTextView;
	
	/**
	 * Reads {{distance}}, a field the load callback adds to the model before binding.
	 */
	@Binding(id=R.id.in_transport_text_view, format = "本单装货{{order.load_suttle}}吨\n{{distance}}")
	private TextView inTransportTextView;
	
	@Binding(id = R.id.confirm_load_text_view)
	private View confirmLoadTextView;
	
	@Binding(id = R.id.confirm_load_weight_text_view, format = "本单发货{{order.load_suttle}}吨")
	private TextView confirmLoadWeightTextView;
	
	@Binding(id = R.id.waiting_for_unload_text_view)
	private TextView waitingForUnloadTextView;
	
	@Binding(id = R.id.vehicle_arrived_text_view)
	private TextView vehicleArrivedTextView;
	
	@Binding(id=R.id.cargo_arrived_text_view, format = "本单到货净重{{order.load_suttle}}吨，亏{{order.loss_weight}}吨")
	private TextView cargoArrivedTextView;
	
	@Binding(id=R.id.transport_total)
	private TextView transportTotal;

	@Binding(id=R.id.expire_date_text_view, format = "有效期:{{cargo.start_time}} - {{cargo._end_time}}")
	private TextView expireDateTextView;
	
	@Binding(id=R.id.weight_text_view, format = "{{order.can_weight}}")
	private TextView weightTextView;

	@Binding(id=R.id.load_price_text_view, format = "{{cargo.load_price|money}}元/吨")
	private TextView loadPriceTextView;

	@Binding(id=R.id.unload_price_text_view, format = "{{cargo.unload_price|money}}元")
	private TextView unloadPriceTextView;

	@Binding(id=R.id.consult_price_text_view, format = "{{cargo.consult_price | money}}元")
	private TextView consultPriceTextView;

	@Binding(id=R.id.remark_text_view, format = "{{cargo.remark}}")
	private TextView remarkTextView;

	@Binding(id=R.id.vehicle_left_text_view, format = "{{cargo.vehicle_surplus}}车")
	private TextView vehicleLeftTextView;
	
	@Binding(id=R.id.transport_price_text_view, format = "{{cargo.transport_price}}元/吨")
	private TextView transportPriceTextView;
	
	@Binding(id=R.id.phone_text_view, format = "{{order.vehicle_mobile}}")
	private TextView phoneTextView;
	
	@Binding(id=R.id.vehicle_text_view, format = "{{order.vehicle_number}}")
	private TextView vehicleTextView;
	
	@Binding(id=R.id.order_container)
	private View orderContainer ;
	
	@Binding(id=R.id.cargo_arrived_container)
	private View cargoArrivedContainer;
	
	@Binding(id=R.id.waiting_for_response_container)
	private View waitingForResponseContainer;
	
	@Binding(id=R.id.accepted_container)
	private View acceptedContainer;
	
	
	@Binding(id=R.id.confirm_weight_container)
	private View confirmWeightContainer;
	
	@Binding(id=R.id.finished_container)
	private View finishedContainer;
	
	@Binding(id=R.id.empty_view)
	private View emptyView;
	
	@Binding(id=R.id.accept_container)
	private View acceptViewContainer;

	/**
	 * cid is read from the intent, while id (declared further down) is replaced by cargo.id after
	 * each load.
	 */
	private String cid;

	private String detailUrl;

	/**
	 * Usual and backup contact numbers copied from cargo.contact_url on each successful load and
	 * handed to the call dialog; both stay null until then.
	 */
	String driverMobile;
	String driverMobileBar;
	
	private DefaultActionBarController actionBarController = new DefaultActionBarController();

	@Override
	protected ActionBarController getActionBarController() {
		return actionBarController;
	}

	@Override
	protected void onConfigureView(View rootView) {
		super.onConfigureView(rootView);
		
		showContent();
		this.id = getActivity().getIntent().getStringExtra(KEY_ID);
		this.cid = getActivity().getIntent().getStringExtra(KEY_CID);
		this.isCurrentOrder = getActivity().getIntent().getBooleanExtra(KEY_CURRENT_ORDER, false);
		this.detailUrl = getActivity().getIntent().getStringExtra(KEY_HISTORY_DETAIL_URL);
		// The cancel-accepted button is wired by hand to the same listener as cancel_button, so
		// both post the close-order action.
		rootView.findViewById(R.id.cancel_accepted_button).setOnClickListener(cancelButtonListener);
		
		SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) rootView
				.findViewById(R.id.refresh_layout);
		refreshLayoutControl.setSwipeRefreshLayout(refreshLayout);
		refreshLayoutControl.setOnRefreshListener(onRefreshListener);
		// The first load goes through the refresh control rather than a direct loadData call, so
		// the spinner is shown while it runs.
		refreshLayoutControl.triggerRefreshDelayed();
	}
	
	private SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {

		@Override
		public void onRefresh() {
			loadData();
		}

	};

	/**
	 * Fetches detailUrl, parses it with JSONModelParser, and hands the result to dataListener. A
	 * transport error stops the spinner and shows the error text, and the view keeps whatever was
	 * shown before.
	 */
	private void loadData() {
		HttpRequest<ModelResult<JSONModel>> req = new HttpRequest<ModelResult<JSONModel>>(
				detailUrl, dataListener);
		req.setParser(new JSONModelParser());
		req.setErrorListener(new HttpRequest.ErrorListener() {
			@Override
			public void onError(HttpRequest<?> request, HttpError error) {
				refreshLayoutControl.getSwipeRefreshLayout()
						.setRefreshing(false);
				ToastUtil.showLong(error.getErrorMsg());
			}
		});
		VolleyDispatcher.getInstance().dispatch(req);
	}
	

	private HttpRequest.ResultListener<ModelResult<JSONModel>> dataListener = new HttpRequest.ResultListener<ModelResult<JSONModel>>() {
		@Override
		public void onResult(HttpRequest<ModelResult<JSONModel>> request,
				ModelResult<JSONModel> data) {
			// The spinner is stopped before the branch, so both a success and an error-coded reply
			// end the refresh.
			refreshLayoutControl.getSwipeRefreshLayout().setRefreshing(false);

			if (data.isSuccess()) {
				JSONModel jsonModel = data.getModel();
				model = jsonModel;
				// A success with no body switches to the empty view and hides the cargo and bottom
				// panels.
				if (jsonModel == null) {
					cargoContainer.setVisibility(View.GONE);
					bottomPanel.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				} else {
					// From here on, share and accept use the cargo id from the server instead of
					// the intent's id. For example, cargo.id 42 becomes "42".
					id = "" + jsonModel.getKeyPath("cargo.id", Integer.class);
					cargoContainer.setVisibility(View.VISIBLE);
					bottomPanel.setVisibility(View.VISIBLE);

					// prefer the county, fall back to the city
					int startId = jsonModel.getModel("cargo").getInt("send_county_id");
					// A zero id means there is no county, so the city is used. For example, county
					// 0 and city 12 looks up region 12.
					if (startId == 0) {
						startId = jsonModel.getModel("cargo").getInt("send_city_id");
					}
					int endId = jsonModel.getModel("cargo").getInt("take_county_id");
					if (endId == 0) {
						endId = jsonModel.getModel("cargo").getInt("take_city_id");
					}
					
					// The region's merger name is the bold prefix of each address line below.
					RegionModel startCity = RegionManager.getInstance().getRegionById(startId);
					RegionModel endCity = RegionManager.getInstance().getRegionById(endId);
					
					// Copied into "_end_time" before bindData below because the
					// expireDateTextView format reads {{cargo._end_time}}. Moving this after the
					// bind leaves that field unresolved.
					jsonModel.getModel("cargo").set("_end_time", jsonModel.getKeyPath("cargo.end_time", String.class));
					// This default stays when any coordinate is missing or not numeric, or when a
					// coordinate fails the range check below.
					String distanceString = "距离收货地距离:未知";
					try {
						// Double.parseDouble throws on null or non-numeric text, and the catch
						// below keeps the default text.
						Double lat1 = Double.parseDouble(model.getKeyPath("order.location.lat", String.class));
						Double lng1 = Double.parseDouble(model.getKeyPath("order.location.lng", String.class));
						Double endLat = Double.parseDouble(model.getKeyPath("cargo.take_lat", String.class));
						Double endLng = Double.parseDouble(model.getKeyPath("cargo.take_lng", String.class));

						// All four values must exceed 1, so an unset location reported as 0 keeps
						// the "unknown" text instead of a distance from the origin.
						if (lat1 > 1 && lng1 > 1 && endLat > 1 && endLng > 1) {
							String distance = LocationManager.distance(lat1, lng1, endLat, endLng);
							distanceString = "距离收货地大概:"+distance+"公里";
						}
					}catch (Exception e) {
						e.printStackTrace();
					}
					// model and jsonModel are the same object, so this adds the {{distance}} field
					// that inTransportTextView reads. It has to happen before bindData.
					model.set("distance", distanceString);

					
					// Binding runs after _end_time and distance are added and before the
					// code-built texts below, which then overwrite nothing set by the binder.
					getBinder().bindData(jsonModel);
					
					int color = Color.rgb(6, 102, 197);

					// The span starts after the merger name, so only the two spaces and the street
					// address take the color. For example, a 10-character name and a 6-character
					// address give a span from 10 to 18.
					SpannableStringBuilder ssb = new SpannableStringBuilder(startCity.getMergerName());
					int start = ssb.length();
					ssb.append("  ");
					ssb.append(jsonModel.getKeyPath("cargo.send_address", String.class));
					ssb.setSpan(new ForegroundColorSpan(color), start, ssb.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
					startLocationTextView.setText(ssb);
					
					ssb = new SpannableStringBuilder(endCity.getMergerName());
					start = ssb.length();
					ssb.append("  ");
					ssb.append(jsonModel.getKeyPath("cargo.take_address", String.class));
					ssb.setSpan(new ForegroundColorSpan(color), start, ssb.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
					endLocationTextView.setText(ssb);
					
					String startAvatar = jsonModel.getKeyPath("cargo.consignor.avatar", String.class);
					// The same default drawable serves as placeholder and as error image for the
					// consignor avatar.
					ImageLoader.load(startAvatar, startAvatarImageView, R.drawable.default_avatar, R.drawable.default_avatar);

					JSONModel orderModel = jsonModel.getModel("order");
					// With no order node, the accept panel replaces the order panel and
					// actionContainer is left as it was.
					if(orderModel == null ) {
						acceptViewContainer.setVisibility(View.VISIBLE);
						orderContainer.setVisibility(View.GONE);
					}else {
						acceptViewContainer.setVisibility(View.GONE);
						orderContainer.setVisibility(View.VISIBLE);
						actionContainer.setVisibility(View.VISIBLE);
						// Picks which single status panel is visible from order.status.
						configureOrder(orderModel);
						
						// Every loaded order gets the same pending icon and green background on
						// the status label, whatever its status.
						statusTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_order_pending, 
								0, 0, 0);
						
						statusTextView.setBackgroundResource(R.drawable.rectangle_green);
						
					}
					// These stay 0 and empty when total matches no branch.
					int drawableResId = 0;
					String result = "";
					// total is unload_suttle minus load_suttle, and its sign picks the badge. For
					// example, unload 30.5 and load 31 gives -0.5, which shows "亏" in red. Without
					// an order there are no weights and total is NaN: no branch matches and the
					// badge gets resource 0 and empty text.
					float total = orderModel == null ? Float.NaN : Float.valueOf(data.getModel().getKeyPath("order.unload_suttle", String.class))- Float.valueOf(data.getModel().getKeyPath("order.load_suttle", String.class));
					if (total == 0) {
						drawableResId = R.color.green;
						result = "平";
						// Balanced weights show only the freight total and the information fee.
						transportTotal.setText(htmlString(data.getModel().getKeyPath("order.transport_total", String.class), data.getModel().getKeyPath("order.consult_price", String.class)));
					}else if(total>0){
						drawableResId = R.color.blue;
						result = "盈";
						
						// The gain is computed again in double from the same two fields and passed
						// through Format.format for display. For example, unload 31.2 and load 30
						// gives about 1.2.
						double gain = Double.parseDouble(data.getModel().getKeyPath("order.unload_suttle", String.class)) 
								- Double.parseDouble(data.getModel().getKeyPath("order.load_suttle", String.class));
						transportTotal.setText(htmlStringGain(data.getModel().getKeyPath("order.transport_total", String.class), data.getModel().getKeyPath("order.consult_price", String.class), Format.format(gain)));
					}else if(total <0){
						drawableResId = R.color.red;
						result = "亏";
						// A loss shows the server's loss_weight and cargo.transport_price, not the
						// computed total.
						transportTotal.setText(htmlStringMin(data.getModel().getKeyPath("order.transport_total", String.class), data.getModel().getKeyPath("order.consult_price", String.class),data.getModel().getKeyPath("order.loss_weight", String.class),data.getModel().getKeyPath("cargo.transport_price", String.class)));
					}
					
					showStatus.setBackgroundResource(drawableResId);
					showStatus.setText(result);
					
					// Kept for the phone button, which passes both numbers to CallDriverDialog.
					driverMobile = model.getKeyPath("cargo.contact_url.usually", String.class);
					driverMobileBar = model.getKeyPath("cargo.contact_url.backup", String.class);
				}
			} else {
				// A reply with an error code goes to ErrorHandler, set up with SplashFragment, and
				// its description is then shown as a long toast.
				ErrorHandler e = new ErrorHandler();
				e.setSplashFragment(SplashFragment.class);

				e.handleError(new BaseFragment(), data);
				ToastUtil.showLong(data.getDesc());
			}

		}
	};
	
	/**
	 * Builds the loss sentence: four values in the highlight color, each padded with two spaces,
	 * between black label runs. The values are inserted into the HTML as they come from the model.
	 */
	private Spanned htmlStringMin(String transportTotal,String consultPrice,String lossWeight,String transportPrice) {
		return Html
				.fromHtml("<font color='#000000'>本单获得总运费</font>"
						+ "<font color='#FF432F'>"+"  "+transportTotal+"  </font>"
						+"<font color='#000000'>元，支付信息费</font>"
						+"<font color='#FF432F'>"+"  "+consultPrice+"  </font>"
						+"<font color='#000000'>元，亏</font>"
						+"<font color='#FF432F'>"+"  "+lossWeight+"  </font>"
						+"<font color='#000000'>吨，支付亏吨费</font>"
						+"<font color='#FF432F'>"+"  "+transportPrice+"  </font>"
						+"<font color='#000000'>元</font>");
	}

	/**
	 * Same layout as htmlStringMin, with only the freight total and the information fee.
	 */
	private Spanned htmlString(String transportTotal,String consultPrice) {
		return Html
				.fromHtml("<font color='#000000'>本单获得总运费</font>"
						+ "<font color='#FF432F'>"+"  "+transportTotal+"  </font>"
						+"<font color='#000000'>元，支付信息费</font>"
						+"<font color='#FF432F'>"+"  "+consultPrice+"  </font>"
						+"<font color='#000000'>元</font>");
	}
	
	/**
	 * Adds the gain weight after the fee. Unlike the other values, it is not padded with spaces.
	 */
	private Spanned htmlStringGain(String transportTotal,String consultPrice,String gainWeight) {
		return Html
				.fromHtml("<font color='#000000'>本单获得总运费</font>"
						+ "<font color='#FF432F'>"+"  "+transportTotal+"  </font>"
						+"<font color='#000000'>元，支付信息费</font>"
						+"<font color='#FF432F'>"+"  "+consultPrice+"  </font>"
						+"<font color='#000000'>元,涨</font>"
						+"<font color='#FF432F'>"+gainWeight+"</font>"
						+"<font color='#000000'>吨</font>");
	}
	
	/**
	 * Hides all eight status panels and then shows the one for the given status. A status outside
	 * 1 to 9 leaves every panel hidden.
	 */
	private void configureOrder(JSONModel order) {
		int status = order.getInt("status");

		// Resetting first matters because a reload after an action can move the order to a new
		// status, and the old panel must not stay visible.
		waitingForUnloadTextView.setVisibility(View.GONE);
		acceptedContainer.setVisibility(View.GONE);
		vehicleArrivedTextView.setVisibility(View.GONE);
		confirmWeightContainer.setVisibility(View.GONE);
		inTransportTextView.setVisibility(View.GONE);
		waitingForResponseContainer.setVisibility(View.GONE);
		cargoArrivedContainer.setVisibility(View.GONE);
		finishedContainer.setVisibility(View.GONE);
		
		Log.e("xx", "status:" + status);
		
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
			finishedContainer.setVisibility(View.VISIBLE);
			break;

		}
	}

	/**
	 * Order status codes as compared in configureOrder. Codes 8 and 9 both show the finished
	 * panel.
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
	 * Starts as the intent's KEY_ID, is replaced by cargo.id after each load, and is used as the
	 * share id and the cargo id to accept.
	 */
	private String id;

	@OnClick(id = R.id.phone_button)
	private View.OnClickListener phoneButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ActionSheet actionSheet = new ActionSheet();
			CallDriverDialog dialog = new CallDriverDialog();
			actionSheet.setViewController(dialog);
			dialog.setText("拨打收货人电话");
			dialog.setActionSheet(actionSheet);
			dialog.setDriverMobile(driverMobile,driverMobileBar);
			actionSheet.show(getSupportChildFragmentManager(), "");
		}
	};
	
	@OnClick(id = R.id.share_button)
	private View.OnClickListener shareButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
			intent.putExtra("key.FragmentClass", ContactsListFragment.class);
			intent.putExtra("key.share.id", id);
			intent.putExtra("key.is.share", true);
			intent.putExtra("key.manager.driver", 2);
			getActivity().startActivity(intent);
		}
	};
	
	@OnClick(id = R.id.accept_button)
	private View.OnClickListener acceptButtonListener = new View.OnClickListener(){
		
		@Override
		public void onClick(View v) {
			AcceptDialog dialog = new AcceptDialog();
			dialog.setCargoId(id);
			dialog.setOnCompleteListener(new AcceptDialog.OnCompleteListener() {
				
				@Override
				public void onComplete(String cargoId) {
					refreshLayoutControl.triggerRefresh();
				}
			});
			dialog.show(getSupportChildFragmentManager(), "");
		}
	};
	
	@OnClick(id = R.id.report_button)
	private View.OnClickListener reportButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
			intent.putExtra("key.FragmentClass", ReportFragment.class);
			if (model != null) intent.putExtra(ReportFragment.KEY_CARGO_ID, (int) model.getKeyPath("cargo.id", Integer.class));
			startActivity(intent);
		}
	};
	
	/**
	 * Shared by every order action. On success it reloads the detail so the
	 * status panel follows the new order state.
	 */
	private HttpRequest.ResultListener<ModelResult<Void>> actionResultListener = new HttpRequest.ResultListener<ModelResult<Void>>(){

		@Override
		public void onResult(HttpRequest<ModelResult<Void>> request,
				ModelResult<Void> data) {
			if(data.isSuccess()) {
				refreshLayoutControl.triggerRefreshDelayed();
			}else {
				// Mirrors the load failure path, but with a short toast, and nothing is reloaded.
				ErrorHandler e = new ErrorHandler();
				e.setSplashFragment(SplashFragment.class);

				e.handleError(new BaseFragment(), data);
				ToastUtil.showShort(data.getDesc());
			}
		}
		
	};
	
	@OnClick(id = R.id.cancel_button)
	private View.OnClickListener cancelButtonListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String url = ContextProvider.getBaseURL() + "/order/closeorder";
			callActionUrl(url);
		}
	};
	
	@OnClick(id = R.id.confirm_load_weight_button)
	private View.OnClickListener confirmLoadWeightButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String url = ContextProvider.getBaseURL() + "/order/confirmload";
			callActionUrl(url);
		}
	};
	
	@OnClick(id = R.id.disconfirm_load_weight_button)
	View.OnClickListener disConfirmLoadWeightButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String url = ContextProvider.getBaseURL() + "/order/loadweighterror";
			callActionUrl(url);
		}
	};
	
	@OnClick(id = R.id.confirm_unload_weight_button)
	private View.OnClickListener confirmUnloadWeightButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String url = ContextProvider.getBaseURL() + "/order/confirmunload";
			callActionUrl(url);
		}
	};
	
	@OnClick(id = R.id.disconfirm_unload_weight_button)
	private View.OnClickListener disConfirmUnloadWeightButtonListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String url = ContextProvider.getBaseURL() + "/order/unloadweighterror";
			callActionUrl(url);
		}
	};
	
	/**
	 * Used only by the action requests: a transport failure shows its message, and the detail is
	 * not reloaded.
	 */
	private HttpRequest.ErrorListener errorListener = new HttpRequest.ErrorListener() {
		@Override
		public void onError(HttpRequest<?> request, HttpError error) {
			ToastUtil.showLong(error.getErrorMsg());
		}
	};
	
	/**
	 * Sends the action for the currently loaded order, using order.id from the last successful
	 * load. It needs model and its "order" node to be non-null, otherwise getModel/getInt runs on
	 * null. Every action reports back through actionResultListener.
	 */
	private void callActionUrl(String url) {
		HttpRequest<ModelResult<Void>> req = new HttpRequest<ModelResult<Void>>(url, actionResultListener);
		// Actions are sent as POST, and the parser expects a result with no model body.
		req.setMethod(Request.Method.POST);
		req.setParser(new ModelParser<Void>(Void.class));
		// The order id goes as a string form parameter. For example, order.id 17 is sent as id=17.
		req.addParam("id", ""+model.getModel("order").getInt("id"));
		req.setErrorListener(errorListener);
		VolleyDispatcher.getInstance().dispatch(req);
	}

}
