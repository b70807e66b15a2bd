/*
 * Holds the schema version, the file name, the message state codes and the CREATE TABLE statements
 * used by MQDBHelper. Each statement uses IF NOT EXISTS with an autoincrement _id and nullable
 * columns, so running it again leaves an existing table unchanged. MQDBHelper runs six of them
 * when creating the database and pushMessageSql during upgrade.
 */
package com.dalretro.database;

public interface MQDBHelperDB {

	/**
	 * Passed to SQLiteOpenHelper. MQDBHelper.onUpgrade adds the state columns when the version is
	 * above 1 and the push_message table when it is above 2.
	 */
	int VERSION = 3;

	/**
	 * Appended to the uid, giving one database file per user.
	 */
	String DB_DATABASE_NAME = "database.db";

	/**
	 * Stored as text codes, matching the TEXT type of the state column that MQDBHelper.onUpgrade
	 * adds.
	 */
	String FAILED = "1"; // 发送失败
	String SENDING = "2"; // 发送中
	String SUCCESS = "3"; // 发送成功
	// 私聊表
	String privateChatSql = "CREATE TABLE IF NOT EXISTS [private] ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "fromName TEXT NULL,"
			+ "fromId TEXT NULL,"
			+ "seq INTEGER NULL,"
			+ "roomId TEXT NULL,"
			+ "roomName TEXT NULL,"
			+ "text TEXT NULL," + "headUrl TEXT NULL,"
			+ "contentType TEXT NULL," + "isread TEXT NULL,"
			+ "isFromMe TEXT NULL," + "timestamp INTEGER NULL" + ")";
	// 群聊表
	String groupChatSql = "CREATE TABLE IF NOT EXISTS [groupchat] ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "fromName TEXT NULL,"
			+ "fromId TEXT NULL,"
			+ "seq INTEGER NULL,"
			+ "roomId TEXT NULL,"
			+ "roomName TEXT NULL,"
			+ "text TEXT NULL,"
			+ "headUrl TEXT NULL,"
			+ "contentType TEXT NULL,"
			+ "isread TEXT NULL,"
			+ "isFromMe TEXT NULL,"
			+ "timestamp INTEGER NULL"
			+ ")";
	// 聊天列表
	String chatListSql = "CREATE TABLE IF NOT EXISTS [room_list] ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "lastMsgTime INTEGER NULL,"
			+ "roomId TEXT NULL,"
			+ "roomName TEXT NULL,"
			+ "isprivate TEXT NULL,"
			+ "admin TEXT NULL,"
			+ "adminUid TEXT NULL,"
			+ "number TEXT NULL,"
			+ "text TEXT NULL,"
			+ "headUrl TEXT NULL,"
			+ "isNewMessage TEXT NULL," + "battleId TEXT NULL" + ")";
	// 系统消息
	String systemMessageSql = "CREATE TABLE IF NOT EXISTS [system_message] ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "msgType INTEGER NULL,"
			+ "seq INTEGER NULL,"
			+ "sender TEXT NULL,"
			+ "recver TEXT NULL,"
			+ "msg TEXT NULL,"
			+ "action  TEXT NULL,"
			+ "timestamp INTEGER NULL" + ")";

	// 好友列表
	String friendsSql = "CREATE TABLE IF NOT EXISTS [friends] ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "uid INTEGER NULL,"
			+ "name TEXT NULL,"
			+ "nickname TEXT NULL)";

	// 黑名单 列表
	 String blackFriendSql = "CREATE TABLE IF NOT EXISTS [black_friends] ("
	 + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
	 + "uid INTEGER NULL,"
	 + "name TEXT NULL,"
	 + "nickname TEXT NULL" + ")";

	// 推送消息
	String pushMessageSql = "CREATE TABLE IF NOT EXISTS [push_message] ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "photo TEXT NULL,"
			+ "content TEXT NULL,"
			+ "msgType INTEGER NULL,"
			+ "seq TEXT NULL,"
			+ "title TEXT NULL,"
			+ "url TEXT NULL"
			+ ")";
	
	// 赛车对战表
	String battlesSql = "CREATE TABLE IF NOT EXISTS [battles] ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "racingid INTEGER NULL,"
			+ "racingname TEXT NULL,"
			+ "roomid INTEGER NULL,"
			+ "racetype INTEGER NULL,"
			+ "distance INTEGER NULL,"
			+ "hadDown TEXT NULL,"
			+ "hasSync TEXT NULL" + ")";

}
