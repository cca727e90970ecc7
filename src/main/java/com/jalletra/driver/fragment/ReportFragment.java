/*
 * Lets a driver report a cargo. The cargo id comes from the hosting activity's intent extra, and
 * the submit button posts the cargo id, a report type and a free-text reason to /accuse/store. On
 * success it shows a toast and finishes the activity; on failure it runs the error handler and
 * shows the server's description.
 */
package com.jalletra.driver.fragment;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.android.volley.Request;
import com.chonwhite.core.ContextProvider;
import com.chonwhite.http.HttpRequest;
import com.chonwhite.http.parser.ModelParser;
import com.chonwhite.http.parser.ModelResult;
import com.chonwhite.http.volley.VolleyDispatcher;
import com.chonwhite.ui.ActionBar;
import com.chonwhite.ui.ActionBarController;
import com.chonwhite.ui.BaseFragment;
import com.chonwhite.ui.Binding;
import com.chonwhite.ui.Layout;
import com.chonwhite.ui.OnClick;
import com.chonwhite.ui.Statistics;
import com.jalletra.common.ui.DefaultActionBarController;
import com.jalletra.common.ui.ErrorHandler;
import com.jalletra.common.util.ToastUtil;
import com.jalletra.driver.R;

@ActionBar(title = "举报")
@Layout(id = R.layout.fragment_report)
@Statistics(page = "举报")
public class ReportFragment extends BaseFragment {

	/**
	 * Callers put the cargo id here as an int extra; if the extra is absent, cargoId becomes -1.
	 */
	public static final String KEY_CARGO_ID = "cargoId";
	private int cargoId;

	@Binding(id = R.id.reason_edit_text)
	private EditText reasonEditText;

	@Binding(id = R.id.false_info_button)
	private RadioButton falseInfoButton;

	@Binding(id = R.id.false_manager_button)
	private RadioButton falseManagerButton;

	@OnClick(id = R.id.submit_button)
	private View.OnClickListener submitButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String url = ContextProvider.getBaseURL() + "/accuse/store";
			HttpRequest<ModelResult<Void>> req = new HttpRequest<ModelResult<Void>>(
					url, submitListener);
			req.setMethod(Request.Method.POST);
			req.addParam("cargo_id", String.valueOf(cargoId));
			// Sends "1" only when falseManagerButton is checked; in every other case, including
			// when neither radio is checked, it sends "2".
			req.addParam("type", (falseManagerButton.isChecked() ? "1" : "2"));
			// Sent as typed, so an empty reason is posted as an empty string.
			req.addParam("content", reasonEditText.getText().toString());

			req.setParser(new ModelParser<Void>(Void.class));
			VolleyDispatcher.getInstance().dispatch(req);
		}
	};

	private HttpRequest.ResultListener<ModelResult<Void>> submitListener = new HttpRequest.ResultListener<ModelResult<Void>>() {

		@Override
		public void onResult(HttpRequest<ModelResult<Void>> request,
				ModelResult<Void> data) {
			if (data.isSuccess()) {
				ToastUtil.showLong("举报成功！");
				// getActivity() returns null once the fragment is detached, which can happen
				// before the response arrives.
				if (getActivity() != null) {
					getActivity().finish();
				}
			}
			else {
				ErrorHandler e = new ErrorHandler();
				e.setSplashFragment(SplashFragment.class);
				e.handleError(ReportFragment.this, data);
				
				ToastUtil.showLong(data.getDesc());
			}
		}
	};

	private DefaultActionBarController actionBarController = new DefaultActionBarController();

	@Override
	protected void onConfigureView(View rootView) {
		super.onConfigureView(rootView);
		// Read during view setup, so cargoId is set before the submit button can be pressed.
		cargoId = getActivity().getIntent().getIntExtra(KEY_CARGO_ID, -1);
		showContent();

	}

	@Override
	protected ActionBarController getActionBarController() {
		return actionBarController;
	}
}
