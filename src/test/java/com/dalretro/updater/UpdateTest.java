/*
 * Tests the update flow, in which UpdateServiceLauncher binds UpdateService. The service queries a
 * version file, offers a newer version to the notifier and, after confirmUpdate, downloads the APK
 * and hands over its file; failures and wrongly sized files are retried later on the main looper's
 * clock. DownloadService is tested separately: it fetches an APK, gzipped when the client asks for
 * it, and starts an install only when the MD5 matches. A local HTTP server plays the update host,
 * and queries counts its version-file requests.
 */
package com.dalretro.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.dalretro.AppTestBase;
import com.dalretro.utils.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

public class UpdateTest extends AppTestBase {
    /**
     * Versions passed to onNewUpdateVersion, in order.
     */
    private final List<UpdaterNt> offered = new ArrayList<>();
    /**
     * Downloaded files passed to onNewUpdateFile, in order.
     */
    private final List<UpdaterNt> files = new ArrayList<>();
    /**
     * Counts /update.json requests and selects which answer is served.
     */
    private final AtomicInteger queries = new AtomicInteger();

    /** Serves a 100-byte APK and, query by query, the answers ("" is a 500); starts the update from version 5. */
    private UpdateServiceLauncher startUpdate(String... answers) throws Exception {
        String base = startServer("/app.apk", 200, "x".repeat(100));
        server.createContext("/update.json", x -> {
            // The answer index is the query count capped at the last answer, so the last one
            // repeats: with answers (a, "", b), queries 0 to 3 get a, a 500, b, b. URL becomes the
            // APK link.
            String answer = answers[Math.min(queries.getAndIncrement(), answers.length - 1)].replace("URL", base + "app.apk");
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(answer.isEmpty() ? 500 : 200, bytes.length);
            x.getResponseBody().write(bytes);
            x.close();
        });
        UpdateService service = Robolectric.buildService(UpdateService.class).create().get();
        // Robolectric returns this service's binder when the launcher binds UpdateService.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), UpdateService.class), service.onBind(null));
        // Clears the launcher singleton, so each test gets a new launcher bound to this service.
        UpdateServiceLauncher.instance = null;
        UpdateServiceLauncher launcher = UpdateServiceLauncher.getInstance(app());
        // Sent before the binding is made: it waits for it.
        launcher.startUpdate(5, base + "update.json", new UpdateNotifier() {
            public void onNewUpdateVersion(UpdaterNt ni) {
                offered.add(ni);
            }

            public void onNewUpdateFile(UpdaterNt ni) {
                files.add(ni);
            }
        });
        return launcher;
    }

    /**
     * appUrl holds the URL placeholder that is replaced when served, and localFile is the name the
     * APK is saved under.
     */
    private static String version(int version, int size) {
        return "{\"version\":" + version + ",\"appUrl\":\"URL\",\"fileSize\":" + size + ",\"dsp\":\"faster\",\"localFile\":\"new.apk\"}";
    }

    /** Advances the clock ten minutes at a time until the server has had n queries. */
    private void retriedUntil(int n) {
        waitFor(() -> {
            // Each poll moves the main looper ten minutes on, so retries scheduled on it run
            // without real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
            return queries.get() == n;
        });
    }

    @Test
    public void newerVersionIsOfferedAndItsFileHandedOver() throws Exception {
        // Version 6 is newer than 5, so it is offered once.
        UpdateServiceLauncher launcher = startUpdate(version(6, 100));
        waitFor(() -> offered.size() == 1);
        assertEquals(6, offered.get(0).version);
        assertEquals("faster", offered.get(0).dsp);
        launcher.confirmUpdate();
        waitFor(() -> files.size() == 1);
        File apk = new File(files.get(0).apkPath);
        // The 100-byte file lands in the update folder under its localFile name.
        assertTrue(apk.getPath().endsWith("/update/new.apk"));
        assertEquals(100, apk.length());
    }

    @Test
    public void theFileIsKeptInTheUpdateFolderUnderItsName() throws Exception {
        // Only the last part of localFile is kept, so ../new.apk is still saved as update/new.apk.
        UpdateServiceLauncher launcher = startUpdate(version(6, 100).replace("new.apk", "../new.apk"));
        waitFor(() -> offered.size() == 1);
        launcher.confirmUpdate();
        waitFor(() -> files.size() == 1);
        assertTrue(files.get(0).apkPath.endsWith("/update/new.apk"));
    }

    @Test
    public void noNewerVersionIsNotOfferedAndFailuresOrAWrongSizedFileAreRetriedLater() throws Exception {
        // Version 5 is not newer and is not offered, and the empty answer is a 500; each leads to
        // a later query, and the third query offers 7.
        UpdateServiceLauncher launcher = startUpdate(version(5, 100), "", version(7, 101));
        retriedUntil(2);
        retriedUntil(3);
        waitFor(() -> offered.size() == 1);
        assertEquals(7, offered.get(0).version);
        launcher.confirmUpdate();
        // 100 bytes came, 101 were announced: dropped, the service starts over ten minutes later.
        retriedUntil(4);
        // The repeated answer offers 7 a second time, and no file has been handed over.
        waitFor(() -> offered.size() == 2);
        assertTrue(files.isEmpty());
    }

    /** Runs DownloadService on an APK with the given MD5, served gzipped to a client that asks so; returns where it saves it. */
    private File download(String md5) throws Exception {
        // The 404 path only starts the server and supplies its base URL; the APK is served from
        // /d.apk.
        String base = startServer("/none", 404, "");
        server.createContext("/d.apk", x -> {
            byte[] body = "apk body".getBytes(StandardCharsets.UTF_8);
            // String.valueOf turns a missing header into "null", so a client that does not ask for
            // gzip gets the plain body.
            if (String.valueOf(x.getRequestHeaders().getFirst("Accept-Encoding")).contains("gzip")) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                    out.write(body);
                }
                body = zipped.toByteArray();
                x.getResponseHeaders().add("Content-Encoding", "gzip");
            }
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        Intent intent = new Intent(app(), DownloadService.class)
                .putExtra(Constants.APK_DOWNLOAD_URL, base + "d.apk").putExtra(Constants.APK_MD5, md5);
        DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1).get();
        // Idles the service's own looper, so the download and the check finish before the file is
        // looked at.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        // The saved file in external storage is named by the MD5.
        return new File(Environment.getExternalStorageDirectory(), md5 + ".apk");
    }

    @Test
    public void downloadServiceInstallsOnlyAnApkWithItsMd5() throws Exception {
        // With a digest that does not match the body, no file is kept and no install starts.
        assertFalse(download("0123456789abcdef0123456789abcdef").exists());
        assertNull(shadowOf(app()).getNextStartedActivity());

        String md5 = "d997f34bdfd4ea4f14cbe0cd1c586644"; // of "apk body"
        // The file holds the 8 decoded bytes of "apk body", not the gzipped bytes, and a view
        // intent for installing follows.
        assertEquals(8, download(md5).length());
        Intent install = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The APK is offered through the app's content provider as a content URI under
        // external_root.
        assertEquals("content://com.dalretro.provider/external_root/" + md5 + ".apk", install.getData().toString());
    }
}
