/*
 * Shows the devices registered to the signed-in account and lets the user remove any device other
 * than this one. onCreateView builds and caches the view tree once. onStart starts the
 * ServiceManager and, when a session is logged in and the network is available, loads the device
 * list asynchronously and fills the ListView through an adapter from createAdapter. Deleting a row
 * asks for confirmation, removes the item from the adapter's list at once, and sends a delete
 * request through the ServiceManager's SpiceManager. onStop stops the ServiceManager, so requests
 * rely on the start/stop pairing with the fragment's lifecycle.
 */
package melnevex.libv3.ui.base.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;
import com.octo.android.robospice.persistence.exception.SpiceException;
import melnevex.lib.ookbeeme.service.RequestListener;
import melnevex.lib.config.AppConfig;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.ServiceHub;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.account.device.DeviceInfo;
import melnevex.lib.ookbeeme.service.account.device.DeviceList;
import melnevex.lib.ookbeeme.service.account.device.DeviceListResponse;
import melnevex.lib.ui.dialog.DialogHelper;
import melnevex.lib.v3.util.DeviceUtils;
import melnevex.libv3.R;
import melnevex.libv3.service.manager.ServiceManager;
import melnevex.libv3.utilities.AppContextHolder;

public class DeviceListFragment extends Fragment {

    private FrameLayout container;
    private View rootView;
    private ListView listView;
    private TextView emptyText;
    private TextView contentText;
    private ProgressBar progressBar;
    /**
     * Created with the fragment; loadDevices and the delete request both go through it, so it must
     * be started before either runs.
     */
    private ServiceManager dataService = new ServiceManager();

    public DeviceListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Built once and cached, the same way as the other tabs. On later calls the wrapper is
        // detached from its old parent, if it still has one, and returned.
        if (this.container == null) {
            rootView = inflater.inflate(R.layout.fragment_device_list, container, false);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);

            this.container = new FrameLayout(getActivity());
            this.container.setLayoutParams(params);

            // Same 8 dp margin as the other tabs; because params is shared, the wrapper's params
            // carry the margins too.
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources()
                    .getDisplayMetrics());
            params.setMargins(margin, margin, margin, margin);
            rootView.setLayoutParams(params);

            rootView.setBackgroundResource(R.drawable.fragment_background);

            // bindViews must run before onStart, because onStart and the load callbacks use
            // progressBar, emptyText, contentText and listView.
            bindViews(rootView);

            this.container.addView(rootView);
            return this.container;

        } else {

            View p = (View) this.container.getParent();
            if (p != null) {
                ((ViewGroup) p).removeView(this.container);
            }
            return this.container;
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        // Started before any request is made and stopped in onStop, so each visible period gets
        // its own start/stop pair.
        dataService.start(getActivity());

        // Without a logged-in session nothing is requested: only the spinner is hidden, and the
        // list and emptyText are left as they are.
        if (!SessionManager.getInstance().getSession().isLoggedIn()) {
            progressBar.setVisibility(View.GONE);
        } else {

            // With no network no request is sent and the views keep their current state until the
            // next onStart.
            if (DeviceUtils.isNetworkAvailable(getActivity()) == true) {

                // Hands the current session to the service so the request is made for that
                // account.
                dataService.setSession(SessionManager.getInstance().getSession());

                dataService.loadDevices(new RequestListener<DeviceListResponse>() {

                    @Override
                    public void onSuccess(DeviceListResponse result) {

                        // emptyText is hidden first and shown again only when the item list is
                        // null or empty; a response whose items have size 0 ends with the spinner
                        // gone, the empty text visible and an adapter over an empty list.
                        emptyText.setVisibility(View.GONE);
                        if (((DeviceList) result.getData()).getItems() == null
                                || ((DeviceList) result.getData()).getItems().size() == 0) {
                            progressBar.setVisibility(View.GONE);
                            emptyText.setVisibility(View.VISIBLE);
                        }
                        List<DeviceInfo> items = ((DeviceList) result.getData()).getItems();
                        // A null item list is replaced by a new empty ArrayList so getCount never
                        // reads null; the adapter keeps whatever list object it is given, and
                        // deletions remove items from it.
                        listView.setAdapter(createAdapter(items != null ? items : new ArrayList<DeviceInfo>()));
                        progressBar.setVisibility(View.GONE);
                        contentText.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError(ServiceError error) {
                        // On error only the spinner is hidden; the message is toasted when the
                        // error and its toString are both non-null.
                        progressBar.setVisibility(View.GONE);
                        if (error != null && error.toString() != null) {
                            Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }

        }

    }

    @Override
    public void onStop() {
        // Stops the service before the superclass call, closing the pair opened in onStart.
        dataService.stop();
        super.onStop();
    }


    /**
     * Caches the views that onStart and its callbacks update; the transparent selector removes the
     * pressed-row highlight.
     */
    private void bindViews(View rootView) {

        listView = (ListView) rootView.findViewById(R.id.list_devices);
        listView.setSelector(android.R.color.transparent);

        emptyText = (TextView) rootView.findViewById(R.id.text_empty);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_loading);
        contentText = (TextView) rootView.findViewById(R.id.text_content);

    }

    /**
     * Builds an adapter over the passed list instead of ArrayAdapter's own storage, hence the 0
     * resource id and the overridden getCount and getItem. Removing from devices and calling
     * notifyDataSetChanged is how rows disappear.
     */
    private ArrayAdapter<DeviceInfo> createAdapter(final List<DeviceInfo> devices) {
        ArrayAdapter<DeviceInfo> adapter;
        adapter = new ArrayAdapter<DeviceInfo>(getActivity(), 0) {
            @Override
            public int getCount() {
                return devices.size();
            }

            @Override
            public DeviceInfo getItem(int position) {
                return getDevice(position);
            }

            @Override
            public long getItemId(int position) {
                // The row id is the position, so a row's id shifts when an earlier row is deleted.
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {

                // A row is inflated only when the ListView offers no recycled view; recycled rows
                // get every text and the delete icon's visibility reset below, so nothing from the
                // previous device carries over.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.item_device, null);
                }

                final DeviceInfo device = getDevice(position);

                TextView titleText = (TextView) convertView.findViewById(R.id.text_device_name);
                TextView statusText = (TextView) convertView.findViewById(R.id.text_device_status);
                TextView dateText = (TextView) convertView.findViewById(R.id.text_device_date);
                TextView deviceIdText = (TextView) convertView.findViewById(R.id.text_item_device_id);

                titleText.setText(device.getName());
                // INVISIBLE hides the status and date views while keeping their space in the row.
                statusText.setVisibility(View.INVISIBLE);
                dateText.setVisibility(View.INVISIBLE);
                deviceIdText.setText(device.getDeviceId());

                ImageView deleteIcon = (ImageView) convertView.findViewById(R.id.image_delete);
                Log.d("ID", "localID " + device.getDeviceId());
                Log.d("ID", "MatchineID " + AppConfig.machineId);
                // the device this app runs on cannot be removed from the list
                if (device.getDeviceId().equals(AppConfig.machineId)) {
                    deleteIcon.setVisibility(View.GONE);
                } else {
                    deleteIcon.setVisibility(View.VISIBLE);
                }

                // A new listener is set on every bind, replacing the one left from the row's
                // previous device, so the closure always refers to the device now shown.
                deleteIcon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Resources rr = AppContextHolder.getResourcesFor(getActivity());

                        DialogHelper.showDialog(getActivity(), true,
                                rr.getString(R.string.delete_device_title),
                                rr.getString(R.string.delete_device_message),
                                rr.getString(R.string.delete_device_confirm),
                                rr.getString(R.string.delete_device_cancel),
                                true,
                                true,
                                new DialogHelper.PrimaryCallback() {

                                    @Override
                                    public void onSelected() {
                                        // The item is removed locally first, then the delete
                                        // request is sent; the list does not wait for the server's
                                        // answer.
                                        devices.remove(device);
                                        requestDelete(device);
                                        // Removing the last device shows the fragment's emptyText;
                                        // notifyDataSetChanged then redraws the rows from the
                                        // shortened list.
                                        if (devices.size() == 0) {
                                            DeviceListFragment.this.emptyText
                                                    .setVisibility(View.VISIBLE);
                                        }
                                        notifyDataSetChanged();
                                    }
                                }, new DialogHelper.SecondaryCallback() {

                                    @Override
                                    public void onSelected() {

                                    }
                                });
                    }
                });

                return convertView;
            }

            public DeviceInfo getDevice(int position) {
                return devices.get(position);
            }
        };
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        return adapter;
    }

    private void requestDelete(DeviceInfo device) {
        // The delete request is built from the session's services, using the logged-in account's
        // user id plus the device's app id and id.
        SpringAndroidSpiceRequest deleteService = ((ServiceHub) SessionManager.getInstance().getSession().getServices())
                .getDataService().deleteDevice(
                        SessionManager.getInstance().getSession().getAccount().getUserId(), device.getAppId(),
                        device.getId());

        // Runs on the ServiceManager's SpiceManager, so it depends on dataService being started in
        // onStart; a failure is shown as a long toast of the exception text, and success calls the
        // empty onDeleted.
        dataService.getSpiceManager().execute(deleteService, new com.octo.android.robospice.request.listener.RequestListener<Boolean>() {

            @Override
            public void onRequestSuccess(Boolean result) {
                onDeleted(result);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                Toast.makeText(getActivity(), String.valueOf(spiceException), Toast.LENGTH_LONG).show();
            }

            public void onDeleted(Boolean result) {
            }
        });
    }

}
