package com.valrelix.jni;

/**
 * Callbacks forwarded from the native MQ layer through ValreLix's static methods.
 */
public interface MqEventListener {

    void onMqConnectState(boolean state);

    void onMqLoginErr(int errcode);

    void onMqMessage(int msgqos, long packet_id, long timestamp, String topic,
                     String msg_id, byte[] body);

    void onMqMessageErr(int msgqos, long packet_id, String errMsg);

    void onMqMessageSendOk(int msgqos, long packet_id, String topic);

}
