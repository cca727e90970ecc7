/*
 * Tells the driver that the cargo owner accepted their request to haul an order, with the order id
 * highlighted in red. onConfigureView reads the id from the hosting activity's intent, substitutes
 * a fixed string when it is absent, and builds the styled message. The okay button then opens that
 * order as the current order in ContainerActivity. Either button finishes the hosting activity.
 */
package com.jalletra.driver.dialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.chonwhite.ui.BaseFragment;
import com.chonwhite.ui.Binding;
import com.chonwhite.ui.Layout;
import com.chonwhite.ui.OnClick;
import com.jalletra.common.ui.ContainerActivity;
import com.jalletra.driver.R;
import com.jalletra.driver.fragment.OrderContainerFragment;

/**
 * 上车拉货申请响应同意
 */
@Layout(id = R.layout.fragment_order_accepted)
public class OrderAcceptedDialog extends BaseFragment {

    public static final String KEY_ID = "id";

    private String id;

    @Binding(id = R.id.content_text_view)
    private TextView contentTextView;

    @Override
    public void onActivityCreated(Activity activity) {
        super.onActivityCreated(activity);

        id = activity.getIntent().getStringExtra(KEY_ID);
    }

    @Override
    protected void onConfigureView(View rootView) {
        super.onConfigureView(rootView);

        showContent();

        hideActionBar();

        this.id = getActivity().getIntent().getStringExtra(KEY_ID);

        SpannableStringBuilder style= new SpannableStringBuilder();
        style.append("货主同意了您的货单");


        int begin=style.length();
        style.append("(");
        // When there is no id, the fixed string is used instead. It is stored in the field, so
        // both the span length below and the "cid" sent by the okay button use it.
        if (id == null) {
            id = "201507234234";
        }
        style.append(id);
        style.append(")出车拉货申请！");

        // The span covers "(" plus the id but not ")". EXCLUSIVE_INCLUSIVE lets text later
        // inserted at its end join the red run.
        style.setSpan(new ForegroundColorSpan(Color.RED), begin,
                begin + id.length() + 1,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        contentTextView.setText(style);


    }

    @OnClick(id=R.id.okay_button)
    View.OnClickListener okayButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), ContainerActivity.class);
            intent.putExtra("viewControllerClass", OrderContainerFragment.class);
            intent.putExtra("cid", id);
            intent.putExtra("isCurrentOrder", true);

            // 进入单子
            startActivity(intent);
            getActivity().finish();
        }
    };

    @OnClick(id = R.id.cancel_button)
    private View.OnClickListener cancelButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getActivity().finish();
        }
    };
}
