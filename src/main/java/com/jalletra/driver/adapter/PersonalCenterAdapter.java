/*
 * Builds the personal center list: a user header, an order-count row, then fixed menu entries with
 * a spacer line. getItemViewType maps row positions to view types. getView inflates the layout for
 * that type and fills it through the matching configure method. Header content comes from two
 * sources: the logged-in user held by UserManager supplies name, phone and avatar, and the
 * JSONModel given to setUserInfo supplies verification status and order counts. Until setUserInfo
 * is called, the headers show only what UserManager supplies plus the layouts' own text.
 */
package com.jalletra.driver.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.chonwhite.core.ContextProvider;
import com.chonwhite.http.util.ImageLoader;
import com.chonwhite.json.JSONModel;
import com.jalletra.common.models.itmes.PersonalCenterItems;
import com.jalletra.common.user.UserManager;
import com.jalletra.common.user.UserModel;
import com.jalletra.driver.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class PersonalCenterAdapter extends BaseAdapter {

	/**
	 * View type ids; getViewTypeCount reports 4 to match, so the ids have to stay within 0 to 3.
	 */
	private static final int ITEM_TYPE_USER = 0;
	private static final int ITEM_TYPE_CAR_ID = 1;
	private static final int ITEM_TYPE_ORDER = 2;
	private static final int ITEM_TYPE_LIST = 3;
	
	/**
	 * Profile data for the current user. It is null until setUserInfo is called, and every reader
	 * checks for null first.
	 */
	private JSONModel userInfo;
	// Badge per status value, indexed by "status"
	public static final int[] statusResources = {
		R.drawable.badge_validation_not_passed ,
		R.drawable.badge_validation_not_passed ,
		R.drawable.badge_not_validated ,
		R.drawable.badge_validation_not_passed ,
		R.drawable.badge_validattion_passed};
	
	private String[] statusStrings = {"未知","待审核","审核未通过","进行中","已结束"};
	private ArrayList<PersonalCenterItems> mList = new ArrayList<>();
	private Context mContext;
	
	/**
	 * Takes the context from ContextProvider for inflating and for resources. The fourth entry is
	 * a spacer, drawn as a divider line.
	 */
	public PersonalCenterAdapter() {
		mContext = ContextProvider.getContext();
		mList.add(new PersonalCenterItems( R.drawable.ic_personal_contacts, "常用联系人", "",ITEM_TYPE_USER));
		mList.add(new PersonalCenterItems( R.drawable.ic_personal_route, "常跑路线", "",ITEM_TYPE_USER));
		mList.add(new PersonalCenterItems( R.drawable.ic_personal_setting, "系统设置", "",ITEM_TYPE_USER));
		mList.add(new PersonalCenterItems( true ));
	}
	
	
	/**
	 * Triggers a full redraw so the verification text and order counts pick up the new data.
	 */
	public void setUserInfo(JSONModel userInfo){
		this.userInfo = userInfo;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// Two header rows come before the menu entries, so with the four entries added in the
		// constructor the count is 6.
		return mList == null ? 3 : mList.size() + 2;
	}

	@Override
	public Object getItem(int position) {
		// Rows are not backed by item objects; callers get null here and have to work from the
		// position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 4;
	}
	
	/**
	 * Position 0 is the user header, 1 the order counts, and every later position a menu entry. As
	 * a result, only three of the four type ids are ever returned.
	 */
	@Override
	public int getItemViewType(int position) {
		if(position == 0){
			return ITEM_TYPE_USER;
		}else if(position == 1){
			return ITEM_TYPE_ORDER;
		} else {
			return ITEM_TYPE_LIST;
		}
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call inflates a fresh row and ignores convertView, so no content from an earlier
		// row carries over.
		LayoutInflater inflate = LayoutInflater.from(mContext);
		switch(getItemViewType(position)){
			case ITEM_TYPE_USER:
				convertView = inflate.inflate( R.layout.item_userinfo, null );
				configUserInfo(convertView);
				break;
			case ITEM_TYPE_CAR_ID:
				convertView = inflate.inflate( R.layout.item_car_id, null );
				configureStatus(convertView);
				break;
			case ITEM_TYPE_ORDER:
				convertView = inflate.inflate( R.layout.item_userinfo_order, null );
				configureOrders(convertView);
				break;
			case ITEM_TYPE_LIST:
				// The first two rows are the user and order headers
				PersonalCenterItems item = mList.get(position - 2);
				if(!item.isSpace){
					convertView = inflate.inflate( R.layout.item_personal_center, null );
					TextView name = (TextView) convertView.findViewById(R.id.name);
					TextView content = (TextView) convertView.findViewById(R.id.content);
					ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
					name.setText(item.name);
					content.setText(item.content);
					icon.setImageResource(item.iconImage);
				} else{
					convertView = inflate.inflate(R.layout.item_line, null);
				}
				break;
		} //End switch.
		
		return convertView;
	}

	private void configUserInfo(View convertView){
		// Nothing is filled when no user is logged in, so the layout's defaults remain.
		UserModel model = UserManager.getInstance().getCurrentUser();
		if(model != null ){
			TextView userName = (TextView) convertView.findViewById(R.id.name);
			CircleImageView avatar = (CircleImageView) convertView.findViewById(R.id.avatar);
			TextView mobile = (TextView) convertView.findViewById(R.id.mobile);
			TextView validation = (TextView) convertView.findViewById(R.id.validation);
			ImageLoader.load(model.getAvatar(), avatar, R.drawable.default_avatar, R.drawable.default_avatar);
			// Shows the placeholder "姓名" when the name is null or empty.
			if(TextUtils.isEmpty(model.getName())){
				userName.setText("姓名");
			}else{
				userName.setText(model.getName());
			}
			mobile.setText(model.getPhone());	
			if (userInfo != null) {
				// Status 4 shows a green verified label with the highlighted icon. Any other
				// status shows the server's status_name in red with the normal icon.
				if (userInfo.getInt("status") == 4) {
					validation.setText(" 已实名认证");
					validation.setTextColor(mContext.getResources().getColor(R.color.green));
					validation.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_validation_hilight, 0, 0, 0);
				} else {
					validation.setText(" " + userInfo.getString("status_name"));
					validation.setTextColor(mContext.getResources().getColor(R.color.red));
					validation.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_validation_normal, 0, 0, 0);
				}
			}
		}
	}
	
	private void configureStatus(View convertView){
		if(userInfo != null){
			// Indexes statusResources directly, so status must be 0 to 4 or the lookup throws.
			int status = userInfo.getInt("status");
			ImageView validationImageView = (ImageView) convertView
					.findViewById(R.id.car_validation);
			validationImageView.setImageResource(statusResources[status]);
		}
	}
	private void configureOrders(View convertView) {
		TextView acceptedOrdersTextView = (TextView) convertView
				.findViewById(R.id.accepted_orders_text_view);
		TextView finishedOrdersTextView = (TextView) convertView
				.findViewById(R.id.finished_orders_text_view);
		TextView canceledOrdersTextView = (TextView) convertView
				.findViewById(R.id.canceled_orders_text_view);
		
		try{

			if (userInfo != null) {
				// Reads the acquire, complete and giveup counters from the nested orders object. A
				// NullPointerException raised while reading them is caught, and the three views
				// keep their layout text.
				JSONModel orderModel = userInfo.getModel("orders");
				
				int acceptedCount = orderModel.getInt("acquire");
				int finishedCount = orderModel.getInt("complete");
				int canceledCount = orderModel.getInt("giveup");
	
				acceptedOrdersTextView.setText("" + acceptedCount);
				finishedOrdersTextView.setText("" + finishedCount);
				canceledOrdersTextView.setText("" + canceledCount);
			}
		}catch(NullPointerException e){
			e.printStackTrace();	
		}
	}
}
