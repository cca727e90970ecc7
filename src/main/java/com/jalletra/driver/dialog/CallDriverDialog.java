/*
 * Sheet that offers two phone numbers to dial. The two strings given to setDriverMobile serve as
 * request URLs: onConfigureView posts to both, and each response's mobile field is stored for its
 * own row. Tapping a row opens the dialer with that number and dismisses the ActionSheet, so
 * setActionSheet, setDriverMobile and any setText must come before the view is configured. The
 * second row is hidden when its request fails or returns no number.
 */
package com.jalletra.driver.dialog;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.chonwhite.core.ContextProvider;
import com.chonwhite.http.HttpError;
import com.chonwhite.http.HttpRequest;
import com.chonwhite.http.parser.ModelResult;
import com.chonwhite.http.volley.VolleyDispatcher;
import com.chonwhite.json.JSONModel;
import com.chonwhite.json.JSONModelParser;
import com.chonwhite.ui.ActionSheet;
import com.chonwhite.ui.Binder;
import com.chonwhite.ui.Binding;
import com.chonwhite.ui.Layout;
import com.chonwhite.ui.OnClick;
import com.chonwhite.ui.ViewController;
import com.jalletra.common.ui.ErrorHandler;
import com.jalletra.common.util.ToastUtil;
import com.jalletra.driver.R;
import com.jalletra.driver.fragment.SplashFragment;

@Layout(id = R.layout.dialog_call_manager)
public class CallDriverDialog extends ViewController {

    private Binder binder = new Binder();

    /**
     * Replaces the first row's label when set before onConfigureView; otherwise the layout's text
     * stays.
     */
    private String text;

    @Binding(id = R.id.driver_mobile)
    private TextView drivierMobileTextView;

    private ActionSheet actionSheet;

    /**
     * Filled by callMobileListener and null until that response succeeds.
     */
    private String moblieStr;

    /**
     * Filled by callMobileBarListener; its row is hidden when this comes back empty or the request
     * fails.
     */
    private String moblieBarStr;

    private String driverMobile;

    private String driverMobileBar;
    @Binding(id = R.id.driver_mobile_bar)
    TextView driverMobileBarButton;

    public void setText(String text) {
        this.text = text;
    }

    public void setActionSheet(ActionSheet actionSheet) {
        this.actionSheet = actionSheet;
    }

    /**
     * Both values are used as URLs by callMobile and callMobileBar, not dialled directly.
     */
    public void setDriverMobile(String mobile, String mobileBar) {
        this.driverMobile = mobile;
        this.driverMobileBar = mobileBar;
    }

    @OnClick(id = R.id.driver_mobile)
    private View.OnClickListener driverMobileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Uses the number from the first response. Until it has arrived, or when the request
            // failed, there is nothing to dial.
            if (moblieStr == null) {
                return;
            }
            // ACTION_DIAL only opens the dialer with the number filled in; the user still places
            // the call. NEW_TASK is needed when the context from ContextProvider is not an
            // Activity.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + moblieStr));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ContextProvider.getContext().startActivity(intent);
            // Requires setActionSheet to have been called before the tap.
            actionSheet.dismiss();
        }
    };

    @OnClick(id = R.id.driver_mobile_bar)
    private View.OnClickListener driverMobileBarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + moblieBarStr));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ContextProvider.getContext().startActivity(intent);
            actionSheet.dismiss();
        }
    };

    private HttpRequest.ResultListener<ModelResult<JSONModel>> callMobileListener = new HttpRequest.ResultListener<ModelResult<JSONModel>>() {
        @Override
        public void onResult(HttpRequest<ModelResult<JSONModel>> request, ModelResult<JSONModel> data) {
            // A failed result goes to ErrorHandler with SplashFragment as its splash target; the
            // first row stays visible but does nothing when tapped.
            if (data.isSuccess()) {
                JSONModel model = data.getModel();
                moblieStr = model.getString("mobile");
            } else {
                ErrorHandler e = new ErrorHandler();
                e.setSplashFragment(SplashFragment.class);
                e.handleError(CallDriverDialog.this, data);
            }
        }
    };

    private HttpRequest.ResultListener<ModelResult<JSONModel>> callMobileBarListener = new HttpRequest.ResultListener<ModelResult<JSONModel>>() {
        @Override
        public void onResult(HttpRequest<ModelResult<JSONModel>> request, ModelResult<JSONModel> data) {
            if (data.isSuccess()) {
                JSONModel model = data.getModel();
                moblieBarStr = model.getString("mobile");
                // A successful reply with an empty or missing mobile hides the row, since there
                // would be nothing to dial.
                if (TextUtils.isEmpty(moblieBarStr)) {
                    driverMobileBarButton.setVisibility(View.GONE);
                }
            } else {
                ErrorHandler e = new ErrorHandler();
                e.setSplashFragment(SplashFragment.class);
                e.handleError(CallDriverDialog.this, data);
                driverMobileBarButton.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void onConfigureView() {
        super.onConfigureView();

        binder.bindView(this, getView());

        // Both requests are dispatched here, and each reply touches only its own field and row.
        callMobileBar(driverMobileBar);
        callMobile(driverMobile);

        if (text != null) {
            drivierMobileTextView.setText(text);
        }

    }


    private void callMobile(String url) {
        HttpRequest<ModelResult<JSONModel>> req = new HttpRequest<>(url, callMobileListener);
        req.setMethod(Request.Method.POST);
        req.setParser(new JSONModelParser());
        req.setErrorListener(new HttpRequest.ErrorListener() {
            @Override
            public void onError(HttpRequest<?> request, HttpError eror) {
                ToastUtil.showShort(eror.getErrorMsg());
            }
        });
        VolleyDispatcher.getInstance().dispatch(req);
    }

    private void callMobileBar(String url) {
        HttpRequest<ModelResult<JSONModel>> req = new HttpRequest<>(url, callMobileBarListener);
        req.setMethod(Request.Method.POST);
        req.setParser(new JSONModelParser());
        // A transport error hides the second row as well, whereas the same error on callMobile
        // leaves the first row in place.
        req.setErrorListener(new HttpRequest.ErrorListener() {
            @Override
            public void onError(HttpRequest<?> request, HttpError eror) {
                ToastUtil.showShort(eror.getErrorMsg());
                driverMobileBarButton.setVisibility(View.GONE);
            }
        });
        VolleyDispatcher.getInstance().dispatch(req);
    }
}
