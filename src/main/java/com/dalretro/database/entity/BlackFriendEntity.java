/*
 * Field holder for one listed user's numeric id, name and nickname.
 */
package com.dalretro.database.entity;

public class BlackFriendEntity {
    public long uid;
    public String name;
    public String nickname;
}
