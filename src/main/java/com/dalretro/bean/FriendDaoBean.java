package com.dalretro.bean;

import java.util.List;

/**
 * Gson fills this from a JSON answer, so the field names must match its keys.
 */
public class FriendDaoBean {

    private int code;
    private List<FriendsBean> friends;

    public int getCode() {
        return code;
    }

    public List<FriendsBean> getFriends() {
        return friends;
    }

    public static class FriendsBean {

        private long uid;
        private String name;
        private String nickname;
    }
}
