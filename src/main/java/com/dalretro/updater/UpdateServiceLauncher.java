/*
 * Lazily created singleton that binds UpdateService and forwards start and confirm requests to it
 * as handler messages. Binding is asynchronous, so a start request made before onServiceConnected
 * is held in pendingUpdate and sent on connection; only the latest such request is kept.
 * deInstance unbinds and clears the singleton, after which getInstance binds afresh.
 */
package com.dalretro.updater;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class UpdateServiceLauncher {

	private Context context;
	public static UpdateServiceLauncher instance;
	public UpdateService updateService = null;
	private UpdateParam pendingUpdate = null; /*
												 * 当需要启动UpdateService
												 * ，但该服务尚未启动完毕时，
												 * 该变量将暂存本次的启动数据，
												 * 在服务连接后，会自动执行该更新请求
												 */
	private ServiceConnection serviceConnection = null;

	public static UpdateServiceLauncher getInstance(Context context){
		if (instance == null){
			instance = new UpdateServiceLauncher();
			// Only the first caller's context is stored, and it is used for both binding and
			// unbinding.
			instance.context = context;
			instance.startService();
		}
		return instance;
	}

	/**
	 * 释放UpdateServiceLauncher实例，在应用退出时调用
	 */
	public static void deInstance(){
		if (instance != null) {
			instance.stopService();
			instance = null;
		}
	}

	/**
	 * 发起软件更新流程，当发现有软件更新，或者已经下载好更新安装文件时，通过updateNotifier回调函数告知
	 * 此后需要调用请求下载更新的API接口{@link #confirmUpdate}，这时后台将自动下载软件更新文件
	 * 并通过updatedNotifier回调函数告知，此时该回调函数中的参数包含了更新文件的路径，用户可以通过这
	 * 个路径，后续执行安装动作
	 * @param thisVersion 当前程序的版本号
	 * @param updateQueryUrl 查询更新交互的接口地址
	 * @param updateNotifier 发现更新或下载更新文件后回调函数
	 */
	public void startUpdate(int thisVersion,
			String updateQueryUrl,
			UpdateNotifier updateNotifier){
		UpdateParam up = new UpdateParam();
		up.queryUpdateUrl = updateQueryUrl;
		up.thisVersion = thisVersion; 
		up.updateNotifier = updateNotifier;
		if (updateService == null) {
			pendingUpdate = up;
			return;
		}
		updateService.sendMessage(UpdateService.MSG_STARTUPDATE, 0, 0, up);
	}
	
	/**
	 * 启动下载软件更新，只有在收到更新流程启动后，告知发现新版本后，才应该调用该接口来启动下载。
	 */
	public void confirmUpdate() {
		if (updateService == null) {
			// A confirm made before the service is connected is dropped, not queued.
			return;
		}
		updateService.sendMessage(UpdateService.MSG_UPDATECONFIRM, 0, 0, null);
	}
	
	/***************************Private Actions*******************************/
	private void startService() {
		Intent intent = new Intent(context, UpdateService.class);
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// The cast relies on UpdateService returning its UpdateBinder from onBind in this
				// same process.
				updateService = ((UpdateService.UpdateBinder)binder).getService();
				if (pendingUpdate == null)
					return;
				updateService.sendMessage(UpdateService.MSG_STARTUPDATE,
						0, 0, pendingUpdate);
				pendingUpdate = null;
			}		
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// After a disconnect, startUpdate requests are held as pending again and
				// confirmUpdate calls are dropped until reconnection.
				updateService = null;
			}
		};
		context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	private void stopService() {
		if (serviceConnection != null) {
			context.unbindService(serviceConnection);
		}
		// Cleared so a second stopService call does not unbind again.
		serviceConnection = null;
	}
}
