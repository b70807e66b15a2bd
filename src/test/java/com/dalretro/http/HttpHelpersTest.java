/*
 * Checks OkhttpHelper and HttpConnector against a local server that records, for each path, the
 * method, four named headers and the body. OkhttpHelper must pass the given headers, send JSON and
 * form bodies with their content types, return the server's cookie on later calls, return null for
 * a null form, and throw when nothing listens on the port. Of HttpConnector's two clients, only
 * the token client sends the token.
 */
package com.dalretro.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.dalretro.AppTestBase;
import com.dalretro.dalrelia.connector.HttpConnector;
import com.loopj.android.http.BlackholeHttpResponseHandler;

import org.junit.Test;

import okhttp3.Call;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HttpHelpersTest extends AppTestBase {
    /** What the server got on each path: "METHOD headers body" (the headers named in the test only). */
    private final Map<String, String> got = new ConcurrentHashMap<>();

    /** Serves "ok" on every path, setting the cookie sid=42, and records the requests. */
    private String serve() throws Exception {
        // startServer gives the base URL; the root context then catches every other path.
        String base = startServer("/none", 404, "");
        server.createContext("/", x -> {
            StringBuilder sb = new StringBuilder(x.getRequestMethod());
            for (String h : new String[]{"X-App", "Cookie", "Content-Type", "Token"}) {
                sb.append(' ').append(h).append('=').append(x.getRequestHeaders().getFirst(h));
            }
            // The body follows the headers and is empty for a GET, so such entries end in a space.
            got.put(x.getRequestURI().getPath(), sb + " " + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            x.getResponseHeaders().add("Set-Cookie", "sid=42");
            // Length 2 is the byte count of "ok".
            x.sendResponseHeaders(200, 2);
            x.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
            x.close();
        });
        return base;
    }

    @Test
    public void okhttpHelperSendsHeadersJsonAndFormsAndKeepsTheHostsCookies() throws Exception {
        String base = serve();
        OkhttpHelper http = OkhttpHelper.getInstance(app());
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-App", "dal");
        assertEquals("ok", http.get(base + "a", headers).execute().body().string());
        http.post(base + "b", "{\"k\":1}", headers).execute().close();
        HashMap<String, String> form = new HashMap<>();
        form.put("name", "car 1");
        http.postForm(base + "c", form, null).execute().close();
        // No cookie on the first call: sid=42 comes back with its reply and goes out with every
        // later call.
        assertEquals("GET X-App=dal Cookie=null Content-Type=null Token=null ", got.get("/a"));
        assertEquals("POST X-App=dal Cookie=sid=42 Content-Type=application/json; charset=utf-8 Token=null {\"k\":1}", got.get("/b"));
        assertEquals("POST X-App=null Cookie=sid=42 Content-Type=application/x-www-form-urlencoded Token=null name=car%201", got.get("/c"));

        // A null form gives no call at all.
        assertNull(http.postForm(base + "c", null, null));
    }

    @Test
    public void aRequestThatCannotConnectThrowsItsIOException() throws Exception {
        int port;
        // Binding port 0 and closing at once frees a port that nothing listens on, so the connect
        // is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        Call call = OkhttpHelper.getInstance(app()).get("http://127.0.0.1:" + port + "/", null);
        assertThrows(ConnectException.class, call::execute);
    }

    @Test
    public void onlyTheTokenClientSendsTheToken() throws Exception {
        String base = serve();
        HttpConnector connector = HttpConnector.getInstance();
        connector.updateToken("tk9");
        connector.getHttpClient().get(base + "plain", new BlackholeHttpResponseHandler());
        connector.getHttpTokenClient().get(base + "token", new BlackholeHttpResponseHandler());
        // Both clients answer asynchronously, so the test waits until both requests have arrived.
        waitFor(() -> got.size() == 2);
        assertEquals("GET X-App=null Cookie=null Content-Type=null Token=null ", got.get("/plain"));
        assertEquals("GET X-App=null Cookie=null Content-Type=null Token=tk9 ", got.get("/token"));
    }
}
