/*
 * Lists routes with a switch in each row that sends a start or stop status for that route to the
 * server. Each row's holder binds the route's JSONModel and picks the switch image and badge
 * visibility from is_notice. A switch tap calls toggle, which sends the opposite status to
 * /route/update. The shared result listener then calls load(1) on the RouteFilterFragment, so
 * setFilterFragment must be called before any switch is tapped.
 */
package com.jalletra.driver.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chonwhite.core.ContextProvider;
import com.chonwhite.http.HttpError;
import com.chonwhite.http.HttpRequest;
import com.chonwhite.http.parser.ModelParser;
import com.chonwhite.http.parser.ModelResult;
import com.chonwhite.http.volley.VolleyDispatcher;
import com.chonwhite.json.JSONModel;
import com.chonwhite.ui.Binder;
import com.chonwhite.ui.Binding;
import com.chonwhite.ui.ModelAdapter;
import com.chonwhite.widget.BadgeView;
import com.jalletra.common.util.ToastUtil;
import com.jalletra.driver.R;
import com.jalletra.driver.fragment.RouteFilterFragment;

public class RouteFilterAdapter extends ModelAdapter<JSONModel> {

    /**
     * Set through setFilterFragment and used only after a successful toggle.
     */
    RouteFilterFragment filterFragment;
    /**
     * Shared by every toggle request. The adapter never flips is_notice itself, so a row shows the
     * new state only once the fragment's load(1) supplies new models; a failed result shows the
     * server's description instead.
     */
    private HttpRequest.ResultListener<ModelResult<Void>> listener = new HttpRequest.ResultListener<ModelResult<Void>>() {
        @Override
        public void onResult(HttpRequest<ModelResult<Void>> request, ModelResult<Void> data) {
            if (data.isSuccess()) {
                filterFragment.load(1);
            }else {
                ToastUtil.showLong(data.getDesc());
            }
        }
    };

    public void setFilterFragment(RouteFilterFragment filterFragment) {
        this.filterFragment = filterFragment;
    }

    @Override
    protected ViewHolder<JSONModel> onCreateViewHolder(LayoutInflater inflater) {
        return new FilterViewHolder(inflater);
    }

    private class FilterViewHolder implements ViewHolder<JSONModel> {

        private View view;

        @Binding(id = R.id.start_city_text_view, format = "{{start_name}}")
        private TextView startCityTextView;
        @Binding(id = R.id.destination_text_view, format = "{{destination_city_name}}")
        private TextView destinationTextView;

        @Binding(id = R.id.badge_view, format = "{{notice_amount}}")
        private BadgeView badgeView;

        @Binding(id = R.id.filter_switch_button)
        private ImageView filterSwitchButton;

        private JSONModel model;

        private Binder binder = new Binder();

        @SuppressLint("InflateParams")
        public FilterViewHolder(LayoutInflater inflater) {
            view = inflater.inflate(R.layout.item_route_filter, null);

            binder.bindView(this, view);

            // Wired by hand rather than through Binder; the listener reads the holder's current
            // model at tap time.
            filterSwitchButton.setOnClickListener(toggleButtonListener);
        }

        @Override
        public void setModel(JSONModel model) {
            this.model = model;

            // The destination view's format reads destination_city_name, so end_name is copied
            // into the passed model before bindData.
            String endCityName = model.getString("end_name");
            if (endCityName != null) {
                model.set("destination_city_name", endCityName);
            }
            binder.bindData(model);

            int badge = model.getInt("notice_amount");
            // True shows the badge and the pause image. False shows the start image and hides the
            // badge with INVISIBLE, which keeps its space in the row.
            boolean isOpen = model.getBoolean("is_notice");
            if (isOpen) {
                badgeView.setVisibility(View.VISIBLE);
                filterSwitchButton.setImageResource(R.drawable.filter_pause);
            } else {
                filterSwitchButton.setImageResource(R.drawable.filter_start);
                badgeView.setVisibility(View.INVISIBLE);
            }

            badgeView.setText(badge + "");
        }

        @Override
        public View getView() {
            return view;
        }

        private View.OnClickListener toggleButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggle(model);
            }
        };
    }

    /**
     * Sends the reverse of the row's current is_notice: a row with is_notice true and id 42 gives
     * status=stop, object=single, id=42. The model itself is not changed here.
     */
    private void toggle(JSONModel model) {
        String url = ContextProvider.getBaseURL() + "/route/update";

        HttpRequest<ModelResult<Void>> req = new HttpRequest<ModelResult<Void>>(url, listener);

        if (model.getBoolean("is_notice")) {
            req.addParam("status", "stop");
        } else {
            req.addParam("status", "start");
        }

        req.addParam("object", "single");
        req.addParam("id", model.getInt("id") + "");

        req.setParser(new ModelParser<>(Void.class));

        // A transport error only shows a toast; nothing is reloaded, so the row keeps its old
        // image.
        req.setErrorListener(new HttpRequest.ErrorListener() {
            @Override
            public void onError(HttpRequest<?> request, HttpError error) {
                ToastUtil.showLong(error.getErrorMsg());
            }
        });
        VolleyDispatcher.getInstance().dispatch(req);
    }
}
