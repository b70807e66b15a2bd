/*
 * Creates a Retrofit implementation of a service interface for a given base URL, building Retrofit
 * anew each call.
 */
package com.dalretro.network;

public class IdeaApi {

    public static <T> T getApiService(Class<T> service, String hostUrl) {
        return RetrofitUtils.getRetrofitBuilder(hostUrl).build().create(service);
    }
}
