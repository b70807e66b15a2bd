/*
 * Bound service that checks a URL for a newer app version, waits for confirmation, downloads the
 * APK into an update folder and reports each stage to an UpdateNotifier. Requests arrive as
 * MSG_STARTUPDATE and MSG_UPDATECONFIRM through the base class handler, and updateState gates
 * them: start is honoured only when idle, confirm only while asking. A failed or unparsable query,
 * rejected version info, no usable storage, five failed downloads or a size mismatch all return to
 * idle and query again ten minutes later through the base class retry timer. The HTTP callbacks
 * change the same state fields as the handler.
 */
package com.dalretro.updater;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;

public class UpdateService extends ServiceBase {

	/* 软件更新状态 */
	private enum UPDATE_STATE {
		UPDATESTATE_IDLE, /* 空闲状态 */
		UPDATESTATE_QUERYING, /* 正在询问远程服务器的更新状态 */
		UPDATESTATE_ASKING, /* 已发现新版本，等待用户确认是否更新 */
		UPDATESTATE_DOWNLOADING, /* 正在下载更新文件 */
		UPDATESTATE_DOWNLOADED /* 已经下载文件，等待安装 */
	}

	private final static String TAG = "UpdateService";
	/**
	 * Numbered above USER_MSG so they stay clear of the base message codes.
	 */
	public final static int MSG_STARTUPDATE = MessageCode.USER_MSG + 1;
	public final static int MSG_UPDATECONFIRM = MessageCode.USER_MSG + 2;
	private final static int RETRY_TIMERID = 1;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/********************************** Binder Class ******************/
	public class UpdateBinder extends Binder {
		UpdateService getService() {
			return UpdateService.this;
		}
	}

	/********************************** private member *****************/
	private IBinder binder = null;
	private AsyncHttpClient asyncHttpClient = null;
	private UPDATE_STATE updateState;
	private String queryUpdateUrl;
	private int thisVersion;
	private UpdateNotifier updateNotifier;
	private AppVersion appVersion; /* 已经询问到的更新版本的app版本信息，如果UpdateState不在
	UPDATESTATE_ASKING、UPDATESTATE_DOWNLOADING、UPDATESTATE_DOWNLOADED之一的话，这个字段可以不理会 */
	private int dlRetryTime = 0;
	private String apkPath;

	@Override
	public void onCreate() {
		super.onCreate();
		binder = new UpdateBinder();
		asyncHttpClient = new AsyncHttpClient();
		// 15000 ms timeout and at most 5 connections per client.
		asyncHttpClient.setTimeout(15000);
		asyncHttpClient.setMaxConnections(5);
		updateState = UPDATE_STATE.UPDATESTATE_IDLE;
		Log.i(TAG, "onCreate");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onMessage(int what, int arg1, int arg2, Object obj) {
		switch (what) {
		case MSG_STARTUPDATE: {
			Log.i(TAG, "start update");
			// A repeated start during a query, prompt or download is ignored, as is any start once
			// a file has been downloaded, since that state is never reset to idle.
			if (updateState != UPDATE_STATE.UPDATESTATE_IDLE) {
				return;
			}
			// obj must be an UpdateParam, as built by UpdateServiceLauncher.startUpdate.
			UpdateParam param = (UpdateParam) obj;
			queryUpdateUrl = param.queryUpdateUrl;
			thisVersion = param.thisVersion;
			updateNotifier = param.updateNotifier;
			doQueryUpdate();
		}
		break;
		case MSG_UPDATECONFIRM: {
			if (updateState != UPDATE_STATE.UPDATESTATE_ASKING)
				return;
			updateState = UPDATE_STATE.UPDATESTATE_DOWNLOADING;
			startDownloadFile();
		}
		break;
		default:
			break;
		}
	}

	@Override
	public void onTimer(int timerId) {
		if (timerId == RETRY_TIMERID) {
			// The retry timer is one-shot; scheduleNext sets it again if this query fails too.
			doQueryUpdate();
		}
	}

	/**********************************Actions*****************************/

	/* 执行查询软件更新 */
	private void doQueryUpdate() {
		Log.i("TAG", "query update");
		updateState = UPDATE_STATE.UPDATESTATE_QUERYING;
		asyncHttpClient.get(queryUpdateUrl, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode,
								  Header[] headers,
								  byte[] responseBody) {
				try {
					Gson gson = new Gson();
					String resp = new String(responseBody, "UTF-8");
					// Any exception while decoding or checking the reply is handled by the catch
					// exactly like a network failure.
					AppVersion updateInfo = gson.fromJson(resp, new TypeToken<AppVersion>() {
					}.getType());
					onCheckUpdateInfo(updateInfo);
				} catch (Exception ex) {
					scheduleNext();
				}
			}

			@Override
			public void onFailure(int statusCode,
								  Header[] headers,
								  byte[] responseBody,
								  Throwable error) {
				scheduleNext();
			}
		});
	}

	private void scheduleNext() {
		// Resetting the counter gives the next cycle five fresh download attempts.
		dlRetryTime = 0;
		updateState = UPDATE_STATE.UPDATESTATE_IDLE;
		startTimer(RETRY_TIMERID, 60 * 10 * 1000, false); /* 设置为10分钟后重试 */
	}

	/* 分析接收到的更新信息 */
	private void onCheckUpdateInfo(AppVersion updateInfo) {
		// Example: with thisVersion 12, a reply of version 12, or one lacking appUrl, or with
		// fileSize 0, is rejected and polled again later; version 13 with a URL and a size of at
		// least 1 moves to asking.
		if (updateInfo.getVersion() == null
				|| updateInfo.getVersion() <= thisVersion
				|| updateInfo.getAppUrl() == null
				|| updateInfo.getFileSize() == null
				|| updateInfo.getFileSize() < 1) {
			scheduleNext();
			return;
		}
		appVersion = updateInfo;
		updateState = UPDATE_STATE.UPDATESTATE_ASKING;
		if (updateNotifier != null) {
			UpdaterNt ui = new UpdaterNt();
			ui.version = appVersion.getVersion();
			ui.dsp = appVersion.getDsp();
			// apkPath is set only by startDownloadFile, so here it is null unless a download ran
			// earlier in this service instance.
			ui.apkPath = apkPath;
			updateNotifier.onNewUpdateVersion(ui);
		}
	}

	/**
	 * 提取路径，并用一个文件夹存放待更新的文件
	 *
	 * @param fileDir 父目录
	 * @return 更新文件夹的路径，失败时返回null
	 */
	private String checkPath(File fileDir) {
		try {
			StringBuilder sb = new StringBuilder(fileDir.getAbsolutePath());
			sb.append("/update");
			File dir = new File(sb.toString());
			// Returns parent/update, creating it when needed; null when it cannot be made, for
			// example when a plain file already has that name.
			if (dir.exists() && dir.isDirectory()) {
				return sb.toString();
			} else if (dir.mkdirs()) {
				return sb.toString();
			}
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * Tries external files, external cache, a private app directory, then internal cache,
	 * returning the first update folder that exists or can be created; null if all fail.
	 */
	private String getStoragePath() {
		try {
			File externalFilesDir = getExternalFilesDir(null);
			if (externalFilesDir != null) {
				String path = checkPath(externalFilesDir);
				if (path != null)
					return path;
			}
			File externalCacheDir = getExternalCacheDir();
			if (externalCacheDir != null) {
				String path = checkPath(externalCacheDir);
				if (path != null)
					return path;
			}
			File noExternalFilesDir = getDir(null,
					Context.MODE_WORLD_READABLE);
			if (noExternalFilesDir != null) {
				String path = checkPath(noExternalFilesDir);
				if (path != null)
					return path;
			}
			File noExternalCacheDir = getCacheDir();
			if (noExternalCacheDir != null) {
				String path = checkPath(noExternalCacheDir);
				if (path != null)
					return path;
			}
		} catch (Exception ex) {
		}
		return null;
	}
	
	/**
	 * Returns true unless an exception is thrown; a missing file or a failed delete still gives
	 * true.
	 */
	private boolean deleteUpdateFile(String path) {
		try {
			File f = new File(path);
			f.delete();
			return true;
		} catch (Exception e) {
			return false;
		}		
	}

	private void startDownloadFile() {
		String storagePath = getStoragePath();
		if (storagePath == null) {
			scheduleNext();
			return;
		}
		Log.i(TAG, storagePath);
		// Only the last path component is kept: a local file "/x/y/app.apk" becomes
		// <storagePath>/app.apk.
		apkPath = storagePath + "/" + new File(String.valueOf(appVersion.getLocalFile())).getName(); /* 只取文件名，留在更新文件夹内 */
		// Each retry also comes back through here, so a partial file from a failed attempt is
		// removed first.
		deleteUpdateFile(apkPath); /* 删除旧的更新文件 */
		File apkFile = new File(apkPath);
		asyncHttpClient.get(appVersion.getAppUrl(), new FileAsyncHttpResponseHandler(apkFile) {
			@Override
			public void onSuccess(int statusCode,
								  Header[] headers,
								  File file) {
				onFileDownloaded(file);
			}

			@Override
			public void onFailure(int statusCode,
								  Header[] headers,
								  Throwable error,
								  File file) {
				// Failures 1 to 4 retry at once; the 5th ends the cycle and returns to ten-minute
				// polling.
				dlRetryTime++;
				if (dlRetryTime == 5) {
					scheduleNext();
					return;
				}
				startDownloadFile();
			}
		});
	}

	private void onFileDownloaded(File file) {
		// The byte count must equal the advertised fileSize exactly; otherwise the cycle restarts
		// and the next download deletes the file.
		if (file.length() != appVersion.getFileSize()) {
			scheduleNext();
			return;
		}
		updateState = UPDATE_STATE.UPDATESTATE_DOWNLOADED;
		if (updateNotifier != null) {
			UpdaterNt uin = new UpdaterNt();
			uin.version = appVersion.getVersion();
			uin.dsp = appVersion.getDsp();
			uin.apkPath = apkPath;
			updateNotifier.onNewUpdateFile(uin);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service if it is killed while started.
		return START_STICKY;
	}
}
