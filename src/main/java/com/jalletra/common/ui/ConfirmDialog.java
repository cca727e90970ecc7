/*
 * Wraps its own layout in an ActionSheet it creates itself, so a caller only sets the positive
 * listener and calls show with a fragment manager. show attaches this controller to the sheet
 * under the tag "confirm", and both button listeners end by dismissing that same sheet.
 */
package com.jalletra.common.ui;

import android.support.v4.app.FragmentManager;
import android.view.View;

import com.chonwhite.ui.ActionSheet;
import com.chonwhite.ui.Binder;
import com.chonwhite.ui.Layout;
import com.chonwhite.ui.OnClick;
import com.chonwhite.ui.ViewController;
import com.jalletra.common.R;

/**
 * A delete confirmation shown in its own action sheet. OK runs the positive-button listener and
 * closes the sheet; Cancel only closes it.
 */
@Layout(id = R.layout.common_dialog_confirm)
public class ConfirmDialog extends ViewController {

    private Binder binder = new Binder();

    /**
     * Created along with the dialog; show, isShowing and dismiss all act on this one sheet.
     */
    private ActionSheet actionSheet = new ActionSheet();

    private View.OnClickListener positiveButtonListener;

    public void setPositiveButtonListener(View.OnClickListener listener) {
        this.positiveButtonListener = listener;
    }

    public void show(FragmentManager fragmentManager) {
        actionSheet.setViewController(this);
        actionSheet.show(fragmentManager, "confirm");
    }

    public boolean isShowing() {
        return actionSheet.isShowing();
    }

    public void dismiss() {
        actionSheet.dismiss();
    }

    @Override
    protected void onConfigureView() {
        super.onConfigureView();
        // Binding runs after super, once getView returns the inflated layout.
        binder.bindView(this, getView());
    }

    @OnClick(id = R.id.ok_button)
    private View.OnClickListener okButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With no listener set, OK behaves exactly like Cancel. The listener runs before
            // dismiss, so the sheet is still showing while it runs.
            if (positiveButtonListener != null) {
                positiveButtonListener.onClick(v);
            }
            dismiss();
        }
    };

    @OnClick(id = R.id.cancel_button)
    private View.OnClickListener cancelButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };
}
