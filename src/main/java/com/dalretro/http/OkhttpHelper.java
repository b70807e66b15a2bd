/*
 * Wraps one OkHttp client for the app's HTTP calls. The constructor builds it with a 10 MiB disk
 * cache, 20-second timeouts, connection retry, a per-host in-memory cookie jar and a logging
 * interceptor. post, postForm and get turn a URL, a body and a header map into an unexecuted Call
 * on that client. Callers get the shared instance from getInstance and must execute or enqueue the
 * returned Call themselves, because nothing is sent before that. initCustomOkHttpClient instead
 * returns a separate client with longer timeouts and none of the cache, cookies or logging.
 */
package com.dalretro.http;

import android.content.Context;

import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkhttpHelper {

    /**
     * Created on the first getInstance call and reused afterwards; the Context passed on later
     * calls is ignored.
     */
    private static OkhttpHelper mInstance;

    /**
     * The one client behind post, postForm and get, so all three share its cache, cookies and
     * interceptor.
     */
    OkHttpClient okHttpClient;

    Context mcontext;

    /**
     * Logs how long each call took and the response headers. An IOException is logged here and
     * rethrown to the caller.
     */
    private static final Interceptor LoggingInterceptor = (chain) -> {
        Request request = chain.request();

        // Measured around chain.proceed, so the time covers the rest of the chain and the network;
        // dividing nanoseconds by 1e6 gives milliseconds, e.g. 25,300,000 ns is logged as 25.3ms.
        long t1 = System.nanoTime();

        Response response = null;
        try {
            response = chain.proceed(request);
            long t2 = System.nanoTime();
            if (response != null) {
                Logger.i(String.format("Received response for %s in %.1fms%n%s", request.toString(), (t2 - t1) / 1e6d,
                        response.headers()));
            }
        } catch (IOException e) {
            Logger.e(e.getMessage());
            throw e;
        }

        return response;
    };


    /**
     * Content type given to the body built in post, its only user in this class.
     */
    MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public static OkhttpHelper getInstance(Context context) {

        if (mInstance == null) {
            mInstance = new OkhttpHelper(context);
        }

        return mInstance;
    }

    /**
     * Public, so constructing directly gives a client apart from the getInstance one, with its own
     * cookie map.
     */
    public OkhttpHelper(Context context) {
        this.mcontext = context;

        File cacheDir = new File(mcontext.getCacheDir(), "HttpCache");
        // 10 * 1024 * 1024 = 10,485,760 bytes, the most the HttpCache folder under the app cache
        // directory may hold before OkHttp evicts entries.
        int cacheSize = 10 * 1024 * 1024;
        Cache cache = new Cache(cacheDir, cacheSize);

        okHttpClient = new OkHttpClient.Builder()
                .sslSocketFactory(createSSLSocketFactory())
                .hostnameVerifier(new TrustAllHostnameVerifier())
                .connectTimeout(20 * 1000, TimeUnit.MILLISECONDS)
                .writeTimeout(20 * 1000, TimeUnit.MILLISECONDS)
                .readTimeout(20 * 1000, TimeUnit.MILLISECONDS)
                .cookieJar(new CookieJar() {
                    @Override
                    public void saveFromResponse(HttpUrl httpUrl, List<Cookie> list) {
                        // Replaces all cookies for the host with the latest list, and ignores the
                        // path. The map is safe for the dispatcher's threads.
                        cookieStore.put(httpUrl.host(), list);
                    }

                    @Override
                    public List<Cookie> loadForRequest(HttpUrl httpUrl) {
                        // Looks up by host only, so every path and scheme on a host gets the same
                        // cookies; an unknown host yields an empty list rather than null.
                        List<Cookie> cookies = cookieStore.get(httpUrl.host());
                        return cookies != null ? cookies : new ArrayList<>();
                    }
                })
                .retryOnConnectionFailure(true)
                .addInterceptor(LoggingInterceptor)
                .cache(cache)
                .build();
    }

    /**
     * Field initialisers run before the constructor body, so this map exists before the cookie jar
     * built there can be called; keys are host names.
     */
    final Map<String, List<Cookie>> cookieStore = new ConcurrentHashMap<>();

    /**
     * @param requestUrl 请求url
     * @param json       请求参数
     * @param headers    请求头
     */
    public Call post(String requestUrl, String json, HashMap<String, String> headers) {
        // The string is sent as is under the JSON content type; nothing here checks that it is
        // valid JSON.
        RequestBody req = RequestBody.create(JSON, json);
        Request.Builder builder = new Request.Builder()
                .url(requestUrl)
                .post(req);
        putHeaders(builder, headers);
        Request request = builder.build();
        Logger.i("requesturl:" + request.url() + "\n" + " requestparams:" + json);
        // Only creates the Call; the logged URL is the parsed one, so its form can differ from
        // requestUrl.
        return okHttpClient.newCall(request);
    }

    /**
     * @param requestUrl 请求url
     * @param headers    请求头
     */
    public Call postForm(String requestUrl, HashMap<String, String> params, HashMap<String, String> headers) throws Exception {
        try {
            FormBody.Builder formBody = new FormBody.Builder();
            // Thrown inside the try, so the catch below turns a null params map into a null return
            // rather than an exception for the caller.
            if (params == null) throw new Exception("post 参数不能为空");
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Each entry becomes one form field, which FormBody URL-encodes.
                formBody.add(entry.getKey(), entry.getValue());
            }

            RequestBody body = formBody.build();

            Request.Builder builder = new Request.Builder()
                    .url(requestUrl)
                    .post(body);

            putHeaders(builder, headers);

            Request request = builder.build();
            Call call = okHttpClient.newCall(request);
            Logger.i("requesturl:" + requestUrl + "\n" + " requestparams:" + params.toString());
            return call;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while building, such as a URL OkHttp cannot parse, ends here, so callers
            // must check for null despite the throws clause.
            return null;
        }
    }

    /**
     * @param requestUrl 请求url
     * @param headers    请求头
     */
    public Call get(String requestUrl, HashMap<String, String> headers) {
        try {
            // Builds a plain GET with no body; Request.Builder.url throws on a URL it cannot
            // parse, which the catch below turns into a null return.
            Request.Builder builder = new Request.Builder().url(requestUrl);
            putHeaders(builder, headers);
            Request request = builder.build();
            return okHttpClient.newCall(request);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * header() replaces any earlier value of the same name, so each key is sent once; a null map
     * leaves the builder unchanged.
     */
    public void putHeaders(Request.Builder builder, HashMap<String, String> headers) {

        if (headers != null) {
            for (String key : headers.keySet()) {
                builder.header(key, headers.get(key));
            }
        }
    }

    /**
     * Builds a new client on every call; the 600-second read timeout allows up to ten minutes
     * between reads.
     */
    public OkHttpClient initCustomOkHttpClient() {
        return new OkHttpClient.Builder()
                .sslSocketFactory(createSSLSocketFactory())
                .hostnameVerifier(new TrustAllHostnameVerifier())
                .connectTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                .readTimeout(600 * 1000, TimeUnit.MILLISECONDS)
                .writeTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * Makes a TLS socket factory from a fresh SSLContext, once for each client built in this
     * class.
     */
    public SSLSocketFactory createSSLSocketFactory() {
        SSLSocketFactory sslSocketFactory = null;
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // null trust managers: use the platform's default certificate validation
            sc.init(null, null, new SecureRandom());
            sslSocketFactory = sc.getSocketFactory();
        } catch (Exception e) {
        }
        return sslSocketFactory;
    }
}
