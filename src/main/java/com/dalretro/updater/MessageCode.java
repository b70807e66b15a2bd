/*
 * Integer message ids; subclasses number their own from USER_MSG upward.
 */
package com.dalretro.updater;

public class MessageCode {
	public static final int MSG_EXIT = 0;

	public static final int MSG_INIT = 1;
	public static final int MSG_TIMER = 2;
	
	public static final int USER_MSG = 1000;
}
