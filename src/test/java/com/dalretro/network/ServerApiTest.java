/*
 * Tests the app's server calls against a local HTTP server: the GetGamesRank thread, Retrofit
 * calls with their token, the choice of host by language, parsing of a geocoding answer, and the
 * upload of stats and location. serve points both hosts at the test server and stores the token
 * tk1, so URLs carry it unless the chat module has set another. Each test checks recorded request
 * lines of method, URI and decoded body, and for the rank thread also its latch, the list it fills
 * and the progress dialog.
 */
package com.dalretro.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.dalretro.AppTestBase;
import com.dalretro.MainActivity;
import com.dalretro.bean.QueryAddressBean;
import com.dalretro.dalrelia.UploadLocationService;
import com.dalretro.database.dao.StatStorageDao;
import com.dalretro.network.api.GoogleMapQueryApi;
import com.dalretro.network.dialog.CustomProgressDialog;
import com.dalretro.reactModule.BlueToothModule;
import com.dalretro.reactModule.ValrelixModule;
import com.dalretro.thread.GameRankBean;
import com.dalretro.thread.GetGamesRank;
import com.dalretro.utils.Constants;
import com.dalretro.utils.PreferenceUtil;
import com.facebook.soloader.SoLoader;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

public class ServerApiTest extends AppTestBase {
    /** Each request the server got: "METHOD uri body". */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    /** Serves the path with the body, recording each request; returns the base URL. */
    private String serve(String path, int status, String body) throws Exception {
        // The root serves 404, so only the given path answers with the given body.
        String base = startServer("/none", 404, "");
        server.createContext(path, x -> {
            requests.add(x.getRequestMethod() + " " + x.getRequestURI() + " "
                    + URLDecoder.decode(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "UTF-8"));
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(status, bytes.length);
            x.getResponseBody().write(bytes);
            x.close();
        });
        // Both hosts point at the test server, whatever the locale.
        Constants.HOST = Constants.ENGLISHHOST = base;
        PreferenceUtil.getInstance().putShareData(Constants.TOKEN, "tk1");
        return base;
    }

    /**
     * GetGamesRank fills this list with the entries it parses.
     */
    private final List<GameRankBean.AchievementsBean> ranks = new ArrayList<>();

    /** Starts GetGamesRank for race 9 over a launched MainActivity; returns its latch. */
    private CountDownLatch getRank() {
        // SoLoader test mode skips loading native libraries while MainActivity is set up.
        SoLoader.setInTestMode();
        Robolectric.buildActivity(MainActivity.class).setup();
        CountDownLatch latch = new CountDownLatch(1);
        // The thread gets race 9, the token, the latch it counts down, and the list to fill.
        new GetGamesRank(9, "tk1", latch, jsSide(), ranks).start();
        return latch;
    }

    @Test
    public void gameRankCarriesTheTokenFillsTheListUnderTheProgressDialog() throws Exception {
        serve("/app/racing/getresult", 200, "{\"code\":0,\"achievements\":[{\"uid\":7,\"nickname\":\"Ann\",\"achievement\":42}]}");
        CountDownLatch latch = getRank();
        waitFor(() -> latch.getCount() == 0);
        assertEquals("Ann", ranks.get(0).getNickname());
        assertEquals("GET /app/racing/getresult?racingid=9&token=tk1 ", requests.get(0));
        // The progress dialog is shown while the call runs and is dismissed after it.
        assertTrue(ShadowDialog.getLatestDialog() instanceof CustomProgressDialog);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void callsCarryTheTokenTheChatLinkIsStartedWithThenTheUpdatedOne() throws Exception {
        serve("/app/sns/listfriend", 200, "{\"code\":0}");
        // Binding real services lets the chat service start inside Robolectric.
        System.setProperty("robolectric.bindRealServices", "true");
        ValrelixModule chat = new ValrelixModule(jsSide());
        // The last argument becomes the token that calls carry until updateToken replaces it.
        chat.startValrelix("127.0.0.1", 1883, "100200300400", "0123456789abcdef0123456789abcdef");
        waitFor(() -> chat.isBind);
        RetrofitHelper.getApi().getFriends(1, 0).blockingFirst();
        chat.updateToken("fedcba9876543210fedcba9876543210");
        RetrofitHelper.getApi().getFriends(1, 0).blockingFirst();
        assertEquals("GET /app/sns/listfriend?pageSize=1&pageNum=0&token=0123456789abcdef0123456789abcdef ", requests.get(0));
        assertEquals("GET /app/sns/listfriend?pageSize=1&pageNum=0&token=fedcba9876543210fedcba9876543210 ", requests.get(1));
    }

    @Test
    public void failedCallIsReportedAndReleasesTheLatch() throws Exception {
        // A 500 status takes the failure path.
        serve("/app/racing/getresult", 500, "");
        CountDownLatch latch = getRank();
        // The test waits for the failure toast text, which is checked as it stands.
        waitFor(() -> "网络请求失败".equals(ShadowToast.getTextOfLatestToast()));
        // The latch is released on failure too, and the list stays empty.
        assertEquals(0, latch.getCount());
        assertTrue(ranks.isEmpty());
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void hostFollowsTheLanguageAndGeocodingAnswersAreRead() throws Exception {
        String base = serve("/", 200, "{\"status\":\"OK\",\"results\":[{\"formatted_address\":\"Paris, France\"}]}");
        // Under the Chinese locale calls go to HOST with its zh/ suffix; under English they go to
        // ENGLISHHOST, the plain base.
        Constants.HOST = base + "zh/";
        Locale.setDefault(Locale.CHINA);
        RetrofitHelper.getApi().getFriends(1000, 0).blockingFirst();
        Locale.setDefault(Locale.ENGLISH);
        RetrofitHelper.getApi().getFriends(1000, 0).blockingFirst();
        assertEquals("GET /zh/app/sns/listfriend?pageSize=1000&pageNum=0&token=tk1 ", requests.get(0));
        assertEquals("GET /app/sns/listfriend?pageSize=1000&pageNum=0&token=tk1 ", requests.get(1));

        QueryAddressBean found = IdeaApi.getApiService(GoogleMapQueryApi.class, base + "maps/api/")
                .getResult("Paris", "k1").blockingFirst();
        assertEquals("Paris, France", found.getResults().get(0).getFormatted_address());
        // The geocoding call also carries the stored token.
        assertEquals("GET /maps/api/geocode/json?address=Paris&key=k1&token=tk1 ", requests.get(2));
    }

    @Test
    public void uploadRecentlySendsTheStatsFromUptimeAndTheLocation() throws Exception {
        serve("/app/", 200, "{\"code\":0}");
        // Two days of stats; only the day named in uploadRecently is sent.
        StatStorageDao.getInstance().saveOrUpdateStat(240430, 1, 1, 1, 1, 1);
        StatStorageDao.getInstance().saveOrUpdateStat(240501, 30, 25, 12, 40, 7);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.5);
        here.setLongitude(121.25);
        shadowOf(app().getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        // uploadRecently starts UploadLocationService, which is then built and run by hand from
        // the recorded intent.
        new BlueToothModule(jsSide()).uploadRecently("240501");
        Intent started = shadowOf(app()).getNextStartedService();
        UploadLocationService service = Robolectric.buildService(UploadLocationService.class, started).create().startCommand(0, 1).get();
        // The service posts its work to its own looper, which is read out by reflection and idled.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();

        // Removing the request prefix leaves the JSON array of stats sent as the data field.
        JSONArray stats = new JSONArray(requests.get(0).replace("POST /app/stat/syncup?token=tk1 data=", ""));
        assertEquals(1, stats.length());
        assertEquals(240501, stats.getJSONObject(0).getInt("statdate"));
        // runkm is the last value stored for that day, 7.
        assertEquals(7, stats.getJSONObject(0).getInt("runkm"));
        // Coordinates are sent multiplied by 1,000,000: 121.25 becomes 121250000 and 31.5 becomes
        // 31500000.
        assertEquals("GET /app/user/updatepos?longitude=121250000&latitude=31500000&token=tk1 ", requests.get(1));
    }
}
