/*
 * Holds one sound slot by id: its PCM bytes, sync state, version and progress, with the bytes
 * stored in the app files directory as sound_<id>. Data comes from that file through loadSoundData
 * or from an HTTP download. writeRecord stores the data, marks the slot NOSYNC with a new version,
 * saves that through StatStorageDao and asks SoundService to start syncing. A download that
 * arrives while the slot is SYNCING is held and applied later by checkPendingSync.
 */
package com.dalretro.dalrelia.sound;

import android.content.Context;
import android.util.Log;

import com.dalretro.database.dao.StatStorageDao;

import io.github.lizhangqu.coreprogress.ProgressHelper;
import io.github.lizhangqu.coreprogress.ProgressListener;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class SoundRec {
	public int id;
	public byte[] data;
	public int version;

	// 同步状态
	public int state = SOUNDREC_NONE;
	
	public static final int SOUNDREC_NONE = 0;
	public static final int SOUNDREC_NOSYNC = 1;
	public static final int SOUNDREC_SYNCING = 2;
	public static final int SOUNDREC_SYNCED = 3;
	public static final int SOUNDREC_ERR = 4;

	// 同步进度百分比
	public int syncPercent;
	
	// 最近同步时间，0表示未同步
	public long lastSyncTime = 0;

	private Call handle = null;
	private String downloadName = null;

	private boolean hasPendingSync = false;
	private byte[] pendingData = null;

	public SoundRec() {
		state = SOUNDREC_NONE;
		syncPercent = 0;
		name = null;
		lastSyncTime = 0;
		handle = null;
		downloadName = null;

		hasPendingSync = false;
		pendingData = null;
	}

	// 声音的名字
	public String name = null;

	public boolean loadSoundData(Context context) {
		String fname;

		fname = "sound_" + id;
		RandomAccessFile file = null;
		try {
			file = new RandomAccessFile(new File(context.getFilesDir(), fname),
					"r");
			long size = file.length();
			// A valid file holds whole 256-byte blocks, at least one block and at most 204800
			// bytes (100*2048).
			if( size % 256 != 0 ) {
				return false;
			}
			if( size == 0 || size > 100 * 2048 ) {
				return false;
			}

			data = new byte[(int) file.length()];
			long l = file.read(data);
			if (l != data.length) {
				return false;
			}
		} catch (Exception ex) {
			return false;
		} finally {
			if (file != null) {
				try {
					file.close();
				} catch (Exception e) {
				}
			}
		}

		return true;
	}

	public boolean saveSoundData(Context context) {
		String fname;

		fname = "sound_" + id;
		RandomAccessFile file = null;
		try {
			file = new RandomAccessFile(new File(context.getFilesDir(), fname),
					"rw");
			// Truncates first so that a shorter sound leaves no old bytes behind; if data is null,
			// write throws and the method returns false.
			file.setLength(0);
			file.write(data);
		} catch (Exception ex) {
			return false;
		} finally {
			if (file != null) {
				try {
					file.close();
				} catch (Exception e) {
				}
			}
		}

		return true;
	}

	/* -- 声音下载
	 * 根据录音文件的URL参数，从网络中下载声音文件
	 */
	public void startDownload(String path, String url,ProgressListener listener) {
		// Cancels the download still running from an earlier call.
		if( handle != null ) {
			handle.cancel();
			handle = null;
		}
		downloadName = path;

		OkHttpClient client = new OkHttpClient();
		Request.Builder builder = new Request.Builder();
		builder.url(url);
		builder.get();

		Call call = client.newCall(builder.build());
		handle = call;
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				Log.e("TAG","=============onFailure===============");
				e.printStackTrace();
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if(response != null) {
					// Wraps the body so the listener sees download progress. This callback runs on
					// an OkHttp worker thread, so writeRecord runs there too.
					ResponseBody body = ProgressHelper.withProgress(response.body(),listener);
					body.source();
					byte[] bytes = body.bytes();
					// Because handle is cleared here, the next startDownload has nothing to
					// cancel.
					handle = null;
					// An error page is no sound.
					if( !response.isSuccessful() ) {
						return;
					}
					// Writing the file during a sync is put off: the bytes wait until
					// checkPendingSync finds the slot no longer syncing.
					if( state == SOUNDREC_SYNCING ) {
						hasPendingSync = true;
						pendingData = bytes;
					} else {
						writeRecord(bytes);
					}
				}
			}
		});
	}

	// 声音波形写入录音文件
	public void writeRecord(byte[] data) {
		if (data == null) {
			return;
		}

		// 文件长度大于75K，只需要用75K
		if (data.length > 100 * 768) {
			// The limit is 100*768 = 76800 bytes, and only the first 76800 bytes of longer data
			// are kept.
			this.data = new byte[100 * 768];
			System.arraycopy(data, 0, this.data, 0, 100 * 768);
		} else {
			this.data = data;
		}

		boolean b = saveSoundData(SoundService.getInstance().getContext());
		if (b) {
			state = SoundRec.SOUNDREC_NOSYNC;
			lastSyncTime = 0;
			// The version is the current time in whole seconds, so a later write gets a higher
			// version unless both writes fall in the same second.
			version = (int) (System.currentTimeMillis() / 1000);

			StatStorageDao.getInstance().saveOrUpdateSound(this.id, this.state, this.version);

			SoundService.getInstance().sendMessage(SoundService.CARMSG_STARTSYNC, 0, 0, null);
		}
	}

	public void checkPendingSync() {
		if (hasPendingSync && state != SOUNDREC_SYNCING) {
			// Applies the held download and then releases its bytes.
			writeRecord(pendingData);
			pendingData = null;
		}
	}

	public void clearPending() {
		hasPendingSync = false;
		pendingData = null;
	}
}
