/*
 * Tests SoundService recording, clip writing, downloads, and syncing clips to a car over a
 * shadowed Bluetooth socket. Mic, an AudioRecord shadow, feeds constant 16-bit samples at a steady
 * pace and can force one short or failing read. Its static fields carry those settings across to
 * the recording thread. Helpers read answers from BlueToothModule callbacks, look up stored sound
 * rows, and restart the app over unsynced clip files so that a sync starts on connect. The sync
 * tests feed the car's replies by hand and check what the app writes, the progress percent and the
 * row states.
 */
package com.dalretro.dalrelia.sound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.os.Looper;

import com.dalretro.AppTestBase;
import com.dalretro.database.dao.StatStorageDao;
import com.dalretro.reactModule.BlueToothModule;
import com.facebook.react.bridge.Callback;

import io.github.lizhangqu.coreprogress.ProgressListener;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * Puts Mic in place of AudioRecord's shadow for every test in this class.
 */
@Config(shadows = CarSoundTest.Mic.class)
public class CarSoundTest extends AppTestBase {
    private static final String CAR = "00:11:22:33:44:55";
    /** The car's state report: once a whole frame has come, the app reads the car's one-byte replies. */
    private static final byte[] REPORT = {(byte) 0xC8, 24, 5, 17, 0, 0, 0, 3, 4, 7, 12, 2, 0x10, 0x02, 0x55};
    /**
     * Set by the tests that use the bridge; restartWith replaces it after the app starts again.
     */
    private BlueToothModule module;

    /**
     * The microphone: 16-bit samples of 0x1000, a buffer each 25 ms, until the recorder is stopped. It
     * takes the place of Robolectric's AudioRecord shadow, whose minimum buffer counts 2 bytes a frame
     * whatever the channels: 22050 for 44.1 kHz stereo, which AudioRecord refuses ("Invalid audio
     * buffer size 22050 (frame size 4)").
     */
    @Implements(AudioRecord.class)
    public static class Mic {
        /**
         * Counts full reads so a test can wait until enough audio has gone by; static because the
         * reads run on the recorder's thread.
         */
        static final AtomicInteger reads = new AtomicInteger();
        /** When set, the next read gives this (a short count or an error code) and the recorder stops. */
        static volatile int once;
        /**
         * The AudioRecord behind this shadow, used to read and change its recording state.
         */
        @RealObject
        private AudioRecord rec;

        @Implementation
        protected static int native_get_min_buff_size(int rate, int channels, int format) {
            // With 44100 Hz and 2 channels: 2 × 2 × (44100 / 4) = 44100 bytes, a quarter second of
            // 16-bit stereo.
            return 2 * channels * (rate / 4);
        }

        @Implementation
        protected int native_read_in_byte_array(byte[] data, int off, int size, boolean blocking) throws Exception {
            // Once stopped, every read gives 0 bytes.
            if (rec.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
                return 0;
            }
            if (once != 0) {
                // once is cleared before the stop, so the forced result comes only once and later
                // reads are normal or stopped.
                int n = once;
                once = 0;
                rec.stop();
                return n;
            }
            // A read gives at most 44100 bytes, however large the request.
            int n = Math.min(size, 44100);
            // Writes 0x10 into the high byte of each little-endian 16-bit sample, stepping two
            // bytes at a time from off.
            for (int i = off; i < off + n; i += 2) {
                data[i + 1] = 0x10;
            }
            reads.incrementAndGet();
            // The sleep paces reads like a live device, so the recording time grows with the
            // number of reads.
            Thread.sleep(25);
            return n;
        }
    }

    private Object ask(Consumer<Callback> call) {
        Object[] answer = new Object[1];
        call.accept(args -> answer[0] = args[0]);
        return answer[0];
    }

    private int stat(int idx) {
        // The sync state the module reports for clip idx.
        return (Integer) ask(c -> module.getSoundSyncStat(idx, c));
    }

    private int percent() {
        return (Integer) ask(c -> module.getWriteRecPercent(c));
    }

    private byte[] file(String name) throws Exception {
        return Files.readAllBytes(new File(app().getFilesDir(), name).toPath());
    }

    /**
     * null when no stored row has this id.
     */
    private SoundRec row(int id) {
        for (SoundRec r : StatStorageDao.getInstance().getAllSound()) {
            if (r.id == id) {
                return r;
            }
        }
        return null;
    }

    /** Starts a download and waits until OkHttp's callback has returned: meanwhile its thread bears the call's URL. */
    private void download(Consumer<ProgressListener> start) {
        Thread[] callback = new Thread[1];
        // Records the thread that ran the progress callback.
        start.accept((n, total, pct, speed) -> callback[0] = Thread.currentThread());
        // Waits until that thread's name no longer starts with "OkHttp http", so the test does not
        // end while the call is still in progress.
        waitFor(() -> callback[0] != null && !callback[0].getName().startsWith("OkHttp http"));
    }

    /** Stores each (id, data) as an unsynced clip of version 1, then starts the app again. */
    private void restartWith(Object... clips) throws Exception {
        // clips alternates Integer ids and byte[] data, as in (3, a, 4, b).
        for (int i = 0; i < clips.length; i += 2) {
            Files.write(new File(app().getFilesDir(), "sound_" + clips[i]).toPath(), (byte[]) clips[i + 1]);
            StatStorageDao.getInstance().saveOrUpdateSound((Integer) clips[i], 1, 1);
        }
        // Clearing the singletons and running onCreate again makes the app start over the files
        // and rows just stored.
        dropSingletons();
        app().onCreate();
        module = new BlueToothModule(jsSide());
    }

    @Test
    public void recordsAClipForSyncAndAsTheEngineSound() throws Exception {
        module = new BlueToothModule(jsSide());
        SoundService sound = SoundService.getInstance();
        // reads is static, so it is reset before each count.
        Mic.reads.set(0);
        assertEquals(0, sound.startRecord(0));
        // At least three paced reads happen before the stop.
        waitFor(() -> Mic.reads.get() >= 3);
        sound.stopRecord();
        waitFor(() -> sound.queryRecordState() == SoundService.RECORDSTATE_OK);
        // At least 50 after three reads of 25 ms each.
        assertTrue(sound.getRecordTime() >= 50);

        assertTrue(sound.writeRecord(5));
        byte[] clip = file("sound_5");
        // 8 kHz mono unsigned 8-bit in whole 256-byte blocks, cut short by the stop, ending in 0x80.
        assertTrue(clip.length >= 5888 && clip.length < 75776 && clip.length % 256 == 0);
        byte[] want = new byte[clip.length];
        // A 16-bit sample with high byte 0x10 becomes unsigned 8-bit 0x10 + 0x80 = 0x90.
        Arrays.fill(want, (byte) 0x90);
        want[want.length - 1] = (byte) 0x80;
        assertArrayEquals(want, clip);
        // State 1, both in the stat and the row: stored but not yet synced.
        assertEquals(1, stat(5));
        assertEquals(1, row(5).state);

        // The recording as the engine sound: clips of 1024 bytes from 16, the last one repeated up to 115.
        sound.doWriteEngineSound2Car();
        // Only whole 1024-byte pieces count; sound_115 holds the last whole one, so any tail past
        // blocks × 1024 is dropped.
        int blocks = clip.length / 1024;
        assertArrayEquals(Arrays.copyOfRange(clip, (blocks - 1) * 1024, blocks * 1024), file("sound_115"));
        assertEquals(1, row(115).state);
        // The engine percent reads 0 once the engine sound is written.
        assertEquals(0, ask(c -> module.getEngineSoundPercent(c)));
    }

    @Test
    public void aReadErrorEndsTheRecordingAsFailed() {
        SoundService sound = SoundService.getInstance();
        // The forced error code is the result of the first read, which also stops the recorder.
        Mic.once = AudioRecord.ERROR_INVALID_OPERATION;
        sound.startRecord(0);
        waitFor(() -> sound.queryRecordState() != SoundService.RECORDSTATE_WAITSTART);
        assertEquals(SoundService.RECORDSTATE_ERR, sound.queryRecordState());
    }

    @Test
    public void aCaptureShorterThanOneBlockStoresNoClip() throws Exception {
        module = new BlueToothModule(jsSide());
        SoundService sound = SoundService.getInstance();
        // One read of 4000 bytes, under the 8820 that make one 256-sample block, so the recording
        // yields no clip and the stat stays 0.
        Mic.once = 4000;
        sound.startRecord(0);
        waitFor(() -> sound.queryRecordState() == SoundService.RECORDSTATE_OK);
        sound.writeRecord(5);
        assertEquals(0, stat(5));
    }

    @Test
    public void aRecordingSavedToAFileReportsItsEnd() throws Exception {
        SoundService sound = SoundService.getInstance();
        Mic.once = 8820; // 256 samples at 8 kHz
        // The recording is written to the file "rec" in the given directory.
        sound.startRecordWithSave(0, app().getFilesDir().getPath(), "rec");
        waitFor(() -> sound.queryRecordState() == SoundService.RECORDSTATE_OK);
        assertEquals(256, file("rec").length);
    }

    @Test
    public void downloadsAClipAndAnEngineSound() throws Exception {
        module = new BlueToothModule(jsSide());
        // startServer returns the base URL that both paths are served under.
        String url = startServer("/clip", 200, "A".repeat(512));
        startServer("/engine", 200, "A".repeat(1024) + "B".repeat(1024) + "C".repeat(100));
        long[] read = new long[2];
        SoundService sound = SoundService.getInstance();
        sound.downloadSound(7, app().getFilesDir().getPath(), url + "clip", (n, total, pct, speed) -> read[0] = n);
        // The test waits for the stored row, since the listener can run before the row is written.
        waitFor(() -> row(7) != null);
        assertEquals(512, read[0]);
        assertArrayEquals("A".repeat(512).getBytes(), file("sound_7"));
        assertEquals(1, row(7).state);
        assertEquals(1, stat(7));

        // 100 before the engine download starts, 0 once it has been written.
        assertEquals(100, ask(c -> module.getEngineSoundPercent(c)));
        sound.downloadEngineSound("v8", url + "engine", (n, total, pct, speed) -> read[1] = n);
        waitFor(() -> row(115) != null);
        // 2148 = 1024 + 1024 + 100, every byte of the body read.
        assertEquals(2148, read[1]);
        // The first 1024 bytes become sound_16 and the last whole 1024 become sound_115; the
        // 100-byte tail is not stored.
        assertArrayEquals("A".repeat(1024).getBytes(), file("sound_16"));
        assertArrayEquals("B".repeat(1024).getBytes(), file("sound_115"));
        assertEquals(0, ask(c -> module.getEngineSoundPercent(c)));
    }

    @Test
    public void anErrorPageIsNoClip() throws Exception {
        String url = startServer("/clip", 404, "x".repeat(512));
        // download waits until the listener's thread has left the call, so the missing row is
        // checked only after the download has finished.
        download(l -> SoundService.getInstance().downloadSound(7, "", url + "clip", l));
        assertNull(row(7));
    }

    @Test
    public void anErrorPageIsNoEngineSound() throws Exception {
        String url = startServer("/engine", 404, "x".repeat(1024));
        download(l -> SoundService.getInstance().downloadEngineSound("v8", url + "engine", l));
        assertNull(row(16));
    }

    @Test
    public void aSecondEngineSoundDownloadCancelsTheFirst() throws Exception {
        String url = startServer("/second", 200, "B".repeat(1024));
        CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
        // /first holds its answer until the latch opens, so the second download starts while the
        // first is still pending.
        server.createContext("/first", exchange -> {
            asked.countDown();
            try {
                answer.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(200, 1024);
            exchange.getResponseBody().write("A".repeat(1024).getBytes());
            exchange.close();
        });
        long[] first = new long[1];
        SoundService sound = SoundService.getInstance();
        sound.downloadEngineSound("a", url + "first", (n, total, pct, speed) -> first[0] = n);
        assertTrue(asked.await(5, TimeUnit.SECONDS));
        sound.downloadEngineSound("b", url + "second", null);
        answer.countDown();
        waitFor(() -> row(115) != null);
        // The first listener never saw a byte: that call was cancelled.
        assertEquals(0, first[0]);
        assertArrayEquals("B".repeat(1024).getBytes(), file("sound_16"));
    }

    @Test
    public void syncsAStoredClipAsTheCarDrivesIt() throws Exception {
        byte[] clip = new byte[768];
        // Each byte is i × 7 truncated, so each 256-byte packet differs from the others.
        for (int i = 0; i < clip.length; i++) {
            clip[i] = (byte) (i * 7);
        }
        restartWith(3, clip);
        assertEquals(1, stat(3));
        ShadowBluetoothSocket car = connectCar(CAR);
        // State 2 once connecting starts the sync.
        waitFor(() -> stat(3) == 2);
        assertEquals(0, percent());
        // playSound is refused while the clip is unsynced and syncing.
        assertEquals(false, ask(c -> module.playSound(3, c)));

        car.getInputStreamFeeder().write(REPORT);
        car.getInputStreamFeeder().write(new byte[]{2, 47}); // erase started, erase done: the first packet
        assertArrayEquals(Arrays.copyOf(clip, 256), readFromApp(car, 256));
        // 33 after one packet of three (256 of 768 bytes), 66 after two, and 101 once the sync is
        // done.
        assertEquals(33, percent());
        car.getInputStreamFeeder().write(new byte[]{1, 30}); // write the registers: a packet each 40 ms
        waitFor(() -> percent() == 66);
        // Forty milliseconds of main-looper time let the next paced packet go out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        assertArrayEquals(Arrays.copyOfRange(clip, 256, 768), readFromApp(car, 512));
        car.getInputStreamFeeder().write(new byte[]{31}); // exit
        waitFor(() -> stat(3) == 3);
        assertEquals(3, row(3).state);
        assertEquals(101, percent());
        assertEquals(true, ask(c -> module.playSound(3, c)));
    }

    @Test
    public void theCarsStateIsAskedForOnceASyncThatHeldTheLinkAtConnectLetsGo() throws Exception {
        restartWith(3, new byte[256]);
        ShadowBluetoothSocket car = connectCar(CAR);
        waitFor(() -> stat(3) == 2);
        // The car does not answer: the sync times out and gives the link back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        // With the link free again, the state query is expected on the socket.
        frame(car, 3, 0xaa, 0x13, 0x55);
    }

    @Test
    public void refusesPartBlocksAndLeavesChangedOrTimedOutClipsUnsynced() throws Exception {
        // Clip 4 has 300 bytes, not a whole number of 256-byte blocks, so it is refused and its
        // stat stays 0.
        restartWith(3, new byte[768], 4, new byte[300]);
        assertEquals(0, stat(4));
        SoundService sound = SoundService.getInstance();
        // The recording gives writeRecord something to replace clip 3 with during the sync.
        sound.startRecord(0);
        waitFor(() -> sound.queryRecordState() == SoundService.RECORDSTATE_OK);
        ShadowBluetoothSocket car = connectCar(CAR);
        waitFor(() -> stat(3) == 2);

        // Clip 3 changes while the car takes version 1, which still goes over to the end...
        assertTrue(sound.writeRecord(3));
        car.getInputStreamFeeder().write(REPORT);
        car.getInputStreamFeeder().write(new byte[]{2, 47, 1, 30});
        waitFor(() -> percent() == 66);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        assertArrayEquals(new byte[768], readFromApp(car, 768));
        car.getInputStreamFeeder().write(new byte[]{31});
        // ...without marking the new version synced: that one is synced at once.
        waitFor(() -> percent() == 0);
        assertEquals(2, stat(3));
        assertEquals(1, row(3).state);
        assertNotEquals(1, row(3).version);

        // The car does not answer the header: the step times out and the clip stays unsynced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(1, stat(3));
        assertEquals(101, percent());
        assertEquals(1, row(3).state);
        // playSound answers true here even though the row is back at state 1.
        assertEquals(true, ask(c -> module.playSound(3, c)));
    }
}
