/*
 * Shows the driver's vehicles in a pull-to-refresh list loaded from the "/vehicle" endpoint, and
 * lets the user open a vehicle for editing, add a new one, or pick one to delete. The list reloads
 * when a refresh is triggered after the view is configured, on a swipe, on any validation manager
 * event and after a successful delete. Selection mode is a flag kept on the adapter: the manage
 * and cancel buttons toggle it, and setSelectionMode swaps which buttons show. Deleting runs from
 * the delete button to a confirm dialog, then delete() posts the request, and deleteListener
 * reloads the list.
 */
package com.jalletra.driver.fragment;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Request;
import com.chonwhite.core.ContextProvider;
import com.chonwhite.core.ModelEvent;
import com.chonwhite.core.ModelStatusListener;
import com.chonwhite.http.HttpError;
import com.chonwhite.http.HttpRequest;
import com.chonwhite.http.ListResult;
import com.chonwhite.http.parser.ModelParser;
import com.chonwhite.http.parser.ModelResult;
import com.chonwhite.http.volley.VolleyDispatcher;
import com.chonwhite.json.JSONListParser;
import com.chonwhite.json.JSONModel;
import com.chonwhite.ui.ActionBar;
import com.chonwhite.ui.ActionBarController;
import com.chonwhite.ui.BaseFragment;
import com.chonwhite.ui.Binder;
import com.chonwhite.ui.Binding;
import com.chonwhite.ui.FragmentContainerActivity;
import com.chonwhite.ui.Layout;
import com.chonwhite.ui.OnClick;
import com.chonwhite.ui.Statistics;
import com.chonwhite.widget.SwipeRefreshLayoutControl;
import com.jalletra.common.adapter.VehicleAdapter;
import com.jalletra.common.fragment.NotifyDialog;
import com.jalletra.common.ui.BaseViewController;
import com.jalletra.common.ui.ConfirmDialog;
import com.jalletra.common.ui.DefaultActionBarController;
import com.jalletra.common.ui.ErrorHandler;
import com.jalletra.common.util.ToastUtil;
import com.jalletra.driver.ManagerController;
import com.jalletra.driver.R;

/**
 * 车辆管理
 */
@ActionBar(title = "认证管理")
@Layout(id = R.layout.fragment_manage_vehicles)
@Statistics(page = "认证管理")
public class ManageVehiclesFragment extends BaseViewController {

	/**
	 * Receives the SwipeRefreshLayout in onConfigureView; refreshes requested through it reach
	 * loadData via onRefreshListener, so the spinner and the request stay paired.
	 */
	private SwipeRefreshLayoutControl refreshLayoutControl = new SwipeRefreshLayoutControl();

	/**
	 * Holds the loaded models, the selection-mode flag and the selected model; its count drives
	 * both the two-vehicle limit and whether the manage button shows.
	 */
	private VehicleAdapter adapter = new VehicleAdapter();

	@Binding(id= R.id.vehicles_list_view)
	private ListView vehiclesListView;

	@Binding(id= R.id.manage_vehicles_button)
	private View manageVehiclesButton;

	@Binding(id= R.id.cancel_button)
	private View cancelButton;

	@Binding(id= R.id.delete_button)
	private View deleteButton;

	@Binding(id= R.id.add_vehicle_button)
	private View addVehicleButton;

	private Binder binder = new Binder();

	/**
	 * Reacts to every event from the validation manager, whatever its type or model, by scheduling
	 * a reload of the list.
	 */
	private ModelStatusListener<ModelEvent, JSONModel> statusListener = new ModelStatusListener<ModelEvent, JSONModel>() {
		@Override
		public void onModelEvent(ModelEvent event, JSONModel model) {
			refreshLayoutControl.triggerRefreshDelayed();
		}
	};

	/**
	 * bindView must come before setAdapter because vehiclesListView is only assigned by the
	 * binder; the listener registered at the end is removed again in onDestroyView.
	 */
	@Override
	protected void onConfigureView(final View rootView) {
		super.onConfigureView(rootView);
		hideActionBar();
		binder.bindView(this, rootView);
		vehiclesListView.setAdapter(adapter);
		vehiclesListView.setOnItemClickListener(vehicleClickListener);

		SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) rootView
				.findViewById(R.id.refresh_layout);

		refreshLayoutControl.setSwipeRefreshLayout(refreshLayout);
		refreshLayoutControl.setOnRefreshListener(onRefreshListener);
		refreshLayoutControl.triggerRefreshDelayed();

		ManagerController.getInstance().getValidationManager()
				.registerListener(statusListener);
	}

	/**
	 * Unregisters so validation events no longer schedule refreshes for a view that has been torn
	 * down.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ManagerController.getInstance().getValidationManager()
				.unregisterListener(statusListener);
	}

	/**
	 * Stops the spinner on both outcomes, then replaces the adapter contents on success, so the
	 * list never shows a mix of old and new rows.
	 */
	private HttpRequest.ResultListener<ListResult<JSONModel>> vehiclesListener =
			new HttpRequest.ResultListener<ListResult<JSONModel>>() {
				@Override
				public void onResult(HttpRequest<ListResult<JSONModel>> request, ListResult<JSONModel> data) {

					refreshLayoutControl.getSwipeRefreshLayout()
							.setRefreshing(false);
					
					if(data.isSuccess()) {
						// Store the collection in adapter
					    adapter.clear();
						adapter.setData(data);

						// The manage button appears only for a non-empty list outside selection
						// mode; for example, one vehicle loaded while selecting keeps it hidden,
						// as setSelectionMode(true) left it.
						if (data.getModels().size() > 0) {
							if(!adapter.isSelectionMode()) {
								manageVehiclesButton.setVisibility(View.VISIBLE);
							}
						} else {
							manageVehiclesButton.setVisibility(View.GONE);
						}

					} else {
						// Report Errors
						ErrorHandler e = new ErrorHandler();
						e.setSplashFragment(SplashFragment.class);
						e.handleError(new BaseFragment(), data);
						ToastUtil.showLong(data.getDesc());
					}
				}
			};

	private SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh() {
			
			loadData();
		}
	};

	@OnClick(id= R.id.add_vehicle_button)
	private View.OnClickListener addVehicleButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// The cap is on the currently loaded count: with 2 vehicles the user gets a toast,
			// with 0 or 1 the edit screen opens without an "id" extra, unlike the item click path,
			// which passes one.
			if(adapter.getCount()>=2) {
				ToastUtil.showLong("最多可绑定2台认证车辆");
			} else {
				Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
				intent.putExtra("key.FragmentClass", EditVehicleValidationFragment.class);
				getActivity().startActivity(intent);
			}

		}
	};

	@OnClick(id= R.id.manage_vehicles_button)
	private View.OnClickListener manageVehiclesButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Entering selection mode turns item clicks into select or deselect instead of opening
			// the edit screen.
			setSelectionMode(true);


		}
	};

	/**
	 * On success the adapter is emptied before the reload request goes out, so the list stays
	 * blank until the new data arrives; on failure the list is left as it was.
	 */
	private HttpRequest.ResultListener<ModelResult<Void>> deleteListener = new HttpRequest.ResultListener<ModelResult<Void>>() {
		@Override
		public void onResult(HttpRequest<ModelResult<Void>> request, ModelResult<Void> data) {

			if (data.isSuccess()) {
				ToastUtil.showLong("删除成功");

				adapter.clear();
				loadData();
			} else {
				// Report Errors
				ErrorHandler e = new ErrorHandler();
				e.setSplashFragment(SplashFragment.class);
				e.handleError(new BaseFragment(), data);
				ToastUtil.showLong(data.getDesc());
			}
		}
	};

	@OnClick(id= R.id.delete_button)
	private View.OnClickListener deleteButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// With nothing selected, a notice asks for a selection instead of the confirm dialog.
			// Because of this, delete() is reached only while a model is selected, and it relies
			// on that selection.
			if(adapter.getSelectedModel() == null) {
				NotifyDialog dialog = new NotifyDialog();
				dialog.setMessage("请先选择要删除的车辆！");
				dialog.show(getActivity().getSupportFragmentManager(), "");
			} else {
				ConfirmDialog confirmDialog = new ConfirmDialog();
				confirmDialog.setActivity(getActivity());
				confirmDialog.setPositiveButtonListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						delete();

					}
				});
				confirmDialog.show(getActivity().getSupportFragmentManager());
			}


		}
	};

	@OnClick(id= R.id.cancel_button)
	private View.OnClickListener cancelButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Leaving selection mode restores the add button and shows the manage button only if
			// any vehicles are loaded.
			setSelectionMode(false);


		}
	};

	/**
	 * Returns the controller from the field declared just below, which already exists once the
	 * fragment is constructed.
	 */
	@Override
	protected ActionBarController getActionBarController() {
		return actionBarController;
	}

	private DefaultActionBarController actionBarController = new DefaultActionBarController();

	/**
	 * Network errors only stop the spinner; the adapter keeps whatever it showed before, and no
	 * message is shown.
	 */
	private void loadData() {
		String url = ContextProvider.getBaseURL()
				+ "/vehicle";

		// Create the HTTP Request
		HttpRequest<ListResult<JSONModel>> req = new HttpRequest<ListResult<JSONModel>>(
				url, vehiclesListener);
		req.setParser(new JSONListParser());
		req.setErrorListener(new HttpRequest.ErrorListener() {
			@Override
			public void onError(HttpRequest<?> request, HttpError eror) {
				refreshLayoutControl.getSwipeRefreshLayout().setRefreshing(false);
			}
		});

		// Dispatch the Request
		VolleyDispatcher.getInstance().dispatch(req);
	}

	/**
	 * Precondition: a model must be selected, since its "id" is read without a null check; the
	 * delete button handler guarantees this.
	 */
	private void delete() {

		String url = ContextProvider.getBaseURL() + "/vehicle/destroy";

		// Create the HTTP Request
		HttpRequest<ModelResult<Void>> req = new HttpRequest<ModelResult<Void>>(
				url, deleteListener);
		// POST
		req.setMethod(Request.Method.POST);
		req.addParam("id", ""+adapter.getSelectedModel().getInt("id"));
		req.setParser(new ModelParser<Void>(Void.class));

		req.setErrorListener(new HttpRequest.ErrorListener() {
			@Override
			public void onError(HttpRequest<?> request, HttpError error) {
				// A transport error only shows its message; the list and the selection are left
				// unchanged.
				ToastUtil.showLong(error.getErrorMsg());
			}
		});
		// Dispatch the Request
		VolleyDispatcher.getInstance().dispatch(req);
	}

	/**
	 * The two modes show disjoint button sets: delete and cancel while selecting, add and manage
	 * otherwise.
	 */
	private void setSelectionMode(boolean selectionMode) {

		adapter.setSelectionMode(selectionMode);

		if(selectionMode) {
            //管理状态

			deleteButton.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.VISIBLE);

			addVehicleButton.setVisibility(View.GONE);
			manageVehiclesButton.setVisibility(View.GONE);
		} else {
			deleteButton.setVisibility(View.GONE);
			cancelButton.setVisibility(View.GONE);

			addVehicleButton.setVisibility(View.VISIBLE);
			// An empty list hides the manage button, as after a load.
			manageVehiclesButton.setVisibility(adapter.getCount() > 0 ? View.VISIBLE : View.GONE);
		}

	}

	/**
	 * In selection mode a click toggles the selection by reference: clicking the selected row
	 * clears it, clicking another row moves the selection there.
	 */
	private AdapterView.OnItemClickListener vehicleClickListener = new AdapterView.OnItemClickListener() {


		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			JSONModel clikcedModel = adapter.getItem(position);

			if(adapter.isSelectionMode()) {
				if(adapter.getSelectedModel() == clikcedModel) {
					adapter.setSelectedModel(null);
				} else {
					adapter.setSelectedModel(clikcedModel);
				}
			} else {
				// Outside selection mode, opens the same edit screen as the add button but passes
				// the vehicle's "id", so the screen can tell editing from adding.
				Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
				intent.putExtra("key.FragmentClass", EditVehicleValidationFragment.class);
				intent.putExtra("id", clikcedModel.getInt("id"));
				getActivity().startActivity(intent);
			}

		}
	};
}
