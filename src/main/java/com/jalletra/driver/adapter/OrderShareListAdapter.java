/*
 * Renders shared cargo listings as rows showing cargo type, weight, route, loading time window,
 * price, remaining vehicle count and the poster's avatar. Each ProductViewHolder inflates its row
 * once and lets Binder fill the annotated fields. setModel then adds the values that need custom
 * formatting. Two click listeners wired by @OnClick open either a contacts screen for sharing the
 * listing or an action sheet for calling the contact numbers. Both need the activity passed in
 * through setActivity first.
 */
package com.jalletra.driver.adapter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.chonwhite.http.util.ImageLoader;
import com.chonwhite.json.JSONModel;
import com.chonwhite.ui.ActionSheet;
import com.chonwhite.ui.Binder;
import com.chonwhite.ui.Binding;
import com.chonwhite.ui.FragmentContainerActivity;
import com.chonwhite.ui.ModelAdapter;
import com.chonwhite.ui.OnClick;
import com.jalletra.common.fragment.ContactsListFragment;
import com.jalletra.driver.R;
import com.jalletra.driver.dialog.CallDriverDialog;

import de.hdodenhof.circleimageview.CircleImageView;

public class OrderShareListAdapter extends ModelAdapter<JSONModel> {

	/**
	 * Used as the Intent context and as the source of the support fragment manager. It is null
	 * until setActivity is called, and both click handlers dereference it.
	 */
	private FragmentActivity activity;

	@Override
	protected ViewHolder<JSONModel> onCreateViewHolder(LayoutInflater inflater) {
		return new ProductViewHolder(inflater);
	}
	
	public void setActivity(FragmentActivity activity) {
		this.activity = activity;
	}

	/**
	 * Joins the region text and the address into HTML, with a separate font color for each part
	 * and two spaces before the address.
	 */
	private Spanned htmlString(String provinceCityCounty, String address) {
		return Html
				.fromHtml("<font color='#ff000000'>" + provinceCityCounty
						+ "</font><font color='#ffFF432F'>  " + address + "</font>");
	}

	class ProductViewHolder implements ViewHolder<JSONModel> {

		@Binding(id = R.id.cargo_name, format = "{{type_name}}")
		private TextView cargoName;

		/**
		 * Binder substitutes model keys into the format, so a weight of 30 shows as "货量: 30吨".
		 */
		@Binding(id = R.id.cargo_weight, format = "货量: {{weight}}吨")
		private TextView cargoWeight;

		@Binding(id = R.id.send_city, format = "{{send_name}}")
		private TextView sendCity;

		@Binding(id = R.id.take_city, format = "{{take_name}}")
		private TextView takeCity;

		@Binding(id = R.id.start_time, format = "装车: {{start_time}}")
		private TextView startTime;

		/**
		 * Reads the _end_time key that setModel writes before binding, not end_time directly.
		 */
		@Binding(id = R.id.end_time, format = "          {{_end_time}}")
		private TextView endTime;

		@Binding(id = R.id.transport_price, format = "{{transport_price}} 元/吨")
		private TextView transportPrice;

		@Binding(id = R.id.avatar)
		private CircleImageView avatar;

		@Binding(id = R.id.vehicle_surplus)
		private TextView vehicleSurplus;

		/**
		 * Launches ContactsListFragment inside FragmentContainerActivity. It passes the listing id
		 * as a string, the share flag and a manager value of 2.
		 */
		@OnClick(id = R.id.market_grab)
		private View.OnClickListener marketGrabClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = model.getInt("id");

				Intent intent = new Intent( activity , FragmentContainerActivity.class);
				intent.putExtra("key.FragmentClass", ContactsListFragment.class);
				intent.putExtra("key.share.id", "" + id);
				intent.putExtra("key.is.share", true);
				intent.putExtra("key.manager.driver", 2);
				activity.startActivity(intent);
			}
		};

		@OnClick(id = R.id.market_moblie)
		private View.OnClickListener marketMoblieClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the usual and backup numbers from the nested contact_url object and hands
				// both to CallDriverDialog. The action sheet hosts that dialog under the tag
				// "call".
				String driverMobile = model.getKeyPath("contact_url.usually",
						String.class);
				String driverMobileBar = model.getKeyPath("contact_url.backup",
						String.class);
				ActionSheet actionSheet = new ActionSheet();
				CallDriverDialog controller = new CallDriverDialog();
				controller.setActionSheet(actionSheet);
				controller.setDriverMobile(driverMobile, driverMobileBar);
				actionSheet.setViewController(controller);
				actionSheet.show(activity.getSupportFragmentManager(), "call");
			}
		};

		/**
		 * Set by setModel and read by both click listeners, so a click acts on the listing the row
		 * was last bound to.
		 */
		private JSONModel model;
		private Binder binder = new Binder();

		private View view;

		@SuppressLint("InflateParams")
		public ProductViewHolder(LayoutInflater inflater) {
			view = inflater.inflate(R.layout.item_order_share, null);
			// Binder resolves the @Binding and @OnClick fields against the inflated row once;
			// later binds reuse those views.
			binder.bindView(this, view);
		}

		@Override
		public void setModel(JSONModel model) {
			this.model = model;
			// Copies end_time into _end_time before binding because the end time view's format
			// reads _end_time. This adds the key to the model that was passed in.
			model.set("_end_time", model.getString("end_time"));
			binder.bindData(model);
			// Colors only the number and unit. With vehicle_surplus 5 the text is "剩余:5车", pos is
			// 3, and the red span covers indices 3 to 5, that is "5车".
			SpannableStringBuilder ssb = new SpannableStringBuilder("剩余:");
			int pos = ssb.length();
			ssb.append(String.valueOf(model.getInt("vehicle_surplus")));
			ssb.append("车");
			ssb.setSpan(new ForegroundColorSpan(Color.RED), pos, ssb.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			vehicleSurplus.setText(ssb);

			// Loads the avatar URL from the nested user object, with default_avatar given for both
			// fallback images.
			ImageLoader.load(model.getKeyPath("user.avatar", String.class),
					avatar, R.drawable.default_avatar, R.drawable.default_avatar);
		}

		@Override
		public View getView() {
			return view;
		}

	}
}
