/*
 * Shows the signed-in account's devices in a full-screen, untitled activity and lets the user
 * remove any device except the one the app runs on. onStart starts the ServiceManager and, when a
 * network is available, loads the device list, and onStop stops it again. createAdapter keeps the
 * loaded list in deviceItems and builds the rows from that same list. A confirmed removal deletes
 * the row at once and sends the request through removeDevice. restoreDevice puts the row back into
 * that shared list if the server fails or answers false.
 */
package melnevex.libv3.ui.base.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.octo.android.robospice.persistence.exception.SpiceException;

import java.util.List;

import melnevex.lib.config.AppConfig;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.RequestListener;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.ServiceHub;
import melnevex.lib.ookbeeme.service.account.device.DeviceInfo;
import melnevex.lib.ookbeeme.service.account.device.DeviceList;
import melnevex.lib.ookbeeme.service.account.device.DeviceListResponse;
import melnevex.lib.ui.dialog.DialogHelper;
import melnevex.lib.v3.util.DeviceUtils;
import melnevex.libv3.R;
import melnevex.libv3.service.manager.ServiceManager;

public class MyDeviceActivityDialog extends FragmentActivity
{
	private ListView     listView;
	private TextView     emptyText;
	private ProgressBar  progressBar;
	private TextView     contentText;
	/**
	 * One manager per activity, started in onStart and stopped in onStop; both the list load and
	 * removal requests run through it.
	 */
	private ServiceManager serviceManager = new ServiceManager();
	private List<DeviceInfo> deviceItems;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.my_device_dialog);
		setTheme(android.R.style.Theme_Holo_Light);
		initViews();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		serviceManager.start(this);
		// Without a network nothing is requested, so the progress bar stays visible and the title
		// text is not set.
		if(DeviceUtils.isNetworkAvailable(this))
		{
			serviceManager.setSession(SessionManager.getInstance().getSession());
			serviceManager.loadDevices(new RequestListener<DeviceListResponse>()
			{
				@Override
				public void onSuccess(DeviceListResponse result)
				{
					// An empty or null list shows the empty text, but the code goes on to set the
					// adapter and show the content text; getCount then reports 0 rows.
					if(((DeviceList) result.getData()).getItems() == null || ((DeviceList) result.getData()).getItems().size() == 0)
					{
						progressBar.setVisibility(View.GONE);
						emptyText.setVisibility(View.VISIBLE);
					}
					listView.setAdapter(createAdapter(((DeviceList) result.getData()).getItems()));
					progressBar.setVisibility(View.GONE);
					contentText.setVisibility(View.VISIBLE);
				}

				@Override
				public void onError(ServiceError error)
				{
					// Any load error is shown the same way as an empty list.
					progressBar.setVisibility(View.GONE);
					emptyText.setVisibility(View.VISIBLE);
				}
			});

			TextView title = (TextView) findViewById(R.id.title_text);
			title.setText(getResources().getString(R.string.my_device_title));
		}
	}

	@Override
	protected void onStop()
	{
		// Stops the manager before the superclass call, so its requests no longer reach this
		// activity.
		serviceManager.stop();
		super.onStop();
	}

	private void initViews()
	{
		listView = (ListView) findViewById(R.id.device_list);
		listView.setSelector(android.R.color.transparent);
		emptyText = (TextView) findViewById(R.id.empty_text);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		contentText = (TextView) findViewById(R.id.content_text);
	}

	/**
	 * The returned adapter reads the given list object directly, and deviceItems refers to the
	 * same object. Rows removed here and rows added by restoreDevice therefore show up after
	 * notifyDataSetChanged.
	 */
	private ArrayAdapter<DeviceInfo> createAdapter(final List<DeviceInfo> devices)
	{
		deviceItems = devices;
		// Resource id 0 is never used, because getView inflates its own layout and getCount and
		// getItem read the captured list, not ArrayAdapter's internal one.
		ArrayAdapter adapter = new ArrayAdapter(getApplicationContext(), 0)
		{
			@Override
			public Object getItem(int position)
			{
				return getDevice(position);
			}

			@Override
			public int getCount()
			{
				return devices == null ? 0 : devices.size();
			}

			@Override
			public long getItemId(int position)
			{
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// Recycled rows are reused, so every visibility and text below is set on each
				// call. Otherwise a reused row could keep a hidden remove button from another
				// device.
				View view = convertView;

				if(view == null)
				{
					LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view = inflater.inflate(R.layout.my_device_item, null);
				}

				final DeviceInfo device = getDevice(position);

				TextView deviceName = (TextView) view.findViewById(R.id.device_name);
				TextView latest = (TextView) view.findViewById(R.id.latest);
				TextView deviceId = (TextView) view.findViewById(R.id.device_id);
				TextView serialnumber = (TextView) view.findViewById(R.id.serial_number);

				deviceName.setText(device.getName());
				latest.setVisibility(View.INVISIBLE);
				deviceId.setVisibility(View.INVISIBLE);
				serialnumber.setText(device.getDeviceId());

				final ImageView removeLayer = (ImageView) view.findViewById(R.id.remove_button);
				Log.d("ID", "localID " + device.getDeviceId());
				Log.d("ID", "MatchineID " + AppConfig.machineId);
				// The device this app runs on cannot be removed from the list
				if(device.getDeviceId().equals(AppConfig.machineId))
				{
					removeLayer.setVisibility(View.GONE);
				}
				else
				{
					removeLayer.setVisibility(View.VISIBLE);
				}
				removeLayer.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						Resources resources = getContext().getResources();

						DialogHelper.showDialog(MyDeviceActivityDialog.this, true, resources.getString(R.string.remove_device_title), getContext().getResources().getString(R.string.remove_device_message),
								resources.getString(R.string.button_confirm),
								resources.getString(R.string.button_cancel),
								true,
								true,
								new DialogHelper.PrimaryCallback()
						{
							@Override
							public void onSelected()
							{
								// The row leaves the local list before the server answers, and comes
								// back if the server call fails or is rejected.
								devices.remove(device);
								removeDevice(device);
								// The empty text appears once the last removable row is gone;
								// restoreDevice hides it again.
								if(devices.size() == 0)
								{
									emptyText.setVisibility(View.VISIBLE);
								}
								notifyDataSetChanged();
							}
						}, new DialogHelper.SecondaryCallback()
						{
							@Override
							public void onSelected()
							{

							}
						}
						);
					}
				});

				return view;
			}

			public DeviceInfo getDevice(int position)
			{
				return devices.get(position);
			}
		};

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
			{
			}
		});

		return adapter;
	}

	private void removeDevice(final DeviceInfo deviceInfo)
	{
		// The request carries the session's user id plus the device's app id and id, and runs on
		// the manager's spice manager.
		final com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ((ServiceHub) SessionManager.getInstance().getSession().getServiceHub()).getAccountService().createRemoveDeviceRequest(SessionManager.getInstance().getSession().getAccount().getUserId(), deviceInfo.getAppId(), deviceInfo.getId());
		serviceManager.getSpiceManager().execute(request, new com.octo.android.robospice.request.listener.RequestListener<Boolean>()
		{
			@Override
			public void onRequestSuccess(Boolean aBoolean)
			{
				// Only an explicit false counts as rejection; a null result is treated like
				// success and the row stays removed.
				if(Boolean.FALSE.equals(aBoolean))
				{
					restoreDevice(deviceInfo);
				}
			}

			@Override
			public void onRequestFailure(SpiceException e)
			{
				restoreDevice(deviceInfo);
			}
		});

	}

	private void restoreDevice(DeviceInfo deviceInfo)
	{
		// Nothing is restored when no list was loaded or the device is already back in the list,
		// which prevents duplicate rows. It also stops when the adapter is not an ArrayAdapter.
		if(deviceItems == null || deviceItems.contains(deviceInfo) || !(listView.getAdapter() instanceof ArrayAdapter))
		{
			return;
		}
		// The device is appended, so a restored row appears at the end of the list and not at its
		// old position.
		deviceItems.add(deviceInfo);
		emptyText.setVisibility(View.GONE);
		((ArrayAdapter) listView.getAdapter()).notifyDataSetChanged();
	}


}
