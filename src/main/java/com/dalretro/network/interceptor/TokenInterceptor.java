/*
 * OkHttp interceptor that copies each outgoing request, adds the stored token as a "token" query
 * parameter to its URL, and passes the copy down the chain.
 */
package com.dalretro.network.interceptor;

import com.dalretro.utils.Constants;
import com.dalretro.utils.PreferenceUtil;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * url添加token参数
 */
public class TokenInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        request = addParameter(request);
        return chain.proceed(request);// 传递递归
    }

    private Request addParameter(Request request) {
        //添加在url后面的参数
        HttpUrl.Builder paramsBuilder = request.url().newBuilder();
        // The token is read again for every request, so a newly saved token applies from the next
        // call onward.
        String token = PreferenceUtil.getInstance().getShareData(Constants.TOKEN);
        // addQueryParameter appends, so a URL that already has a token parameter ends up with two.
        paramsBuilder.addQueryParameter("token", token);
        // Requests are immutable, so a copy carrying the new URL is built; its method, headers and
        // body come from the original.
        Request.Builder requestBuilder = request.newBuilder();
        requestBuilder.url(paramsBuilder.build());

        return requestBuilder.build();
    }
}
