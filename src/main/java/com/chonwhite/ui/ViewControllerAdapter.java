package com.chonwhite.ui;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of a ViewPager, one ViewController each, in list order. A controller's view is built and
 * configured once and reused by any later adapter over the same controller; destroyItem only
 * detaches it. When the pager leaves the window the controllers get onDestroyView.
 */
public class ViewControllerAdapter extends PagerAdapter {

    private List<? extends ViewController> viewControllers = new ArrayList<ViewController>();

    private View pager;

    private View.OnAttachStateChangeListener detachListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            v.removeOnAttachStateChangeListener(this);
            pager = null;
            for (ViewController viewController : viewControllers) {
                viewController.destroyView();
            }
        }
    };

    public void setViewControllers(List<? extends ViewController> viewControllers) {
        this.viewControllers = viewControllers;
    }

    @Override
    public int getCount() {
        return viewControllers.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Configuring may set a new adapter on this pager (and so remove its pages), so the view
        // is added only afterwards.
        View view = viewControllers.get(position).buildView();
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        container.addView(view);
        if (pager != container) {
            pager = container;
            container.addOnAttachStateChangeListener(detachListener);
        }
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
