/*
 * Sends the typed mobile and password to the server's login endpoint, and on a successful reply
 * records the user, runs the optional handler class named by the launching activity, then closes
 * that activity. The click listener builds and dispatches the request, and loginListener and
 * errorListener receive the outcome. A failed reply or a request error only shows a long toast, so
 * the user stays on the filled form. runLoginHandler reads the activity's intent and relies on
 * UserManager already holding the new user.
 */
package com.jalletra.common.fragment;

import android.app.Activity;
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
import com.jalletra.common.user.LoginHandler;
import com.jalletra.common.user.UserManager;
import com.jalletra.common.util.ToastUtil;

/**
 * Login with mobile and password (POST /login). On success the user is stored through UserManager,
 * the "loginHandler" extra (a LoginHandler class) routes the app, and the screen finishes.
 */
@Layout(id = R.layout.common_fragment_login)
@ActionBar(title = "登录")
public class LoginFragment extends BaseFragment {

    /**
     * The launching intent must carry a Class object under this key, not an instance or a class
     * name, because runLoginHandler reads it with getSerializableExtra and casts it to Class.
     */
    public static final String KEY_LOGIN_HANDLER = "loginHandler";

    @Binding(id = R.id.mobile_edit_text)
    private EditText mobileEditText;

    @Binding(id = R.id.password_edit_text)
    private EditText passwordEditText;

    /**
     * Returned by getActionBarController, so this screen uses the standard bar, whose back arrow
     * finishes the activity.
     */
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

    @OnClick(id = R.id.login_button)
    private View.OnClickListener loginButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both fields are read when the button is pressed and sent as they are, including
            // empty text, so the server's reply decides success or failure.
            String url = ContextProvider.getBaseURL() + "/login";
            HttpRequest<ModelResult<JSONModel>> req = new HttpRequest<ModelResult<JSONModel>>(url, loginListener);
            req.setMethod(Request.Method.POST);
            req.addParam("mobile", mobileEditText.getText().toString());
            req.addParam("password", passwordEditText.getText().toString());
            // The parser produces the ModelResult whose success flag, model and description
            // loginListener reads.
            req.setParser(new JSONModelParser());
            req.setErrorListener(errorListener);
            VolleyDispatcher.getInstance().dispatch(req);
        }
    };

    private HttpRequest.ResultListener<ModelResult<JSONModel>> loginListener = new HttpRequest.ResultListener<ModelResult<JSONModel>>() {
        @Override
        public void onResult(HttpRequest<ModelResult<JSONModel>> request, ModelResult<JSONModel> data) {
            if (data.isSuccess()) {
                // This must come before runLoginHandler, because the handler is given
                // UserManager's current user; in the other order it would get the previous user or
                // none.
                UserManager.getInstance().login(data.getModel());
                // The reply can arrive after the fragment has left its activity. In that case the
                // user is still stored, but no handler runs and nothing is finished.
                if (getActivity() != null) {
                    runLoginHandler(getActivity());
                    // finish comes after the handler, so the handler still receives a live
                    // activity.
                    getActivity().finish();
                }
            } else {
                ToastUtil.showLong(data.getDesc());
            }
        }
    };

    private HttpRequest.ErrorListener errorListener = new HttpRequest.ErrorListener() {
        @Override
        public void onError(HttpRequest<?> request, HttpError error) {
            ToastUtil.showLong(error.getErrorMsg());
        }
    };

    /**
     * Instantiates the LoginHandler class in the activity's "loginHandler" extra, if any, and hands
     * it the logged-in user.
     */
    private static void runLoginHandler(Activity activity) {
        // When the extra is missing this is null and the method returns, so login then only stores
        // the user and closes the screen.
        Class<?> handlerClass = (Class<?>) activity.getIntent().getSerializableExtra(KEY_LOGIN_HANDLER);
        if (handlerClass == null) {
            return;
        }
        LoginHandler handler;
        try {
            // newInstance needs an accessible no-argument constructor. Any reflective failure is
            // rethrown unchecked from the result callback, and a class that is not a LoginHandler
            // fails the cast with ClassCastException.
            handler = (LoginHandler) handlerClass.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        handler.onLogin(activity, UserManager.getInstance().getCurrentUser());
    }
}
