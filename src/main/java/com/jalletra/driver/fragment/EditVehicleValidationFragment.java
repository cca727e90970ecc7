/*
 * Shows a vehicle validation form with plate number, brand, engine number, type, length, weight,
 * height and two photos. If the launching intent carries a positive vehicle id, the form is locked
 * and filled from a "/vehicle/show" request; otherwise it starts editable and empty. Each photo
 * passes through two activity results: a pick request writes to a file in the external cache, then
 * a crop request writes a thumbnail into the internal cache. Those thumbnail files are what the
 * submit handler uploads. Submit checks the fields in order, then posts multipart data to
 * "/vehicle/store"; on success it notifies the validation manager and finishes the activity.
 */
package com.jalletra.driver.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.chonwhite.core.ContextProvider;
import com.chonwhite.core.ModelEvent;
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
import com.chonwhite.ui.ActionSheet;
import com.chonwhite.ui.BaseFragment;
import com.chonwhite.ui.Binding;
import com.chonwhite.ui.Layout;
import com.chonwhite.ui.OnClick;
import com.chonwhite.ui.Statistics;
import com.chonwhite.util.DecimalDigitsInputFilter;
import com.chonwhite.util.RangeInputFilter;
import com.jalletra.common.adapter.VehicleTypeAdapter;
import com.jalletra.common.model.VehicleTypeModel;
import com.jalletra.common.ui.DefaultActionBarController;
import com.jalletra.common.ui.ErrorHandler;
import com.jalletra.common.ui.SelectImageDialog;
import com.jalletra.common.ui.SelectVehicleTypeViewController;
import com.jalletra.common.util.ToastUtil;
import com.jalletra.driver.ManagerController;
import com.jalletra.driver.R;
import com.jalletra.driver.adapter.PersonalCenterAdapter;
import com.soundcloud.android.crop.Crop;

import java.io.File;

@Layout(id = R.layout.fragment_edit_vehicle_validation)
@ActionBar(title = "车辆认证")
@Statistics(page = "车辆认证")
public class EditVehicleValidationFragment extends BaseFragment {

	/**
	 * Intent extra read in onConfigureView; a missing extra yields -1, which selects the editable
	 * new-vehicle mode.
	 */
	public static final String KEY_VEHICLE_ID = "id";

	/**
	 * Starts at the default type so submit always has an id to send, even if the user never opens
	 * the type picker; the picker or the loaded record's "type" replaces it.
	 */
	private VehicleTypeModel selectedVehicleType = VehicleTypeModel
			.getDefault();

	/**
	 * Pick codes are handed to SelectImageDialog and crop codes to Crop; onActivityResult switches
	 * on them to move each photo from pick to crop to preview.
	 */
	private static final int REQUEST_CODE_PICK_REGISTRATION = 101,
			REQUEST_CODE_PICK_VEHICLE = 102,
			REQUEST_CODE_CROP_REGISTRATION = 201,
			REQUEST_CODE_CROP_VEHICLE = 202;

	@Binding(id = R.id.content_container)
	private View contentContainer;
	@Binding(id = R.id.submit_button)
	private View submitButton;
	@Binding(id = R.id.vehicle_image_view)
	private ImageView vehicleImageView;
	@Binding(id = R.id.registration_certificate_image_view)
	private ImageView registrationCertificateImageView;
	@Binding(id = R.id.scroll_view)
	private ScrollView scrollView;

	@Binding(id = R.id.vehicle_type_button)
	private TextView vehicleTypeButton;

	/**
	 * The format keys are filled by getBinder().bindData from the loaded model and match the POST
	 * parameter names sent on submit.
	 */
	@Binding(format = "{{number}}", id = R.id.registration_number_edit_text)
	private EditText registrationNumberEditText;
	@Binding(format = "{{brand}}", id = R.id.brand_edit_text)
	private EditText brandEditText;
	@Binding(format = "{{engine}}", id = R.id.engine_number_edit_text)
	private EditText engineNumberEditText;
	@Binding(format = "{{length}}", id = R.id.vehicle_length_edit_text)
	private EditText vehicleLengthEdiText;
	@Binding(format = "{{weight}}", id = R.id.weight_edit_text)
	private EditText weightEditText;
	@Binding(format = "{{height}}", id = R.id.height_edit_text)
	private EditText heightEditText;

	@Binding(id = R.id.validation_status_image_view)
	private ImageView validationImageView;

	private DefaultActionBarController actionBarController = new DefaultActionBarController();

	/**
	 * Raw picked images in the external cache; deleted before a new pick and after cropping.
	 */
	private File registrationImageFile, vehicleImageFile;

	/**
	 * Crop destinations in the internal cache; submit refuses to send until both are non-null.
	 */
	private File registrationThumb, vehicleThumb;

	@Override
	public void onActivityCreated(Activity activity) {
		super.onActivityCreated(activity);
		// 默认不显示软键盘
		activity.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	/**
	 * Keeps the filters the field already has and adds two after them:
	 * RangeInputFilter(0, maxValue) and DecimalDigitsInputFilter(decimalDigits). For the length
	 * field that gives the old filters plus a 0..50 range and 2 decimal digits.
	 */
	private void appendFilters(EditText et, int maxValue, int max2, int decimalDigits) {
		// The new array is two slots longer so the range and decimal filters land at the end,
		// after every filter already set on the field.
		InputFilter[] filters = new InputFilter[et.getFilters().length + 2];
		System.arraycopy(et.getFilters(), 0, filters, 0, et.getFilters().length);
		filters[filters.length - 2] = new RangeInputFilter(0, maxValue);
		filters[filters.length - 1] = new DecimalDigitsInputFilter(decimalDigits);
		et.setFilters(filters);
	}

	@Override
	protected void onConfigureView(View rootView) {
		super.onConfigureView(rootView);

		// Read before the filters and the mode branch because both setEnabled and loadData depend
		// on it.
		vehicleId = getActivity().getIntent().getIntExtra(KEY_VEHICLE_ID, -1);

		// Weight gets 0..120 with 1 decimal digit and height 0..5 with 1 digit, so typing 6 into
		// height is refused while typing.
		appendFilters(vehicleLengthEdiText, 50, 3, 2);
		appendFilters(weightEditText, 120, 2, 1);
		appendFilters(heightEditText, 5, 1, 1);

		// Covers both the -1 default and an explicit 0, so either opens an empty, editable form.
		if (vehicleId <= 0) {
			setEnabled(true);
			showContent();
			contentContainer.setVisibility(View.VISIBLE);
		} else {
			// Fields stay locked after the load too, because the success listener calls
			// setEnabled(false) again; existing records are view-only here.
			setEnabled(false);
			loadData();
		}
		scrollToTop();
	}

	private void scrollToTop() {
		// The 300 ms delay runs the scroll after the content has been made visible, so the form
		// opens at its top.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				scrollView.scrollTo(0, 0);
			}
		}, 300);
	}

	@Override
	protected ActionBarController getActionBarController() {
		return actionBarController;
	}

	private int vehicleId;

	/**
	 * Besides enabling inputs, this swaps the submit button with the validation status image, so
	 * only one of them is ever visible.
	 */
	private void setEnabled(boolean ena) {

		registrationNumberEditText.setEnabled(ena);
		registrationCertificateImageView.setClickable(ena);
		vehicleImageView.setClickable(ena);
		brandEditText.setEnabled(ena);
		engineNumberEditText.setEnabled(ena);
		vehicleTypeButton.setEnabled(ena);
		vehicleLengthEdiText.setEnabled(ena);
		weightEditText.setEnabled(ena);
		heightEditText.setEnabled(ena);

		submitButton.setEnabled(ena);

		if (ena) {
			submitButton.setVisibility(View.VISIBLE);
			validationImageView.setVisibility(View.GONE);
		} else {
			submitButton.setVisibility(View.GONE);
			validationImageView.setVisibility(View.VISIBLE);
		}

	}

	private void loadData() {
		if (vehicleId >= 0) {
			String url = ContextProvider.getBaseURL() + "/vehicle/show";
			HttpRequest<ModelResult<JSONModel>> req = new HttpRequest<ModelResult<JSONModel>>(
					url, getDataListener);
			req.addParam("id", vehicleId + "");
			req.setParser(new JSONModelParser());
			req.setErrorListener(new HttpRequest.ErrorListener() {
				@Override
				public void onError(HttpRequest<?> request, HttpError eror) {
					ToastUtil.showLong(eror.getErrorMsg());
					hideLoading();
					showContent();
				}
			});
			VolleyDispatcher.getInstance().dispatch(req);
			// Loading is shown after dispatch; both the result and error listeners hide it.
			showLoading();
		}

	}

	private HttpRequest.ResultListener<ModelResult<JSONModel>> getDataListener = new HttpRequest.ResultListener<ModelResult<JSONModel>>() {
		@Override
		public void onResult(HttpRequest<ModelResult<JSONModel>> request,
				ModelResult<JSONModel> data) {
			hideLoading();
			if (data.isSuccess()) {
				contentContainer.setVisibility(View.VISIBLE);
				scrollToTop();
				showContent();
				// The status value is used directly as an index into statusResources; for example
				// status 1 picks the second drawable.
				int validationStatus = data.getModel().getInt("status");
				validationImageView
						.setImageResource(PersonalCenterAdapter.statusResources[validationStatus]);

				// Fills the six text fields through their format keys.
				getBinder().bindData(data.getModel());

				// ic_close serves as both placeholder and error image for each photo.
				ImageLoader.load(data.getModel().getString("image"),
						registrationCertificateImageView,
						R.drawable.ic_close, R.drawable.ic_close);

				ImageLoader.load(data.getModel().getString("avatar"),
						vehicleImageView, R.drawable.ic_close,
						R.drawable.ic_close);
				setEnabled(false);
				// Maps the numeric type id to a model and shows its name on the type button.
				selectedVehicleType = VehicleTypeAdapter.get(data.getModel()
						.getInt("type"));
				updateVehicleType();

			} else {
				// On a failed response, ErrorHandler is given SplashFragment as its target, and
				// the server's description is shown as a toast.
				ErrorHandler e = new ErrorHandler();
				e.setSplashFragment(SplashFragment.class);
				e.handleError(new BaseFragment(), data);
				ToastUtil.showLong(data.getDesc());
			}
		}
	};

	@OnClick(id = R.id.vehicle_type_button)
	private View.OnClickListener vehicleTypeButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The controller and the sheet reference each other, and the sheet height matches the
			// content area; the select listener is attached after show, which works because it
			// only fires on a later user tap.
			ActionSheet actionSheet = new ActionSheet();
			SelectVehicleTypeViewController selectViewController = new SelectVehicleTypeViewController();
			selectViewController.setActivity(getActivity());
			selectViewController.setActionSheet(actionSheet);
			actionSheet.setViewController(selectViewController);
			actionSheet.setHeight(getContentHeight());
			actionSheet.show(getSupportChildFragmentManager(), "");
			selectViewController
					.setOnSelectVehicleTypeListener(new SelectVehicleTypeViewController.OnSelectVehicleTypeListener() {
						@Override
						public void onSelectVehicleType(VehicleTypeModel type) {
							selectedVehicleType = type;
							updateVehicleType();
						}
					});
		}
	};

	private void updateVehicleType() {
		vehicleTypeButton.setText(selectedVehicleType.getName());
	}

	@OnClick(id = R.id.submit_button)
	private View.OnClickListener submitButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Checks run in order and the first failure toasts and returns, so only one message
			// appears; a plate or engine number under 5 characters is rejected.
			if (registrationNumberEditText.length() < 5) {
				ToastUtil.showLong("请输入有效的车牌号！");
				return;
			}
			if (TextUtils.isEmpty(brandEditText.getText())) {
				ToastUtil.showLong("请输入车辆品牌！");
				return;
			}
			if (engineNumberEditText.length() < 5) {
				ToastUtil.showLong("请输入有效的发动机号！");
				return;
			}
			// Numeric fields are only checked for being non-empty here; their range and decimal
			// limits are enforced while typing by the appended filters.
			if (TextUtils.isEmpty(vehicleLengthEdiText.getText())) {
				ToastUtil.showLong("请输入车长！");
				return;
			}
			if (TextUtils.isEmpty(weightEditText.getText())) {
				ToastUtil.showLong("请输入车重！");
				return;
			}
			if (TextUtils.isEmpty(heightEditText.getText())) {
				ToastUtil.showLong("请输入高度！");
				return;
			}
			// These fields are set as soon as a pick returns OK, before the crop result arrives.
			if (registrationThumb == null) {
				ToastUtil.showLong("请选择行驶证照片！");
				return;
			}
			if (vehicleThumb == null) {
				ToastUtil.showLong("请选择车头照片！");
				return;
			}

			String url = ContextProvider.getBaseURL() + "/vehicle/store";
			HttpRequest<ModelResult<Void>> req = new HttpRequest<ModelResult<Void>>(
					url, addVehicleListener);
			// POST is needed for the multipart file parts added below.
			req.setMethod(Request.Method.POST);
			req.addParam("number", registrationNumberEditText.getText()
					.toString());
			req.addParam("brand", brandEditText.getText().toString());
			req.addParam("engine", engineNumberEditText.getText().toString());
			// Sends the id of the chosen or loaded type, or the default type's id.
			req.addParam("type", selectedVehicleType.getId() + "");
			req.addParam("length", vehicleLengthEdiText.getText().toString());
			req.addParam("weight", weightEditText.getText().toString());
			req.addParam("height", heightEditText.getText().toString());
			// The "image" and "avatar" keys are the same ones the show response uses for the two
			// photo URLs.
			req.addFile("image", registrationThumb);
			req.addFile("avatar", vehicleThumb);
			req.setErrorListener(new HttpRequest.ErrorListener() {
				@Override
				public void onError(HttpRequest<?> request, HttpError eror) {
					ToastUtil.showLong(eror.getErrorMsg());
					// Only loading is hidden on error, leaving the form filled in for another
					// attempt.
					hideLoading();
				}
			});
			req.setParser(new ModelParser<Void>(Void.class));
			URLConnectionDispatcher.getInstance().dispatch(req);
			showLoading();
		}
	};

	private HttpRequest.ResultListener<ModelResult<Void>> addVehicleListener = new HttpRequest.ResultListener<ModelResult<Void>>() {
		@Override
		public void onResult(HttpRequest<ModelResult<Void>> request,
				ModelResult<Void> data) {
			hideLoading();
			if (data.isSuccess()) {

				ToastUtil.showLong("提交成功！");
				// Listeners of the validation manager get OnModelUpdate so they can refresh before
				// this screen closes.
				ManagerController.getInstance().getValidationManager()
						.notifyEvent(ModelEvent.OnModelUpdate, null);
				getActivity().finish();
			} else {
				ErrorHandler e = new ErrorHandler();
				e.setSplashFragment(SplashFragment.class);
				e.handleError(new BaseFragment(), data);
				ToastUtil.showLong(data.getDesc());
			}
		}
	};

	@OnClick(id = R.id.registration_certificate_image_view)
	private View.OnClickListener registrationCertificateImageViewListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SelectImageDialog dialog = new SelectImageDialog();
			// Uses a fixed name, so any earlier raw file is deleted first and the dialog writes a
			// fresh image.
			File file = new File(
					ContextProvider.getContext().getExternalCacheDir(),
					"registrationCertificate");
			registrationImageFile = file;
			try {
				registrationImageFile.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
			dialog.setRequestCode(REQUEST_CODE_PICK_REGISTRATION);
			dialog.setActivity(getActivity());
			dialog.setOutFile(file);
			dialog.show(getSupportChildFragmentManager());
		}
	};

	@OnClick(id = R.id.vehicle_image_view)
	private View.OnClickListener vehicleImageViewListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			SelectImageDialog dialog = new SelectImageDialog();
			dialog.setRequestCode(REQUEST_CODE_PICK_VEHICLE);
			// The timestamp gives each vehicle pick a new raw file path.
			File file = new File(
					ContextProvider.getContext().getExternalCacheDir(),
					"vehiclePhoto" + System.currentTimeMillis());
			vehicleImageFile = file;
			try {
				vehicleImageFile.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
			dialog.setActivity(getActivity());
			dialog.setOutFile(file);
			dialog.show(getSupportChildFragmentManager());
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Only an OK result starts cropping; a cancelled pick leaves the previous thumbnail
		// untouched.
		case REQUEST_CODE_PICK_REGISTRATION:
			if (resultCode == Activity.RESULT_OK) {
				registrationThumb = new File(ContextProvider.getContext()
						.getCacheDir(), "registrationCertificate");
				Uri source;
				// With no result data, the image is read from the out file given to the dialog;
				// otherwise from the returned Uri.
				if (data == null) {
					source = Uri.fromFile(registrationImageFile);
				} else {
					source = data.getData();
				}
				Uri des = Uri.fromFile(registrationThumb);

				// Crops to an 8:6 (4:3) frame and scales to at most 800x600 before writing to the
				// thumbnail file.
				Crop.of(source, des).withAspect(8, 6).withMaxSize(800, 600)
						.start(getActivity(), REQUEST_CODE_CROP_REGISTRATION);
			}
			break;
		case REQUEST_CODE_PICK_VEHICLE:
			if (resultCode == Activity.RESULT_OK) {
				Uri uri;
				if (data == null) {
					uri = Uri.fromFile(vehicleImageFile);
				} else {
					uri = data.getData();
				}
				vehicleThumb = new File(ContextProvider.getContext()
						.getCacheDir(), "vehiclePhoto");
				Uri des = Uri.fromFile(vehicleThumb);

				Crop.of(uri, des).withAspect(8, 6).withMaxSize(800, 600)
						.start(getActivity(), REQUEST_CODE_CROP_VEHICLE);

			}
			break;
		// The raw file is deleted and the preview updated only when the crop returns data.
		case REQUEST_CODE_CROP_REGISTRATION:
			if (data != null) {
				try {
					registrationImageFile.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}
				registrationCertificateImageView.setImageURI(Crop
						.getOutput(data));
			}
			break;

		case REQUEST_CODE_CROP_VEHICLE:

			// The raw vehicle file is deleted whenever this result arrives, even if the crop
			// returned no data.
			try {
				vehicleImageFile.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (data != null) {
				// Crop.getOutput reads the crop's destination Uri back out of the result intent
				// for the preview.
				vehicleImageView.setImageURI(Crop.getOutput(data));
			}
			break;
		default:
			break;
		}
	}
}
