/*
 * Shows a splash ad fetched from /boot and decides where the app goes next. If the user is logged
 * in, the login, register and contact controls are hidden and HomeFragment opens after a 3-second
 * delay. If not, those buttons lead to the dialer, to login, or to registration. A UserManager
 * listener, active from activity creation to activity destruction, catches the Login event and
 * opens HomeFragment, stacking ValidationFragment on top when the user came through registration.
 */
package com.jalletra.driver.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.chonwhite.core.ContextProvider;
import com.chonwhite.core.ModelStatusListener;
import com.chonwhite.http.HttpRequest;
import com.chonwhite.http.parser.ModelResult;
import com.chonwhite.http.util.ImageLoader;
import com.chonwhite.http.volley.VolleyDispatcher;
import com.chonwhite.json.JSONModel;
import com.chonwhite.json.JSONModelParser;
import com.chonwhite.ui.BaseFragment;
import com.chonwhite.ui.Binding;
import com.chonwhite.ui.FragmentContainerActivity;
import com.chonwhite.ui.Layout;
import com.chonwhite.ui.OnClick;
import com.chonwhite.ui.Statistics;
import com.jalletra.common.fragment.LoginFragment;
import com.jalletra.common.fragment.RegisterFragment;
import com.jalletra.common.user.UserEvent;
import com.jalletra.common.user.UserManager;
import com.jalletra.common.user.UserModel;
import com.jalletra.driver.DriverLoginHandler;
import com.jalletra.driver.R;

@Layout(id = R.layout.fragment_splash)
@Statistics(page = "广告")
public class SplashFragment extends BaseFragment {
    @Binding(id = R.id.ad_image_view)
    private ImageView adImageView;
    /**
     * Set only by the register button; it tells the Login handler to also open the validation
     * screen.
     */
    boolean isRegister;
    private Handler handler = new Handler();
    /**
     * Posted 3 seconds after configuration only when the user is logged in, so the activity may
     * already be gone by the time it runs.
     */
    private Runnable startHomePageRun = new Runnable() {
        @Override
        public void run() {
            if (null != getActivity()) {
                Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
                if (UserManager.getInstance().isLogin()) {
                    intent.putExtra("key.FragmentClass", HomeFragment.class);
                    startActivity(intent);
                    // Finishing the splash keeps back from returning to it from the home screen.
                    getActivity().finish();
                } else {
                    // Reached only if the user is no longer logged in when the delay ends;
                    // recreating the activity rebuilds the splash with the buttons visible.
                    getActivity().recreate();
                    handler.removeCallbacks(startHomePageRun);
                }
            }
        }
    };


    private HttpRequest.ResultListener<ModelResult<JSONModel>> listener = new HttpRequest.ResultListener<ModelResult<JSONModel>>() {
        @Override
        public void onResult(HttpRequest<ModelResult<JSONModel>> httpRequest, ModelResult<JSONModel> result) {
            // Only a successful reply changes the image, and bg_common is used both while loading
            // and on error; a failed request leaves the default image.
            if (result.isSuccess()) {
                String imageUrl = result.getModel().getString("image");
                ImageLoader.load(imageUrl, adImageView, R.drawable.bg_common, R.drawable.bg_common);
            }
        }
    };

    @OnClick(id = R.id.contact_service_button)
    private View.OnClickListener contactServiceButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // ACTION_DIAL opens the dialer with the number from the string resource, and the user
            // still places the call.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(getActivity().getString(R.string.call_service)));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    };

    @OnClick(id = R.id.login_button)
    private View.OnClickListener loginButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
            intent.putExtra("key.FragmentClass", LoginFragment.class);
            // The login screen gets the driver login handler class as an extra; the splash then
            // finishes.
            intent.putExtra("loginHandler", DriverLoginHandler.class);
            startActivity(intent);
            getActivity().finish();
        }
    };

    @OnClick(id = R.id.register_button)
    private View.OnClickListener registerButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
            intent.putExtra("key.FragmentClass", RegisterFragment.class);
            // The splash stays open during registration, so its user listener is still registered
            // when the new account logs in.
            startActivity(intent);
            isRegister = true;
        }
    };

    private ModelStatusListener<UserEvent, UserModel> userStatusListener = new ModelStatusListener<UserEvent, UserModel>() {
        @Override
        public void onModelEvent(UserEvent event, UserModel model) {
            switch (event) {
                case Login:
                    if (null != getActivity()) {
                        Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
                        intent.putExtra("key.FragmentClass", HomeFragment.class);
                        // Home is started before validation, so the validation screen ends up
                        // above home in the back stack.
                        startActivity(intent);
                        if (isRegister) {
                            Intent validationIntent = new Intent(getActivity(), FragmentContainerActivity.class);
                            validationIntent.putExtra("key.FragmentClass", ValidationFragment.class);
                            startActivity(validationIntent);
                        }
                        getActivity().finish();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onConfigureView(View rootView) {
        super.onConfigureView(rootView);
        showContent();

        // This and the next check read the login state separately; a logged-in user gets only the
        // delayed jump home, with no buttons.
        if (UserManager.getInstance().isLogin()) {
            handler.postDelayed(startHomePageRun, 3000);
        }

        Log.e("xx", "login:" + UserManager.getInstance().isLogin());
        if (UserManager.getInstance().isLogin()) {
            rootView.findViewById(R.id.login_button).setVisibility(View.GONE);
            rootView.findViewById(R.id.register_button).setVisibility(View.GONE);
            rootView.findViewById(R.id.contact_service_button).setVisibility(View.GONE);
            rootView.findViewById(R.id.contact_service_text_view).setVisibility(View.GONE);
        }

        // The ad is requested whether or not the user is logged in.
        loadAd();
    }

    private void loadAd() {
        String url = ContextProvider.getBaseURL() + "/boot";
        HttpRequest<ModelResult<JSONModel>> req = new HttpRequest<ModelResult<JSONModel>>(url, listener);
        req.setParser(new JSONModelParser());
        VolleyDispatcher.getInstance().dispatch(req);
    }

    @Override
    public void didSetContentView(Activity activity) {
        super.didSetContentView(activity);
        hideActionBar();
    }

    @Override
    public void onActivityCreated(Activity activity) {
        super.onActivityCreated(activity);
        // Registered here and removed in onActivityDestroyed, so Login events are handled for the
        // whole life of the activity.
        UserManager.getInstance().registerListener(userStatusListener);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        super.onActivityDestroyed(activity);
        UserManager.getInstance().unregisterListener(userStatusListener);
    }
}
