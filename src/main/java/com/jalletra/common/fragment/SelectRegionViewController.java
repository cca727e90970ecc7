/*
 * Fills a list inside an action sheet by walking down the region tree that RegionManager loads,
 * starting at the root. Each tap either replaces the list with the tapped region's children
 * through showChildren, or hands the region to the listener and closes the sheet. setActionSheet
 * must be called before the user can make a final pick. setAllowWholeRegion must be called before
 * the user reaches a city, because showChildren reads the flag on every level.
 */
package com.jalletra.common.fragment;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.chonwhite.ui.ActionSheet;
import com.chonwhite.ui.Binder;
import com.chonwhite.ui.Binding;
import com.chonwhite.ui.Layout;
import com.chonwhite.ui.ViewController;
import com.jalletra.common.R;
import com.jalletra.common.region.RegionManager;
import com.jalletra.common.region.RegionModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Action-sheet body that picks a region: provinces, then cities, then counties. A region without
 * children (or a county) is the final choice: the listener gets it and the sheet is dismissed.
 * With setAllowWholeRegion(true) the county step starts with a "whole city" entry (level 3, id 0,
 * parent = the city).
 */
@Layout(id = R.layout.common_view_select_list)
public class SelectRegionViewController extends ViewController {

    public interface OnRegionSelectListener {
        void onRegionSelect(RegionModel region);
    }

    private Binder binder = new Binder();

    @Binding(id = R.id.list_view)
    private ListView listView;

    private ActionSheet actionSheet;

    private boolean allowWholeRegion;

    private OnRegionSelectListener onRegionSelectListener;

    /** The regions shown, in list order. */
    private List<RegionModel> regions = new ArrayList<RegionModel>();

    /**
     * Holds only the display names. Its positions match the regions list because showChildren
     * refills both together, and the click handler relies on that when it indexes regions by
     * position.
     */
    private ArrayAdapter<String> adapter;

    public void setActionSheet(ActionSheet actionSheet) {
        this.actionSheet = actionSheet;
    }

    public void setAllowWholeRegion(boolean allowWholeRegion) {
        this.allowWholeRegion = allowWholeRegion;
    }

    public void setOnRegionSelectListener(OnRegionSelectListener listener) {
        this.onRegionSelectListener = listener;
    }

    @Override
    protected void onConfigureView() {
        super.onConfigureView();
        binder.bindView(this, getView());
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        // Id 0 is the country root, so the first list shows its children, the provinces.
        showChildren(RegionManager.getInstance().getRegionById(0));
    }

    private void showChildren(RegionModel parent) {
        regions.clear();
        // Level 2 is a city, so the extra entry heads only a county list. Its level of 3 makes the
        // click handler treat it as final.
        if (allowWholeRegion && parent.getLevel() == 2) {
            regions.add(new RegionModel(0, 3, "全市", parent));
        }
        regions.addAll(parent.getChildren());
        adapter.clear();
        for (RegionModel region : regions) {
            adapter.add(region.getName());
        }
        // Returns to the top, since the same ListView is reused for every level.
        listView.setSelection(0);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            RegionModel region = regions.get(position);
            // A province or city with no children counts as a final pick. Level 3 is always final,
            // so the walk never goes below counties.
            if (region.getLevel() < 3 && !region.getChildren().isEmpty()) {
                showChildren(region);
            } else {
                if (onRegionSelectListener != null) {
                    onRegionSelectListener.onRegionSelect(region);
                }
                // actionSheet must have been set beforehand. The listener is called first, while
                // the sheet is still showing.
                actionSheet.dismiss();
            }
        }
    };
}
