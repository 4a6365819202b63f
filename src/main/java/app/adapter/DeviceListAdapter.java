/*
 * Shows DeviceConnection entries as swipeable rows and handles row taps, long presses and delete
 * taps. bindView stores the device address in the tags of the clickable views. onClick and
 * onLongClick read that tag and look the device up through BluetoothFacade, not by position. The
 * openAddress field links three places: onLongClick sets it, bindView hides the container of the
 * matching row, and the delete handler clears it. setDevices and each long press call
 * notifyDataSetChanged, so every visible row is bound again.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import adapter.PresenterAdapter;
import app.device.BluetoothFacade;
import app.device.DeviceConnection;

import com.daimajia.swipe.SwipeLayout;
import com.wellarix.bluetrum.car_audio.R;

import java.util.ArrayList;
import java.util.List;

import ble.BleCommand;
import ble.BleEventDispatcher;
import util.Logger;
import util.ToastUtil;

/**
 * Swipeable list of devices. Every row view is tagged with the device's getAddress() value, which
 * the click handlers use to look the device up again.
 */
public class DeviceListAdapter extends PresenterAdapter implements
		View.OnClickListener, View.OnLongClickListener {
	private Context context;
	/**
	 * The adapter owns this list; setDevices copies the caller's elements into it, so later
	 * changes to the caller's list show only after another setDevices call.
	 */
	private List<DeviceConnection> devices = new ArrayList<DeviceConnection>();
	/**
	 * Gets the tapped address from onClick; it may stay null, and then a tap only acts through
	 * BluetoothFacade.
	 */
	private OnDeviceSelectedListener listener;


	public DeviceListAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getSwipeViewId(int position) {
		// Every row uses the same swipe layout id, whatever its position.
		return R.id.swipe;
	}

	/**
	 * Address chosen by the last long press, or null for none; bindView makes that row's
	 * dev_container invisible unless the device is dovered.
	 */
	private String openAddress = null;
	/**
	 * Fills a recycled row for devices[position]. The name shown is the "name" extra, falling back
	 * to getName(). The connection state decides whether the row can swipe, which listeners are
	 * attached, the text colour and whether the drag icon shows.
	 */
	@Override
	public void bindView(int position,final View convertView) {
		Logger.log(TAG, "mDevList.size:"+devices.size() + "  fillValues.position:" + position + "   convertView.tag:"+convertView.getTag());
		DeviceConnection dev = devices.get(position);
		String devName = dev.getExtra("name", dev.getName());
		final SwipeLayout swipeLayout = 
				convertView.findViewById(getSwipeViewId(position));

		final View rightView = swipeLayout.findViewById(R.id.device_right);
		View devContainer = convertView.findViewById(R.id.dev_container);
		final TextView devNameView = convertView.findViewById(R.id.dev_name);
		TextView devStatusView = convertView
				.findViewById(R.id.dev_status);
		final View dragView = convertView.findViewById(R.id.left_drag_icon);
		final View deleteView = convertView.findViewById(R.id.delete_right);

		// These address tags are the only link from a clicked view back to its device, so they
		// must be set on every bind before any listener can fire.
		devNameView.setTag(dev.getAddress());
		devContainer.setTag(dev.getAddress());
		convertView.setTag(dev.getAddress());
		deleteView.setTag(dev.getAddress());

		// A dovered row cannot be swiped, so its delete button cannot be revealed, and the block
		// below adds no reveal listener for it.
		if (dev.getState() == DeviceConnection.ConnectionState.dovered){
			notifyItemChanged(position);
			swipeLayout.setSwipeEnabled(false);
		}else{
			swipeLayout.setSwipeEnabled(true);
			if(openAddress!=null&&openAddress.equals(dev.getAddress())){
				devContainer.setVisibility(View.INVISIBLE);
			}else{
				devContainer.setVisibility(View.VISIBLE);
			}
			swipeLayout.addDrag(SwipeLayout.DragEdge.Right, rightView);
		}
		
		if (dev.getState() != DeviceConnection.ConnectionState.dovered){
			// When value lies strictly between 0 and 1, the listeners stay as they were last set.
			swipeLayout.addRevealListener(R.id.delete_right, new SwipeLayout.OnRevealListener() {

			// Item clicks only work while the delete button is fully hidden
			@Override
			public void onReveal(View view, SwipeLayout.DragEdge edge, float value, int distance) {
				if (value == 0) {
					devNameView.setOnClickListener(DeviceListAdapter.this);
					devContainer.setOnClickListener(DeviceListAdapter.this);
					convertView.setOnClickListener(DeviceListAdapter.this);
				} else if (value == 1) {
					devNameView.setOnClickListener(null);
					devContainer.setOnClickListener(null);
					convertView.setOnClickListener(null);
				}
			}
		});
}
		
		// Clears the mark and locks the swipe first, then removes the device from BluetoothFacade,
		// empties this adapter's list and posts the delete event with the address, followed by the
		// list-update event; rows come back only when setDevices is called again.
		deleteView.setOnClickListener(new  View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openAddress = null;
				swipeLayout.close(true);
				swipeLayout.setSwipeEnabled(false);
				BluetoothFacade.getInstance().removeDevice(dev.getAddress());
				setDevices(null);
				BleEventDispatcher.post(BleCommand.BLE_DELETE_DEVICE.toNumber(),dev.getAddress());
				BleEventDispatcher.post(BleCommand.BLE_UPDATE_DEVICE_LIST.toNumber());
			}
			
		});
		// These are set for every state; the connected branch sets them again and also adds
		// convertView.
		devContainer.setOnClickListener(this);
		devContainer.setOnLongClickListener(this);
		devNameView.setText(devName);
		// Only a connected row gets the accent colour and its click listeners again; any state not
		// named here shows the connecting text with the drag icon visible.
		if (dev.getState() == DeviceConnection.ConnectionState.connected) {
			devNameView.setTextColor((Color.parseColor("#0099b9")));
			devStatusView.setText(context.getResources().getString(
					R.string.device_connected));
			dragView.setVisibility(View.VISIBLE);
			devNameView.setOnClickListener(this);
			devContainer.setOnClickListener(this);
			convertView.setOnClickListener(this);
		} else if (dev.getState() == DeviceConnection.ConnectionState.dovered) {
			devNameView.setTextColor(Color.GRAY);
			devStatusView.setText(context.getResources().getString(
					R.string.device_dovered));
			dragView.setVisibility(View.INVISIBLE);
		} else if (dev.getState() == DeviceConnection.ConnectionState.disable) {
			devNameView.setTextColor(Color.GRAY);
			devStatusView.setText(context.getResources().getString(
					R.string.device_disable));
			dragView.setVisibility(View.INVISIBLE);
		} else {
			devNameView.setTextColor(Color.GRAY);
			devStatusView.setText(context.getResources().getString(
					R.string.device_connecting));
			dragView.setVisibility(View.VISIBLE);
		}
	}

	private static final String TAG = "DeviceListAdapter";
	@Override
	public View createView(int position, ViewGroup viewGroup) {
		Logger.log(TAG, "generateView.position:" + position);
		// Inflated with no parent, so the root's layout params are not resolved against viewGroup.
		View view = LayoutInflater.from(context).inflate(
				R.layout.item_dev_swipe_list, null);
		SwipeLayout swipeLayout = 
				view.findViewById(getSwipeViewId(position));
		// Makes sure a newly made row starts closed.
		if (swipeLayout.getOpenStatus() == SwipeLayout.Status.Open)
			swipeLayout.close(true);
		return view;
	}

	/**
	 * Passing null empties the list.
	 */
	public void setDevices(List<DeviceConnection> devs) {
		devices.clear();
		if (devs != null)
			devices.addAll(devs);
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		if (this.devices == null)
			return 0;
		else
			return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever setDevices reorders or removes devices.
		return position;
	}

	public static interface OnDeviceSelectedListener {
		void onDeviceSelected(String address);
	}

	public void setOnDeviceSelectedListener(OnDeviceSelectedListener listener) {
		this.listener = listener;
	}

	/**
	 * Acts only on dev_name and dev_container clicks. Disconnect and dovered devices are passed to
	 * forgetDevice, and a disable device shows a toast with its name. The listener is told about
	 * every device that is found, in any state, after the state action.
	 */
	@Override
	public void onClick(View v) {
		Logger.log(TAG, "onClick");
		int id = v.getId();
		if (id == R.id.dev_name || id == R.id.dev_container) {
			String address = (String) v.getTag();
			if (address != null) {
				DeviceConnection dev = BluetoothFacade.getInstance().getDevice(
						address);
				if (dev != null) {
					if (dev.getState() == DeviceConnection.ConnectionState.disconnect
							|| dev.getState() == DeviceConnection.ConnectionState.dovered)
						BluetoothFacade.getInstance().forgetDevice(address);
					else if (context != null
							&& dev.getState() == DeviceConnection.ConnectionState.disable) {
						ToastUtil.show(context, context.getResources()
								.getString(
										R.string.device_disable_tip,
										dev.getExtra("name", dev.getName())));
					}
					if (listener != null)
						listener.onDeviceSelected(address);
				}
			}
		}
	}

	@Override
	public boolean onLongClick(View v) {
		String address = (String) v.getTag();
		if (BluetoothFacade.getInstance().getDevice(address) != null) {
			if (address != null)
				openAddress = address;
		}
		this.notifyDataSetChanged();
		return false;
	}
}
