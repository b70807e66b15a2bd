/*
 * Umeng push handler that parses each incoming message, reports it as clicked and, when its param
 * says newMessage is yes, stores it as a PushMessageEntity for the current user. The message extra
 * must hold JSON strings under param and action: param supplies content, title, photo and
 * open_url, action supplies msgType. Any parse error or missing field is caught and logged, and
 * the message is then not stored.
 */
package com.dalretro.updater;

import android.content.Context;
import android.content.Intent;

import com.dalretro.database.dao.PushMessageDao;
import com.dalretro.database.entity.PushMessageEntity;
import com.dalretro.utils.Constants;
import com.dalretro.utils.PreferenceUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.umeng.message.UTrack;
import com.umeng.message.UmengMessageService;
import com.umeng.message.common.UmLog;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;

public class MyPushIntentService extends UmengMessageService {
    private final static String TAG = "MyPushIntentService";
    private Gson mGson;

    @Override
    public void onMessage(final Context context, Intent intent) {
        mGson = new Gson();
        try {
            String message = intent.getStringExtra("body");
            // The intent's body extra carries the whole message as JSON.
            UMessage msg = new UMessage(new JSONObject(message));
            UmLog.d(TAG, "message=" + message);
            UmLog.d(TAG, "custom=" + msg.custom);
            // The click is tracked as soon as the message arrives, before any storing.
            UTrack.getInstance(getApplicationContext()).trackMsgClick(msg);
            JSONObject json = new JSONObject(msg.extra);
            JsonParser parser = new JsonParser();
            JsonObject param = parser.parse(json.getString("param")).getAsJsonObject();
            JsonObject action = parser.parse(json.getString("action")).getAsJsonObject();
            // A missing newMessage key makes get return null, so the call throws and the catch
            // logs it.
            if (param.get("newMessage").getAsString() != null && param.get("newMessage").getAsString().equals("yes")) {
                String unique = msg.msg_id;
                PushMessageEntity entity = new PushMessageEntity();
                entity.content     = param.get("content").getAsString();
                entity.title       = param.get("title").getAsString();
                entity.photo       = param.get("photo").getAsString();
                entity.url  = param.get("open_url").getAsString();
                // The stored seq drops the first 7 and last 2 characters of the message id; an id
                // shorter than 9 characters throws and the message is not stored.
                entity.seq        = unique.substring(7, unique.length() - 2);
                entity.msgType =action.get("msgType").getAsInt();
                // Saved as the entity's JSON form under the user id read from preferences.
                PushMessageDao.getInstance().insertSingleMsg(mGson.toJson(entity),
                        PreferenceUtil.getInstance().getShareData(Constants.USERID));
            }
        } catch (Exception e) {
            UmLog.e(TAG, e.getMessage());
        }
    }
}
