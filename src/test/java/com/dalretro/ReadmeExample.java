package com.dalretro;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.dalretro.reactModule.BlueToothModule;
import com.dalretro.reactModule.DalretroReactPackage;
import com.dalretro.reactModule.ValrelixModule;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The README's example: plays the JavaScript side once. The project's React package builds its
 * modules on a context whose CatalystInstance records the events; a few module methods are called
 * as the screens would call them, and each callback value and event is printed.
 */
public class ReadmeExample extends AppTestBase {

    /**
     * A callback that prints the call's label and every argument it receives, so each result is
     * printed next to the call that produced it.
     */
    private static Callback print(String call) {
        return args -> System.out.println(call + " -> " + Arrays.toString(args));
    }

    @Test
    public void playTheJavaScriptSide() throws Exception {
        ReactApplicationContext context = jsSide();
        Map<String, NativeModule> modules = new HashMap<>();
        // Modules are keyed by getName(). A renamed module gives null below, and the first call on
        // it throws. With a duplicate name, only the last module is kept.
        for (NativeModule module : new DalretroReactPackage().createNativeModules(context)) {
            modules.put(module.getName(), module);
        }
        System.out.println("modules: " + modules.keySet());
        BlueToothModule blueTooth = (BlueToothModule) modules.get("BlueTooth");
        ValrelixModule valrelix = (ValrelixModule) modules.get("Valrelix");

        blueTooth.getRoadList(print("BlueTooth.getRoadList()"));
        blueTooth.setSelectColor("colorf", 3, print("BlueTooth.setSelectColor(\"colorf\", 3) with no car"));
        valrelix.getChatList("10001", print("Valrelix.getChatList(\"10001\")"));
        String friends = "[{\"uid\":7,\"name\":\"li\",\"nickname\":\"Li\"}]";
        valrelix.insertFriend("10001", friends, print("Valrelix.insertFriend(\"10001\", " + friends + ")"));
        valrelix.queryFriends("10001", 0, 20, print("Valrelix.queryFriends(\"10001\", 0, 20)"));

        // The search: the car that answers is played here, as the device would.
        blueTooth.startSearch();
        BluetoothDevice car = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(car).setName("racer");
        // Only the found broadcast is played. awaitEvent then waits for the search result it leads
        // to before the recorded events are printed.
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, car));
        awaitEvent("SEARCH_RESULT");
        // Each recorded event is {name, payload}.
        for (String[] event : events) {
            System.out.println("event " + event[0] + ": " + event[1]);
        }
    }
}
