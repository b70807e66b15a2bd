/*
 * Checks that pushes started through MyPushIntentService are stored for the signed-in user, listed
 * newest first and deleted, and that only pushes flagged as new messages are kept. push() builds
 * the body the service reads from its intent, with the message fields as a JSON string nested
 * inside another JSON string. Each test first signs in as u1.
 */
package com.dalretro.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dalretro.AppTestBase;
import com.dalretro.database.MQDBHelper;
import com.dalretro.database.dao.PushMessageDao;
import com.dalretro.database.entity.PushMessageEntity;
import com.dalretro.reactModule.BlueToothModule;
import com.dalretro.utils.Constants;
import com.dalretro.utils.PreferenceUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class MyPushIntentServiceTest extends AppTestBase {

    @Before
    public void signIn() {
        // Pushes are stored under this user id.
        PreferenceUtil.getInstance().putShareData(Constants.USERID, "u1");
        new BlueToothModule(jsSide());
    }

    /** Umeng's push SDK starts the service with the message's JSON as "body". */
    private void push(String newMessage, String title, String seq) throws Exception {
        // param and action are JSON strings nested inside extra; the stored seq is expected to
        // come from inside msg_id, so uu12345seq2ab gives seq2.
        JSONObject param = new JSONObject().put("newMessage", newMessage).put("content", "text of " + title)
                .put("title", title).put("photo", "p.png").put("open_url", "http://127.0.0.1/news");
        JSONObject extra = new JSONObject().put("param", param.toString()).put("action", "{\"msgType\":2}");
        String body = new JSONObject().put("msg_id", "uu12345" + seq + "ab").put("extra", extra).toString();
        Robolectric.buildService(MyPushIntentService.class, new Intent().putExtra("body", body)).create().startCommand(0, 1);
    }

    @Test
    public void storesPushesListsThemNewestFirstAndDeletesThem() throws Exception {
        push("yes", "first", "seq1");
        push("yes", "second", "seq2");
        // A stored new-message push sends NEW_PUSH with the value true.
        assertEquals("true", awaitEvent("NEW_PUSH"));
        List<PushMessageEntity> list = PushMessageDao.getInstance().queryByLimit("u1", 0, 10);
        assertEquals(2, list.size());
        PushMessageEntity newest = list.get(0);
        assertEquals("second", newest.title);
        assertEquals("text of second", newest.content);
        assertEquals("seq2", newest.seq);
        // msgType comes from action, url from open_url and content from param's content.
        assertEquals(2, newest.msgType);
        assertEquals("http://127.0.0.1/news", newest.url);
        assertEquals("first", list.get(1).title);

        assertTrue(PushMessageDao.getInstance().deleteAllMsg("u1"));
        assertEquals(0, PushMessageDao.getInstance().queryByLimit("u1", 0, 10).size());
    }

    @Test
    public void aPushLeavesTheSharedDatabaseOpen() throws Exception {
        // The handle is taken before the push, and storing the push must not close it.
        var db = MQDBHelper.getInstance("u1").getWritableDatabase(MQDBHelper.DB_PWD);
        push("yes", "first", "seq1");
        assertTrue(db.isOpen());
    }

    @Test
    public void aPushThatIsNotANewMessageIsNotStored() throws Exception {
        // With newMessage set to no, nothing is stored and no event is sent.
        push("no", "notice", "seq3");
        assertEquals(0, PushMessageDao.getInstance().queryByLimit("u1", 0, 10).size());
        assertTrue(events.isEmpty());
    }
}
