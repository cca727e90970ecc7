/*
 * Loads the driver's existing verification details and lets the driver submit a real name, a
 * licence number and a cropped licence photo. onConfigureView calls loadData, which fetches the
 * details through Volley. infoListener binds the returned JSON into the fields annotated with
 * {{...}} formats and shows the remark and the remote image when present. Tapping the image opens
 * SelectImageDialog with REQUEST_CODE_PICK, and onActivityResult crops the picked image into
 * registrationThumb. Submitting posts the fields and registrationThumb through
 * URLConnectionDispatcher. On success it notifies the validation manager with OnModelUpdate and
 * finishes the activity.
 */
package com.jalletra.driver.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.chonwhite.core.ContextProvider;
import com.chonwhite.core.ModelEvent;
import com.chonwhite.http.HttpError;
import com.chonwhite.http.HttpRequest;
import com.chonwhite.http.URLConnectionDispatcher;
import com.chonwhite.http.parser.ModelResult;
import com.chonwhite.http.util.ImageLoader;
import com.chonwhite.http.volley.VolleyDispatcher;
import com.chonwhite.json.JSONModel;
import com.chonwhite.json.JSONModelParser;
import com.chonwhite.ui.ActionBar;
import com.chonwhite.ui.ActionBarController;
import com.chonwhite.ui.BaseFragment;
import com.chonwhite.ui.Binding;
import com.chonwhite.ui.Layout;
import com.chonwhite.ui.OnClick;
import com.chonwhite.ui.Statistics;
import com.jalletra.common.ui.DefaultActionBarController;
import com.jalletra.common.ui.ErrorHandler;
import com.jalletra.common.ui.SelectImageDialog;
import com.jalletra.common.util.ToastUtil;
import com.jalletra.driver.ManagerController;
import com.jalletra.driver.R;
import com.soundcloud.android.crop.Crop;

import java.io.File;

@Layout(id = R.layout.fragment_driver_validation)
@ActionBar(title = "司机认证")
@Statistics(page = "司机认证")
public class DriverValidationFragment extends BaseFragment {
    private DefaultActionBarController actionBarController = new DefaultActionBarController();

    /**
     * The {{...}} formats name the JSON keys (realname, licence, remark) that getBinder().bindData
     * copies into these views.
     */
    @Binding(id = R.id.name_edit_text, format = "{{realname}}")
    private EditText nameEditText;
    @Binding(id = R.id.registration_edit_text, format = "{{licence}}")
    private EditText registrationEditText;
    @Binding(id = R.id.registration_image_view)
    private ImageView registrationImageView;

    @Binding(format = "{{remark}}", id = R.id.hint_text_view)
    private TextView hintTextView;

    /**
     * Set when the image dialog opens. It is read as the crop source when the pick result comes
     * back without an intent.
     */
    private File registrationImage;
    /**
     * Crop destination, created only after a successful pick. It stays null until then, and submit
     * uploads it as the "image" part.
     */
    private File registrationThumb;

    /**
     * These codes let onActivityResult tell the pick step apart from the crop step.
     */
    private static final int REQUEST_CODE_PICK = 101;
    private static final int REQUEST_CODE_CROP = 201;

    @OnClick(id = R.id.submit_button)
    private View.OnClickListener submitButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            submit();
            // Loading is shown after submit() has dispatched and is hidden in submitListener or
            // the error listener.
            showLoading();
        }
    };

    /**
     * Handles the reply to the submit. Loading is hidden and the server's description is shown
     * whether the reply succeeded or failed.
     */
    public HttpRequest.ResultListener<ModelResult<Void>> submitListener = new HttpRequest.ResultListener<ModelResult<Void>>() {
        @Override
        public void onResult(HttpRequest<ModelResult<Void>> request, ModelResult<Void> data) {

            Log.e("xx","submit:"+data);

            hideLoading();
            ToastUtil.showLong(data.getDesc());

            if (data.isSuccess()) {
                // Listeners on the validation manager get OnModelUpdate before the activity is
                // finished.
                ManagerController.getInstance().getValidationManager()
                        .notifyEvent(ModelEvent.OnModelUpdate, null);
                getActivity().finish();
            } else {
                /**
                 * 处理常见的错误
                 */
                ErrorHandler e = new ErrorHandler();
                e.setSplashFragment(SplashFragment.class);
                e.handleError(new BaseFragment(), data);
            }
        }
    };


    /**
     * Fills the form from the /driver/show reply. On failure it routes the result through
     * ErrorHandler and shows its description.
     */
    private HttpRequest.ResultListener<ModelResult<JSONModel>> infoListener = new HttpRequest.ResultListener<ModelResult<JSONModel>>() {
        @Override
        public void onResult(HttpRequest<ModelResult<JSONModel>> request, ModelResult<JSONModel> data) {

            Log.e("xx","data:"+data.getModel());


            hideLoading();
            if (data.isSuccess()) {
                JSONModel model = data.getModel();

                String imageUrl = model.getString("image");
                String hint = model.getString("remark");

                // The hint view is only ever made visible here; while the remark is empty it keeps
                // whatever visibility the layout gives it.
                if (!TextUtils.isEmpty(hint)) {
                    hintTextView.setVisibility(View.VISIBLE);
                }

                if (!TextUtils.isEmpty(imageUrl)) {
                    // bg_add_image serves as both the placeholder and the failure image, so the
                    // add-image look stays if loading fails.
                    ImageLoader.load(imageUrl, registrationImageView, R.drawable.bg_add_image, R.drawable.bg_add_image);
                }

                // Copies realname, licence and remark from the model into the bound views.
                getBinder().bindData(data.getModel());
            } else {
                /**
                 * 处理常见的错误
                 */
                ErrorHandler e = new ErrorHandler();
                e.setSplashFragment(SplashFragment.class);
                e.handleError(new BaseFragment(), data);

                ToastUtil.showLong(data.getDesc());
            }

        }
    };

    @OnClick(id = R.id.registration_image_view)
    private View.OnClickListener registrationButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SelectImageDialog dialog = new SelectImageDialog();
            dialog.setRequestCode(REQUEST_CODE_PICK);
            dialog.setActivity(getActivity());
            // A fixed file name in the external cache dir, so each tap reuses the same target
            // file.
            registrationImage = new File(ContextProvider.getContext().getExternalCacheDir(), "driverValidation");
            dialog.setOutFile(registrationImage);
            dialog.show(getSupportChildFragmentManager());
        }
    };

    @Override
    protected void onConfigureView(View rootView) {
        super.onConfigureView(rootView);
        showContent();

        loadData();
    }


    @Override
    protected ActionBarController getActionBarController() {
        return actionBarController;
    }

    /**
     * Reads the current text of both edit texts at call time. The click handler shows loading
     * right after this returns.
     */
    private void submit() {
        String url = ContextProvider.getBaseURL() + "/driver/auth";
        HttpRequest<ModelResult<Void>> req = new HttpRequest<ModelResult<Void>>(url, submitListener);
        req.addParam("realname", nameEditText.getText().toString());
        req.addParam("licence", registrationEditText.getText().toString());
        req.addFile("image", registrationThumb);

        req.setParser(new JSONModelParser());
        req.setErrorListener(new HttpRequest.ErrorListener() {
            @Override
            public void onError(HttpRequest<?> request, HttpError error) {
                ToastUtil.showLong(error.getErrorMsg());
                hideLoading();
            }
        });
        // Sent through URLConnectionDispatcher, unlike loadData, which uses Volley; this request
        // carries a file part.
        URLConnectionDispatcher.getInstance().dispatch(req);
    }

    private void loadData() {
        String url = ContextProvider.getBaseURL() + "/driver/show";
        HttpRequest<ModelResult<JSONModel>> req = new HttpRequest<ModelResult<JSONModel>>(url, infoListener);

        req.setParser(new JSONModelParser());
        req.setErrorListener(new HttpRequest.ErrorListener() {
            @Override
            public void onError(HttpRequest<?> request, HttpError error) {
                ToastUtil.showLong(error.getErrorMsg());
                hideLoading();
            }
        });
        VolleyDispatcher.getInstance().dispatch(req);
        // Loading stays up until infoListener or the error listener hides it.
        showLoading();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_PICK) {
            if (resultCode == Activity.RESULT_OK) {
                // The cropped output always goes to the same file in the internal cache dir,
                // replacing any earlier crop.
                registrationThumb = new File(ContextProvider.getContext().getCacheDir(), "driverValidationThumb");
                // A null intent means the image is read from registrationImage, the file given to
                // the dialog; otherwise the intent's URI is used.
                Uri uri = data == null ? Uri.fromFile(registrationImage) : data.getData();
                Uri des = Uri.fromFile(registrationThumb);
                // The crop is locked to an 8:6 ratio and capped at 800x600, so a larger source
                // comes out no bigger than 800 by 600 pixels.
                Crop.of(uri, des)
                        .withAspect(8, 6)
                        .withMaxSize(800, 600)
                        .start(getActivity(), REQUEST_CODE_CROP);
            }
        } else {
            // Every other request code, including REQUEST_CODE_CROP, is treated as a crop result.
            // Without a cropped result the image view is left unchanged.
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Shows the cropped image from the URI that Crop reports. registrationThumb is the
                // file submit later uploads.
                registrationImageView.setImageURI(Crop.getOutput(data));
            }
        }
    }
}
