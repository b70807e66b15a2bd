package com.dalretro.dalrelia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.dalretro.AppTestBase;
import com.dalretro.dalrelia.bluetooth.BluetoothConnector;
import com.dalretro.dalrelia.config.CarConfig;
import com.dalretro.reactModule.BlueToothModule;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothSocket;

public class CarLinkTest extends AppTestBase {

    @Test
    public void findsCarsConnectsAndRoutesTheCarsReport() throws Exception {
        BlueToothModule module = new BlueToothModule(jsSide());
        module.startSearch();
        BluetoothDevice car = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(car).setName("racer");
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, car));
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject found = new JSONObject(awaitEvent(BlueToothModule.SEARCH_RESULT));
        assertEquals("racer", found.getString("name"));
        assertEquals("00:11:22:33:44:55", found.getString("address"));
        awaitEvent(BlueToothModule.SEARCH_OVER);

        ShadowBluetoothSocket socket = connectCar("00:11:22:33:44:55");
        int[] state = new int[1];
        module.getBlutoothState(args -> state[0] = (Integer) args[0]);
        assertEquals(BluetoothConnector.CONNECTED, state[0]);
        // On connect the settings service asks the car for its state.
        assertArrayEquals(new byte[]{(byte) 0xaa, 0x13, 0x55}, readFromApp(socket, 3));

        // The car's 0xC8 report: date, colours, sound offsets, level, version, 0x55.
        socket.getInputStreamFeeder().write(new byte[]{(byte) 0xC8, 24, 5, 17, 0, 0, 0, 3, 4, 7, 12, 2, 0x10, 0x02, 0x55});
        waitFor(() -> CarConfig.getInstance().getCfgInt("version", 0) == 0x0210);
        assertEquals(3, CarConfig.getInstance().getCfgInt("colorf", 0));
        assertEquals(5, CarConfig.getInstance().getCfgInt("sndpower", 0));

        module.disconnect();
        waitFor(() -> { int[] s = new int[1]; module.getBlutoothState(a -> s[0] = (Integer) a[0]); return s[0] == BluetoothConnector.IDLE; });
    }
}
