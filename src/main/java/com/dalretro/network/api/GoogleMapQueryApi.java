package com.dalretro.network.api;

import com.dalretro.bean.QueryAddressBean;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Base URL is the Maps API root set in RetrofitHelper.
 */
public interface GoogleMapQueryApi {
    /**
     * Geocodes an address via the Google Maps geocoding service.
     */
    @GET("geocode/json")
    Observable<QueryAddressBean> getResult(@Query("address") String address, @Query("key") String key);

}
