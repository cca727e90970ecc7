/*
 * Tells the driver that the cargo owner rejected their request to haul an order, showing the order
 * id in red. The id is read from the hosting activity's intent under KEY_ID. The okay button opens
 * that order in ContainerActivity with isCurrentOrder false, then finishes the hosting activity so
 * the notice does not remain behind.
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
 * 上车拉货申请响应拒绝
 */
@Layout(id = R.layout.fragment_order_rejected_by_cargo)
public class OrderRejectedDialog extends BaseFragment {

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

        // Re-reads the extra already read in onActivityCreated. The message and the okay button
        // both use this field.
        this.id = getActivity().getIntent().getStringExtra(KEY_ID);

        SpannableStringBuilder style= new SpannableStringBuilder();
        style.append("您参与的货单");


        int begin=style.length();
        style.append("(");
        style.append(id);
        style.append(")出车拉货申请，已被货主拒绝！");

        // Red covers the "(" and the id. The prefix sets begin, and the length is the id plus one
        // for the bracket, so ")" keeps the default color.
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
            // Unlike the accepted case, the order is opened as a past one.
            intent.putExtra("isCurrentOrder", false);
            startActivity(intent);
            getActivity().finish();
        }
    };

}
