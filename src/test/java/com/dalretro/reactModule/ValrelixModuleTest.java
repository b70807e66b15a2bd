/*
 * Exercises ValrelixModule: the chat link started through MQService, the per-user tables for
 * chats, rooms, system messages and friends, the upgrade of an old database, and the message alert
 * sound. Results come back through callbacks, read by answer(), or as JS events, read with
 * awaitEvent. Storage calls take the user id, and the data lives in a file named from UID plus
 * MQDBHelperDB.DB_DATABASE_NAME, the same file the upgrade test prepares by hand. start() must run
 * before link calls; the storage tests build the module without it, and one test stores the user
 * id directly so that it can send while disconnected.
 */
package com.dalretro.reactModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.dalretro.AppTestBase;
import com.dalretro.database.MQDBHelper;
import com.dalretro.database.MQDBHelperDB;
import com.dalretro.database.dao.FriendDao;
import com.dalretro.playsound.MusicService;
import com.dalretro.playsound.PlaySound;
import com.dalretro.utils.Constants;
import com.dalretro.utils.PreferenceUtil;
import com.facebook.react.bridge.Callback;
import com.valrelix.jni.ValreLix;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Consumer;

public class ValrelixModuleTest extends AppTestBase {
    /**
     * Twelve digits; the test that appends one more digit shows that a thirteen-digit id does not
     * start the client.
     */
    private static final String UID = "100200300400";
    private static final String TOKEN = "0123456789abcdef0123456789abcdef";

    /** The first value the module hands its callback. */
    private static Object answer(Consumer<Callback> call) {
        Object[] got = new Object[1];
        call.accept(args -> got[0] = args[0]);
        return got[0];
    }

    /**
     * Builds a chat message for room r1 from UID, with isFromMe and state as JSON strings; text
     * and state go in unescaped, so they must hold no quote or backslash. For example, msg(7,
     * 1000, "hi", "2") gives seq 7, timestamp 1000 and state "2".
     */
    private static String msg(long seq, long time, String text, String state) {
        return "{\"seq\":" + seq + ",\"timestamp\":" + time + ",\"roomId\":\"r1\",\"fromId\":\"" + UID
                + "\",\"text\":\"" + text + "\",\"isFromMe\":\"true\",\"state\":\"" + state + "\"}";
    }

    /**
     * isPrivate "true" reads the messages inserted with insertChatMsg(..., true, ...), and "false"
     * reads those inserted with false; page and count select a slice of the newest-first list, as
     * the storage test traces.
     */
    private JSONArray chat(ValrelixModule module, int page, int count, String isPrivate) throws Exception {
        return new JSONArray((String) answer(cb -> module.queryChatMsg(UID, "r1", page, count, isPrivate, cb)));
    }

    /** Binds MQService as the system would, handing it the module's own intent. */
    private ValrelixModule start(String uid) {
        System.setProperty("robolectric.bindRealServices", "true");
        ValrelixModule module = new ValrelixModule(jsSide());
        module.startValrelix("127.0.0.1", 1883, uid, TOKEN);
        // waitFor polls until the module's isBind becomes true, so callers can use the link as
        // soon as start returns.
        waitFor(() -> module.isBind);
        return module;
    }

    /**
     * Reads the private pool field of the PlaySound singleton, then the list of played sounds from
     * its Robolectric shadow; both are looked up by field name, so renaming either field breaks
     * this helper.
     */
    private List<?> soundsPlayed() {
        SoundPool pool = ReflectionHelpers.getField(PlaySound.getInstance(), "pool");
        return ReflectionHelpers.getField(Shadow.extract(pool), "playedSounds");
    }

    @Test
    public void chatLinkSendsReceivesAndDisconnects() throws Exception {
        ValrelixModule module = start(UID);
        // Starting the link stores the user id in preferences; disconnecting clears it to an empty
        // string further down.
        assertEquals(UID, PreferenceUtil.getInstance().getShareData(Constants.USERID));
        module.updateToken(TOKEN);
        // The same message goes into both the private and the group store with state 2, so the
        // send below can be seen updating each copy.
        assertEquals(true, answer(cb -> module.insertChatMsg(UID, msg(7, 1000, "hi", "2"), true, cb)));
        assertEquals(true, answer(cb -> module.insertChatMsg(UID, msg(7, 1000, "hi", "2"), false, cb)));

        // The seq is passed as the string "7"; the update event names seq 7 with state 3, and both
        // stored copies then read 3.
        module.sendValrelixMsg("r1", 2, "7", "hi");
        assertEquals("{\"seq\":7,\"state\":3}", awaitEvent(module.UPDATE_MESSAGE_STATE));
        assertEquals("3", chat(module, 0, 10, "true").getJSONObject(0).getString("state"));
        assertEquals("3", chat(module, 0, 10, "false").getJSONObject(0).getString("state"));

        // Simulates an incoming message through ValreLix.onMqMessage: the payload bytes arrive as
        // msg, the sender string arrives as sender, and one alert sound is played.
        ValreLix.onMqMessage(2, 8, 2000, "friend", UID, "hello".getBytes(StandardCharsets.UTF_8));
        JSONObject got = new JSONObject(awaitEvent(module.REACT_RECIVE));
        assertEquals("hello", got.getString("msg"));
        assertEquals("friend", got.getString("sender"));
        assertEquals(1, soundsPlayed().size());

        // After disconnecting, sendMessage reports false.
        module.disconnectValrelix();
        assertEquals("", PreferenceUtil.getInstance().getShareData(Constants.USERID));
        assertFalse(module.sendMessage("r1", 2, 9, "bye"));
    }

    @Test
    public void aSendWhileDisconnectedIsReportedAsFailed() throws Exception {
        // The user id is set by hand and the link is never started, so the send fails: the event
        // carries state 1, and the stored message changes from 2 to 1.
        PreferenceUtil.getInstance().putShareData(Constants.USERID, UID);
        ValrelixModule module = new ValrelixModule(jsSide());
        module.insertChatMsg(UID, msg(7, 1000, "hi", "2"), true, cb -> { });
        module.sendValrelixMsg("r1", 2, "7", "hi");
        assertEquals("{\"seq\":7,\"state\":1}", awaitEvent(module.UPDATE_MESSAGE_STATE));
        assertEquals("1", chat(module, 0, 10, "true").getJSONObject(0).getString("state"));
    }

    @Test
    public void clientIsNotStartedForATooLongUid() {
        // UID plus one digit is thirteen characters, so the client is not started, no user id is
        // stored and sending fails.
        ValrelixModule module = start(UID + "5");
        assertEquals("", PreferenceUtil.getInstance().getShareData(Constants.USERID));
        assertFalse(module.sendMessage("r1", 2, 9, "hi"));
    }

    @Test
    public void chatStorageKeepsRoomsMessagesAndSystemMessages() throws Exception {
        ValrelixModule module = new ValrelixModule(jsSide());
        // A room row as JSON; %s sets the text so that the second update can be told apart from
        // the first.
        String room = "{\"roomId\":\"r1\",\"roomName\":\"team\",\"text\":\"%s\",\"lastMsgTime\":5}";
        // Writing room r1 twice leaves one row, which has the later text and the unchanged
        // roomName.
        assertEquals(true, answer(cb -> module.updateOrInsertChatRoom(UID, "r1", String.format(room, "one"), cb)));
        assertEquals(true, answer(cb -> module.updateOrInsertChatRoom(UID, "r1", String.format(room, "two"), cb)));
        JSONArray rooms = new JSONArray((String) answer(cb -> module.getChatList(UID, cb)));
        assertEquals(1, rooms.length());
        assertEquals("two", rooms.getJSONObject(0).getString("text"));
        assertEquals("team", rooms.getJSONObject(0).getString("roomName"));

        // Messages m1 to m3 go to the private store with seq and timestamp 1 to 3, and g goes to
        // the group store with 4.
        for (int i = 1; i <= 3; i++) {
            module.insertChatMsg(UID, msg(i, i, "m" + i, "3"), true, cb -> { });
        }
        module.insertChatMsg(UID, msg(4, 4, "g", "3"), false, cb -> { });
        // Pages come newest first: page 0 of size 2 holds m3 then m2, page 1 holds m1, and the
        // group read holds only g.
        JSONArray page0 = chat(module, 0, 2, "true");
        assertEquals(2, page0.length());
        assertEquals("m3", page0.getJSONObject(0).getString("text"));
        assertEquals("m2", page0.getJSONObject(1).getString("text"));
        assertEquals("m1", chat(module, 1, 2, "true").getJSONObject(0).getString("text"));
        assertEquals("g", chat(module, 0, 2, "false").getJSONObject(0).getString("text"));

        // System message template, where %d is the seq and %s the text.
        String sys = "{\"msgType\":0,\"seq\":%d,\"sender\":\"friend\",\"recver\":\"" + UID + "\",\"msg\":\"%s\"}";
        assertEquals(true, answer(cb -> module.insertSystemMsg(UID, String.format(sys, 1, "add me"), cb)));
        module.insertSystemMsg(UID, String.format(sys, 2, "again"), cb -> { });
        // Page 0 of size 1 returns only the later insert, "again".
        JSONArray system = new JSONArray((String) answer(cb -> module.querySystemMsg(UID, 0, 1, cb)));
        assertEquals(1, system.length());
        assertEquals("again", system.getJSONObject(0).getString("msg"));

        // Deleting room r1 with true removes the room row and its private messages, while the
        // group message g remains.
        assertEquals(true, answer(cb -> module.deleteChat(UID, "r1", true, cb)));
        assertEquals("[]", answer(cb -> module.getChatList(UID, cb)));
        assertEquals(0, chat(module, 0, 10, "true").length());
        assertEquals(1, chat(module, 0, 10, "false").length());
    }

    @Test
    public void aRepeatedMessageIsStoredOnce() throws Exception {
        ValrelixModule module = new ValrelixModule(jsSide());
        // The second insert repeats seq 5 and timestamp 50 with new text; it still reports true,
        // but the stored row keeps the first text.
        module.insertChatMsg(UID, msg(5, 50, "first", "3"), true, cb -> { });
        assertEquals(true, answer(cb -> module.insertChatMsg(UID, msg(5, 50, "again", "3"), true, cb)));
        JSONArray stored = chat(module, 0, 10, "true");
        assertEquals(1, stored.length());
        assertEquals("first", stored.getJSONObject(0).getString("text"));
    }

    @Test
    public void upgradeKeepsAVersion1DatabasesRows() throws Exception {
        // Builds a version-1 database by hand, in the file the module will open for UID, using the
        // module's own table statements.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app().getDatabasePath(UID + MQDBHelperDB.DB_DATABASE_NAME), null);
        for (String sql : new String[]{MQDBHelperDB.privateChatSql, MQDBHelperDB.groupChatSql, MQDBHelperDB.chatListSql,
                MQDBHelperDB.systemMessageSql, MQDBHelperDB.friendsSql, MQDBHelperDB.battlesSql}) {
            old.execSQL(sql);
        }
        // A row that sets only seq, roomId, text and timestamp.
        old.execSQL("INSERT INTO private (seq, roomId, text, timestamp) VALUES (1, 'r1', 'old', 10)");
        old.setVersion(1);
        old.close();

        // The first storage call opens the file and upgrades it from version 1.
        ValrelixModule module = new ValrelixModule(jsSide());
        assertEquals(true, answer(cb -> module.insertChatMsg(UID, msg(2, 20, "new", "2"), true, cb)));
        // Both rows are read back newest first: the new row (timestamp 20) with its state 2, then
        // the old row (timestamp 10).
        JSONArray stored = chat(module, 0, 10, "true");
        assertEquals(2, stored.length());
        assertEquals("2", stored.getJSONObject(0).getString("state"));
        assertEquals("old", stored.getJSONObject(1).getString("text"));
        assertEquals(true, answer(cb -> module.updateOrInsertChatRoom(UID, "r1", "{\"roomId\":\"r1\"}", cb)));
        // Opened directly to check the result: the push_message table exists and is empty, and the
        // stored version is 3.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath(UID + MQDBHelperDB.DB_DATABASE_NAME).getPath(), null, 0);
        assertEquals(0, db.rawQuery("SELECT * FROM push_message", null).getCount());
        assertEquals(3, db.getVersion());
        db.close();
    }

    @Test
    public void friendCallsLeaveTheSharedDatabaseOpen() {
        ValrelixModule module = new ValrelixModule(jsSide());
        // Takes the handle from MQDBHelper.getInstance(UID) first; the friend calls below must
        // leave that same database open.
        var db = MQDBHelper.getInstance(UID).getWritableDatabase(MQDBHelper.DB_PWD);
        module.insertFriend(UID, "[{\"uid\":2,\"name\":\"b\"}]", cb -> { });
        module.queryFriendsSingle(UID, "2", cb -> { });
        module.deleteFriend(UID, "2");
        assertTrue(db.isOpen());
    }

    @Test
    public void friendsComeFromTheServerAndAreKeptOncePerUid() throws Exception {
        // Both host constants point at a local server whose /app/sns/listfriend answer lists
        // friends 1 and 2.
        Constants.HOST = Constants.ENGLISHHOST = startServer("/app/sns/listfriend", 200,
                "{\"code\":0,\"friends\":[{\"uid\":1,\"name\":\"a\",\"nickname\":\"A\"},{\"uid\":2,\"name\":\"b\",\"nickname\":\"B\"}]}");
        ValrelixModule module = new ValrelixModule(jsSide());
        // The refresh completes in the background, so the test polls until friend 2 is found;
        // queryFriendsSingle answers with the strings "true" or "false".
        FriendDao.getInstance().refreshFriendFromNetWork(TOKEN, UID);
        waitFor(() -> "true".equals(answer(cb -> module.queryFriendsSingle(UID, "2", cb))));

        // Friend 2 is already stored, so only friend 3 is added, and the stored name of 2 stays b
        // rather than b2.
        assertEquals(true, answer(cb -> module.insertFriend(UID, "[{\"uid\":2,\"name\":\"b2\"},{\"uid\":3,\"name\":\"c\"}]", cb)));
        // Pages of two come in the order 3, 2, then 1, so page 1 holds only friend 1, with the
        // nickname from the server.
        JSONArray page0 = new JSONArray((String) answer(cb -> module.queryFriends(UID, 0, 2, cb)));
        assertEquals(2, page0.length());
        assertEquals(3, page0.getJSONObject(0).getLong("uid"));
        assertEquals("b", page0.getJSONObject(1).getString("name"));
        JSONArray page1 = new JSONArray((String) answer(cb -> module.queryFriends(UID, 1, 2, cb)));
        assertEquals(1, page1.length());
        assertEquals("A", page1.getJSONObject(0).getString("nickname"));

        // Deleting friend 2 leaves friend 3 in place.
        module.deleteFriend(UID, "2");
        assertEquals("false", answer(cb -> module.queryFriendsSingle(UID, "2", cb)));
        assertEquals("true", answer(cb -> module.queryFriendsSingle(UID, "3", cb)));
    }

    @Test
    public void alertSoundTogglesAndPlays() {
        ValrelixModule module = new ValrelixModule(jsSide());
        // Alerts start enabled: one play is recorded, and its sound id is not -1, so the sound was
        // loaded.
        module.playSound();
        assertEquals(1, soundsPlayed().size());
        assertTrue(((ShadowSoundPool.Playback) soundsPlayed().get(0)).soundId != -1);
        assertEquals(true, answer(module::getPlaySound));

        // setPlaySound toggles the setting, answers with the new value and shows a toast saying
        // which way it went.
        assertEquals(false, answer(module::setPlaySound));
        assertEquals(app().getString(com.dalretro.R.string.Message_alert_closed), ShadowToast.getTextOfLatestToast());
        assertEquals(false, answer(module::getPlaySound));
        // While alerts are off, playSound records nothing new.
        module.playSound();
        assertEquals(1, soundsPlayed().size());
        assertEquals(true, answer(module::setPlaySound));
        assertEquals(app().getString(com.dalretro.R.string.Message_alert_open), ShadowToast.getTextOfLatestToast());

        // Every media source gets default info, so the shadow player can be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        MusicService service = Robolectric.buildService(MusicService.class).create().startCommand(0, 1).get();
        MediaPlayer player = ReflectionHelpers.getField(service, "mMediaPlayer");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        // With alerts turned off the service plays nothing.
        assertEquals(false, answer(module::setPlaySound));
        // This service is built after alerts were turned off, and its player stays IDLE.
        service = Robolectric.buildService(MusicService.class).create().startCommand(0, 1).get();
        player = ReflectionHelpers.getField(service, "mMediaPlayer");
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player).getState());
    }
}
