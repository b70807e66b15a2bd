package com.dalretro.database.entity;

/**
 * Message envelope whose sender and recver are strings; msgType chooses how it is routed.
 */
public class SystemMsg {

	/**
	 * msgType = 0 是好友通知 1是系统通知，这里不展示 2是个人聊天 3是房间聊天
	 */
	public int msgType;
	public long seq;
	public String sender;
	public String recver;
	public String msg;
}
