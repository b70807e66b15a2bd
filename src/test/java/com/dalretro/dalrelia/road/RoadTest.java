/*
 * Drives the road-drawing flow under Robolectric, from a simulated stroke on DrawRoadActivity's
 * surface through the name dialog to the stored 56-byte frame and its picture. It then checks what
 * the page reads back through BlueToothModule and RoadService. Other tests cover renaming, sending
 * to a connected car while the link lock is free, deleting, strokes too short to store, strokes
 * past 2048 points, and descriptors left open by repeated reads. Helpers open the drawing screen
 * from module.addRoad, inject touches, fill the save dialog, and capture the first argument a
 * bridge Callback receives.
 */
package com.dalretro.dalrelia.road;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;

import com.dalretro.AppTestBase;
import com.dalretro.R;
import com.dalretro.dalrelia.game.GameService;
import com.dalretro.database.dao.StatStorageDao;
import com.dalretro.reactModule.BlueToothModule;
import com.facebook.react.bridge.Callback;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.Consumer;

public class RoadTest extends AppTestBase {

    @Test
    public void drawsATrackAndSavesItWithItsPicture() throws Exception {
        // Each test builds its own module, and the list, rename, send and delete calls all answer
        // through the callback that answer captures.
        BlueToothModule module = new BlueToothModule(jsSide());
        DrawRoadActivity draw = openDrawing(module);
        // A stroke 300 px up, then 200 px right.
        touch(draw, MotionEvent.ACTION_DOWN, 160, 460);
        // Thirty moves every 10 px on x=160, from y=450 up to y=160, where the corner is.
        for (int y = 450; y >= 160; y -= 10) touch(draw, MotionEvent.ACTION_MOVE, 160, y);
        // Twenty more moves along y=160, from x=170 to x=360.
        for (int x = 170; x <= 360; x += 10) touch(draw, MotionEvent.ACTION_MOVE, x, 160);
        touch(draw, MotionEvent.ACTION_UP, 360, 160);
        // The yes button is visible once the stroke has ended with ACTION_UP.
        assertEquals(View.VISIBLE, draw.findViewById(R.id.btn_yes).getVisibility());
        save(draw, "hairpin");
        // A successful save finishes the activity.
        assertTrue(draw.isFinishing());

        // getRoadList answers with a JSON array string, and the only saved track is its first
        // entry.
        JSONArray roads = new JSONArray((String) answer(module::getRoadList));
        assertEquals("hairpin", roads.getJSONObject(0).getString("name"));
        int id = roads.getJSONObject(0).getInt("id");
        // The DAO row for the id names the frame file inside the app's files dir.
        DrawRoadCfg cfg = StatStorageDao.getInstance().getDrawRoad(id);
        byte[] frame = Files.readAllBytes(new File(app().getFilesDir(), cfg.fname).toPath());
        // 56 bytes: a 9-byte header, 23 two-byte steps at offsets 9 to 54, and a closing byte at
        // 55.
        assertEquals(56, frame.length);
        // The header is checked byte for byte exactly as the drawing writes it.
        assertArrayEquals(new byte[]{(byte) 0xAA, 5, 0, 0x33, 0x28, 0x3E, 6, 0x3E, 4}, Arrays.copyOf(frame, 9));
        assertEquals(0x55, frame[55]);
        // 23 steps of {steering, length}: straight (0x3E) up, a right turn (below 0x3E) at the
        // corner, straight on; 21.5 px steps on the 320 px wide screen give length 3.
        assertEquals(0x3E, frame[9]);
        assertEquals(3, frame[10]);
        assertEquals(0x3E, frame[53]);
        boolean turned = false;
        // i runs 9, 11, … 53 over the steering byte of each step; none may pass 0x3E and at least
        // one must fall below it.
        for (int i = 9; i < 55; i += 2) {
            assertTrue(frame[i] <= 0x3E);
            turned |= frame[i] < 0x3E;
        }
        assertTrue(turned);

        // What the page reads: the frame past its 5 header bytes, the picture, the refresh flag once.
        RoadService roadService = RoadService.getInstance();
        // getRoadDir is bytes 5 to 55 rendered by Arrays.toString with the spaces removed, so
        // bytes {62, 3} would read "[62,3]".
        assertEquals(Arrays.toString(Arrays.copyOfRange(frame, 5, 56)).replace(" ", ""), roadService.getRoadDir(id));
        // getImage answers with a Base64 PNG of the drawing.
        byte[] png = Base64.decode(roadService.getImage(id), Base64.DEFAULT);
        Bitmap picture = BitmapFactory.decodeByteArray(png, 0, png.length);
        SurfaceView surface = draw.findViewById(R.id.canvas_sf);
        // The picture has the size of the surface it was drawn on.
        assertEquals(surface.getWidth(), picture.getWidth());
        assertEquals(surface.getHeight(), picture.getHeight());
        // The flag reads true once after a save, and that read clears it, so the next read is
        // false.
        assertTrue(roadService.getNeedRefreshRoad());
        assertFalse(roadService.getNeedRefreshRoad());
    }

    @Test
    public void listsRenamesSendsAndDeletesATrack() throws Exception {
        BlueToothModule module = new BlueToothModule(jsSide());
        byte[] frame = new byte[56];
        frame[0] = (byte) 0xAA;
        frame[1] = 5;
        frame[4] = 0x28;
        frame[9] = 0x3E;
        frame[10] = 7;
        frame[55] = 0x55;
        // Stores a hand-made frame straight through the service without the activity; an 8×8
        // bitmap is enough for the picture.
        assertTrue(RoadService.getInstance().saveDrawRoad("oval", frame, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        int id = new JSONArray((String) answer(module::getRoadList)).getJSONObject(0).getInt("id");
        String fname = StatStorageDao.getInstance().getDrawRoad(id).fname;

        // The rename answers true through the callback.
        assertEquals(true, answer(cb -> module.updateRoadName(id, "figure 8", cb)));
        assertEquals("figure 8", new JSONArray((String) answer(module::getRoadList)).getJSONObject(0).getString("name"));

        ShadowBluetoothSocket car = connectCar("00:11:22:33:44:55");
        // Not sent while another service holds the link, nor for an unknown id.
        GameService.getInstance().lockConnection();
        assertEquals(false, answer(cb -> module.sendRoad(id, 2, 3, cb)));
        GameService.getInstance().unlockConnection();
        // id + 1 names no stored track, so the send is refused.
        assertEquals(false, answer(cb -> module.sendRoad(id + 1, 2, 3, cb)));
        assertEquals(true, answer(cb -> module.sendRoad(id, 2, 3, cb)));
        // On the wire the frame carries byte 2 set to the first argument and byte 4 set to 25 + 5
        // × the second: (2, 3) gives 2 and 40.
        byte[] sent = frame.clone();
        sent[2] = 2;
        sent[4] = 25 + 5 * 3;
        awaitWritten(car, sent);
        // The link is free again and the stored file keeps its own bytes.
        assertTrue(GameService.getInstance().lockConnection());
        assertArrayEquals(frame, Files.readAllBytes(new File(app().getFilesDir(), fname).toPath()));

        // Deleting removes the row, the frame file and the picture stored as "image" + the frame's
        // file name.
        assertEquals(true, answer(cb -> module.deleteRoad(id, cb)));
        assertEquals("[]", answer(module::getRoadList));
        assertFalse(new File(app().getFilesDir(), fname).exists());
        assertFalse(new File(app().getFilesDir(), "image" + fname).exists());
    }

    @Test
    public void aShortStrokeStoresNothingAndAnEmptyNameTakesTheSaveTime() throws Exception {
        BlueToothModule module = new BlueToothModule(jsSide());
        DrawRoadActivity draw = openDrawing(module);
        // Three points: the first move is skipped, two more are kept.
        touch(draw, MotionEvent.ACTION_DOWN, 100, 400);
        // Moves at y = 390, 380 and 370.
        for (int y = 390; y >= 370; y -= 10) touch(draw, MotionEvent.ACTION_MOVE, 100, y);
        touch(draw, MotionEvent.ACTION_UP, 100, 370);
        save(draw, "short");
        assertTrue(draw.isFinishing());
        assertEquals("[]", answer(module::getRoadList));
        // No file with "dr_" in its name exists, so neither a frame nor a picture was written.
        assertEquals(0, app().getFilesDir().list((dir, name) -> name.contains("dr_")).length);

        // An empty name is replaced by the save time, in the yyyy-MM-dd HH:mm:ss form matched
        // below.
        assertTrue(RoadService.getInstance().saveDrawRoad("", new byte[56], Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        String name = new JSONArray((String) answer(module::getRoadList)).getJSONObject(0).getString("name");
        assertTrue(name, name.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void aStrokeOfMoreThan2048PointsIsSaved() throws Exception {
        BlueToothModule module = new BlueToothModule(jsSide());
        DrawRoadActivity draw = openDrawing(module);
        touch(draw, MotionEvent.ACTION_DOWN, 100, 400);
        // 2100 moves alternate x between 100 and 101 while y climbs a tenth of a pixel each, so
        // the stroke holds more than 2048 points.
        for (int i = 1; i <= 2100; i++) touch(draw, MotionEvent.ACTION_MOVE, 100 + i % 2, 400 - i / 10f);
        touch(draw, MotionEvent.ACTION_UP, 100, 190);
        save(draw, "long");
        assertEquals("long", new JSONArray((String) answer(module::getRoadList)).getJSONObject(0).getString("name"));
    }

    @Test
    public void readingATracksPictureLeavesNoFileOpen() {
        assertTrue(RoadService.getInstance().saveDrawRoad("oval", new byte[56], Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        int id = StatStorageDao.getInstance().getAllDrawRoad()[0].id;
        // /proc/self/fd lists this process's open descriptors; fifty reads may add fewer than 25,
        // which leaves room for unrelated ones.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 50; i++) RoadService.getInstance().getRoadDir(id);
        assertTrue(new File("/proc/self/fd").list().length < open + 25);
    }

    /** The page's addRoad: the activity it starts, launched, with the surface the host would create. */
    private DrawRoadActivity openDrawing(BlueToothModule module) {
        // addRoad starts the activity through the app, and Robolectric records that intent so it
        // can be launched here.
        module.addRoad();
        DrawRoadActivity draw = Robolectric.buildActivity(DrawRoadActivity.class,
                shadowOf(app()).getNextStartedActivity()).setup().get();
        // Robolectric creates no real surface, so every callback registered on the fake holder
        // gets surfaceCreated by hand before any touch arrives.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) draw.findViewById(R.id.canvas_sf)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return draw;
    }

    private void touch(DrawRoadActivity draw, int action, float x, float y) {
        // downTime, eventTime and metaState are all 0; only the action and the position matter.
        draw.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** The yes button, the name typed in the dialog, and save. */
    private void save(DrawRoadActivity draw, String name) {
        draw.findViewById(R.id.btn_yes).performClick();
        // The yes button's dialog holds an EditText as its view, and that is where the name is
        // typed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the positive button posts before the test reads the
        // store.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Object answer(Consumer<Callback> call) {
        // The one-slot array lets the lambda keep args[0]; a call that answers only after
        // returning leaves it null.
        Object[] got = new Object[1];
        call.accept(args -> got[0] = args[0]);
        return got[0];
    }

    /** Reads what the app wrote to the car until it holds these bytes. */
    private void awaitWritten(ShadowBluetoothSocket car, byte[] bytes) {
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        // ISO-8859-1 maps each byte to one char, so a string search matches the byte sequence
        // exactly.
        String wanted = new String(bytes, StandardCharsets.ISO_8859_1);
        waitFor(() -> {
            try {
                // The sink holds what the app has written to the socket; bytes build up in got
                // across polls, so a frame split between writes still matches.
                InputStream in = car.getOutputStreamSink();
                while (in.available() > 0) got.write(in.read());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return got.toString(StandardCharsets.ISO_8859_1).contains(wanted);
        });
    }
}
