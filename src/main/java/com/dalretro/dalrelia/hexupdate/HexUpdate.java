/*
 * Sends a firmware image read from a file to the connected device as a reply-driven sequence of
 * framed commands, one step per HEX_UPDATE packet. sendUpdateStart locks the connection and sends
 * the start command. In each reply, data[1] picks the phase and data[3] the status. The path is
 * fixed: load the file and acknowledge, send the size, send blocks and advance only on BLOCK_OK,
 * then send the finish command. Progress lives in the fields datas, datalen, part and senddatalen,
 * which each (re)start resets, and outcomes are posted as message ids to onMessage.
 */
package com.dalretro.dalrelia.hexupdate;

import static com.dalretro.dalrelia.connector.PacketReader.*;

import android.widget.Toast;

import com.dalretro.MainApplication;
import com.dalretro.dalrelia.UploadLocationService;
import com.dalretro.dalrelia.connector.LiteService;
import com.orhanobut.logger.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class HexUpdate extends LiteService {
    private static HexUpdate instance;
    // MCU升级状态
    private int state = NOT_START;
    /**
     * 升级指令类型
     */
    public static final byte IAP_UPDATE = 0x30;
    public static final byte IAP_UPDATE_STEP = 0x31;
    /**
     * 单片机升级流程
     */
    public static final byte MCUUPDATE_STATUS_READY_FILESIZE = 0x01;
    public static final byte MCUUPDATE_STATUS_FILESIZE_ERROR = 0x02;
    public static final byte MCUUPDATE_STATUS_READY_FILEBLOCK = 0x03;
    public static final byte MCUUPDATE_STATUS_BLOCK_OK = 0x04;
    public static final byte MCUUPDATE_STATUS_BLOCK_ERROR = 0x05;
    public static final byte MCUUPDATE_STATUS_UPDATE_END = 0x06;
    public static final byte MCUUPDATE_STATUS_UPDATE_END_ERROR = 0x07;
    public static final int NOT_START = 0;
    public static final int STARTED = 1;
    public static final int FINISH = 2;
    /**
     * Whole image, reloaded by sendUpdateOK on each (re)start.
     */
    byte[] datas;
    /**
     * Bytes the device has acknowledged, which is also the offset of the next block.
     */
    int datalen = 0;
    /**
     * Next block number, sent big-endian in two bytes of each block frame.
     */
    int part = 0;
    /**
     * Size of the last block sent; it is added to datalen only on BLOCK_OK, so BLOCK_ERROR resends
     * the same range.
     */
    int senddatalen = 0;
    private static String TAG = "HexUpdate";

    private HexUpdate() {
        registerPacketType(HEX_UPDATE);
    }

    public static HexUpdate getInstance() {
        if (instance == null) {
            instance = new HexUpdate();
        }
        return instance;
    }

    @Override
    public void onConnectionConnected() {

    }

    @Override
    public void onConnectionDisConnected() {

    }


    @Override
    public void onPacket(int type, int arg0, int arg1, Object obj) {
        switch (type) {
            case HEX_UPDATE: {
                byte[] data = (byte[]) obj;
                // The status is read from data[3], so replies shorter than four bytes are ignored.
                if (data == null || data.length < 4) {
                    break;
                }
                byte updatetype = data[1];
                switch (updatetype) {
                    case IAP_UPDATE: {

                        state = STARTED;
                        // Only READY_FILESIZE starts a run: the connection is locked and the
                        // counters are reset before the file loads.
                        if (data[3] == MCUUPDATE_STATUS_READY_FILESIZE) {
                            lockConnection();
                            datalen = 0;
                            part = 0;
                            senddatalen = 0;
                            sendUpdateOK();
                        }
                        break;
                    }
                    case IAP_UPDATE_STEP: {
                        if (data[3] == MCUUPDATE_STATUS_READY_FILESIZE) {
                            sendFileSize();
                        } else if (data[3] == MCUUPDATE_STATUS_FILESIZE_ERROR) {
                            // no action on a rejected file size
                        } else if (data[3] == MCUUPDATE_STATUS_READY_FILEBLOCK) {
                            sendFileData();
                        } else if (data[3] == MCUUPDATE_STATUS_BLOCK_OK) {
                            // With a 300-byte file, blocks are 128, 128 and 44 bytes. After the
                            // third BLOCK_OK, datalen is 300, sendFileData sends nothing and the
                            // finish command goes out instead.
                            datalen += senddatalen;
                            part++;
                            sendFileData();
                            if (datalen >= datas.length) {
                                sendFinish();
                            }
                        } else if (data[3] == MCUUPDATE_STATUS_BLOCK_ERROR) {
                            sendFileData();
                        } else if (data[3] == MCUUPDATE_STATUS_UPDATE_END) {
                            sendMessage(FINISH, 0, 0, null);
                            // The lock is released only here or in sendUpdateOK when the file is
                            // missing.
                            unlockConnection();
                            state = FINISH;
                        } else if (data[3] == MCUUPDATE_STATUS_UPDATE_END_ERROR) {
                            // A failed finish restarts the transfer from block 0 with a fresh file
                            // read.
                            state = STARTED;
                            datalen = 0;
                            part = 0;
                            senddatalen = 0;
                            sendUpdateOK();
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    public int getUpdateState() {
        return state;
    }


    public boolean sendUpdateStart() {
        // The lock is not released here; it stays held until the update ends or the file cannot be
        // loaded.
        lockConnection();
        byte[] data = new byte[]{(byte) 0xAA, (byte) 0x30, (byte) 0x00, (byte) 0x55};
        boolean ret = sendBuffer(data);
        printBytes(TAG, data);
        return ret;
    }


    @Override
    public void onMessage(int messageId, int arg0, int arg1, Object obj) {

        // Ids 1 and FINISH are the two values this class passes to sendMessage. Message 1's toast
        // asks the user to download the update file again, and FINISH's toast reports success and
        // asks for a device restart.
        switch (messageId) {
            case 1:
                // update file missing
                Toast.makeText(MainApplication.getInstance(), "赛车升级失败，请重新下载升级文件", Toast.LENGTH_LONG).show();
                break;
            case FINISH:
                Toast.makeText(MainApplication.getInstance(), "赛车升级成功，请重新启动赛车", Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
    }


    private boolean sendUpdateOK() {

        // The file is re-read on every (re)start. If it is missing, message 1 is posted, nothing
        // is sent and the connection lock is released.
        datas = getDataFromFile();
        if (datas == null) {
            sendMessage(1, 0, 0, null);
            unlockConnection();
            return false;
        }
        byte[] data = new byte[]{(byte) 0xAA, (byte) 0x32, (byte) 0x00, (byte) 0x55};
        boolean ret = sendBuffer(data);
        printBytes(TAG, data);
        return ret;
    }

    private byte[] getDataFromFile() {
        // The image is always read from tank.bin under FIRMWAREPATH.
        File file = new File(UploadLocationService.FIRMWAREPATH + "tank" + ".bin");
        if (!file.exists()) {
            return null;
        }

        byte[] filearray;
        int len = (int) file.length();
        filearray = new byte[len];

        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            int offset = 0;
            int result;
            // read may return fewer bytes than requested, so the loop runs until len bytes are in
            // or read returns -1. A short read throws an IOException and the method returns null,
            // while an empty file yields a zero-length array.
            while (offset < len
                    && (result = in.read(filearray, offset, len - offset)) >= 0) {
                offset += result;
            }
            if (offset != len) {
                throw new IOException("Could not completely read file "
                        + file.getName());
            }
            try {
                in.close();
            } catch (IOException e1) {
            }
        } catch (FileNotFoundException e) {
            Logger.e(TAG, e.getCause());
            if (in != null) {

                try {
                    in.close();
                } catch (IOException e1) {
                }
            }
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            if (in != null) {

                try {
                    in.close();
                } catch (IOException e1) {
                }
            }
            return null;
        }

        return filearray;
    }

    private boolean sendFileSize() {
        if (datas == null)
            return false;
        int filelen = datas.length;
        byte[] data = new byte[7];
        data[0] = (byte) 0xAA;
        data[1] = (byte) 0x33;
        data[2] = (byte) 0x03;
        // Big-endian in three bytes, so only the low 24 bits go out: 70000 = 0x011170 gives 0x01,
        // 0x11, 0x70.
        data[3] = (byte) ((filelen >> 16) & 0xFF);
        data[4] = (byte) ((filelen >> 8) & 0xFF);
        data[5] = (byte) (filelen & 0xFF);
        data[6] = (byte) 0x55;
        boolean ret = sendBuffer(data);
        printBytes(TAG, data);
        return ret;
    }

    private boolean sendFileData() {
        // Nothing is sent once every byte is acknowledged; the BLOCK_OK branch depends on this
        // before sending the finish command.
        if (datalen >= datas.length) {
            return false;
        }
        // Blocks are 128 bytes, except the last one, which carries the remainder.
        if (datalen + 128 <= datas.length) {
            senddatalen = 128;
        } else {
            senddatalen = datas.length - datalen;
        }
        // With n payload bytes the frame is n + 7 bytes: header, command, n + 3, block number high
        // and low, masked payload, checksum and trailer.
        byte[] data = new byte[senddatalen + 7];
        data[0] = (byte) 0xAA;
        data[1] = (byte) 0x34;
        data[2] = (byte) (senddatalen + 3);
        data[3] = (byte) ((part >> 8) & 0xFF);
        data[4] = (byte) (part & 0xFF);
        // payload is XOR-masked with the low byte of the file length
        byte len = (byte) datas.length;
        // For a 300-byte file (0x12C), each payload byte is XORed with 0x2C.
        for (int i = 1; i <= senddatalen; i++) {
            data[4 + i] = (byte) (len ^ datas[datalen + i - 1]);
        }
        // checksum over block number and payload
        int cs = 0;
        // Sums the signed bytes from index 3 through 4 + n; keeping only the low byte gives the
        // same value as the unsigned sum modulo 256.
        for (int i = 3; i < 5 + senddatalen; i++) {
            cs += data[i];
        }
        data[5 + senddatalen] = (byte) cs;
        data[6 + senddatalen] = (byte) 0x55;
        boolean ret = sendBuffer(data);
        printBytes(TAG, data);
        return ret;

    }

    private boolean sendFinish() {
        // A fixed five-byte command with a single zero argument, sent once every byte has been
        // acknowledged.
        byte[] data = new byte[5];
        data[0] = (byte) 0xAA;
        data[1] = (byte) 0x35;
        data[2] = (byte) 0x01;
        data[3] = (byte) 0x00;
        data[4] = (byte) 0x55;
        boolean ret = sendBuffer(data);
        printBytes(TAG, data);
        return ret;
    }
}
