package com.dalretro.updater;

/**
 * UpdateService calls onNewUpdateVersion on reaching ASKING and onNewUpdateFile after a
 * size-checked download.
 */
public interface UpdateNotifier {
	/**
	 * 软件更新的通知回调函数
	 * @param ni 软件更新信息，具体参见接口定义
	 */
	public void onNewUpdateVersion(UpdaterNt ni);

	/**
	 * 软件更新的通知回调函数
	 * @param ni 软件更新信息，具体参见接口定义
	 */
	public void onNewUpdateFile(UpdaterNt ni);
}
