/*
 * Shows the signed-in driver's profile and validation status, and lets the driver replace the
 * avatar. On view setup it requests /driver/show, binds the annotated views through the Binder,
 * and fills name, phone and avatar from the current user. The returned JSON model is bound into
 * the formatted text views, and its status number sets the validate button, the hint container,
 * the colours and the badge image. A listener registered with the validation manager reloads the
 * data on each model event and is unregistered when the view is destroyed. Tapping the avatar
 * opens an image picker; onActivityResult crops the picked image and then posts the cropped file
 * to /uploadavatar.
 */
package com.jalletra.driver.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.chonwhite.core.ContextProvider;
import com.chonwhite.core.ModelEvent;
import com.chonwhite.core.ModelStatusListener;
import com.chonwhite.http.HttpError;
import com.chonwhite.http.HttpRequest;
import com.chonwhite.http.URLConnectionDispatcher;
import com.chonwhite.http.parser.ModelParser;
import com.chonwhite.http.parser.ModelResult;
import com.chonwhite.http.util.ImageLoader;
import com.chonwhite.http.volley.VolleyDispatcher;
import com.chonwhite.json.JSONModel;
import com.chonwhite.json.JSONModelParser;
import com.chonwhite.ui.ActionBar;
import com.chonwhite.ui.ActionBarController;
import com.chonwhite.ui.BaseFragment;
import com.chonwhite.ui.Binder;
import com.chonwhite.ui.Binding;
import com.chonwhite.ui.FragmentContainerActivity;
import com.chonwhite.ui.Layout;
import com.chonwhite.ui.OnClick;
import com.chonwhite.ui.Statistics;
import com.jalletra.common.ui.BaseViewController;
import com.jalletra.common.ui.DefaultActionBarController;
import com.jalletra.common.ui.ErrorHandler;
import com.jalletra.common.ui.SelectImageDialog;
import com.jalletra.common.user.UserManager;
import com.jalletra.common.user.UserModel;
import com.jalletra.common.util.ToastUtil;
import com.jalletra.driver.ManagerController;
import com.jalletra.driver.R;
import com.soundcloud.android.crop.Crop;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;

@ActionBar(title = "个人信息")
@Layout(id = R.layout.fragment_personal_info)
@Statistics(page = "个人信息")
public class PersonalInfoFragment extends BaseViewController {

	@Binding(id = R.id.name_text_view)
	private TextView nameTextView;

	@Binding(id = R.id.phone_text_view)
	private TextView phoneTextView;

	@Binding(id = R.id.status_text_view, format = "{{status_name}}")
	private TextView statusTextView;

	@Binding(id = R.id.status_image_view)
	private ImageView statusImageView;

	@Binding(id = R.id.hint_text_view, format = "{{remark}}")
	private TextView hintTextView;

	@Binding(id = R.id.hint_container)
	private View hintContainer;

	@Binding(id = R.id.status_container)
	private View statusContainer;

	@Binding(id = R.id.avatar_image_view)
	private CircleImageView avatarImageView;

	@Binding(id = R.id.registration_image_view)
	private ImageView registrationImageView;

	@Binding(id = R.id.registration_text_view, format = "{{licence}}")
	private TextView registrationTextView;

	private Binder binder = new Binder();
	private DefaultActionBarController actionBarController = new DefaultActionBarController();

	@Override
	protected ActionBarController getActionBarController() {
		return actionBarController;
	}

	/**
	 * Result of the avatar upload: on success a fixed toast is shown, otherwise the server's
	 * description is shown.
	 */
	private HttpRequest.ResultListener<ModelResult<Void>> uploadAvatarListener = new HttpRequest.ResultListener<ModelResult<Void>>() {
		@Override
		public void onResult(HttpRequest<ModelResult<Void>> request,
				ModelResult<Void> data) {
			if (data.isSuccess()) {
				ToastUtil.showLong("头像上传成功");
			} else {
				ToastUtil.showLong(data.getDesc());
			}
		}
	};

	private Binder getBinder() {
		return binder;
	}

	@Override
	protected void onConfigureView(View rootView) {
		super.onConfigureView(rootView);
		loadData();
		getBinder().bindView(this, rootView);
		hideActionBar();

		// Name, phone and avatar come from the locally held user rather than from /driver/show; if
		// no user is signed in they keep their layout defaults.
		UserModel user = UserManager.getInstance().getCurrentUser();
		if (user != null) {
			nameTextView.setText(user.getName());
			phoneTextView.setText(user.getPhone());
			ImageLoader.load(user.getAvatar(), avatarImageView,
					R.drawable.bg_add_image, R.drawable.bg_add_image);
		}

		// Paired with the unregister in onDestroyView, so validation events only reach this
		// fragment while its view exists.
		ManagerController.getInstance().getValidationManager()
				.registerListener(statusListener);
	}

	@Override
	protected void onDestroyView() {
		super.onDestroyView();
		ManagerController.getInstance().getValidationManager()
				.unregisterListener(statusListener);
	}

	/**
	 * Ignores the event and the model and simply requests the profile again, so the status views
	 * follow any validation change.
	 */
	private ModelStatusListener<ModelEvent, JSONModel> statusListener = new ModelStatusListener<ModelEvent, JSONModel>() {

		@Override
		public void onModelEvent(ModelEvent event, JSONModel model) {
			loadData();
		}
	};

	private void loadData() {
		String url = ContextProvider.getBaseURL() + "/driver/show";

		HttpRequest<ModelResult<JSONModel>> req = new HttpRequest<ModelResult<JSONModel>>(
				url, listener);
		req.setParser(new JSONModelParser());
		VolleyDispatcher.getInstance().dispatch(req);
	}

	/**
	 * Indexed by status - 1: status 1 uses index 0 and status 2 uses index 1, which hold the same
	 * badge; status 3 uses index 2 and status 4 uses index 3.
	 */
	int[] statusImages = new int[] { R.drawable.badge_not_validated, R.drawable.badge_not_validated,
			R.drawable.badge_validation_not_passed,
			R.drawable.badge_validattion_passed, };

	private HttpRequest.ResultListener<ModelResult<JSONModel>> listener = new HttpRequest.ResultListener<ModelResult<JSONModel>>() {

		@Override
		public void onResult(HttpRequest<ModelResult<JSONModel>> request,
				ModelResult<JSONModel> data) {

			if (data.isSuccess()) {
				// Fills the views whose @Binding has a format template from the returned model
				// before the status-specific changes below.
				getBinder().bindData(data.getModel());

				JSONModel model = data.getModel();

				// Worked cases: status 3 shows both the validate button and the hint container.
				// Status 1 shows the button but hides the hint. Status 4 hides both, turns the
				// status container green and its text white. Status 2 hides both and keeps the
				// default colours.
				int status = model.getInt("status");
				if (status == 1 || status == 3) {
					validateButton.setVisibility(View.VISIBLE);
				} else {
					validateButton.setVisibility(View.GONE);
				}

				if (status == 3) {
					hintContainer.setVisibility(View.VISIBLE);
				}

				else {
					if (status == 4) {
						// 已认证
						statusContainer
								.setBackgroundColor(getActivity().getResources()
										.getColor(R.color.green));
						statusTextView.setTextColor(Color.WHITE);
						// For status 4 the hint text is hidden as well as its container.
						hintTextView.setVisibility(View.GONE);
					}

					hintContainer.setVisibility(View.GONE);
				}

				statusImageView.setImageResource(statusImages[status - 1]);

				ImageLoader.load(model.getString("image"),
						registrationImageView, R.drawable.bg_add_image,
						R.drawable.bg_add_image);
			}
			else {
				// On failure the error handler is told which splash fragment to use, and the
				// server's description is always shown too.
				ErrorHandler e = new ErrorHandler();
				e.setSplashFragment(SplashFragment.class);
				e.handleError(new BaseFragment(), data);
				
				ToastUtil.showLong(data.getDesc());
			}
		}
	};

	@OnClick(id = R.id.validate_button)
	private View.OnClickListener validateButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(),
					FragmentContainerActivity.class);
			intent.putExtra("key.FragmentClass",
					DriverValidationFragment.class);
			getActivity().startActivity(intent);
		}
	};

	@Binding(id = R.id.validate_button)
	private TextView validateButton;

	@OnClick(id = R.id.avatar_image_view)
	private View.OnClickListener avatarImageViewListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			SelectImageDialog dialog = new SelectImageDialog();
			dialog.setRequestCode(REQUEST_CODE_PICK_AVATAR);
			dialog.setActivity(getActivity());
			// A new File for the same path in the external cache directory is made on each tap, so
			// repeated picks reuse one file.
			avatarFile = new File(ContextProvider.getContext()
					.getExternalCacheDir(), "avatarFile");
			dialog.setOutFile(avatarFile);
			dialog.show(getActivity().getSupportFragmentManager());
		}
	};

	private File avatarFile;

	private File avatarThumb;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {

		// Only the pick code is matched here; REQUEST_CODE_CROP_AVATAR and any other code fall
		// through to default.
		case REQUEST_CODE_PICK_AVATAR: {
			if (resultCode == Activity.RESULT_OK) {
				// Crop output goes to the internal cache directory, so it is a different file from
				// the external avatarFile that serves as the crop source.
				avatarThumb = new File(ContextProvider.getContext()
						.getCacheDir(), "avatarFile");
				// The gallery answers with the picked image's URI; the camera writes avatarFile.
				Uri source = data != null && data.getData() != null ? data.getData() : Uri.fromFile(avatarFile);
				Uri des = Uri.fromFile(avatarThumb);
				// An 8:6 aspect capped at 800 by 600 pixels; both are the same 4:3 ratio, so a
				// full-size crop comes out at exactly 800 by 600.
				Crop.of(source, des).withAspect(8, 6).withMaxSize(800, 600)
						.start(getActivity(), REQUEST_CODE_CROP_AVATAR);
			}

		}
			break;

		// Any request code other than the pick code, including the crop code, is handled as a crop
		// result. It needs a cropped result with non-null data.
		default: {
			if (resultCode == Activity.RESULT_OK && data != null) {
				// Shows the cropped image at once, before the upload result is known.
				avatarImageView.setImageURI(Crop.getOutput(data));

				String url = ContextProvider.getBaseURL() + "/uploadavatar";
				HttpRequest<ModelResult<Void>> req = new HttpRequest<ModelResult<Void>>(
						url, uploadAvatarListener);
				req.setMethod(Request.Method.POST);
				// Uploads avatarThumb, the crop destination set when the pick result arrived, as
				// the multipart field "avatar".
				req.addFile("avatar", avatarThumb);
				// Transport errors show their message as a toast; server-side failures reach
				// uploadAvatarListener instead.
				req.setErrorListener(new HttpRequest.ErrorListener(){

					@Override
					public void onError(HttpRequest<?> request,
							HttpError eror) {
						ToastUtil.showLong(eror.getErrorMsg());
					}
				
				});

				req.setParser(new ModelParser<Void>(Void.class));
				URLConnectionDispatcher.getInstance().dispatch(req);
			}
		}
			break;
		}

	}

	/**
	 * Only REQUEST_CODE_PICK_AVATAR is passed to the image dialog; the crop code is passed only to
	 * Crop.start.
	 */
	private static final int REQUEST_CODE_PICK_AVATAR = 101;
	private static final int REQUEST_CODE_CROP_AVATAR = 102;

}
