/*
 * Numeric status codes for app responses: 200, 400, 404 and 500 follow HTTP meanings, while 300,
 * 301 and 600 are app-specific.
 */
package com.dalretro.dalrelia.connector;

public class AppStatus
{
	public static final int APPSTATUS_OK      		= 200;    //操作成功
	public static final int APPSTATUS_BADREQUEST    = 400;  //错误的请求
	public static final int APPSTATUS_NOTFOUND 	    = 404;  //路径区配不到正确的处理函数
	public static final int APPSTATUS_SERVERERR    	= 500;   //服务器错误
	public static final int APPSTATUS_NOTLOGIN    	= 600;   //没有登陆
	
	public static final int APPSTATUS_UNAMEREGED    = 300;  //用户名已经被注册
	public static final int APPSTATUS_PASSWDERR     = 301;  //用户名或者密码错误
}
