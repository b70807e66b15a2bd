/*
 * Plays a car over a Robolectric socket and checks each frame a car service writes, and how the
 * car's replies reach BlueToothModule callbacks, StatStorageDao rows and JavaScript events. Each
 * test calls connect() first. It builds the module, connects, and reads the 24 bytes written on
 * connect, taking today's date from them so the expected frames follow the clock. Retries, polling
 * and repeated queries are driven by idling the main looper, and replies parsed on the reader
 * thread are awaited with waitFor.
 */
package com.dalretro.dalrelia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalretro.AppTestBase;
import com.dalretro.dalrelia.hexupdate.HexUpdate;
import com.dalretro.dalrelia.setting.SettingService;
import com.dalretro.dalrelia.stat.DateStat;
import com.dalretro.dalrelia.stat.StatSyncService;
import com.dalretro.database.dao.StatStorageDao;
import com.dalretro.database.entity.GameEntity;
import com.dalretro.database.entity.OnOffGameEntity;
import com.dalretro.reactModule.BlueToothModule;
import com.facebook.react.bridge.Callback;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Consumer;

/** The car's settings, daily stats, extras, game records and firmware update, each with a played car. */
public class CarServicesTest extends AppTestBase {
    private static final String CAR = "00:11:22:33:44:55";
    private BlueToothModule module;
    private ShadowBluetoothSocket car;
    /** What the app writes on connect: state query, settings frame, first stats query. */
    private byte[] onConnect;
    /** Today as the app sends it: yy, mm, dd. */
    private byte y, m, d;

    private void connect() throws Exception {
        module = new BlueToothModule(jsSide());
        car = connectCar(CAR);
        onConnect = readFromApp(car, 24);
        // The date comes from the stats query at bytes 17..23 (0xaa, 0x02, field, yy, mm, dd,
        // 0x55), so yy sits at 20.
        y = onConnect[20];
        m = onConnect[21];
        d = onConnect[22];
    }

    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    private void feed(int... v) throws Exception {
        car.getInputStreamFeeder().write(bytes(v));
        car.getInputStreamFeeder().flush();  // wakes the app's reader at once
    }

    /**
     * Works only when the callback is answered before the call returns; otherwise null comes back.
     */
    private Object[] ask(Consumer<Callback> call) {
        Object[][] got = new Object[1][];
        call.accept(args -> got[0] = args);
        return got[0];
    }

    private void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** A record's time as stored: 17 May 2025, 10:30, to the minute. */
    private static final String RECORD_TIME = String.valueOf(new GregorianCalendar(2025, 4, 17, 10, 30).getTimeInMillis());

    @Test
    public void settingsArePushedOnConnectSentOnChangeRetriedWhenHeldAndReadBackFromTheCar() throws Exception {
        connect();
        // Bytes 0..2 are the state query and bytes 3..16 are the 14-byte settings frame.
        assertArrayEquals(bytes(0xaa, 0x13, 0x55), Arrays.copyOf(onConnect, 3));
        // The settings frame: date, colours, sound offsets (+2, +10), default level 4.
        assertArrayEquals(bytes(0xaa, 0x03, y, m, d), Arrays.copyOfRange(onConnect, 3, 8));
        assertArrayEquals(bytes(0, 0, 2, 10, 4, 0x55), Arrays.copyOfRange(onConnect, 11, 17));

        assertEquals(true, ask(cb -> module.setSelectColor("colorf", 3, cb))[0]);
        module.setSelectSound("sndhooter", 6);
        module.setLevel(2);
        // Each change writes a full 14-byte settings frame, so three changes give 42 bytes. The
        // last frame's offsets 8..13 sit at 36..41, and they show sndhooter 6 sent as 16 after its
        // +10 offset.
        byte[] last = readFromApp(car, 42);
        assertArrayEquals(bytes(3, 0, 2, 16, 2, 0x55), Arrays.copyOfRange(last, 36, 42));

        // While another service holds the link the setting is kept and sent on the retry timer.
        StatSyncService.getInstance().lockConnection();
        assertEquals(false, ask(cb -> module.setSelectColor("colorb", 5, cb))[0]);
        StatSyncService.getInstance().unlockConnection();
        // Two seconds of looper time let the retry timer resend the held change. frame() is used
        // to find the next 14-byte frame starting 0xaa 0x03.
        idle(2);
        assertArrayEquals(bytes(3, 5, 2, 16, 2, 0x55), Arrays.copyOfRange(frame(car, 14, 0xaa, 0x03), 8, 14));

        // The car's 0xC8 report: date, colours 9/8, sounds 7-2 and 14-10, level 3, version 0x0210.
        feed(0xC8, y, m, d, 0, 0, 0, 9, 8, 7, 14, 3, 0x10, 0x02, 0x55);
        // getLevel reaching 3 shows the report was parsed. Sounds read back less their offset, so
        // 14 - 10 gives sndhooter 4.
        waitFor(() -> (Integer) ask(cb -> module.getLevel(cb))[0] == 3);
        assertEquals(8, ask(cb -> module.getSound("colorb", cb))[0]);
        assertEquals(4, ask(cb -> module.getSound("sndhooter", cb))[0]);
        // getVersion gives the version as its third callback argument.
        assertEquals(0x0210, ask(cb -> module.getVersion(cb))[2]);
        assertEquals(3, SettingService.getInstance().getLevel());
    }

    @Test
    public void dailyStatsAreQueriedFieldByFieldAndTodayIsStoredOnlyWithEveryField() throws Exception {
        connect();
        // Field 1 for today is queried on connect, and 300 ms later field 2 follows: one field at
        // a time.
        assertArrayEquals(bytes(0xaa, 0x02, 1, y, m, d, 0x55), Arrays.copyOfRange(onConnect, 17, 24));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertArrayEquals(bytes(0xaa, 0x02, 2, y, m, d, 0x55), readFromApp(car, 7));

        feed(0xC4, y, m, d, 0x10, 0x02, 0x55);  // power-on time 528
        feed(0xC1, y, m, d, 0x2c, 0x01, 0x55);  // play time 300
        feed(0xC2, y, m, d, 40, 0x55);
        feed(0xC3, y, m, d, 20, 0x55);
        waitFor(() -> (Integer) ask(cb -> module.getAvgSpeed(cb))[0] == 20);
        // The storage key packs the date as yy*10000 + mm*100 + dd.
        int today = y * 10000 + m * 100 + d;
        // A day still missing a field (run distance) is neither synced nor stored.
        assertEquals(false, ask(cb -> module.isTodaySynced(cb))[0]);
        assertNull(StatStorageDao.getInstance().getStatByDate(today));

        feed(0xC5, y, m, d, 0x10, 0x00, 0x02, 0x00, 0x55);  // 16 + 2 * 1000
        feed(0xC6, 75, 0x55);
        // Power percent arriving last shows both frames were handled. Only now, with all fields
        // in, is the day row written.
        waitFor(() -> (Integer) ask(cb -> module.getPowerPercent(cb))[0] == 75);
        assertEquals(true, ask(cb -> module.isTodaySynced(cb))[0]);
        assertEquals(2016, ask(cb -> module.getRunKm(cb))[0]);
        assertEquals(40, ask(cb -> module.getMaxSpeed(cb))[0]);
        assertEquals(300, ask(cb -> module.getPlayTime(cb))[0]);
        DateStat row = StatStorageDao.getInstance().getStatByDate(today);
        // workTime holds the play time 300, not the power-on time 528.
        assertEquals(Arrays.asList(300, 40, 20, 2016), Arrays.asList(row.workTime, row.maxSpeed, row.avgSpeed, row.runKm));

        // After today's six fields the day before is queried, from play time on as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // These are five 7-byte queries: fields 3 to 6 for today, then field 1 for the day before.
        byte[] next = readFromApp(car, 35);
        assertArrayEquals(bytes(0xaa, 0x02, 6, y, m, d, 0x55, 0xaa, 0x02, 1), Arrays.copyOfRange(next, 21, 31));
    }

    @Test
    public void pollingTodayOnlyMovesOnToTheNextDayAfterMidnight() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        try {
            // The earliest zone gives connect the earliest local date.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT-12:00"));
            connect();
            idle(30);  // two passes over the seven days, none answered: today only from now on
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+14:00"));  // a day or two later
            idle(30);
            Calendar now = Calendar.getInstance();
            // The expected date is the one under the new zone, which shows the poll moved on; year
            // - 2000 gives the two-digit year the frames carry.
            frame(car, 7, 0xaa, 0x02, 1, now.get(Calendar.YEAR) - 2000, now.get(Calendar.MONTH) + 1, now.get(Calendar.DATE), 0x55);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void extrasSendTheirFramesAndTheRepliesReachJavaScriptAndStorage() throws Exception {
        connect();
        module.setCarName("Bolt");
        // Only the numbers 1, 2, 3 of this call appear in its frame below.
        assertEquals(true, ask(cb -> module.sendSpeedUp("\u65e0\u9650\u52a0\u901f", 1, 2, 3, cb))[0]);
        module.sendpeedUp();
        module.setVolume(7);
        module.sendVolume();
        module.cleanMaxSpeed();
        assertEquals(true, ask(cb -> module.setOffline(0x01020304, cb))[0]);
        assertEquals(true, ask(cb -> module.setOnline(1, 12345, cb))[0]);
        module.getOfflineData();
        module.getOnlineData();
        // The name frame is 24 bytes: 0xaa 0x08, length 4, the ASCII name, zero padding, and 0x55
        // last.
        byte[] name = new byte[24];
        System.arraycopy(bytes(0xaa, 0x08, 4, 'B', 'o', 'l', 't'), 0, name, 0, 7);
        name[23] = 0x55;
        assertArrayEquals(name, readFromApp(car, 24));
        // Offline 0x01020304 goes out low byte first as 4, 3, 2, 1. Online 12345 is split into
        // 0x0159 = 345, then 12 thousands, like the 16 + 2 * 1000 run distance.
        assertArrayEquals(bytes(0xaa, 0x0c, 1, 1, 2, 3, 0, 0, 0, 0, 0x55, 0xaa, 0x0c, 2, 0, 0, 0, 0, 0, 0, 0, 0x55,
                0xaa, 0x09, 7, 0x55, 0xaa, 0x0a, 0x55, 0xaa, 0x0b, 0x55, 0xaa, 0x06, 4, 3, 2, 1, 0, 0x55,
                0xaa, 0x07, 1, 0, 0, 0, 0, 0x59, 0x01, 12, 0, 0x55,
                0xaa, 0x02, 0x09, y, m, d, 0x55, 0xaa, 0x02, 0x0a, y, m, d, 0x55), readFromApp(car, 66));
        // Twelve idle seconds let the offline and online queries be sent again, and frame() finds
        // both.
        idle(12);
        frame(car, 7, 0xaa, 0x02, 0x09, y, m, d, 0x55);
        frame(car, 7, 0xaa, 0x02, 0x0a, y, m, d, 0x55);

        feed(24, 1, 0x55);
        assertEquals("true", awaitEvent("RENAME_CAR"));
        // Volume 9 is stored, and bytes 3 and 5 come back through getVersion as "3" and "05".
        feed(26, 9, 3, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0x55);
        awaitEvent("GET_VOLUME");
        assertEquals(9, ask(cb -> module.getVolume(cb))[0]);
        assertEquals(Arrays.asList("3", "05"), Arrays.asList(ask(cb -> module.getVersion(cb))).subList(0, 2));
        feed(27, 0x55);
        awaitEvent("CLEAN_MAX_SPEED");
        feed(28, 1, 2, 3, 4, 0, 0, 0, 0, 0x55);
        awaitEvent("SPEED_UP");
        assertEquals("1,2,3,4", ask(cb -> module.getSpeedUp(cb))[0]);

        // 202: game id, device id, round, time, achievement; 203: game id, time, achievement.
        feed(202, 0x11, 0, 0, 0, 0, 0x22, 0x01, 0, 0, 3, 0, 0, 0, 25, 5, 17, 10, 30, 0x90, 0x01, 0x55);
        // Achievement 0x90, 0x01 reads low byte first as 400, and the wait holds until the reader
        // thread has stored the record.
        waitFor(() -> StatStorageDao.getInstance().getOfflineGameData(0x11).achievement == 400);
        OnOffGameEntity off = StatStorageDao.getInstance().getOfflineGameData(0x11);
        // Device id 0x0122 comes from 0x22, 0x01, and the time bytes 25, 5, 17, 10, 30 match
        // RECORD_TIME.
        assertEquals(Arrays.asList(0x0122, 3, RECORD_TIME), Arrays.asList(off.deviceId, off.round, off.stime));
        feed(203, 0x12, 0, 0, 0, 0, 25, 5, 17, 11, 0, 0x2c, 0x01, 0x55);
        // 0x2c, 0x01 gives achievement 300.
        waitFor(() -> StatStorageDao.getInstance().getOnlineGameData(0x12).achievement == 300);
    }

    @Test
    public void gameRecordsAreQueriedAndStoredWithTheCarsAddressSkippingEmptySlots() throws Exception {
        connect();
        module.getGameData();
        // The records query for field 8 is followed by seven zero bytes in the sink.
        assertArrayEquals(bytes(0xaa, 0x02, 0x08, y, m, d, 0x55, 0, 0, 0, 0, 0, 0, 0), readFromApp(car, 14));

        // Ten 15-byte slots: device id, round, yy mm dd hh mi, achievement; slot 2 has a zero year.
        int[] f = new int[152];
        f[0] = 201;
        int[][] slots = {{0x02, 0x01, 0, 0, 0x2c, 0x01, 0, 0, 25, 5, 17, 10, 30, 0x90, 0x01},
                {9, 0, 0, 0, 9, 0, 0, 0, 0, 5, 17, 10, 0, 9, 0},
                {7, 0, 0, 0, 5, 0, 0, 0, 25, 5, 18, 9, 0, 12, 0}};
        for (int s = 0; s < slots.length; s++) System.arraycopy(slots[s], 0, f, 1 + 15 * s, 15);
        f[151] = 0x55;
        feed(f);
        // Only two rows are stored: every slot with a zero year is skipped.
        waitFor(() -> StatStorageDao.getInstance().getGameData(0, 10).size() == 2);
        List<GameEntity> games = StatStorageDao.getInstance().getGameData(0, 10);
        GameEntity g = games.get(0);
        // Slot 1 gives device id 0x0102 = 258, round 0x012c = 300 and achievement 0x0190 = 400.
        // The address is the connected car's.
        assertEquals(Arrays.asList(258, 300, 400, CAR, RECORD_TIME), Arrays.asList(g.deviceId, g.round, g.achievement, g.address, g.stime));
        assertEquals(5, games.get(1).round);

        // After a minute the records query goes out again.
        idle(60);
        frame(car, 7, 0xaa, 0x02, 0x08, y, m, d, 0x55);
    }

    @Test
    public void firmwareIsSentInMaskedSummedBlocksResentOnErrorAndRestartedOnEndError() throws Exception {
        connect();
        File bin = new File(UploadLocationService.FIRMWAREPATH + "tank.bin");
        bin.getParentFile().mkdirs();
        byte[] file = new byte[300];
        // i*7 makes each byte differ, so a wrong offset or mask shows in the block checks.
        for (int i = 0; i < file.length; i++) file[i] = (byte) (i * 7);
        Files.write(bin.toPath(), file);

        HexUpdate.getInstance().sendUpdateStart();
        assertArrayEquals(bytes(0xaa, 0x30, 0, 0x55), readFromApp(car, 4));
        feed(0xbb, 0x30, 0, 0x01, 0x55);
        assertArrayEquals(bytes(0xaa, 0x32, 0, 0x55), readFromApp(car, 4));
        feed(0xbb, 0x31, 0, 0x01, 0x55);
        // After the car's two 0x01 replies come 0x32, then 0x33 with 0x03 and the length 300 as 0,
        // 0x01, 0x2c.
        assertArrayEquals(bytes(0xaa, 0x33, 0x03, 0, 0x01, 0x2c, 0x55), readFromApp(car, 7));
        feed(0xbb, 0x31, 0, 0x03, 0x55);
        // Reply 0x03 asks for block 0, and the 300 bytes go out as 128, 128 and 44.
        assertArrayEquals(block(file, 0, 128), readFromApp(car, 135));
        feed(0xbb, 0x31, 0, 0x05, 0x55);  // block error: the same block again
        assertArrayEquals(block(file, 0, 128), readFromApp(car, 135));
        feed(0xbb, 0x31, 0, 0x04, 0x55);
        assertArrayEquals(block(file, 1, 128), readFromApp(car, 135));
        feed(0xbb, 0x31, 0, 0x04, 0x55);
        assertArrayEquals(block(file, 2, 44), readFromApp(car, 51));
        feed(0xbb, 0x31, 0, 0x04, 0x55);
        // After the last block the app sends the end frame 0x35.
        assertArrayEquals(bytes(0xaa, 0x35, 0x01, 0, 0x55), readFromApp(car, 5));
        feed(0xbb, 0x31, 0, 0x07, 0x55);  // end error: start over
        assertArrayEquals(bytes(0xaa, 0x32, 0, 0x55), readFromApp(car, 4));
        feed(0xbb, 0x31, 0, 0x06, 0x55);
        waitFor(() -> "\u8d5b\u8f66\u5347\u7ea7\u6210\u529f\uff0c\u8bf7\u91cd\u65b0\u542f\u52a8\u8d5b\u8f66".equals(ShadowToast.getTextOfLatestToast()));

        bin.delete();
        // With the file gone, the start fails after the car's 0x01 and a different toast is shown.
        HexUpdate.getInstance().sendUpdateStart();
        readFromApp(car, 4);
        feed(0xbb, 0x30, 0, 0x01, 0x55);
        waitFor(() -> "\u8d5b\u8f66\u5347\u7ea7\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u4e0b\u8f7d\u5347\u7ea7\u6587\u4ef6".equals(ShadowToast.getTextOfLatestToast()));
        // The failed start leaves the link free for the other services.
        assertEquals(true, ask(cb -> module.setSelectColor("colorf", 3, cb))[0]);
    }

    /** Block part: 0xAA 0x34, length, part number, bytes masked with the file length's low byte, their sum, 0x55. */
    private static byte[] block(byte[] file, int part, int n) {
        // The length byte n + 3 counts the two part bytes and the sum, so a full block gives 131.
        // Data bytes are XORed with the file length's low byte: 300 = 0x12C gives 0x2C. The sum
        // adds the part bytes and masked bytes as signed values and keeps the low byte.
        byte[] b = new byte[n + 7];
        b[0] = (byte) 0xaa;
        b[1] = 0x34;
        b[2] = (byte) (n + 3);
        // The part number is written high byte first.
        b[3] = (byte) (part >> 8);
        b[4] = (byte) part;
        int sum = b[3] + b[4];
        for (int i = 0; i < n; i++) {
            b[5 + i] = (byte) (file[part * 128 + i] ^ file.length);
            sum += b[5 + i];
        }
        b[5 + n] = (byte) sum;
        b[6 + n] = 0x55;
        return b;
    }
}
