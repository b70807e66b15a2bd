/*
 * A thread that requests the results for one racing id and appends the returned achievements to a
 * list owned by the caller, then counts down a latch whether the request succeeded or failed.
 * Several such threads can share one latch and one list, so a caller awaiting the latch is
 * released once every request has ended. The request runs on an io scheduler, shows a progress bar
 * on MainActivity.activity and delivers its result on the Android main thread.
 */
package com.dalretro.thread;

import com.dalretro.MainActivity;
import com.dalretro.network.RetrofitHelper;
import com.dalretro.network.common.DefaultObserver;
import com.dalretro.network.common.ProgressUtils;
import com.facebook.react.bridge.ReactApplicationContext;
import com.google.gson.Gson;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.CountDownLatch;

public class GetGamesRank extends Thread {
    private final Gson gson;
    private final ReactApplicationContext mContext;
    private int racingid;
    private String token;
    private CountDownLatch latch;
    private final List<GameRankBean.AchievementsBean> achievementsList;
    private final static String TAG = "GetGamesRank";

    public GetGamesRank(int racingid, String token, CountDownLatch latch, ReactApplicationContext mContext, List<GameRankBean.AchievementsBean> achievementsList) {
        this.racingid = racingid;
        this.token = token;
        this.latch = latch;
        this.mContext = mContext;
        this.achievementsList = achievementsList;
        gson = new Gson();
    }

    @Override
    public void run() {
        try {
            // getGame only starts the subscription; the request finishes later, so run can return
            // before the latch is counted down.
            getGame();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getGame() {
        RetrofitHelper.getApi().getResult(racingid)
                .subscribeOn(Schedulers.io())
                .compose(ProgressUtils.applyProgressBar(MainActivity.activity))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DefaultObserver<GameRankBean>() {
                    @Override
                    public void onSuccess(GameRankBean bean) {
                        // Delivered on the main thread, so appends from several threads' callbacks
                        // reach the shared list one at a time.
                        achievementsList.addAll(bean.getAchievements());
                        latch.countDown();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Counting down on error as well keeps a waiter from blocking when this
                        // request fails.
                        super.onError(e);
                        latch.countDown();
                    }
                });
    }
}
