/*
 * Talks to the car over the shared connection by building fixed frames: each begins with 0xaa and
 * a command byte, carries a small payload, and ends with 0x55. Every send runs between
 * lockConnection and unlockConnection, and a failed lock returns at once with nothing sent.
 * Replies of the six registered types come back through onPacket. Depending on the type, onPacket
 * saves game records through StatStorageDao, writes settings into CarConfig, or emits a named
 * event to React Native JavaScript. While connected, timer 8 repeatedly asks the car for today's
 * offline and online game records.
 */
package com.dalretro.dalrelia.additional;

import static com.dalretro.dalrelia.connector.PacketReader.*;

import android.util.Log;

import com.dalretro.dalrelia.config.CarConfig;
import com.dalretro.dalrelia.connector.LiteService;
import com.dalretro.database.dao.StatStorageDao;
import com.dalretro.reactModule.BlueToothModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.Calendar;
import java.util.Locale;

public class AdditionalSetting extends LiteService {
    private static final String TAG = "AdditionalSetting";
    private static AdditionalSetting instance = null;
    /**
     * The six types registered here are exactly the cases that onPacket handles.
     */
    private AdditionalSetting() {
        registerPacketType(BLE_NAME);
        registerPacketType(GAME_OFFLINE);
        registerPacketType(GAME_ONLINE);
        registerPacketType(GET_VOLUME);
        registerPacketType(CLEAN_MAX_SPEED);
        registerPacketType(SPEED_UP);
    }
    /**
     * The single instance is created on first use and shared by every caller.
     */
    public static AdditionalSetting getInstance() {
        if(instance == null) {
            instance = new AdditionalSetting();
        }
        return instance;
    }

    private enum SettingState {
        STAT_IDLE,
        STAT_NEEDSYNC
    }

    private SettingState state = SettingState.STAT_IDLE;

    @Override
    public void onConnectionConnected() {
        // Timer id 8 is the one stopped in onConnectionDisConnected. onTimer ignores the id and
        // sends both day queries on each tick.
        startTimer(8, 12000, true);
    }

    @Override
    public void onConnectionDisConnected() {
        killTimer(8);
    }

    /**
     * Sends a 24-byte frame and returns nothing. The result arrives later as a BLE_NAME reply,
     * which is emitted as RENAME_CAR true or false. The name is encoded with the platform default
     * charset, and the length byte keeps only the low 8 bits of the full byte count. For example,
     * "Car1" gives length 4, bytes 3 to 6 hold the name, and the rest stay zero.
     */
    public void sendRenameCarCommand(String newName){
        if(!lockConnection()) {
            return;
        }
        byte[] newNameBytes = newName.getBytes();
        byte sendBytes[] = new byte[24];
        sendBytes[0] = (byte)0xaa;
        sendBytes[1] = (byte)0x08;
        sendBytes[2] = (byte)newNameBytes.length;
        // At most 20 name bytes are copied into slots 3 to 22, so a longer name is cut off and the
        // 0x55 in slot 23 is never overwritten.
        for(int i = 0; i < newNameBytes.length && i < 20; ++i) {
            sendBytes[3 + i] = newNameBytes[i];
        }
        Log.d(TAG,""+sendBytes);
        sendBytes[23] = (byte)0x55;
        sendBuffer(sendBytes);
        printBytes(sendBytes, 24);
        unlockConnection();
    }

    /**
     * Puts num into bytes 2 to 5 low byte first. For example, 300 (0x012C) becomes 2C 01 00 00.
     * Returns false if the lock is not obtained or sendBuffer reports failure.
     */
    public boolean sendOffline(int num)
    {
        if(!lockConnection()) {
            return false;
        }
        byte sendBytesOffline[] = new byte[8];
        sendBytesOffline[0] = (byte)0xaa;
        sendBytesOffline[1] = (byte)0x06;
        sendBytesOffline[2] = (byte)(num & 0xff);
        sendBytesOffline[3] = (byte)((num >> 8 ) & 0xff);
        sendBytesOffline[4] = (byte)((num >> 16 ) & 0xff);
        sendBytesOffline[5] = (byte)((num >> 24 ) & 0xff);
        sendBytesOffline[6] = (byte)0x00;
        sendBytesOffline[7] = (byte)0x55;
        printBytes(sendBytesOffline, 8);
        boolean ret = sendBuffer(sendBytesOffline);
        unlockConnection();
        return ret;
    }
    /**
     * Uses the same num layout as sendOffline, then splits chenji into two 16-bit little-endian
     * fields in bytes 7 to 10.
     */
    public boolean sendOnline(int num, int chenji)
    {
        if(!lockConnection()) {
            return false;
        }
        byte sendBytesOnline[] = new byte[12];
        sendBytesOnline[0] = (byte)0xaa;
        sendBytesOnline[1] = (byte)0x07;
        sendBytesOnline[2] = (byte)(num & 0xff);
        sendBytesOnline[3] = (byte)((num >> 8 ) & 0xff);
        sendBytesOnline[4] = (byte)((num >> 16 ) & 0xff);
        sendBytesOnline[5] = (byte)((num >> 24 ) & 0xff);
        sendBytesOnline[6] = (byte)0x00;
        // Example: chenji 65432 gives jp 432 (B0 01) and jxxs 65 (41 00). Each part keeps only its
        // low 16 bits.
        int jp = chenji % 1000;
        int jxxs = chenji / 1000;
        sendBytesOnline[7] = (byte)(jp & 0xff);
        sendBytesOnline[8] = (byte)((jp >> 8 ) & 0xff);
        sendBytesOnline[9] = (byte)(jxxs & 0xff);
        sendBytesOnline[10] = (byte)((jxxs >> 8 ) & 0xff);
        sendBytesOnline[11] = (byte)0x55;
        printBytes(sendBytesOnline, 12);
        boolean ret = sendBuffer(sendBytesOnline);
        unlockConnection();
        return ret;
    }

    /**
     * Sends the three-byte command 0x0a, which has no payload.
     */
    public boolean sendVolume()
    {
        if(!lockConnection()) {
            return false;
        }
        byte sendBytesVolume[] = new byte[3];
        sendBytesVolume[0] = (byte)0xaa;
        sendBytesVolume[1] = (byte)0x0a;
        sendBytesVolume[2] = (byte)0x55;
        printBytes(sendBytesVolume, 3);
        boolean ret = sendBuffer(sendBytesVolume);
        unlockConnection();
        return ret;
    }

    /**
     * speedupPace must not be null, because equals is called on it. The three ints are cut to
     * their low 8 bits, so 300 would be sent as 0x2C. Bytes 6 to 9 are always zero.
     */
    public boolean sendSpeedUp(String speedupPace,int zuizao,int danci,int lunxu)
    {
        if(!lockConnection()) {
            return false;
        }
        byte sendBytesSpeedUp[] = new byte[11];
        sendBytesSpeedUp[0] = (byte)0xaa;
        sendBytesSpeedUp[1] = (byte)0x0c;
        // Mode byte 1 is sent only for an exact match with this fixed label; any other string
        // sends 0.
        if(speedupPace.equals("无限加速")) {
            sendBytesSpeedUp[2] = (byte)0x01;
        }else {
            sendBytesSpeedUp[2] = (byte)0;
        }
        sendBytesSpeedUp[3] = (byte)zuizao;
        sendBytesSpeedUp[4] = (byte)danci;
        sendBytesSpeedUp[5] = (byte)lunxu;
        sendBytesSpeedUp[6] = (byte)0x00;
        sendBytesSpeedUp[7] = (byte)0x00;
        sendBytesSpeedUp[8] = (byte)0x00;
        sendBytesSpeedUp[9] = (byte)0x00;
        sendBytesSpeedUp[10] = (byte)0x55;
        printBytes(sendBytesSpeedUp, 11);
        boolean ret = sendBuffer(sendBytesSpeedUp);
        unlockConnection();
        return ret;
    }
    /**
     * Sends the three-byte command 0x0b, which has no payload. The car's CLEAN_MAX_SPEED reply is
     * emitted to JavaScript as CLEAN_MAX_SPEED true.
     */
    public boolean cleanMaxSpeed(){
        if(!lockConnection()) {
            return false;
        }
        byte cleanMaxSpeed[] = new byte[3];
        cleanMaxSpeed[0] = (byte)0xaa;
        cleanMaxSpeed[1] = (byte)0x0b;
        cleanMaxSpeed[2] = (byte)0x55;
        printBytes(cleanMaxSpeed, 3);
        boolean ret = sendBuffer(cleanMaxSpeed);
        unlockConnection();
        return ret;
    }
    /**
     * Only the low 8 bits of v are sent, so 300 goes out as 0x2C and -1 as 0xFF.
     */
    public boolean setVolume(int v)
    {
        if(!lockConnection()) {
            return false;
        }
        byte sendBytesVolume[] = new byte[4];
        sendBytesVolume[0] = (byte)0xaa;
        sendBytesVolume[1] = (byte)0x09;
        sendBytesVolume[2] = (byte)(v & 0xff);
        sendBytesVolume[3] = (byte)0x55;
        printBytes(sendBytesVolume, 4);
        boolean ret = sendBuffer(sendBytesVolume);
        unlockConnection();
        return ret;
    }
    /**
     * Uses the same 0x0c command as the four-argument sendSpeedUp but with mode byte 2 and every
     * field zero.
     */
    public boolean sendSpeedUp()
    {
        if(!lockConnection()) {
            return false;
        }
        byte sendBytesSpeedUp[] = new byte[11];
        sendBytesSpeedUp[0] = (byte)0xaa;
        sendBytesSpeedUp[1] = (byte)0x0c;
        sendBytesSpeedUp[2] = (byte)0x02;
        sendBytesSpeedUp[3] = (byte)0x00;
        sendBytesSpeedUp[4] = (byte)0x00;
        sendBytesSpeedUp[5] = (byte)0x00;
        sendBytesSpeedUp[6] = (byte)0x00;
        sendBytesSpeedUp[7] = (byte)0x00;
        sendBytesSpeedUp[8] = (byte)0x00;
        sendBytesSpeedUp[9] = (byte)0x00;
        sendBytesSpeedUp[10] = (byte)0x55;
        printBytes(sendBytesSpeedUp, 11);
        boolean ret = sendBuffer(sendBytesSpeedUp);
        unlockConnection();
        return ret;
    }
    /**
     * Asks for the records of one kind for the current day. The command 0x02 is followed by the
     * kind byte and the date split into year, month and day bytes from getCurrentDay. For example,
     * 240315 becomes 18 03 0F.
     */
    private boolean sendQuery(byte type) {
        if(!lockConnection()) {
            return false;
        }
        int day = getCurrentDay();
        byte sendBuffer[] = new byte[7];
        sendBuffer[0] = (byte)0xaa;
        sendBuffer[1] = (byte)0x02;
        sendBuffer[2] = type;
        sendBuffer[3] = (byte)(day / 10000);
        sendBuffer[4] = (byte)((day % 10000) / 100);
        sendBuffer[5] = (byte)(day % 100);
        sendBuffer[6] = (byte)0x55;
        printBytes(sendBuffer, 7);
        boolean ret = sendBuffer(sendBuffer);
        unlockConnection();
        return ret;
    }
    /**
     * Logs the first len bytes as uppercase hex pairs; the volume request logs as "AA 0A 55 ".
     */
    private void printBytes(byte vals[], int len)
    {
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < len; ++i) {
            sb.append(String.format("%02X ",vals[i]));
        }
        Log.i(TAG, sb.toString());
    }
    /**
     * Kind 0x09 is used for offline records and 0x0a for online records. These are the two queries
     * the timer sends.
     */
    public boolean queryOffline() {
        return sendQuery((byte)0x09);
    }
    public boolean queryOnline() {
        return sendQuery((byte)0x0a);
    }

    @Override
    public void onPacket(int type, int off, int len, Object t) {
        // Payload bytes are read from fixed indexes starting at 1. Multi-byte fields are
        // little-endian.
        byte dat[] = (byte[])t;
        // Cleared first, so the timestamp keys below carry no seconds or milliseconds of now.
        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        calendar.clear();
        switch (type) {
            case BLE_NAME:
                // Only a value of exactly 1 counts as success; every other value emits false.
                if(dat[1] == 1) {
                    BlueToothModule.mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("RENAME_CAR", true);
                } else {
                    BlueToothModule.mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("RENAME_CAR", false);
                }
                break;
            case GAME_OFFLINE:
                // The timestamp comes from bytes 14 to 18: years after 2000, then a 1-based month
                // shifted to Calendar's 0-based month, day, hour and minute. Byte 14 is read
                // signed, so 24 gives 2024. Bytes 14 to 18 of 24, 3, 15, 10, 30 give 2024-03-15
                // 10:30:00.000 in the default time zone.
                calendar.set(2000 + dat[14], getUnsignedByte(dat[15]) - 1, getUnsignedByte(dat[16]), getUnsignedByte(dat[17]), getUnsignedByte(dat[18]));
                // The record key is the epoch milliseconds as a string. Byte 5 is not read. The
                // values saved are the 4-byte fields at 1 and 6 and at 10, plus the 2-byte field
                // at 19.
                StatStorageDao.getInstance().saveOrUpdateOfflineGameData(String.valueOf(calendar.getTimeInMillis()), byteToInt(dat[1], dat[2], dat[3], dat[4]), byteToInt(dat[19], dat[20]), byteToInt(dat[6], dat[7], dat[8], dat[9]), byteToInt(dat[10], dat[11], dat[12], dat[13]));
                break;
            case GAME_ONLINE:
                // Same time layout as the offline case, but taken from bytes 6 to 10.
                calendar.set(2000 + dat[6], getUnsignedByte(dat[7]) - 1, getUnsignedByte(dat[8]), getUnsignedByte(dat[9]), getUnsignedByte(dat[10]));
                StatStorageDao.getInstance().saveOrUpdateOnlineGameData(String.valueOf(calendar.getTimeInMillis()), byteToInt(dat[1], dat[2], dat[3], dat[4]), byteToInt(dat[11], dat[12]));
                break;
            case GET_VOLUME:
                // dat[1] is stored as a signed byte, so 0xF0 would be saved as -16. dat[3] is not
                // read.
                CarConfig.getInstance().setCfgInt("volume",dat[1]);
                CarConfig.getInstance().setCfg("version_category",""+dat[2]);
                // Values below 10 get a leading zero, so 7 is stored as "07" and 12 as "12".
                if(dat[4] < 10) {
                    CarConfig.getInstance().setCfg("version_number", "0" + dat[4]);
                }else{
                    CarConfig.getInstance().setCfg("version_number", ""+dat[4]);
                }
                BlueToothModule.mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("GET_VOLUME", true);
                break;
            case CLEAN_MAX_SPEED:{
                BlueToothModule.mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("CLEAN_MAX_SPEED", true);
            }
                break;
            case SPEED_UP:{
                // Stores bytes 1 to 4 as signed decimals joined by commas, for example "1,10,5,3".
                CarConfig.getInstance().setCfg("speed_up",dat[1]+","+dat[2]+","+dat[3]+","+dat[4]);
                BlueToothModule.mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("SPEED_UP", true);
            }
                break;
            default:
                break;
        }
    }

    @Override
    public void onTimer(int id) {
        queryOffline();
        queryOnline();
    }

    /**
     * Returns today's date as the integer yyMMdd in the default time zone; sendQuery splits it
     * back into three bytes.
     */
    private int getCurrentDay() {
        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        // MONTH is 0-based. For example, 2024-03-15 gives 240315.
        int d = (calendar.get(Calendar.YEAR) - 2000) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
        Log.d(TAG,"day:"+d);
        return d;
    }
    /**
     * Little-endian: bytes 2C 01 00 00 give 300. If the last byte is 0x80 or more, the result is
     * negative.
     */
    public int byteToInt(byte a, byte b, byte c, byte d) {
        return getUnsignedByte(a) | getUnsignedByte(b) << 8 | getUnsignedByte(c) << 16 | getUnsignedByte(d) << 24;
    }

    /**
     * Little-endian 16-bit value, always in the range 0 to 65535; bytes E8 03 give 1000.
     */
    public int byteToInt(byte a, byte b) {
        return getUnsignedByte(a) | getUnsignedByte(b) << 8;
    }

    /**
     * Removes sign extension, so (byte)0xF0 gives 240 instead of -16.
     */
    public int getUnsignedByte(byte dat) {
        return dat & 0xff;
    }
    /**
     * Big-endian, which is the opposite order from byteToInt: 300 gives 00 00 01 2C.
     */
    public byte[] intToByteArray(int t) {
        byte bs[] = new byte[4];
        bs[0] = ((byte)((t >> 24) & 0xff));
        bs[1] = ((byte)((t >> 16) & 0xff));
        bs[2] = ((byte)((t >> 8) & 0xff));
        bs[3] = ((byte)((t >> 0) & 0xff));
        return bs;
    }
}
