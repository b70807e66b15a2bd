/*
 * Keeps one RFCOMM serial link to a Bluetooth device. A connect thread opens the socket, retries
 * after failures, reads packets through PacketReader, and hands them to PacketDispatcher. It also
 * posts connected and disconnect messages. Outgoing frames are queued to a separate send thread,
 * which writes them in order. The device, socket, stream and state fields are shared between the
 * caller and both threads, and lock guards the state changes and teardown.
 */
package com.dalretro.dalrelia.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.dalretro.dalrelia.common.EventLooper;
import com.dalretro.dalrelia.connector.PacketDispatcher;
import com.dalretro.dalrelia.connector.PacketReader;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;

public class BluetoothConnector extends EventLooper {
    private static final String TAG = "BTCNT";
    /**
     * This is the standard Serial Port Profile service UUID.
     */
    private static final String BT_UUID = "00001101-0000-1000-8000-00805F9B34FB";
    private BluetoothDevice device = null;
    private BluetoothSocket socket = null;
    /**
     * Holds IDLE, CONNECTING, CONNECTED or RETRYING. It is written under lock by connect and by
     * the connect thread, and it is read by getState.
     */
    private int state = 0;

    public static final int IDLE = 0;  //空闲
    public static final int CONNECTING = 1;//连接中
    public static final int CONNECTED = 2; //已连接
    public static final int RETRYING = 3;


    private BluetoothConnectThread connectThread = null;
    private BluetoothSendThread sendThread = null;
    private InputStream ins = null;
    private OutputStream ous = null;
    private boolean firmwareupdate = false;
    private ReentrantLock lock = new ReentrantLock();

    public void setFirmwareupdate(boolean up){
        firmwareupdate = up;
    }
    /**
     * Runs only after doConnect succeeds, so the new send thread writes to the stream of the
     * socket just opened.
     */
    private void startSendThread() {
        if(sendThread != null){
            sendThread.interrupt();
        }
        sendThread = new BluetoothSendThread();

        sendThread.setOutputer(ous);
        sendThread.start();
    }
    public void connect(BluetoothDevice dev) {
        // The previous threads are torn down, and the old connect thread has ended, before device
        // is replaced, because the old connect thread reads and closes the shared device, socket
        // and stream fields.
        BluetoothConnectThread oldThread = connectThread;
        disconnect();
        try {
            if (oldThread != null) {
                oldThread.join();
            }
        } catch (InterruptedException e) {}
        device = dev;

        // state is set before the thread starts, so the thread's CONNECTED or RETRYING is never
        // overwritten.
        lock.lock();
        state = CONNECTING;
        lock.unlock();

        if(connectThread != null) {
            connectThread.interrupt();
        }
        connectThread = new BluetoothConnectThread();
        connectThread.start();
    }
    /**
     * Asks both threads to stop but does not wait for them. The connect thread's own exit path
     * closes the streams, sets IDLE and posts the disconnect message.
     */
    public void disconnect() {
        lock.lock();
        if(sendThread != null) {
            sendThread.stopMe();
            sendThread = null;
        }
        if(connectThread != null) {
            connectThread.disconnect();
            connectThread = null;
        }
        lock.unlock();
    }
    /**
     * Returning true means only that the frame was queued, not that it was written. Returns false
     * before the first link and after disconnect, because no send thread exists then.
     */
    public boolean sendBuffer(byte buffer[]) {
        try{
            if(sendThread == null) {
                return false;
            } else {
                sendThread.sendBuffer(buffer);
            }
        } catch(Exception e) {
            return false;
        }
        return true;
    }
    public int getState() {
        return state;
    }
    @Override
    public void onTimer(int id) {}
    public class BluetoothSendThread extends Thread {
        private boolean needExit = false;
        private OutputStream outs = null;
        private ConcurrentLinkedQueue<MsgNode> msgQueue = new ConcurrentLinkedQueue<MsgNode>();
        public void setOutputer(OutputStream os) {
            outs = os;
        }
        /**
         * Notifying under the monitor wakes a run loop that is blocked in wait, so it sees
         * needExit.
         */
        public void stopMe() {
            needExit = true;
            interrupt();
            synchronized (this) {
                this.notify();
            }
        }
        public void sendBuffer(byte buffer[]) {
            MsgNode node = new MsgNode();
            node.buffer = buffer;
            msgQueue.add(node);
            synchronized (this) {
                this.notify();
            }
        }
        public void run() {
            // Frames are written in FIFO order with a 40 ms gap between them. needExit is checked
            // before each wait, and stopMe notifies, so a stop during write still ends the loop. The
            // queue is checked again under the lock, so a frame queued after poll is not missed.
            while(!this.isInterrupted() && !needExit) {
                try {
                    MsgNode node = msgQueue.poll();
                    if (node != null) {
                        outs.write(node.buffer);
                        outs.flush();
                        Thread.sleep(40);
                        continue;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if(needExit) {
                        break;
                    }
                    continue;
                }
                try {
                    synchronized (this) {
                        if (msgQueue.isEmpty()) {
                            wait();
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }
    /**
     * Runs the full reconnect cycle on one thread. After each dropped link it tries again, until
     * it is stopped or five attempts in a row fail.
     */
    public class BluetoothConnectThread extends Thread {
        private int retryTimes = 0;
        private PacketReader reader = null;
        private boolean needExit = false;
        private boolean isFirstCnt = true;
        public void run() {
            // Give up after five failed reconnect attempts in a row
            while(!this.isInterrupted() && !needExit && retryTimes < 5) {
                // The first attempt starts at once, and every later attempt waits 3000 ms first.
                try { if(!isFirstCnt) {Thread.sleep(3000);}//重连间隔
                } catch (Exception e) { break; } // interrupted by disconnect
                if (!doConnect()) {
                    isFirstCnt = false;
                    lock.lock();
                    // A failure while connecting, or after an established link dropped (IDLE),
                    // moves to RETRYING; each failure in RETRYING is counted.
                    if (state == CONNECTING || state == IDLE) {
                        state = RETRYING;
                    }
                    if (state == RETRYING) {
                        retryTimes += 1;
                    }
                    lock.unlock();
                    continue;
                }
                // The send thread starts before the connected message is posted, so sendBuffer
                // already has a queue by then.
                startSendThread();
                lock.lock();
                if (state == CONNECTING || state == RETRYING || state == IDLE) {
                    state = CONNECTED;
                }
                // The count is reset here, so the limit of five counts only failures in a row
                // since the last good link.
                retryTimes = 0;

                PacketDispatcher.getInstance().sendMessage(PacketDispatcher.PACKETMSG_CONNECTED, 0, 0, null);
                lock.unlock();
                // Each link gets its own reader, bound to that link's input stream.
                reader = new PacketReader();
                reader.setThread(this);
                reader.setInputStream(ins);
                byte rxBuffer[] = new byte[4096];
                while (!this.isInterrupted() && !needExit) {
                    int dataLen = reader.readPacket(rxBuffer);
                    // A negative length means the link is lost. onExit closes it and posts the
                    // disconnect; the outer loop then reconnects after the pause, and that attempt
                    // starts from IDLE.
                    if (dataLen < 0) {
                        Log.e(TAG, "read error");
                        onExit();
                        break;
                    }
                    PacketDispatcher.getInstance().dealPacket(dataLen, reader, rxBuffer);
                }
                isFirstCnt = false;
            }
            onExit();
        }
        /**
         * Each close is null-checked and clears its field, so a repeated call skips resources that
         * are already closed.
         */
        private void onExit() {
            lock.lock();
            try{
                if(ins != null) {
                    ins.close();
                    ins = null;
                }
            }catch (Exception e) {}
            try{
                if(socket != null) {
                    socket.close();
                    socket = null;
                }
            }catch(Exception e){}
            try{
                if(ous != null) {
                    ous.close();
                    ous = null;
                }
            } catch(Exception e) {}
            try{sendThread.stopMe();}catch(Exception e){}
            state = IDLE;
            PacketDispatcher.getInstance().sendMessage(PacketDispatcher.PACKETMSG_DISCONNECT, 0, 0, null);
            lock.unlock();
        }
        /**
         * Writes the shared socket and stream fields that onExit and startSendThread read later.
         */
        private boolean doConnect() {
            try{
                socket = device.createRfcommSocketToServiceRecord(UUID.fromString(BT_UUID));
                socket.connect();
                ins = socket.getInputStream();
                ous = socket.getOutputStream();
            } catch(Exception e) {
                e.printStackTrace();
                // The failed socket is closed; the next attempt makes a new one.
                try{ socket.close(); } catch(Exception e1) {}
                return false;
            }
            return true;
        }
        /**
         * needExit ends both loops, and interrupt breaks the 3 s sleep. Stopping the reader and
         * closing the socket end a blocking read. The try blocks cover the case where the reader
         * or socket does not exist yet.
         */
        public void disconnect() {
            needExit = true;
            interrupt();
            try{ reader.stopMe(); }catch(Exception e) {}
            try{ socket.close(); } catch(Exception e) {}
        }
    }

}
