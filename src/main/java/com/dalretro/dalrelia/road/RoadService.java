/*
 * Keeps user-drawn roads as files in the app's private files directory and exposes them to a
 * WebView page through JavaScript-callable methods. Saving writes the raw road bytes to one file,
 * a string form of the bitmap to a second file, and a DrawRoadCfg record through StatStorageDao
 * that later lookups by id depend on. Save, rename and delete raise a one-shot refresh flag that
 * the page polls. Sending reads a stored road, patches two header bytes in memory and writes it
 * over the shared connection while holding its lock. attachContext must be called before any file
 * operation, because every path is resolved against context.getFilesDir().
 */
package com.dalretro.dalrelia.road;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.dalretro.dalrelia.connector.LiteService;
import com.dalretro.database.dao.StatStorageDao;
import com.dalretro.utils.ImageUtils;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RoadService extends LiteService {
    private static final String TAG = "RoadService";

    /**
     * Created on the first getInstance call and reused after that, so the attached context and
     * refresh flag are shared by all callers.
     */
    private static RoadService instance;

    private RoadService() {
    }

    public void attachContext(Context context) {
        this.context = context;
    }

    private Context context;

    /**
     * Set by saveDrawRoad, updateRoadName and deleteRoad, and cleared only by getNeedRefreshRoad.
     */
    private boolean needRefreshRoad = false;

    public static RoadService getInstance() {
        if (instance == null) {
            instance = new RoadService();
        }
        return instance;
    }

    @JavascriptInterface
    public boolean getNeedRefreshRoad() {
        // Reading clears the flag, so two polls after one change return true and then false.
        boolean refresh = needRefreshRoad;
        needRefreshRoad = false;
        return refresh;
    }

    @JavascriptInterface
    public String getDrawRoads() {
        try {
            DrawRoadCfg[] roads = StatStorageDao.getInstance().getAllDrawRoad();

            List<Map<String, Object>> rets = new ArrayList<>();
            for (int i = 0; i < roads.length; i++) {
                DrawRoadCfg drawRoadCfg = roads[i];
                Map<String, Object> item = new HashMap<>();
                item.put("name", drawRoadCfg.name);
                item.put("id", drawRoadCfg.id);

                rets.add(item);
            }

            // Only name and id are exposed, giving a JSON array such as [{"name":"a","id":1}]; a
            // failure returns "[]" so the page always receives a parsable array.
            return new Gson().toJson(rets);


        } catch (Exception e) {
            e.printStackTrace();
            return "[]";
        }
    }

    public boolean saveDrawRoad(String nameToSave, byte[] data, Bitmap image) {
        Log.d(TAG, "saveDrawRoad: " + image);

        // The image string is built before anything is written, so a failure here leaves no files
        // behind.
        String imageData = ImageUtils.bitmaptoString(image);

        // The same base name ties the data file to its image file: at millisecond 1700 the files
        // are dr_1700 and imagedr_1700.
        String file = "dr_" + System.currentTimeMillis();

        // A null or empty name is replaced by the current time formatted as yyyy-MM-dd HH:mm:ss.
        if (nameToSave == null || nameToSave.length() == 0) {
            Calendar calendar = Calendar.getInstance(Locale.CHINA);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            nameToSave = format.format(calendar.getTime());
        }

        RandomAccessFile raf = null;
        try {
            File dir = new File(context.getFilesDir(), file);
            raf = new RandomAccessFile(dir, "rw");
            // Truncating first makes the file hold exactly the new data even if a file with that
            // name already exists.
            raf.setLength(0);
            raf.write(data);
            raf.close();

            saveImage(file, imageData);

            DrawRoadCfg cfg = new DrawRoadCfg();
            cfg.fname = file;
            cfg.name = nameToSave;
            // Must match the name saveImage builds, because getImage and deleteRoad open the image
            // by this stored value.
            cfg.image = "image" + file;
            // When the record is rejected, the data file is deleted and false is returned; the
            // refresh flag stays unchanged.
            if (!StatStorageDao.getInstance().addDrawRoad(cfg)) {
                dir.delete();
                return false;
            }

            needRefreshRoad = true;
            return true;
        } catch (Exception e) {
        } finally {
            if (raf != null) {
                try {
                    raf.close();

                } catch (Exception e) {
                }
            }
        }
        return false;
    }

    //存储图片数据到文件
    private void saveImage(String file, String imageData) {
        Log.d(TAG, "saveImage: __" + imageData);
        // Write errors are only printed, so saveDrawRoad still registers the road.
        File dir = new File(context.getFilesDir(), "image" + file);

        try (FileWriter writer = new FileWriter(dir)) {
            writer.write(imageData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public boolean updateRoadName(int id, String name) {
        // The flag is raised before the update, so the page refreshes even when updateDrawRoad
        // fails.
        needRefreshRoad = true;
        return StatStorageDao.getInstance().updateDrawRoad(id, name);
    }

    @JavascriptInterface
    public boolean deleteRoad(int id) {
        try {
            DrawRoadCfg cfg = StatStorageDao.getInstance().getDrawRoad(id);
            if (cfg == null) return false;

            // The record deletion below sits outside the try, so it still runs when removing a
            // file throws; an unknown id returns false before anything is deleted.
            new File(context.getFilesDir(), cfg.fname).delete();
            if (cfg.image != null) {
                new File(context.getFilesDir(), cfg.image).delete();
            }
            needRefreshRoad = true;
        } catch (Exception e) {
        }
        return StatStorageDao.getInstance().deleteDrawRoad(id);
    }

    @JavascriptInterface
    public boolean sendRoad(int id, int font, int level) {
        RandomAccessFile raf = null;
        try {
            DrawRoadCfg cfg = StatStorageDao.getInstance().getDrawRoad(id);
            if (cfg == null) return false;

            File dir = new File(context.getFilesDir(), cfg.fname);
            raf = new RandomAccessFile(dir, "r");

            byte[] bytes = new byte[(int) raf.length()];
            raf.read(bytes);
            raf.close();
            raf = null;

            // Only the in-memory copy is patched, so the stored file keeps its original header;
            // byte 4 becomes 25 + 5 * level, for example level 3 gives 40. A file shorter than 5
            // bytes throws here and the method returns false.
            bytes[2] = (byte) font;
            bytes[4] = (byte) (25 + 5 * level);

            return sendDrawRoad(bytes);

        } catch (Exception e) {
        } finally {
            if (raf != null) {
                try {
                    raf.close();

                } catch (Exception e) {
                }
            }
        }
        return false;
    }

    @JavascriptInterface
    public String getRoadDir(int id) {
        getImage(id);

        RandomAccessFile raf = null;
        try {

            DrawRoadCfg cfg = StatStorageDao.getInstance().getDrawRoad(id);
            if (cfg == null) return "[]";

            File dir = new File(context.getFilesDir(), cfg.fname);
            raf = new RandomAccessFile(dir, "r");

            int length = (int) raf.length();
            byte[] bytes = new byte[length];
            raf.read(bytes);
            raf.close();
            raf = null;

            StringBuilder sb = new StringBuilder();
            sb.append("[");

            // The first five header bytes are skipped and the rest are listed as signed values, so
            // 0xC8 appears as -56; a 7-byte file gives a two-element array, and 5 bytes or fewer
            // give "[]".
            for (int i = 5; i < length; i++) {
                if (i > 5) sb.append(",");
                sb.append(bytes[i]);
            }
            sb.append("]");
            return sb.toString();

        } catch (Exception e) {
        } finally {
            if (raf != null) {
                try {
                    raf.close();

                } catch (Exception e) {
                }
            }
        }

        return "[]";
    }

    //得到图片数据，通过id读取文件
    public String getImage(int id) {

        DrawRoadCfg cfg = StatStorageDao.getInstance().getDrawRoad(id);
        // Returns "" when the id is unknown, no image is recorded, or reading fails.
        if (cfg == null || cfg.image == null) return "";
        File file = new File(context.getFilesDir(), cfg.image);
        try (FileReader reader = new FileReader(file)) {
            StringBuilder builder = new StringBuilder();
            int intc = reader.read();
            while (intc != -1) {
                // Space characters (code 32) are dropped, so the returned string contains none.
                if (intc == 32) {
                    Log.d(TAG, "跳过空格");
                } else {
                    builder.append((char) intc);
                }
                intc = reader.read();
            }
            return builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }


    public boolean sendDrawRoad(byte[] bytes) {
        // Returns false without sending when the connection lock cannot be taken; the unlock
        // follows the send so the lock is released whichever result sendBuffer gives.
        if (!lockConnection()) return false;
        boolean ret = sendBuffer(bytes);
        unlockConnection();
        return ret;
    }

    /**
     * This service reacts to no connection events or incoming packets.
     */
    @Override
    public void onConnectionConnected() {

    }

    @Override
    public void onConnectionDisConnected() {

    }

    @Override
    public void onPacket(int type, int cmd, int len, Object buffer) {

    }
}
