/*
 * Manual entry screen for a cargo order number, which the scanner gets as its fallback screen.
 * Submit opens the product detail screen with the typed number as "cid" once it has at least ten
 * characters, cancel finishes the host activity, and the clear button empties the field. A default
 * action bar controller supplies the title bar.
 */
package com.jalletra.driver.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.chonwhite.ui.ActionBar;
import com.chonwhite.ui.ActionBarController;
import com.chonwhite.ui.BaseFragment;
import com.chonwhite.ui.Binding;
import com.chonwhite.ui.FragmentContainerActivity;
import com.chonwhite.ui.Layout;
import com.chonwhite.ui.OnClick;
import com.chonwhite.ui.Statistics;
import com.jalletra.common.ui.DefaultActionBarController;
import com.jalletra.common.util.ToastUtil;
import com.jalletra.driver.R;

@Layout(id = R.layout.fragment_input_order_number)
@Statistics(page = "手动输入货单号")
@ActionBar(title = "手动输入货单号")
public class InputOrderNumberFragment extends BaseFragment {

    @Binding(id = R.id.cargo_id_edit_text)
    private EditText cargoIdEditText;

    @Override
    protected void onConfigureView(View rootView) {
        super.onConfigureView(rootView);
        showContent();
    }

    @Override
    protected ActionBarController getActionBarController() {
        return actionBarController;
    }

    /**
     * Returned by getActionBarController; field initializers run when the fragment is constructed,
     * so it is set before any call.
     */
    private DefaultActionBarController actionBarController = new DefaultActionBarController();

    @OnClick(id = R.id.submit_button)
    private View.OnClickListener submitButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // length counts characters, so a nine-character entry shows the error toast while ten
            // or more opens detail; no other format check is made.
            if (cargoIdEditText.length() < 10) {
                ToastUtil.showLong("请输入正确的货单号");
            } else {
                Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
                intent.putExtra("key.FragmentClass", ProductDetailFragment.class);
                intent.putExtra("cid", cargoIdEditText.getText().toString());
                startActivity(intent);
            }

        }
    };
    @OnClick(id = R.id.cancel_button)
    private View.OnClickListener cancelButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            getActivity().finish();
        }
    };

    @OnClick(id = R.id.clear_text_button)
    private View.OnClickListener clearTextButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            cargoIdEditText.setText("");
        }
    };

}
