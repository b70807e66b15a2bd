/*
 * Field holder for one row of a chat room list: room id, name, image, last text and time, admin,
 * and flags kept as strings.
 */
package com.dalretro.database.entity;

public class RoomListEntity {
    public String roomId;
    public String roomName;
    public String imgurl;
    public String text;
    public String state;
    public long lastMsgTime;
    public String adminUid;
    public String battleId;
    public String admin;
    public String isNewMessage;
    public String isprivate;



}
