package com.dalretro;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.dalretro.dalrelia.bluetooth.BluetoothConnector;
import com.dalretro.dalrelia.bluetooth.BluetoothService;
import com.dalretro.dalrelia.connector.PacketDispatcher;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.soloader.SoLoader;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the JavaScript side, the car and a local server played for the app, and
 * the app's singletons dropped after each test so that the next one starts from its own Application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** Each event the app emitted to the JavaScript side: {name, data}. */
    protected final List<String[]> events = Collections.synchronizedList(new ArrayList<>());
    protected HttpServer server;

    protected MainApplication app() {
        return (MainApplication) RuntimeEnvironment.getApplication();
    }

    /** Plays the JavaScript side: a CatalystInstance whose JS modules record what they are sent. */
    protected ReactApplicationContext jsSide() {
        SoLoader.setInTestMode();
        ClassLoader loader = getClass().getClassLoader();
        InvocationHandler recorder = (proxy, method, args) -> {
            // Emit-style calls end with (name, data), so the last two arguments are what is
            // recorded.
            if (args != null && args.length >= 2) {
                events.add(new String[]{String.valueOf(args[args.length - 2]), String.valueOf(args[args.length - 1])});
            }
            return null;
        };
        // Returns false where a primitive boolean is expected, because null cannot unbox.
        InvocationHandler nothing = (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null;
        Object queues = Proxy.newProxyInstance(loader, new Class[]{ReactQueueConfiguration.class}, nothing);
        CatalystInstance instance = (CatalystInstance) Proxy.newProxyInstance(loader, new Class[]{CatalystInstance.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getJSModule":
                            return Proxy.newProxyInstance(loader, new Class[]{(Class<?>) args[0]}, recorder);
                        case "getReactQueueConfiguration":
                            return queues;
                        default:
                            return nothing.invoke(proxy, method, args);
                    }
                });
        ReactApplicationContext context = new ReactApplicationContext(app());
        // Sends every JS module lookup made through this context to the recording proxy.
        context.initializeWithInstance(instance);
        return context;
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    protected void waitFor(BooleanSupplier condition) {
        // A wall-clock limit, because the link's threads run in real time while the looper is
        // idled.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // idle runs only tasks already due. The sleep gives other threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The data of the first event of that name, once it has come. */
    protected String awaitEvent(String name) {
        // A one-slot array, because the lambda cannot assign to a local variable.
        String[] found = new String[1];
        waitFor(() -> {
            synchronized (events) {
                for (String[] e : events) {
                    if (e[0].equals(name)) {
                        found[0] = e[1];
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }

    /** Plays the car: the app connects to it; returns the shadow of the link's socket. */
    protected ShadowBluetoothSocket connectCar(String address) throws Exception {
        BluetoothService.getInstance().connect(address, "car");
        // Both sides must agree: the connector reports CONNECTED and the dispatcher's private
        // isConnected is true.
        waitFor(() -> BluetoothService.getInstance().getState() == BluetoothConnector.CONNECTED
                && ReflectionHelpers.<Boolean>getField(PacketDispatcher.getInstance(), "isConnected"));
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(socket);
    }

    /** The next n bytes the app wrote to the car. */
    protected byte[] readFromApp(ShadowBluetoothSocket car, int n) throws Exception {
        // The sink yields the bytes the app wrote to the socket.
        InputStream in = car.getOutputStreamSink();
        byte[] out = new byte[n];
        int got = 0;
        long end = System.currentTimeMillis() + 5000;
        while (got < n) {
            if (in.available() > 0) {
                // read may return fewer bytes than asked for, so got adds them up until n have
                // come.
                got += in.read(out, got, n - got);
            } else if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app wrote " + got + " of " + n + " bytes");
            } else {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        }
        return out;
    }

    /** Skips what the app wrote (other services' timers) up to a frame starting with head; returns its n bytes. */
    protected byte[] frame(ShadowBluetoothSocket car, int n, int... head) throws Exception {
        InputStream in = car.getOutputStreamSink();
        byte[] f = new byte[n];
        int got = 0;
        // 30 s rather than 5 s, because unrelated frames may come first.
        long end = System.currentTimeMillis() + 30000;
        while (got < n) {
            if (in.available() == 0) {
                if (System.currentTimeMillis() > end) throw new AssertionError("no frame " + Arrays.toString(head));
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
                continue;
            }
            f[got] = (byte) in.read();
            if (got < head.length && f[got] != (byte) head[got]) {
                // On a mismatch, matching restarts at the wrong byte when it equals head[0]. For
                // example, with head AA 55, the stream AA AA 55 matches from its second byte.
                got = f[got] == (byte) head[0] ? 1 : 0;
                f[0] = (byte) head[0];
            } else {
                got++;
            }
        }
        return f;
    }

    /** Starts a local HTTP server on 127.0.0.1 answering each path with the given body; returns its base URL. */
    protected String startServer(String path, int status, String body) throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port. One server serves every path of a test.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Each path may be given only once per server. A second createContext on the same path
        // throws.
        server.createContext(path, exchange -> {
            // The request body is read in full before the answer is sent.
            exchange.getRequestBody().readAllBytes();
            // The length counts UTF-8 bytes, not characters: "é" counts as 2.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void dropSingletons() throws Exception {
        if (server != null) {
            // stop(0) does not wait for exchanges still running.
            server.stop(0);
        }
        BluetoothService.getInstance().disconnect();
        // A link's threads end after the disconnect: wait, so that none reaches the next test's app.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Catches nested and anonymous Thread subclasses, whose class names begin with the
            // outer class's name.
            if (t.getClass().getName().startsWith(BluetoothConnector.class.getName())) {
                t.join(5000);
            }
        }
        for (String name : new String[]{"com.dalretro.dalrelia.connector.PacketDispatcher",
                "com.dalretro.dalrelia.bluetooth.BluetoothService", "com.dalretro.dalrelia.config.CarConfig",
                "com.dalretro.dalrelia.setting.SettingService", "com.dalretro.dalrelia.game.GameService",
                "com.dalretro.dalrelia.stat.StatSyncService", "com.dalretro.dalrelia.additional.AdditionalSetting",
                "com.dalretro.dalrelia.sound.SoundService", "com.dalretro.dalrelia.road.RoadService",
                "com.dalretro.dalrelia.hexupdate.HexUpdate", "com.dalretro.database.StatStorage",
                "com.dalretro.database.MQDBHelper", "com.dalretro.utils.PreferenceUtil",
                "com.dalretro.playsound.PlaySound", "com.valrelix.jni.ValreLix"}) {
            // A renamed or removed class fails here with ClassNotFoundException.
            Class<?> c = Class.forName(name);
            for (Field f : c.getDeclaredFields()) {
                // Only static fields of the class's own type, the singleton slots, are cleared, so
                // the next getInstance builds anew. Other statics keep their values.
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }
}
