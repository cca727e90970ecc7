/*
 * Fills a list with vehicle types when the view is configured, and reports the tapped row's model
 * through OnSelectVehicleTypeListener before closing the sheet. The sheet is not created here;
 * whoever shows this view passes it in with setActionSheet, and that must happen before any row
 * can be tapped. Rows come only from the adapter this controller owns.
 */
package com.jalletra.common.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.chonwhite.ui.ActionSheet;
import com.chonwhite.ui.Binder;
import com.chonwhite.ui.Binding;
import com.chonwhite.ui.Layout;
import com.chonwhite.ui.ViewController;
import com.jalletra.common.R;
import com.jalletra.common.adapter.VehicleTypeAdapter;
import com.jalletra.common.model.VehicleTypeModel;

/**
 * Action-sheet body listing the vehicle types. A tap gives the type to the listener set at that
 * moment and dismisses the sheet.
 */
@Layout(id = R.layout.common_view_select_list)
public class SelectVehicleTypeViewController extends ViewController {

    public interface OnSelectVehicleTypeListener {
        void onSelectVehicleType(VehicleTypeModel type);
    }

    private Binder binder = new Binder();

    @Binding(id = R.id.list_view)
    private ListView listView;

    private VehicleTypeAdapter adapter = new VehicleTypeAdapter();

    private ActionSheet actionSheet;

    private OnSelectVehicleTypeListener onSelectVehicleTypeListener;

    public void setActionSheet(ActionSheet actionSheet) {
        this.actionSheet = actionSheet;
    }

    /**
     * May be called after the sheet is shown; it is read when a type is tapped.
     */
    public void setOnSelectVehicleTypeListener(OnSelectVehicleTypeListener listener) {
        this.onSelectVehicleTypeListener = listener;
    }

    @Override
    protected void onConfigureView() {
        super.onConfigureView();
        binder.bindView(this, getView());
        // This must follow bindView; calling setAdapter before it would hit a null listView.
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes the adapter's rows directly, so the list is assumed to have no
            // header rows.
            VehicleTypeModel type = adapter.getItem(position);
            if (onSelectVehicleTypeListener != null) {
                onSelectVehicleTypeListener.onSelectVehicleType(type);
            }
            // The sheet closes whether or not a listener was set, so a tap always ends the
            // selection.
            actionSheet.dismiss();
        }
    };
}
