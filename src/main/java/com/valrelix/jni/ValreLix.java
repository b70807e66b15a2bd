/*
 * Java side of the native valrelix MQ library: a lazily created singleton whose native methods
 * start, stop and send, plus static callbacks the native code uses to reach one process-wide
 * listener. The library loads when the class is first used.
 */
package com.valrelix.jni;

import com.orhanobut.logger.Logger;

public class ValreLix {

	/**
	 * Running the variable of ValreLix instance.
	 */

	private static ValreLix instance = null;
	private static final String TAG = "valrelix";

	private static MqEventListener mqEventListener;

	static {
		// Runs once at class initialization, before any native method or getInstance can be
		// reached.
		System.loadLibrary("valrelix");
	}

	public static ValreLix getInstance() {

		// Each new instance turns on console logging; after deInstance the next call builds a
		// fresh one.
		if (instance == null) {
			instance = new ValreLix();
			instance.enableLogConsole();
		}
		return instance;
	}

	public static void deInstance() {
		if (instance != null) {
			// Native stop runs before the reference is dropped, so the library is halted before a
			// new instance can be created.
			instance.stop();
			Logger.e("ValreLix", "stop");
			instance = null;
		}
	}

	public static void setMqEventListener(MqEventListener eventListener) {
		// One static listener serves every instance and survives deInstance; setting a new one
		// replaces the old.
		mqEventListener = eventListener;
	}

	public native void start(String address, int port, String usrname,
							 String password);

	public native boolean sendMessage(String topic, int g_id, long packet_id,
									  boolean sync, byte[] data, int qos);

	public native void updateToken(String token);

	public native void stop();

	/**
	 * Enable debug message to dump to stdout
	 */
	public native void enableLogConsole();

	/**
	 * Static entry points the native code calls; each is dropped when no listener is set. Each reads
	 * the listener once, as another thread may clear it meanwhile.
	 */
	public static void onMqConnectState(boolean ok) {
		MqEventListener listener = mqEventListener;
		if (listener != null) {
			listener.onMqConnectState(ok);
		}
	}

	public static void onMqLoginErr(int errcode) {
		MqEventListener listener = mqEventListener;
		if (listener != null) {
			listener.onMqLoginErr(errcode);
		}
	}

	public static void onMqMessage(int msgqos, long packet_id, long timestamp,
			String topic, String msg_id, byte[] body) {

		MqEventListener listener = mqEventListener;
		if (listener != null) {

			listener.onMqMessage(msgqos, packet_id, timestamp, topic,
					msg_id, body);
		}
	}

	public static void onMqMessageErr(int msgqos, long packet_id, String errMsg) {
		MqEventListener listener = mqEventListener;
		if (listener != null) {
			listener.onMqMessageErr(msgqos, packet_id, errMsg);
		}
	}

	public static void onMqMessageSendOk(int msgqos, long packet_id,
			String topic) {
		MqEventListener listener = mqEventListener;
		if (listener != null) {
			listener.onMqMessageSendOk(msgqos, packet_id, topic);
		}
	}

}
