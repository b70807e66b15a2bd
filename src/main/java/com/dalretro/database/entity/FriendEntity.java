/*
 * Field holder for one friend's numeric user id, name and nickname.
 */
package com.dalretro.database.entity;

public class FriendEntity {
    public long uid;
    public String name;
    public String nickname;
}
