/*
 * Keeps the car's colour, sound and level settings in step with the values stored in CarConfig.
 * When a connection is made, it requests the car's state and pushes the local settings as a
 * 14-byte packet that also carries the current time. Incoming CARMSG_SETTING packets write the
 * car's values and version back into CarConfig. A push that cannot lock the connection or fails to
 * send sets STAT_NEEDSYNC and starts repeating timer 7, and onTimer keeps calling flushSetting
 * until a send succeeds. Timer 8 retries the state request in the same way, and each setter saves
 * to CarConfig before flushing.
 */
package com.dalretro.dalrelia.setting;

import static com.dalretro.dalrelia.connector.PacketReader.*;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.dalretro.dalrelia.config.CarConfig;
import com.dalretro.dalrelia.connector.LiteService;

import java.util.Calendar;
import java.util.Locale;

public class SettingService extends LiteService {
    private static final String TAG = "CarSetting";

    private static SettingService instance;

    /**
     * STAT_NEEDSYNC means a push is pending and timer 7 is already running, which keeps later
     * failures from starting it again.
     */
    private SettingState state = SettingState.STAT_IDLE;

    private enum SettingState {
        STAT_IDLE,
        STAT_NEEDSYNC
    }

    private SettingService() {
        registerPacketType(CARMSG_SETTING);
    }

    public static SettingService getInstance() {
        if (instance == null) {
            instance = new SettingService();
        }
        return instance;
    }

    @Override
    public void onConnectionConnected() {
        getState();

        //同步配置
        flushSetting();
    }

    @Override
    public void onConnectionDisConnected() {
        // Stops retries and clears the pending flag, so the next connection starts from STAT_IDLE.
        killTimer(7);
        state = SettingState.STAT_IDLE;
    }

    //同步配置到车模
    public boolean flushSetting() {
        if (!lockConnection()) {
            // Only the first failure starts timer 7; while a push is pending, further failures
            // leave the running timer alone.
            if (state == SettingState.STAT_IDLE) {
                startTimer(7, 1900, true);
                state = SettingState.STAT_NEEDSYNC;
            }
            return false;
        }

        // Each value is cast to a byte, so a stored value outside -128..127 wraps.
        byte colorf = (byte) CarConfig.getInstance().getCfgInt("colorf", 0);
        byte colorb = (byte) CarConfig.getInstance().getCfgInt("colorb", 0);
        byte sndpower = (byte) CarConfig.getInstance().getCfgInt("sndpower", 0);
        byte sndhooter = (byte) CarConfig.getInstance().getCfgInt("sndhooter", 0);
        byte rlevel = (byte) CarConfig.getInstance().getCfgInt("level", 4);

        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        byte[] bytes = new byte[14];
        {//对齐用的
            bytes[0] = (byte) 0xaa;
            bytes[1] = 0x03;
            bytes[2] = (byte) (calendar.get(Calendar.YEAR) - 2000);
            // Calendar months start at 0, so MONTH 2 is sent as 3.
            bytes[3] = (byte) (calendar.get(Calendar.MONTH) + 1);
            bytes[4] = (byte) (calendar.get(Calendar.DAY_OF_MONTH));
            bytes[5] = (byte) (calendar.get(Calendar.HOUR_OF_DAY));
            bytes[6] = (byte) (calendar.get(Calendar.MINUTE));
            bytes[7] = (byte) (calendar.get(Calendar.SECOND));
            Log.d(TAG, "flush setting: " + bytes[2] + " " + bytes[3] + " "
                    + bytes[4] + " " + bytes[5]//time
                    + " " + bytes[6] + " " + bytes[7]);

            bytes[8] = colorf;
            bytes[9] = colorb;
            // The sound values are offset by +2 and +10 on the wire, and onPacket subtracts the
            // same offsets, so a sndpower of 1 is sent as 3 and stored again as 1.
            bytes[10] = (byte) (sndpower + 2);
            bytes[11] = (byte) (sndhooter + 10);
            bytes[12] = rlevel;
            bytes[13] = (byte) 0x55;
        }

        boolean ret = sendBuffer(bytes);
        // A successful send ends any pending retry by clearing the state and stopping timer 7.
        if (ret) {
            printBytes(TAG, bytes);
            state = SettingState.STAT_IDLE;
            killTimer(7);
        } else {
            if (state == SettingState.STAT_IDLE) {
                startTimer(7, 2130, true);
                state = SettingState.STAT_NEEDSYNC;
            }
        }
        // Reached on both the success and failure paths, so the lock taken above is always
        // released.
        unlockConnection();
        return ret;
    }

    @Override
    public void onTimer(int id) {
        // Any timer tick also retries a pending push, so either timer can call flushSetting.
        if (id == 8) {
            getState();
        }
        if (state == SettingState.STAT_NEEDSYNC) {
            flushSetting();
        }
    }

    //得到车模状态，主要是用于启动的时候，同步配置
    public void getState() {
        if (!lockConnection()) {
            // Timer 8 retries the state request until it is sent.
            startTimer(8, 1900, true);
            return;
        }

        byte[] bytes = new byte[3];
        bytes[0] = (byte) 0xaa;
        bytes[1] = (byte) 0x13;
        bytes[2] = (byte) 0x55;

        Log.d(TAG, "get setting: " + bytes[0] + " " + bytes[1] + " " + bytes[2]);
        // A successful send stops timer 8; a failed one starts it again.
        if (sendBuffer(bytes)) {
            killTimer(8);
        } else {
            startTimer(8, 1900, true);
        }
        unlockConnection();
    }

    @JavascriptInterface
    public void setSound(String key, int value) {
        CarConfig.getInstance().setCfgInt(key, value);
        flushSetting();
    }

    /**
     * The defaults (0 here, 4 for level) match those flushSetting uses, so a getter reports what
     * would be sent.
     */
    public int getSound(String key) {
        return CarConfig.getInstance().getCfgInt(key, 0);
    }

    public boolean setColor(String key, int value) {
        CarConfig.getInstance().setCfgInt(key, value);
        return flushSetting();
    }

    public int getColor(String key) {
        return CarConfig.getInstance().getCfgInt(key, 0);
    }

    public int getLevel() {
        return CarConfig.getInstance().getCfgInt("level", 4);
    }

    public void setLevel(int level) {
        CarConfig.getInstance().setCfgInt("level", level);
        flushSetting();
    }

    @Override
    public void onPacket(int type, int cmd, int len, Object buffer) {
        //c8
        if (type == CARMSG_SETTING) {
            // Bytes 7 to 11 carry the settings and bytes 12 and 13 the version; an array shorter
            // than 14 bytes throws.
            byte[] bytes = (byte[]) buffer;
            CarConfig.getInstance().setCfgInt("colorf", bytes[7]);
            CarConfig.getInstance().setCfgInt("colorb", bytes[8]);
            CarConfig.getInstance().setCfgInt("sndpower", bytes[9] - 2);
            CarConfig.getInstance().setCfgInt("sndhooter", bytes[10] - 10);
            CarConfig.getInstance().setCfgInt("level", bytes[11]);

            //版本
            CarConfig.getInstance().setCfgInt("version", byteToInt(bytes[12], bytes[13]));
        }
    }

    public int byteToInt(byte l, byte h) {
        // Low byte first: l = 0x34 and h = 0x12 give 0x1234 = 4660. Masking keeps a byte of -1 as
        // 255, not sign-extended.
        return getUnsignedByte(l) | (getUnsignedByte(h) << 8);
    }

    public int getUnsignedByte(byte b) {
        return (b & 0xFF);
    }
}
