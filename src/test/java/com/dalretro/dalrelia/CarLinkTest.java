/*
 * Drives the car link end to end under Robolectric. Discovery runs through BlueToothModule, the
 * car is a socket played by connectCar, and the car's 0xC8 report lands in CarConfig. Other tests
 * feed PacketReader one byte at a time, check the LiteService rule that one service holds the
 * link, and race the BluetoothService singleton's connect, retry and send threads. The threaded
 * tests reach the connector's private fields by reflection and watch Thread states and monitors,
 * so they wait with join or waitFor.
 */
package com.dalretro.dalrelia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.dalretro.AppTestBase;
import com.dalretro.dalrelia.bluetooth.BluetoothConnector;
import com.dalretro.dalrelia.bluetooth.BluetoothService;
import com.dalretro.dalrelia.config.CarConfig;
import com.dalretro.dalrelia.connector.LiteService;
import com.dalretro.dalrelia.connector.PacketDispatcher;
import com.dalretro.dalrelia.connector.PacketReader;
import com.dalretro.reactModule.BlueToothModule;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.UUID;

public class CarLinkTest extends AppTestBase {
    private static final String CAR = "00:11:22:33:44:77";
    /** The shadow's field holding the socket that the next connect attempt gets. */
    private static final String NEXT_SOCKET = "bluetoothSocket";

    /** A field of the car link's connector. */
    private static <T> T connector(String field) {
        // Two reflective reads: the singleton's "connector" object, then the named field on it. T
        // is unchecked, so a wrong type only fails where the caller assigns the result.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(BluetoothService.getInstance(), "connector"), field);
    }

    @Test
    public void findsCarsConnectsAndRoutesTheCarsReport() throws Exception {
        BlueToothModule module = new BlueToothModule(jsSide());
        module.startSearch();
        BluetoothDevice car = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(car).setName("racer");
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, car));
        // Both broadcasts are queued, and idling the main looper runs their delivery before the
        // events are awaited.
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject found = new JSONObject(awaitEvent(BlueToothModule.SEARCH_RESULT));
        assertEquals("racer", found.getString("name"));
        assertEquals("00:11:22:33:44:55", found.getString("address"));
        awaitEvent(BlueToothModule.SEARCH_OVER);

        ShadowBluetoothSocket socket = connectCar("00:11:22:33:44:55");
        int[] state = new int[1];
        // The assertion relies on the callback being answered before getBlutoothState returns, so
        // the one-element array already holds the state.
        module.getBlutoothState(args -> state[0] = (Integer) args[0]);
        assertEquals(BluetoothConnector.CONNECTED, state[0]);
        // On connect the settings service asks the car for its state.
        assertArrayEquals(new byte[]{(byte) 0xaa, 0x13, 0x55}, readFromApp(socket, 3));

        // The car's 0xC8 report: date, colours, sound offsets, level, version, 0x55.
        socket.getInputStreamFeeder().write(new byte[]{(byte) 0xC8, 24, 5, 17, 0, 0, 0, 3, 4, 7, 12, 2, 0x10, 0x02, 0x55});
        // Flushing wakes the app's reader, which decodes the report on its own thread. The check
        // therefore polls until version reads 0x0210, taken low byte first from 0x10, 0x02.
        socket.getInputStreamFeeder().flush();
        waitFor(() -> CarConfig.getInstance().getCfgInt("version", 0) == 0x0210);
        assertEquals(3, CarConfig.getInstance().getCfgInt("colorf", 0));
        // Sounds come back less their offset: 7 minus the +2 offset gives sndpower 5.
        assertEquals(5, CarConfig.getInstance().getCfgInt("sndpower", 0));

        module.disconnect();
        // Disconnecting ends the link asynchronously, so the state is polled until it falls back
        // to IDLE.
        waitFor(() -> { int[] s = new int[1]; module.getBlutoothState(a -> s[0] = (Integer) a[0]); return s[0] == BluetoothConnector.IDLE; });
    }

    /** Reads one packet from the bytes, handed over one at a time; returns {type, payload...}. */
    private static int[] readPacket(PacketReader reader, int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        InputStream bytewise = new ByteArrayInputStream(bytes) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                // At most one byte is handed out per read, which forces the reader to join a frame
                // from pieces.
                return super.read(b, off, Math.min(len, 1));
            }
        };
        reader.setThread(Thread.currentThread());
        reader.setInputStream(bytewise);
        byte[] data = new byte[64];
        int type = reader.readPacket(data);
        // Buffer slots 1 to 4 are returned as the payload after the packet type.
        return new int[]{type, data[1], data[2], data[3], data[4]};
    }

    @Test
    public void readerSkipsUnknownTypesDropsBadFramesAndJoinsPieces() {
        // 0x77 is no packet type; the first 0xC6 frame does not end in 0x55.
        int[] packet = readPacket(new PacketReader(), 0x77, 0xC6, 0x42, 0x00, 0xC6, 0x43, 0x55);
        // 0x77 is skipped. The first 0xC6 frame is dropped because its third byte is 0x00, not
        // 0x55. The reader then finds the next 0xC6 and returns payload 0x43.
        assertEquals(0xC6, packet[0]);
        assertEquals(0x43, packet[1]);

        PacketReader reader = new PacketReader();
        packet = readPacket(reader, 0xC2, 24, 5, 17, 30, 0x55);
        assertEquals(PacketReader.CARMSG_MAXSPEED, packet[0]);
        assertEquals(30, packet[4]);
        // dayIdx packs the frame's date bytes as yy*10000 + mm*100 + dd: 24*10000 + 5*100 + 17 =
        // 240517.
        assertEquals(240517, reader.dayIdx);

        // When the stream ends before the closing 0x55, readPacket gives -1.
        assertEquals(-1, readPacket(new PacketReader(), 0xC6, 0x42)[0]);
    }

    /**
     * Counts connect and disconnect callbacks so the test can see the service was told; packets
     * are ignored.
     */
    private static class Probe extends LiteService {
        int connected;
        @Override public void onPacket(int type, int arg1, int arg2, Object obj) {}
        @Override public void onConnectionConnected() { connected++; }
        @Override public void onConnectionDisConnected() { connected--; }
    }

    @Test
    public void onlyOneServiceHoldsTheLinkAndOnlyItSends() throws Exception {
        Probe first = new Probe();
        Probe second = new Probe();
        assertFalse("no lock while disconnected", first.lockConnection());

        connectCar("00:11:22:33:44:66");
        // connectCar has already delivered the connected callback, so the count is 1 before any
        // lock is taken.
        assertEquals(1, first.connected);
        assertTrue(first.lockConnection());
        assertFalse("held by another service", second.lockConnection());
        assertFalse("a second lock by the holder", first.lockConnection());
        assertFalse("a send without the lock", second.sendBuffer(new byte[]{1}));
        assertTrue(first.sendBuffer(new byte[]{1}));

        // A connection change drops the lock.
        PacketDispatcher.getInstance().sendMessage(PacketDispatcher.PACKETMSG_DISCONNECT, 0, 0, null);
        // Both messages pass through the dispatcher's queue on the main looper. After idling, the
        // lock is gone and the other service can take it.
        PacketDispatcher.getInstance().sendMessage(PacketDispatcher.PACKETMSG_CONNECTED, 0, 0, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(second.lockConnection());
    }

    @Test
    public void afterTheLinkDropsReconnectingGivesUpAfterFiveFailures() throws Exception {
        ShadowBluetoothSocket car = connectCar(CAR);
        // The connect thread is fetched before the drop, so the same thread can be joined once it
        // gives up.
        Thread link = connector("connectThread");
        car.getInputStreamFeeder().close();  // the link drops; its closed socket fails each retry
        // The 20-second bound leaves room for five failed retries and their waits; a thread still
        // alive after it fails the test.
        link.join(20000);
        assertFalse(link.isAlive());
        assertEquals(BluetoothConnector.IDLE, BluetoothService.getInstance().getState());
    }

    @Test
    public void aDisconnectDuringTheRetryWaitEndsTheRetries() throws Exception {
        BluetoothService link = BluetoothService.getInstance();
        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(CAR)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")).close();  // out of range
        // The socket made and closed above becomes the shadow's next socket, so this connect fails
        // and the link enters RETRYING.
        link.connect(CAR, "car");
        waitFor(() -> link.getState() == BluetoothConnector.RETRYING);
        Thread retrying = connector("connectThread");
        // Clearing the next-socket field makes a later socket creation visible: the check below
        // reads a non-null field as a socket made after disconnect.
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, NEXT_SOCKET, null);
        link.disconnect();
        retrying.join(5000);
        assertTrue("a socket made after disconnect", ReflectionHelpers.getStaticField(ShadowBluetoothDevice.class, NEXT_SOCKET) == null);
    }

    @Test
    public void connectingAgainLeavesTheNewLinkUpWhenTheOldOneEndsLate() throws Exception {
        BluetoothService link = BluetoothService.getInstance();
        connectCar(CAR);
        Thread old = connector("connectThread");
        Object oldInput = connector("ins");
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, NEXT_SOCKET, null);  // the new link's own
        Thread again = new Thread(() -> link.connect(CAR, "car"));
        synchronized (oldInput) {  // the old link's reader cannot leave its read yet
            again.start();
            // The wait ends once the new connect is blocked or has already put in its own input
            // stream. Releasing the monitor after it lets the old link end late.
            waitFor(() -> again.getState() == Thread.State.WAITING || connector("ins") != oldInput);
        }
        old.join(5000);
        again.join(5000);
        // The old link ending after the new one started must still leave the link CONNECTED with
        // the new stream in place.
        waitFor(() -> link.getState() == BluetoothConnector.CONNECTED && connector("ins") != oldInput);
    }

    @Test
    public void aFrameQueuedAsTheSendThreadGoesIdleIsSent() throws Exception {
        ShadowBluetoothSocket car = connectCar(CAR);
        // Draining the 24 bytes written on connect leaves only the test's frames in the sink.
        readFromApp(car, 24);  // what connecting sends
        Thread sender = connector("sendThread");
        BluetoothService.getInstance().sendBuffer(new byte[]{1});
        while (car.getOutputStreamSink().available() == 0) Thread.onSpinWait();
        // While this thread holds the send thread's own monitor, frame 2 is queued as that thread
        // sits BLOCKED or WAITING, which is the window under test.
        synchronized (sender) {
            // Frame 1 is written; the thread finds the queue empty and comes to its wait.
            while (sender.getState() != Thread.State.BLOCKED && sender.getState() != Thread.State.WAITING) {
                Thread.onSpinWait();
            }
            BluetoothService.getInstance().sendBuffer(new byte[]{2});
        }
        assertArrayEquals(new byte[]{1, 2}, readFromApp(car, 2));
    }
}
