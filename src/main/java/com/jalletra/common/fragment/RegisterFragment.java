/*
 * Sends the typed mobile, password and name to the server's register endpoint. When the reply
 * reports success, it logs the returned model in through UserManager and finishes the hosting
 * activity. The click listener builds the request with an inline error listener, and
 * registerListener handles the parsed reply. Unlike the login screen, it runs no handler class, so
 * where the app goes next is left to whatever reacts to the login.
 */
package com.jalletra.common.fragment;

import android.view.View;
import android.widget.EditText;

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
import com.chonwhite.ui.BaseFragment;
import com.chonwhite.ui.Binding;
import com.chonwhite.ui.Layout;
import com.chonwhite.ui.OnClick;
import com.jalletra.common.R;
import com.jalletra.common.ui.DefaultActionBarController;
import com.jalletra.common.user.UserManager;
import com.jalletra.common.util.ToastUtil;

/**
 * Registers a new driver (POST /register with mobile, password and name) and logs the account in
 * through UserManager, whose Login event the splash screen waits for to route the app. The screen
 * then finishes, so it is gone from the back stack.
 */
@Layout(id = R.layout.common_fragment_register)
@ActionBar(title = "注册")
public class RegisterFragment extends BaseFragment {

    @Binding(id = R.id.mobile_edit_text)
    private EditText mobileEditText;

    @Binding(id = R.id.password_edit_text)
    private EditText passwordEditText;

    @Binding(id = R.id.name_edit_text)
    private EditText nameEditText;

    private DefaultActionBarController actionBarController = new DefaultActionBarController();

    @Override
    protected ActionBarController getActionBarController() {
        return actionBarController;
    }

    @Override
    protected void onConfigureView(View rootView) {
        super.onConfigureView(rootView);
        showContent();
    }

    @OnClick(id = R.id.submit_button)
    private View.OnClickListener submitButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Input is read when Submit is pressed and sent without checks, so an empty name or
            // mobile reaches the server as an empty parameter.
            String url = ContextProvider.getBaseURL() + "/register";
            HttpRequest<ModelResult<JSONModel>> req = new HttpRequest<ModelResult<JSONModel>>(url, registerListener);
            req.setMethod(Request.Method.POST);
            req.addParam("mobile", mobileEditText.getText().toString());
            req.addParam("password", passwordEditText.getText().toString());
            req.addParam("name", nameEditText.getText().toString());
            req.setParser(new JSONModelParser());
            // A request failure is only toasted, and nothing clears the three fields, so the user
            // can correct them and press Submit again.
            req.setErrorListener(new HttpRequest.ErrorListener() {
                @Override
                public void onError(HttpRequest<?> request, HttpError error) {
                    ToastUtil.showLong(error.getErrorMsg());
                }
            });
            VolleyDispatcher.getInstance().dispatch(req);
        }
    };

    private HttpRequest.ResultListener<ModelResult<JSONModel>> registerListener = new HttpRequest.ResultListener<ModelResult<JSONModel>>() {
        @Override
        public void onResult(HttpRequest<ModelResult<JSONModel>> request, ModelResult<JSONModel> data) {
            if (data.isSuccess()) {
                // The model from the reply becomes the logged-in user, so a new account is signed
                // in straight away without a second login request.
                UserManager.getInstance().login(data.getModel());
                // This is null when the reply arrives after the fragment is detached; the login is
                // still recorded and only the finish is skipped.
                if (getActivity() != null) {
                    getActivity().finish();
                }
            } else {
                // An unsuccessful reply shows its description and leaves the screen open.
                ToastUtil.showLong(data.getDesc());
            }
        }
    };
}
