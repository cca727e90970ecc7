package com.chonwhite.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * A full-width sheet at the bottom of the screen showing a ViewController. The controller's view
 * is built when the sheet creates its view, after the controller has been given the activity and
 * this sheet as its fragment; it gets onDestroyView when the sheet goes away.
 */
public class ActionSheet extends DialogFragment {

    private ViewController viewController;

    /** Height in px; 0 wraps the content. */
    private int height;

    public void setViewController(ViewController viewController) {
        this.viewController = viewController;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public boolean isShowing() {
        return getDialog() != null && getDialog().isShowing();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        // A sheet restored from saved state has lost its controller.
        if (viewController == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (viewController == null) {
            return null;
        }
        viewController.setActivity(getActivity());
        viewController.setFragment(this);
        View view = viewController.buildView();
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (viewController != null) {
            viewController.destroyView();
        }
    }
}
