/*
 * Declares the app server's Retrofit endpoints, each returning an RxJava Observable that emits the
 * parsed response bean: a paged friend list, a form-encoded stat sync, a position update and race
 * results.
 */
package com.dalretro.network.api;

import com.dalretro.bean.FriendDaoBean;
import com.dalretro.bean.SyncupBean;
import com.dalretro.bean.UpdateposBean;
import com.dalretro.thread.GameRankBean;

import io.reactivex.Observable;

import java.util.HashMap;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Paths are relative to the base URL given when the service is built, so one interface serves
 * whichever host RetrofitHelper picks.
 */
public interface Api {
    /**
     * 获取好友列表
     *
     * @param pageSize 每页显示数据大小
     * @param pageNum  显示第几页
     */
    @GET("app/sns/listfriend")
    Observable<FriendDaoBean> getFriends(@Query("pageSize") int pageSize, @Query("pageNum") int pageNum);

    /**
     * 数据同步
     */
    @FormUrlEncoded
    @POST("app/stat/syncup")
    Observable<SyncupBean> syncup(@FieldMap HashMap<String, String> map);

    /**
     * 更新地理位置
     */
    @GET("app/user/updatepos")
    Observable<UpdateposBean> updatepos(@Query("longitude") long longitude, @Query("latitude") long latitude);

    /**
     * 获取比赛结果
     */
    @GET("app/racing/getresult")
    Observable<GameRankBean> getResult(@Query("racingid") int racingid);
}
