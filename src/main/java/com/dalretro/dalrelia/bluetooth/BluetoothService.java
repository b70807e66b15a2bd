package com.dalretro.dalrelia.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.dalretro.MainApplication;
import com.dalretro.reactModule.BlueToothModule;
import com.dalretro.utils.Constants;
import com.dalretro.utils.PreferenceUtil;

import org.json.JSONObject;

/**
 * Finds cars and owns the one link to the current car.
 */
public class BluetoothService {
    /**
     * The single shared instance. getInstance makes it on first use.
     */
    private static final String TAG = "BluetoothService";
    private static BluetoothService instance;
    private BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothConnector connector = new BluetoothConnector();
    /**
     * Keeps the receiver registered on the application at most once, however many scans are
     * started.
     */
    private boolean receiverRegistered = false;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each device found goes to JavaScript as JSON with its name and address. A failure is
            // only logged.
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                try {
                    JSONObject json = new JSONObject();
                    json.put("name", device.getName());
                    json.put("address", device.getAddress());
                    BlueToothModule.sendTransmission(BlueToothModule.mReactContext, BlueToothModule.SEARCH_RESULT, json.toString());
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                // The end of discovery is signalled with empty data.
                BlueToothModule.sendTransmission(BlueToothModule.mReactContext, BlueToothModule.SEARCH_OVER, "");
            }
        }
    };

    public static BluetoothService getInstance() {
        if (instance == null) {
            instance = new BluetoothService();
        }
        return instance;
    }

    public void startScan() {
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            MainApplication.getInstance().registerReceiver(receiver, filter);
            receiverRegistered = true;
        }
        // A running discovery is cancelled first, so startDiscovery always begins a fresh one.
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
        adapter.startDiscovery();
    }

    public void connect(String address, String name) {
        // Discovery is stopped because it slows down making a connection.
        adapter.cancelDiscovery();
        Log.i(TAG, "connect " + name + " " + address);
        // The address is stored before the link is tried, so it is kept even when the connection
        // fails.
        PreferenceUtil.getInstance().putShareData(Constants.CURRENTADDRESS, address);
        connector.connect(adapter.getRemoteDevice(address));
    }

    /**
     * The value is one of BluetoothConnector's states, such as CONNECTED.
     */
    public int getState() {
        return connector.getState();
    }

    public void disconnect() {
        connector.disconnect();
    }

    public boolean sendBuffer(byte[] buffer) {
        return connector.sendBuffer(buffer);
    }

    /**
     * Drops the current car: the link ends and its address is forgotten.
     */
    public void unBond() {
        connector.disconnect();
        // An empty string stands for no current car.
        PreferenceUtil.getInstance().putShareData(Constants.CURRENTADDRESS, "");
    }

    /**
     * Removes the phone's pairing with that device.
     */
    public void unCarBond(String address) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        try {
            // removeBond is hidden Android API, so it is reached by reflection. Any failure is
            // only logged.
            device.getClass().getMethod("removeBond").invoke(device);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }
}
