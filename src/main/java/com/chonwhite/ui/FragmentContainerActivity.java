package com.chonwhite.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Hosts one BaseFragment, by default the class in the "key.FragmentClass" extra, below a bar
 * area. Hosted screens read their parameters from this activity's intent. Without a class it
 * finishes at once.
 */
public class FragmentContainerActivity extends AppCompatActivity {

    private static final String KEY_FRAGMENT_CLASS = "key.FragmentClass";

    /** Fixed for the process, so a fragment restored on recreate() finds its container again. */
    private static final int CONTAINER_ID = ViewCompat.generateViewId();

    private BaseFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the FragmentManager has already restored the fragment.
        fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(CONTAINER_ID);
        boolean restored = fragment != null;
        if (!restored) {
            fragment = createFragment();
        }
        if (fragment == null) {
            finish();
            return;
        }
        fragment.onActivityCreated(this);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout actionBarContainer = new FrameLayout(this);
        root.addView(actionBarContainer, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER_ID);
        root.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        fragment.setupActionBar(this, actionBarContainer);
        fragment.didSetContentView(this);

        if (!restored) {
            getSupportFragmentManager().beginTransaction().add(CONTAINER_ID, fragment).commit();
        }
    }

    /** The fragment to host: an instance of the "key.FragmentClass" class, or null without one. */
    protected BaseFragment createFragment() {
        Class<?> type = (Class<?>) getIntent().getSerializableExtra(KEY_FRAGMENT_CLASS);
        if (type == null) {
            return null;
        }
        try {
            return (BaseFragment) type.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Requests are started on the activity with plain codes, so the support library does not pass
     * their results on; those (no fragment-index bits) go to the fragment here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (fragment != null && (requestCode & 0xffff0000) == 0) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        if (fragment == null || !fragment.handleBackKey()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (fragment != null) {
            fragment.onActivityDestroyed(this);
        }
        super.onDestroy();
    }
}
