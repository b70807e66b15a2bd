/*
 * Builds Retrofit services: the app API against a host chosen from the current language ("en"
 * gives ENGLISHHOST, anything else HOST), and geocoding against the fixed Maps base URL.
 */
package com.dalretro.network;

import com.dalretro.network.api.Api;
import com.dalretro.network.api.GoogleMapQueryApi;
import com.dalretro.utils.Constants;

public class RetrofitHelper {

    public static Api getApi() {
        String hostUrl = Constants.getLanguages().equals("en") ? Constants.ENGLISHHOST: Constants.HOST;
        return IdeaApi.getApiService(Api.class, hostUrl);
    }

    public static GoogleMapQueryApi getGoogleMapQueryApi() {
        return IdeaApi.getApiService(GoogleMapQueryApi.class, "https://maps.googleapis.com/maps/api/");
    }

}
