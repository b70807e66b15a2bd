package com.dalretro.dalrelia.bluetooth;

/**
 * One frame waiting in the send queue.
 */
public class MsgNode {
    /**
     * The bytes of one whole frame, written out as they stand.
     */
    public byte[] buffer;
}
