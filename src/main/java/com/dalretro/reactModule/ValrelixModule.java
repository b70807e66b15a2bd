/*
 * Lets JavaScript open a message-queue connection, send messages over it, and read or write the
 * local chat, system-message and friend tables, while incoming traffic is pushed back to
 * JavaScript. startValrelix binds the service, then onServiceConnected hands this module to the
 * binder so the MQ callbacks arrive here. isConnected, set only by onMqConnectState, gates both
 * send paths. Incoming messages are wrapped in MqMessage, turned into JSON with Gson and emitted
 * as REACT_RECIVE. Send results update the stored state in both the private and group tables
 * before an UPDATE_MESSAGE_STATE event is emitted, and most DAO methods answer through a one-shot
 * Callback.
 */
package com.dalretro.reactModule;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.dalretro.MainApplication;
import com.dalretro.R;
import com.dalretro.database.MQDBHelperDB;
import com.dalretro.database.dao.FriendDao;
import com.dalretro.database.dao.GroupMsgDao;
import com.dalretro.database.dao.PrivateMsgDao;
import com.dalretro.database.dao.RoomListDao;
import com.dalretro.database.dao.SystemMsgDao;
import com.dalretro.playsound.PlaySound;
import com.dalretro.utils.Constants;
import com.dalretro.utils.PreferenceUtil;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;
import com.valrelix.jni.MQService;
import com.valrelix.jni.MqEventListener;
import com.valrelix.jni.ValreLix;
import com.orhanobut.logger.Logger;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * React Native bridge module "Valrelix" that binds MQService, forwards its message callbacks to JS as
 * device events and exposes the chat/friend DAOs. This module is itself the ServiceConnection and
 * the MqEventListener handed to the service.
 */
public class ValrelixModule extends ReactContextBaseJavaModule implements MqEventListener, ServiceConnection {
  /**
   * Event names that JavaScript listens for: REACT_RECIVE carries incoming message JSON and
   * UPDATE_MESSAGE_STATE carries a small seq/state object.
   */
  String REACT_RECIVE = "REACT_RECIVE";
  String UPDATE_MESSAGE_STATE = "UPDATE_MESSAGE_STATE";
  private ReactContext mReactContext;
  /**
   * While false, both sendMessage overloads return false without calling the library.
   */
  private boolean isConnected = false;
  private String TAG = "ValrelixModule";
  /**
   * All emits go through this one worker thread, so events reach JavaScript in the order they were
   * queued; the field is static and each constructor replaces it.
   */
  private static ExecutorService mSingleThreadExecutor;
  /**
   * Set to true in onServiceConnected and false in onServiceDisconnected; unbindService only
   * unbinds while it is true.
   */
  public boolean isBind = false;
  public ValrelixModule(ReactApplicationContext reactContext) {
    super(reactContext);
    mReactContext = reactContext;
    mSingleThreadExecutor = Executors.newSingleThreadExecutor();
  }

  @Override
  public String getName() {
    // JavaScript reaches this module under this name through NativeModules.
    return "Valrelix";
  }

  @Override
  public Map<String, Object> getConstants() {
    // No constants are exported, so JavaScript receives an empty object.
    final Map<String, Object> constants = new HashMap<>();
    return constants;
  }

  @ReactMethod
  public void startValrelix(String ip, int port, String uid, String token) {
    // Releases any earlier binding before binding again with the new host and credentials.
    unbindService();
    Intent intent = new Intent(mReactContext, MQService.class);
    intent.putExtra("mqHost", ip);
    intent.putExtra("mqPort", port);
    intent.putExtra("uid", uid);
    intent.putExtra("token", token);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // BIND_AUTO_CREATE creates the service if needed; onServiceConnected runs later on its own, so
    // the callbacks are not wired yet when this returns.
    mReactContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
  }


  @ReactMethod
  public void updateToken(String token) {
    // The new token goes to the live library instance and is also persisted under Constants.TOKEN.
    ValreLix.getInstance().updateToken(token);
    PreferenceUtil.getInstance().putShareData(Constants.TOKEN, token);
  }

  @ReactMethod
  public void disconnectValrelix() {
    Log.i(TAG, "disconnectValrelix");
    // Tears down the library singleton and clears the stored user id; the service binding itself
    // is left as it is.
    ValreLix.deInstance();
    PreferenceUtil.getInstance().putShareData(Constants.USERID, "");
  }

  public void unbindService() {
    if (isBind) mReactContext.unbindService(this);
  }

  @ReactMethod
  public void playSound() {
    Logger.i(TAG, "playSound");
    PlaySound.getInstance().play();
  }

  @ReactMethod
  public void getPlaySound(Callback callback) {
    // Reports true when the preference has never been written.
    callback.invoke(PreferenceUtil.getInstance().getBooleanShareData("playSound", true));
  }


  @ReactMethod
  public void setPlaySound(Callback callback) {
    // Toggles the flag, which defaults to true: on a fresh install it reads true, so false is
    // stored, the callback gets false and the closed toast is shown.
    boolean alert = PreferenceUtil.getInstance().getBooleanShareData("playSound", true);
    if (alert) {
      PreferenceUtil.getInstance().putBooleanShareData("playSound", false);
      callback.invoke(false);
      Toast.makeText(MainApplication.getInstance().getApplicationContext(), R.string.Message_alert_closed, Toast.LENGTH_SHORT).show();
    } else {
      PreferenceUtil.getInstance().putBooleanShareData("playSound", true);
      callback.invoke(true);
      Toast.makeText(MainApplication.getInstance().getApplicationContext(), R.string.Message_alert_open, Toast.LENGTH_SHORT).show();
    }
  }


  @ReactMethod
  public void sendValrelixMsg(String to, int type, String msgseq, String message) {
    try {
      // The sequence arrives from JS as a string so it can hold a full 64-bit value; a non-numeric
      // string throws and is swallowed below. A send refused, as while disconnected, is reported
      // as failed, the way the library reports a failed send.
      boolean result = sendMessage(to, type, Long.parseLong(msgseq), message);
      if (!result) onMqMessageErr(type, Long.parseLong(msgseq), to);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * JavaScript modules are looked up and emitted on the executor thread, not on the thread that
   * delivered the callback.
   */
  public void sendTransmission(ReactContext reactContext, String eventName, String message) {
    mSingleThreadExecutor.execute(new Runnable() {
      @Override
      public void run() {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, message);
      }
    });

  }

  //获取对话列表
  @ReactMethod
  public void getChatList(String userId, Callback callback) {
    // Returns the user's rooms as a JSON string rather than a native array.
    callback.invoke(new Gson().toJson(RoomListDao.getInstance().queryAll(userId)));
  }


  @ReactMethod
  public void updateOrInsertChatRoom(String userId, String msgStr, String msgType, Callback callback) {
    boolean success = RoomListDao.getInstance().updateOrInsertRoom(userId, msgStr, msgType);
    callback.invoke(success);
  }

  @ReactMethod
  public void deleteChat(String userId, String chatJid, boolean isPrivate, Callback callback) {
    // The callback reports only whether the room row was deleted; the message rows are removed
    // from the private or group table as chosen by isPrivate.
    boolean success = RoomListDao.getInstance().deleteChat(userId, chatJid);
    if (isPrivate)
      PrivateMsgDao.getInstance().deleteAllMsg(userId, chatJid);
    else
      GroupMsgDao.getInstance().deleteAllMsg(userId, chatJid);
    callback.invoke(success);
  }


  @ReactMethod
  public void queryChatMsg(String userId, String msgStr, int type, int limit, String isPrivateParam, Callback callback) {
    Gson gson = new Gson();
    // The flag arrives as a string, and only an exact "true" selects the private table; anything
    // else, null included, reads the group table.
    boolean isPrivate = "true".equals(isPrivateParam);
    if (isPrivate) {
      callback.invoke(gson.toJson(PrivateMsgDao.getInstance().queryByLimit(userId, msgStr, type, limit)));
    } else {
      callback.invoke(gson.toJson(GroupMsgDao.getInstance().queryByLimit(userId, msgStr, type, limit)));
    }
  }

  @ReactMethod
  public void insertChatMsg(String userId, String msgStr, boolean isPrivate, Callback callback) {
    if (isPrivate) {
      // The DAO takes the message before the user id, the reverse of this method's parameter
      // order.
      callback.invoke(PrivateMsgDao.getInstance().insertSingleMsg(msgStr, userId));
    } else {
      callback.invoke(GroupMsgDao.getInstance().insertSingleMsg(msgStr, userId));
    }
  }

  @ReactMethod
  public void querySystemMsg(String userId, int type, int limit, Callback callback) {
    Gson gson = new Gson();
    callback.invoke(gson.toJson(SystemMsgDao.getInstance().queryByLimit(userId, type, limit)));
  }

  @ReactMethod
  public void insertSystemMsg(String userId, String msgStr, Callback callback) {
    callback.invoke(SystemMsgDao.getInstance().insertSingleMsg(msgStr, userId));
  }


  @ReactMethod
  public void insertFriend(String userId, String msgStr, Callback callback) {
    callback.invoke(FriendDao.getInstance().insertFriend(msgStr, userId));
  }

  @ReactMethod
  public void queryFriends(String userId, int type, int limit, Callback callback) {
    Gson gson = new Gson();
    callback.invoke(gson.toJson(FriendDao.getInstance().queryFriend(userId, type, limit)));
  }

  @ReactMethod
  public void queryFriendsSingle(String userId, String id, Callback callback) {
    Gson gson = new Gson();
    callback.invoke(gson.toJson(FriendDao.getInstance().queryFriendSingle(userId, id)));
  }

  @ReactMethod
  public void deleteFriend(String userId, String id) {
    // Has no callback, so JavaScript cannot learn whether the delete worked.
    FriendDao.getInstance().deleteFriend(userId, id);
  }

  @Override
  public void onMqConnectState(boolean connectstate) {
    isConnected = connectstate;
  }

  @Override
  public void onMqLoginErr(int errcode) {
    // The error code is only logged; nothing is emitted to JavaScript.
    Log.e(TAG, errcode + "");
  }


  /**
   * Gson uses these field names as the JSON keys of each REACT_RECIVE payload.
   */
  public class MqMessage {
    public int msgType;
    public long seq;
    public long timestamp;
    public String sender;
    public String recver;
    public String msg;
  }

  @ReactMethod
  @Override
  public void onMqMessage(int msgType, long seq, long timestamp, String sender, String recver, byte[] message) {
    Gson gson = new Gson();
    MqMessage mqm = new MqMessage();

    mqm.msgType = msgType;
    mqm.seq = seq;
    mqm.sender = sender;
    mqm.recver = recver;
    mqm.timestamp = timestamp;

    try {
      // If decoding failed, msg would stay null, and Gson's default settings would leave the key
      // out.
      mqm.msg = new String(message, "utf-8");
    } catch (UnsupportedEncodingException e) {
      Log.i(TAG, e.getMessage());
    }

    Log.i(TAG, "recive msg:" + recver + ":" + message);

    // The sound is played before the message is queued for JavaScript.
    playSound();
    String jsonText = gson.toJson(mqm);
    sendTransmission(mReactContext, REACT_RECIVE, jsonText);
  }

  @Override
  public void onMqMessageErr(int msgType, long seq, String sender) {
    // The seq does not say whether it was private or group, so both tables are marked failed for
    // the stored user; for seq 42 the event is {"seq":42,"state":1}.
    String userId = PreferenceUtil.getInstance().getShareData(Constants.USERID);
    PrivateMsgDao.getInstance().updateMessageState(seq, MQDBHelperDB.FAILED, userId);
    GroupMsgDao.getInstance().updateMessageState(seq, MQDBHelperDB.FAILED, userId);
    sendTransmission(mReactContext, UPDATE_MESSAGE_STATE, "{\"seq\":" + seq + ",\"state\":1}");
  }

  @Override
  public void onMqMessageSendOk(int code, long seq, String message) {
    // Same double update as the error path, marking success; for seq 42 the event is
    // {"seq":42,"state":3}.
    String userId = PreferenceUtil.getInstance().getShareData(Constants.USERID);
    PrivateMsgDao.getInstance().updateMessageState(seq, MQDBHelperDB.SUCCESS, userId);
    GroupMsgDao.getInstance().updateMessageState(seq, MQDBHelperDB.SUCCESS, userId);
    sendTransmission(mReactContext, UPDATE_MESSAGE_STATE, "{\"seq\":" + seq + ",\"state\":3}");
  }


  /**
   * Raw-byte variant: the caller chooses needAck and the length.
   */
  public boolean sendMessage(String to, int type, long seq, boolean needAck, byte[] message, int messageLen) {
    if (!isConnected) return false;
    return ValreLix.getInstance().sendMessage(to, type, seq, needAck, message, messageLen);
  }


  public boolean sendMessage(String to, int type, long seq, String message) {
    if (!isConnected) return false;
    Log.i(TAG, "send msg:" + to + ":" + message);
    // Always requests an ack, and the length is a byte count from the default charset: "é" is one
    // char but two UTF-8 bytes, so 2 is passed.
    return ValreLix.getInstance().sendMessage(to, type, seq, true, message.getBytes(), message.getBytes().length);
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {
    isBind = true;
    // The binder cast assumes the connected service is MQService; startMqService registers this
    // module for the MQ callbacks.
    MQService.MyBinder mybinder = (MQService.MyBinder) service;
    mybinder.startMqService(this);
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    // Android calls this when the service connection is lost, not after the module's own
    // unbindService.
    isBind = false;
  }

}
