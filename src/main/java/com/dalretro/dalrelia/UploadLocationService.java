package com.dalretro.dalrelia;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.util.Log;

import com.dalretro.database.dao.StatStorageDao;
import com.dalretro.database.entity.Stat;
import com.dalretro.network.RetrofitHelper;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Uploads the daily stats and the last known location to the app server.
 */
public class UploadLocationService extends IntentService {
    private static final String TAG = "UploadLocationService";
    private static final String ACTION_UPLOAD = "com.dalretro.dalrelia.action.UPLOAD";
    private static final String EXTRA_UPTIME = "com.dalretro.dalrelia.extra.UPTIME";
    /**
     * The folder of the car's firmware files.
     */
    public static final String FIRMWAREPATH = Environment.getExternalStorageDirectory().getPath() + "/dalretro/firmware/";

    public UploadLocationService() {
        // TAG also names the IntentService's worker thread, which runs each upload in turn.
        super(TAG);
    }

    public static void startActionUpload(Context context, String uptime) {
        Intent intent = new Intent(context, UploadLocationService.class);
        intent.setAction(ACTION_UPLOAD);
        intent.putExtra(EXTRA_UPTIME, uptime);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action does nothing.
        if (intent != null && ACTION_UPLOAD.equals(intent.getAction())) {
            handleActionUpload(intent.getStringExtra(EXTRA_UPTIME));
        }
    }

    /**
     * uptime is the first day to upload, as yymmdd.
     */
    private void handleActionUpload(String uptime) {
        try {
            // uptime must parse as a whole number. Null or other text throws here, so the stats
            // are skipped but the location is still sent.
            Stat[] stats = StatStorageDao.getInstance().getStat(Integer.parseInt(uptime));
            List<Map<String, Object>> dat = new ArrayList<Map<String, Object>>();
            for (Stat stat : stats) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("statdate", stat.dayIdx);
                map.put("runkm", stat.runKm);
                map.put("maxspeed", stat.maxSpeed);
                map.put("avgspeed", stat.avgSpeed);
                map.put("playtime", stat.workTime);
                dat.add(map);
            }
            // All stats go in one form field, "data", as a JSON array with one object per day.
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("data", new Gson().toJson(dat));
            // blockingFirst makes the call on this worker thread and waits for it. A failed call
            // throws into the catch below.
            RetrofitHelper.getApi().syncup(params).blockingFirst();
        } catch (Exception e) {
            Log.e(TAG, "syncup: " + e);
        }
        // This step runs even when the upload above failed. Each step's failure is only logged.
        try {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // The GPS fix is used if there is one, else the network fix. With neither, no position
            // is sent.
            Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            // Longitude goes before latitude. For example, 1.5 degrees becomes 1500000, and the
            // cast drops any fraction toward zero.
            if (location != null) {
                // The server takes whole numbers: degrees times 1,000,000.
                RetrofitHelper.getApi().updatepos((long) (location.getLongitude() * 1000000),
                        (long) (location.getLatitude() * 1000000)).blockingFirst();
            }
        } catch (Exception e) {
            Log.e(TAG, "updatepos: " + e);
        }
    }
}
