package com.dalretro.thread;

import java.util.List;

/**
 * Gson leaves achievements null when the key is absent.
 */
public class GameRankBean {

    private int code;
    private List<AchievementsBean> achievements;

    public int getCode() {
        return code;
    }

    public List<AchievementsBean> getAchievements() {
        return achievements;
    }

    public static class AchievementsBean {

        private int uid;
        private String nickname;
        private int achievement;

        public int getUid() {
            return uid;
        }

        public String getNickname() {
            return nickname;
        }

        public int getAchievement() {
            return achievement;
        }
    }
}
