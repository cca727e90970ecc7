/*
 * Dialog that submits an order for a cargo: it loads the driver's vehicles into a spinner, then
 * posts the chosen vehicle, phone and weight for the cargo set by setCargoId. One action button
 * drives a three-state flow held in status. In the form state it submits, after success it reports
 * the cargo to the OnCompleteListener, and after failure it returns to the form. Request callbacks
 * hide the loading overlay and switch the visible container, while the spinner's selection
 * listener enables the button only for vehicles whose status is 4.
 */
package com.jalletra.driver.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.chonwhite.core.ContextProvider;
import com.chonwhite.http.HttpError;
import com.chonwhite.http.HttpRequest;
import com.chonwhite.http.ListResult;
import com.chonwhite.http.parser.ModelParser;
import com.chonwhite.http.parser.ModelResult;
import com.chonwhite.http.volley.VolleyDispatcher;
import com.chonwhite.json.JSONListParser;
import com.chonwhite.json.JSONModel;
import com.chonwhite.ui.Binder;
import com.chonwhite.ui.Binding;
import com.chonwhite.ui.FragmentContainerActivity;
import com.chonwhite.ui.OnClick;
import com.jalletra.common.util.ToastUtil;
import com.jalletra.driver.LocationUploader;
import com.jalletra.driver.R;
import com.jalletra.driver.adapter.VehicleAdapter;
import com.jalletra.driver.fragment.ValidationFragment;

public class AcceptDialog extends DialogFragment {

    /**
     * Values of status; each show method sets its own state, so the button's next tap matches what
     * is on screen.
     */
    private static final int STATUS_FILL_INFO = 0;
    private static final int STATUS_SUCCESS = 1;
    private static final int STATUS_FAILURE = 2;

    @Binding(id = R.id.fill_info_container)
    private View fillInfoContainer;
    @Binding(id = R.id.result_container)
    private View resultContainer;

    @Binding(id = R.id.title_text_view)
    private TextView titleTextView;
    @Binding(id = R.id.hint_text_view)
    private TextView hintTextView;

    @Binding(id = R.id.result_text_view)
    private TextView resultTextView;

    @Binding(id = R.id.action_button)
    private TextView actionButton;

    @Binding(id = R.id.loading_container)
    private View loadingContainer;

    @Binding(id = R.id.phone_edit_text)
    private EditText phoneEditText;
    @Binding(id = R.id.weight_edit_text)
    private EditText weightEditText;
    @Binding(id = R.id.vehicles_spinner)
    private Spinner vehiclesSpinner;

    /**
     * Sent as cargo_id and handed back through onComplete; it has to be set before the driver
     * submits.
     */
    private String cargoId;

    private int status = STATUS_FILL_INFO;

    private Binder binder = new Binder();

    private OnCompleteListener onCompleteListener;

    /**
     * Created with the dialog so the spinner can take it in onCreateView before any vehicle data
     * exists.
     */
    private VehicleAdapter adapter = new VehicleAdapter();

    /**
     * On a failed result the spinner stays empty, and submit then stops at its vehicle check.
     */
    private HttpRequest.ResultListener<ListResult<JSONModel>> vehiclesListener = new HttpRequest.ResultListener<ListResult<JSONModel>>() {
        @Override
        public void onResult(HttpRequest<ListResult<JSONModel>> request, ListResult<JSONModel> data) {
            hideLoading();
            if (data.isSuccess()) {
                adapter.setData(data);
            }
        }
    };

    /**
     * Code 913 opens ValidationFragment in FragmentContainerActivity and leaves the dialog in the
     * form state, so the driver can submit again after returning. Any other failure switches to
     * the failure view with the server's description.
     */
    private HttpRequest.ResultListener<ModelResult<Void>> submitListener = new HttpRequest.ResultListener<ModelResult<Void>>() {
        @Override
        public void onResult(HttpRequest<ModelResult<Void>> request, ModelResult<Void> data) {
            hideLoading();
            if (data.isSuccess()) {
                status = STATUS_SUCCESS;
                showSuccess();
            } else {
                if (data.getCode() == 913){
                    ToastUtil.showLong("身份未认证！");
                    Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
                    intent.putExtra("key.FragmentClass", ValidationFragment.class);
                    getActivity().startActivity(intent);
                }else {
                    showFailure(data);
                }
            }
        }
    };

    public void setCargoId(String cargoId) {
        this.cargoId = cargoId;
    }

    public void setOnCompleteListener(OnCompleteListener onCompleteListener) {
        this.onCompleteListener = onCompleteListener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen translucent style without a title bar, so the layout supplies its own
        // overlay and title.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_accept, container, false);

        // Must run before the spinner and the other bound fields are used below.
        binder.bindView(this, view);

        vehiclesSpinner.setAdapter(adapter);

        vehiclesSpinner.setOnItemSelectedListener(vehicleSelectedListener);

        // The vehicle request starts each time the view is created, and the loading overlay stays
        // until a result or an error arrives.
        loadData();

        return view;
    }

    private void loadData() {
        String url = ContextProvider.getBaseURL() + "/vehicle";
        HttpRequest<ListResult<JSONModel>> req = new HttpRequest<>(url, vehiclesListener);
        req.setParser(new JSONListParser());
        req.setErrorListener(new HttpRequest.ErrorListener() {
            @Override
            public void onError(HttpRequest<?> request, HttpError error) {
                ToastUtil.showLong(error.getErrorMsg());
                hideLoading();
            }
        });
        VolleyDispatcher.getInstance().dispatch(req);

        showLoading();
    }

    private void showLoading() {
        loadingContainer.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loadingContainer.setVisibility(View.INVISIBLE);
    }

    @OnClick(id = R.id.action_button)
    private View.OnClickListener actionButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Example: a failed submit sets STATUS_FAILURE, so the next tap calls showFillInfo and
            // the form comes back with the earlier input, since it was only hidden.
            switch (status) {
                case STATUS_FILL_INFO:
                    submit();
                    break;
                case STATUS_SUCCESS:
                    // With no listener set, a tap after success does nothing and the dialog stays
                    // open.
                    if (onCompleteListener != null){
                        onCompleteListener.onComplete(cargoId);
                    }
                    break;
                case STATUS_FAILURE:
                    showFillInfo();
                    break;
            }
        }
    };

    private void submit() {
        // Before the vehicle list has loaded, or when it is empty, nothing is selected and the
        // driver is asked for a vehicle.
        int position = vehiclesSpinner.getSelectedItemPosition();
        if (position == AdapterView.INVALID_POSITION) {
            ToastUtil.showLong("请选择车辆！");
            return;
        }
        JSONModel vehicle = adapter.getItem(position);

        String url = ContextProvider.getBaseURL() + "/order/store";
        HttpRequest<ModelResult<Void>> req = new HttpRequest<>(url, submitListener);
        req.setMethod(Request.Method.POST);
        req.addParam("cargo_id", String.valueOf(cargoId));
        req.addParam("vehicle_id", vehicle.getInt("id") + "");
        // Phone and weight are sent exactly as typed, including empty text.
        req.addParam("vehicle_mobile", phoneEditText.getText().toString());
        req.addParam("can_weight", weightEditText.getText().toString());

        req.setParser(new ModelParser<>(Void.class));
        req.setErrorListener(new HttpRequest.ErrorListener() {
            @Override
            public void onError(HttpRequest<?> request, HttpError error) {
                ToastUtil.showLong(error.getErrorMsg());
                hideLoading();
            }
        });
        VolleyDispatcher.getInstance().dispatch(req);

        showLoading();
        // Requests a location upload alongside the order request, whatever its later result.
        LocationUploader.getInstance().requestUpload();
    }

    private void showSuccess() {
        status = STATUS_SUCCESS;
        resultContainer.setVisibility(View.VISIBLE);
        fillInfoContainer.setVisibility(View.GONE);
        titleTextView.setText("抢单提醒");
        resultTextView.setText("抢单成功！");
        actionButton.setText("进入订单");

        hintTextView.setText("您的抢单信息已提交，请耐心等待货主的反馈！您可以去【当前订单】中查看反馈信息。");

        resultTextView.setTextColor(ContextProvider.getContext().getResources().getColor(R.color.green));
    }

    /**
     * The server's description becomes the hint, and the button's next tap leads back through
     * showFillInfo.
     */
    private void showFailure(ModelResult<Void> data) {
        status = STATUS_FAILURE;
        resultTextView.setText("抢单失败！");
        resultContainer.setVisibility(View.VISIBLE);
        fillInfoContainer.setVisibility(View.GONE);
        titleTextView.setText("抢单提醒");
        hintTextView.setText(data.getDesc());
        actionButton.setText("修改");

        resultTextView.setTextColor(ContextProvider.getContext().getResources().getColor(R.color.red));
    }

    /**
     * Only swaps containers and labels; the phone, weight and vehicle selection keep their values.
     */
    private void showFillInfo() {
        status = STATUS_FILL_INFO;
        resultContainer.setVisibility(View.GONE);
        fillInfoContainer.setVisibility(View.VISIBLE);
        titleTextView.setText("填写抢单信息");
        actionButton.setText("立即抢单");
    }

    @OnClick(id = R.id.cancel_button)
    private View.OnClickListener cancelButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Allows dismissal even after the host's state has been saved, where dismiss would
            // throw.
            dismissAllowingStateLoss();
        }
    };

    /**
     * Receives the cargoId given to setCargoId when the button is tapped after a successful
     * submit.
     */
    public interface OnCompleteListener {
        void onComplete(String cargoId);
    }

    private AdapterView.OnItemSelectedListener vehicleSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            JSONModel model = adapter.getItem(i);
            // This local status is the vehicle's and shadows the dialog's own status field.
            int status = model.getInt("status");
            // Only 4 enables the button; 1, 2 and 3 each have a name, and any other value uses the
            // last one. Example: status 2 disables the button and shows a toast made of "车辆" and
            // the name for 2.
            if (status != 4) {
                actionButton.setEnabled(false);
                String statusName = "";
                if (status == 1) {
                    statusName = "尚未认证";
                } else if (status == 2) {
                    statusName = "待审核";
                } else if (status == 3) {
                    statusName = "未审核通过";
                } else {
                    statusName = "审核失败";
                }
                ToastUtil.showLong("车辆" + statusName);
            } else {
                actionButton.setEnabled(true);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };
}
