/*
 * Builds the bar's views only in onCreateView and keeps the title and right-button settings in
 * fields, so values set earlier are applied when the views are built. setTitle and setRightButton
 * store the value and push it to the live views once those exist. updateRightButton is the only
 * place where the button's text, listener and visibility are applied.
 */
package com.jalletra.common.ui;

import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chonwhite.ui.ActionBarController;
import com.jalletra.common.R;

/**
 * The app's standard title bar: a Toolbar with the title, a back arrow that finishes the activity
 * and an optional text button on the right. The setters work before and after the bar exists.
 */
public class DefaultActionBarController extends ActionBarController {

    private Toolbar toolbar;
    private TextView rightButton;

    private String rightButtonText;
    private View.OnClickListener rightButtonListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent) {
        toolbar = (Toolbar) inflater.inflate(R.layout.ab_title_right, parent, false);
        // getTitle returns a title set before creation, so it is not lost.
        toolbar.setTitle(getTitle());
        toolbar.setNavigationIcon(R.drawable.ab_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back finishes the whole activity, not just this fragment.
                getActivity().finish();
            }
        });

        rightButton = new TextView(inflater.getContext());
        // Converts 12 dp to pixels and truncates the result; at density 2.0 this gives 24 px, and
        // at 1.5 it gives 18 px.
        int padding = (int) (12 * inflater.getContext().getResources().getDisplayMetrics().density);
        rightButton.setPadding(padding, padding, padding, padding);
        rightButton.setTextColor(0xFFFFFFFF);
        rightButton.setTextSize(15);
        toolbar.addView(rightButton, new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL));
        // Applies any text and listener set before the bar existed.
        updateRightButton();
        return toolbar;
    }

    @Override
    public void setTitle(String title) {
        super.setTitle(title);
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }

    /**
     * Shows a text button at the right end of the bar.
     */
    public void setRightButton(String text, View.OnClickListener listener) {
        rightButtonText = text;
        rightButtonListener = listener;
        updateRightButton();
    }

    private void updateRightButton() {
        // Before onCreateView has run there is no view; the stored values wait until it runs.
        if (rightButton == null) {
            return;
        }
        rightButton.setText(rightButtonText);
        rightButton.setOnClickListener(rightButtonListener);
        // Null text hides the button, and GONE also frees its space. Any non-null text, even an
        // empty one, keeps it visible.
        rightButton.setVisibility(rightButtonText == null ? View.GONE : View.VISIBLE);
    }
}
