package com.dalretro.updater;

/**
 * UpdateService类启动软件更新设置的数据结构
 *
 */
public class UpdateParam {
	/**
	 * 获取更新信息的接口地址
	 */
	public String queryUpdateUrl;
	/**
	 * 当前的版本号
	 */
	public int thisVersion;
	/**
	 * 发现新版本或下载新版本文件后的回调函数接口，如果不关心这方面的通知，可以传递null
	 */
	public UpdateNotifier updateNotifier;
}
