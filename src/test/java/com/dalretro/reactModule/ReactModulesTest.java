/*
 * Checks native modules that the React Native side calls: WeChat login through ThirdLoginModule
 * and the two callback screens in WX_ENTRIES, the location helpers of BlueToothModule, and the
 * image view built by FrescoImageManager. WeChat is played by two things: a proxy IWXAPI placed in
 * the static MainApplication.wxApi, which records requests, and answer(), which feeds a response
 * to a freshly set-up callback screen. Results reach the JS side either as events read back with
 * awaitEvent or through callbacks that keep their first argument. The Fresco test needs SoLoader
 * in test mode and Fresco initialized before the view manager is made.
 */
package com.dalretro.reactModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;

import com.dalrelia.view.FrescoView;
import com.dalretro.AppTestBase;
import com.dalretro.MainActivity;
import com.dalretro.MainApplication;
import com.dalretro.R;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.common.references.CloseableReference;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.bitmaps.SimpleBitmapReleaser;
import com.facebook.imagepipeline.image.CloseableStaticBitmap;
import com.facebook.imagepipeline.image.ImmutableQualityInfo;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.soloader.SoLoader;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class ReactModulesTest extends AppTestBase {

    /**
     * Index 0 is the main app's callback screen and index 1 the one in the jd package; the tests
     * show that each screen finishes only for its own login state.
     */
    private static final List<Class<? extends Activity>> WX_ENTRIES = List.of(
            com.dalretro.wxapi.WXEntryActivity.class, com.dalretro.jd.wxapi.WXEntryActivity.class);

    /**
     * Builds a login answer with errCode left at its default; the error test passes a null code
     * and then sets errCode itself.
     */
    private static SendAuth.Resp login(String state, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.state = state;
        resp.code = code;
        return resp;
    }

    /** Plays the WeChat app: hands the callback screen its answer. */
    private Activity answer(Class<? extends Activity> entry, BaseResp resp) {
        // setup() takes the screen through its lifecycle up to resumed before onResp runs, so the
        // answer reaches a live activity; the cast requires the entry class to implement
        // IWXAPIEventHandler.
        Activity screen = Robolectric.buildActivity(entry).setup().get();
        ((IWXAPIEventHandler) screen).onResp(resp);
        // Returned so callers can check isFinishing, which is true once the screen has called
        // finish() after handling the answer.
        return screen;
    }

    @Test
    public void wechatLoginSendsTheRequestAndTheAnswerEmitsTheCode() {
        // Created before any answer is delivered; the later tests build one without keeping the
        // reference, so its construction alone is what the callback screens rely on.
        ThirdLoginModule module = new ThirdLoginModule(jsSide());
        List<Object> sent = new ArrayList<>();
        // The proxy keeps the argument of every sendReq call and answers true for
        // boolean-returning calls, so the module sees the request as sent; all other calls get
        // null.
        MainApplication.wxApi = (IWXAPI) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{IWXAPI.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("sendReq")) {
                        sent.add(args[0]);
                    }
                    return method.getReturnType() == boolean.class ? true : null;
                });
        module.loginWechat();
        // The first recorded request must be the login request; its state is echoed back below, as
        // WeChat does, so that the callback screen accepts the answer.
        SendAuth.Req req = (SendAuth.Req) sent.get(0);
        assertEquals("snsapi_userinfo", req.scope);

        // CODE1 is expected as the payload of the wechatlogin event, and the screen is expected to
        // finish.
        Activity screen = answer(com.dalretro.wxapi.WXEntryActivity.class, login(req.state, "CODE1"));
        assertEquals("CODE1", awaitEvent("wechatlogin"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void jdLoginAnswerEmitsTheCodeAndAnotherStateLeavesEitherScreenOpen() {
        new ThirdLoginModule(jsSide());
        // The jd state sent to the main screen and the main state sent to the jd screen are both
        // ignored: each screen stays open and no event is emitted.
        assertFalse(answer(WX_ENTRIES.get(0), login("com.dalretro.jd.wechat", "X")).isFinishing());
        assertFalse(answer(WX_ENTRIES.get(1), login("com.dalretro.wechat", "X")).isFinishing());
        assertTrue(events.isEmpty());
        // Only the jd screen given the jd state finishes, and it emits CODE2.
        assertTrue(answer(WX_ENTRIES.get(1), login("com.dalretro.jd.wechat", "CODE2")).isFinishing());
        assertEquals("CODE2", awaitEvent("wechatlogin"));
    }

    @Test
    public void wechatErrorsAndShareAnswersCloseTheScreen() {
        new ThirdLoginModule(jsSide());
        for (Class<? extends Activity> entry : WX_ENTRIES) {
            // On both screens, a denied login (null code, ERR_AUTH_DENIED) closes the screen
            // without emitting an event.
            SendAuth.Resp denied = login("com.dalretro.wechat", null);
            denied.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
            assertTrue(answer(entry, denied).isFinishing());
            SendMessageToWX.Resp shared = new SendMessageToWX.Resp();
            // A share answer carries only a transaction id; it also closes the screen, and the
            // check after the loop shows nothing reached the JS side.
            shared.transaction = "webpage1700000000";
            assertTrue(answer(entry, shared).isFinishing());
        }
        assertTrue(events.isEmpty());
    }

    @Test
    public void locationHelpers() throws Exception {
        BlueToothModule module = new BlueToothModule(jsSide());
        Object[] got = new Object[1];
        // isVision reports through its callback, and under this test setup it answers true.
        module.isVision(args -> got[0] = args[0]);
        assertEquals(true, got[0]);

        LocationManager location = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // With GPS off and the network provider on, isGpsEnable still reports true; turning the
        // network provider off as well makes it report false.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        module.isGpsEnable(args -> got[0] = args[0]);
        assertEquals(true, got[0]);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        module.isGpsEnable(args -> got[0] = args[0]);
        assertEquals(false, got[0]);

        // Test mode lets MainActivity, a React Native host, start here; goToSettingGps then starts
        // its screen from this activity, which is where the shadow reads it.
        SoLoader.setInTestMode();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // React Native calls its @ReactMethod methods by reflection, private ones too.
        Method goToSettingGps = BlueToothModule.class.getDeclaredMethod("goToSettingGps");
        goToSettingGps.setAccessible(true);
        goToSettingGps.invoke(module);
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, opened.intent.getAction());
        // The location settings screen is started for a result with request code 20, the code the
        // activity's result handling receives back.
        assertEquals(20, opened.requestCode);
    }

    @Test
    public void mfrescoShowsTheImageEvictsItWhenAskedAndRoundsIt() {
        // Host step of React Native's Fresco.initialize: its native loader cannot load on the JVM.
        SoLoader.setInTestMode();
        Fresco.initialize(app());
        // Index 0 of the package's view managers is expected to be the FrescoImageManager; the
        // cast fails if that order changes.
        FrescoImageManager manager = (FrescoImageManager) new DalretroReactPackage().createViewManagers(jsSide()).get(0);
        // Only the themed context is needed to build the view; the other three arguments are null.
        FrescoView view = manager.createView(new ThemedReactContext(jsSide(), app()), null, null, null);
        // Port 1 on the loopback address is not expected to answer, so the image can come only
        // from the bitmap placed in Fresco's memory cache below.
        String uri = "http://127.0.0.1:1/car.png";
        // A 1x1 bitmap is cached under a key made from the URI string, so isInBitmapMemoryCache
        // for that URI stays true until something evicts it.
        Fresco.getImagePipelineFactory().getBitmapMemoryCache().cache(new SimpleCacheKey(uri), CloseableReference.of(
                new CloseableStaticBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888),
                        SimpleBitmapReleaser.getInstance(), ImmutableQualityInfo.FULL_QUALITY, 0)));

        // With deleteCache false, the view's controller is set for the URI and the cached bitmap
        // stays in memory.
        manager.updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of(
                "setUri", JavaOnlyMap.of("uri", uri, "deleteCache", false))));
        SimpleDraweeView drawee = view.findViewById(R.id.my_image_view);
        assertTrue(drawee.getController().toString().contains(uri));
        assertTrue(Fresco.getImagePipeline().isInBitmapMemoryCache(Uri.parse(uri)));

        // Sending the same URI with deleteCache true evicts it from the memory cache, and
        // roundAsCircle in the same update makes the image round.
        manager.updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of(
                "setUri", JavaOnlyMap.of("uri", uri, "deleteCache", true), "roundAsCircle", true)));
        assertFalse(Fresco.getImagePipeline().isInBitmapMemoryCache(Uri.parse(uri)));
        assertTrue(drawee.getHierarchy().getRoundingParams().getRoundAsCircle());
        // An update that carries only roundAsCircle false turns rounding off again.
        manager.updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of("roundAsCircle", false)));
        assertFalse(drawee.getHierarchy().getRoundingParams().getRoundAsCircle());
    }
}
