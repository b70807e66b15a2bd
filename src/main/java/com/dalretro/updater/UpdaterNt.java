/*
 * Update details handed to UpdateNotifier callbacks by UpdateService.
 */
package com.dalretro.updater;

public class UpdaterNt {
	/**
	 * 软件更新的版本号
	 */
	public int version;
	/**
	 * 软件更新的内容描述
	 */
	public String dsp;
	/**
	 * 更新安装文件的完整路径，该字段只有在updatedNotifier回调给予用户时有效
	 */
	public String apkPath;
}
