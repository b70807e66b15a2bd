/*
 * Polls the connected device once a minute for stored game records and saves each record to the
 * local stat database. A connection start arms timer 6 with a 60 000 ms period and a disconnect
 * kills it. Each tick sends a request carrying today's date, and the GAME_DATA reply reaches
 * saveGameData through onPacket, which splits it into fixed 15-byte records.
 */
package com.dalretro.dalrelia.game;

import static com.dalretro.dalrelia.connector.PacketReader.*;

import android.util.Log;

import com.dalretro.dalrelia.connector.LiteService;
import com.dalretro.database.dao.StatStorageDao;
import com.dalretro.utils.Constants;
import com.dalretro.utils.PreferenceUtil;

import java.util.Calendar;
import java.util.Locale;

public class GameService extends LiteService {

    private static final String TAG = "GameService";
    private static GameService instance;
    private SettingState state = SettingState.STAT_IDLE;

    private GameService() {
        registerPacketType(GAME_DATA);
    }

    public static GameService getInstance() {
        if (instance == null) {
            instance = new GameService();
        }
        return instance;
    }

    @Override
    public void onConnectionConnected() {
        startTimer(6, 1000 * 60, true);
    }

    @Override
    public void onConnectionDisConnected() {
        killTimer(6);
    }

    @Override
    public void onPacket(int type, int arg0, int arg1, Object obj) {
        switch (type) {
            case GAME_DATA: {
                saveGameData((byte[]) obj);
                break;
            }
        }

    }

    @Override
    public void onTimer(int timer) {
        // The timer id is not checked, so any timer of this service triggers a request.
        sendGameDataCommand();
    }

    public void sendGameDataCommand() {

        // If the connection cannot be locked, the request is dropped and waits for the next tick.
        if (!lockConnection()) {
            return;
        }

        byte[] bytes = new byte[14];

        Calendar calendar = Calendar.getInstance(Locale.CHINA);

        bytes[0] = (byte) 0xAA;
        bytes[1] = (byte) 0x02;
        bytes[2] = (byte) 0x08;
        // The year goes as an offset from 2000 and the month is shifted from Calendar's zero-based
        // value to 1–12; bytes 7 to 13 stay zero.
        bytes[3] = (byte) (calendar.get(Calendar.YEAR) - 2000);
        bytes[4] = (byte) (calendar.get(Calendar.MONTH) + 1);
        bytes[5] = (byte) (calendar.get(Calendar.DATE));

        Log.d(TAG, "game data: " + bytes[2] + " " + bytes[3] + " " + bytes[4] + " " + bytes[5]);
        bytes[6] = (byte) 0x55;

        sendBuffer(bytes);
        unlockConnection();
    }

    public void saveGameData(byte[] datas) {
        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        calendar.clear();
        String currentAddress = PreferenceUtil.getInstance().getShareData(Constants.CURRENTADDRESS, "");

        // The reply must exceed 151 bytes with 0x55 at index 151; i takes 1, 16, …, 136, ten
        // records. In each record, offsets 0–3 and 4–7 are little-endian ints, 8–12 are year
        // offset, month, day, hour and minute, and 13–14 are a two-byte little-endian value.
        if (datas != null && datas.length > 151 && getUnsignedByte(datas[151]) == 0x55) {
            for (int i = 1; i < 151; i = i + 15) {
                int year = getUnsignedByte(datas[i + 8]);
                // A zero year byte marks an empty slot.
                if (year == 0)
                    continue;
                int month = getUnsignedByte(datas[i + 9]);
                int date = getUnsignedByte(datas[i + 10]);
                int hour = getUnsignedByte(datas[i + 11]);
                int minute = getUnsignedByte(datas[i + 12]);
                // The calendar was cleared, so the millisecond key has no seconds or milliseconds.
                // The calendar is reused across records.
                calendar.set(year + 2000, month - 1, date, hour, minute);

                // The key is the epoch milliseconds as a string, saved with the address stored
                // under CURRENTADDRESS, or an empty string if none is stored.
                StatStorageDao.getInstance().saveOrUpdateGameData(String.valueOf(calendar.getTimeInMillis()),
                        byteToInt(datas[i], datas[i+1], datas[i+2], datas[i+3]), byteToInt(datas[i+4], datas[i+5], datas[i+6], datas[i+7]), byteToInt(datas[i+13], datas[i+14]), currentAddress);

            }
        }
    }

    public int byteToInt(byte b1, byte b2, byte b3, byte b4){
        // Little-endian: b1 is the lowest byte. For example, bytes 1,1,0,0 give 1 | 256 = 257.
        return getUnsignedByte(b1) | getUnsignedByte(b2) << 8 | getUnsignedByte(b3) << 16 | getUnsignedByte(b4) << 24;
    }
    /**
     * Low byte first: 0x34, 0x12 give 0x1234 = 4660.
     */
    public int byteToInt(byte b1, byte b2){
        return getUnsignedByte(b1) | getUnsignedByte(b2) << 8;
    }
    /**
     * Masking drops sign extension, so -1 becomes 255.
     */
    public int getUnsignedByte(byte data) {
        return (data & 0xff);
    }

    private enum SettingState {
        STAT_IDLE, STAT_NEEDSYNC
    }
}
