/*
 * Shows that the cargo owner has filled in the net tonnage and that the driver must verify it
 * before shipping, with the order id in red. The id arrives in the hosting activity's intent under
 * KEY_ID. The okay button opens that order as the current order in ContainerActivity and finishes
 * the hosting activity, while cancel only finishes it.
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
 * 卸货结束且填写净重
 */
@Layout(id = R.layout.fragment_order_unload)
public class OrderUnloadDialgo extends BaseFragment {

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

        SpannableStringBuilder style = new SpannableStringBuilder();
        style.append("您参与的货单");


        // begin is the prefix length. With id "7" and begin 6, the span runs from 6 to 8 and
        // colors "(7".
        int begin = style.length();
        style.append("(");
        style.append(id);
        style.append(")已由货主完成净重吨数的填写，等待您最后核实吨数后发货！");

        // With EXCLUSIVE_INCLUSIVE, text later inserted at the span's end would also turn red, but
        // text inserted at its start would not.
        style.setSpan(new ForegroundColorSpan(Color.RED), begin,
                begin + id.length() + 1,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        contentTextView.setText(style);
    }

    @OnClick(id = R.id.okay_button)
    View.OnClickListener okayButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), ContainerActivity.class);
            intent.putExtra("viewControllerClass", OrderContainerFragment.class);
            intent.putExtra("cid", id);
            intent.putExtra("isCurrentOrder", true);
            // 进入单子
            startActivity(intent);
            // Finishing here removes the notice, so going back from the order screen does not
            // return to it.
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
