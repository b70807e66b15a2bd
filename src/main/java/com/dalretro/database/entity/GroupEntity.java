package com.dalretro.database.entity;

/**
 * One group-room message; seq identifies it and roomId ties it to a room.
 */
public class GroupEntity {
    //消息ID
    public long seq;
    //群主或消息发件人
    public String fromId;
    public String fromName;
    //群名称
    public String roomName;
    //群头像
    public String headUrl;
    //房间Id
    public String roomId;
    //信息类容
    public String text;

    /**
     * Kept as strings, like isFromMe and isread, not as enums or booleans.
     */
    public String contentType;
    public String state;
    //消息创建时间
    public long timestamp;
    //是否发件人
    public String isFromMe;
    //消息是否读
    public String isread;
}
