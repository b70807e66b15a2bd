/*
 * Keeps a set of numbered sound slots, sends each unsent slot's PCM data to a connected device
 * over a packet connection, and records audio for those slots. A shared instance holds every slot
 * both in a map keyed by id and in an ordered list. checkSoundSync picks one slot at a time and
 * sendPcm starts its transfer. onPacket then moves pcmState through erase, 256-byte data chunks
 * and exit, while timer 2 acts as both timeout and chunk pacer. When the device reports exit, the
 * slot is marked synced or returned for retry, and a CARMSG_STARTSYNC message starts the next
 * slot. Methods marked for JavaScript let a web page record, write a recording into a slot,
 * download sounds and poll progress.
 */
package com.dalretro.dalrelia.sound;

import static com.dalretro.dalrelia.connector.PacketReader.*;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.dalretro.dalrelia.connector.LiteService;
import com.dalretro.database.dao.StatStorageDao;
import com.orhanobut.logger.Logger;

import io.github.lizhangqu.coreprogress.ProgressHelper;
import io.github.lizhangqu.coreprogress.ProgressListener;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class SoundService extends LiteService {
	private static final String TAG = "SoundSync";
	public static final int CARMSG_STARTSYNC = 200;
	private static SoundService instance;

	/**
	 * Creates the instance on first call; the private constructor registers the packet types that
	 * onPacket handles.
	 */
	public static SoundService getInstance() {
		if(instance == null) {
			instance = new SoundService();
		}

		return instance;
	}

	/**
	 * Returned to the page by queryRecordState: startRecord sets WAITSTART, and onMessage sets OK
	 * or ERR when the recording thread reports CARMSG_RECORDSTATE.
	 */
	public static final int RECORDSTATE_IDLE = 0;
	public static final int RECORDSTATE_WAITSTART = 1;
	public static final int RECORDSTATE_RECORDING = 2;
	public static final int RECORDSTATE_OK = 3;
	public static final int RECORDSTATE_ERR = 4;

	private Context context;
	/**
	 * The map and list hold the same SoundRec objects: the map serves lookup by slot id and the
	 * list gives the order for the round-robin scan, so every add or remove touches both.
	 */
	private HashMap<Integer, SoundRec> soundRecs = new HashMap<>();
	private List<SoundRec> soundRecList = new ArrayList<>();
	private SoundService() {
		registerPacketType(CARMSG_STARTERASE);
		registerPacketType(CARMSG_ERASEOK);
		registerPacketType(CARMSG_STARTREC);
		registerPacketType(CARMSG_GETEDDATA);
		registerPacketType(CARMSG_CFGREG);
		registerPacketType(CARMSG_EXITREC);
	}

	/**
	 * Must run before any sync or file write, since loadSound and both engine sound file writers
	 * read this context.
	 */
	public void attachContext(Context ctx) {
		context = ctx;
		engineSound.setContext(context);
		loadSound();
	}

	public Context getContext() {
		return context;
	}

	private AudioRecordThread recordThread;

	/**
	 * Stored in pcmState: SENDHEADER after sendPcm, STARTERASE and ERASEOK as the device answers,
	 * WRITEREG while timer 2 paces chunks, and back to IDLE on exit or cancel.
	 */
	public static final int REC_IDLE = 0;
	public static final int REC_SENDHEADER = 1;
	public static final int REC_STARTERASE = 2;
	public static final int REC_ERASEOK = 3;
	public static final int REC_STARTREC = 4;
	public static final int REC_RECVDATA = 5;
	public static final int REC_WRITEREG = 6;
	public static final int REC_EXIT = 7;

	private boolean isSendingPcm = false;
	private int soundRecCheckIdx = 0;
	/**
	 * While set, checkSoundSync starts nothing new; thisSyncVersion records the slot's version at
	 * start, so a slot re-recorded during its transfer is not marked synced.
	 */
	private SoundRec thisSyncSoundRec = null;
	private int thisSyncVersion = 0;

	private int pcmDataSize = 0;
	private byte[] pcmData = null;
	private int pcmState = 0;
	private int pcmDataSendLen = 0;

	private int recordState = RECORDSTATE_IDLE;
	private boolean isConnected = false;

	/**
	 * Slots whose data fails to load fall back to SOUNDREC_NONE; engine sound slots with data not
	 * yet synced are also handed to engineSound.
	 */
	private void loadSound() {
		SoundRec[] sounds = StatStorageDao.getInstance().getAllSound();
		if(sounds == null) {
			return;
		}

		for(int i=0;i<sounds.length;i++) {
			SoundRec sr = sounds[i];
			if(sr.state != SoundRec.SOUNDREC_NONE) {
				boolean succ = sr.loadSoundData(context);
				if(!succ) {
					sr.state = SoundRec.SOUNDREC_NONE;
					sr.checkPendingSync();
				}
			}

			soundRecs.put(sr.id, sr);
			soundRecList.add(sr);

			if (sr.id >= EngineSound.ES_BEGIN_IDX) {
				if (sr.state != SoundRec.SOUNDREC_SYNCED && sr.state != SoundRec.SOUNDREC_NONE) {
					engineSound.addSoundRec(sr);
				}
			}
		}
	}

	@Override
	public void onConnectionConnected() {
		isConnected = true;
		// start soundsync
		checkSoundSync();

		// Timer 1 re-runs the scan every 5 s, so slots that failed are retried once their 30 s
		// hold-off has passed.
		startTimer(1, 5000, true);
	}

	private void checkSoundSync() {
		if(thisSyncSoundRec != null) {
			return;
		}

		long now = System.currentTimeMillis();
		// Scans at most one full pass, starting from the saved index. With 3 slots and index 2, it
		// checks 2, 0, 1. On a match it breaks before advancing, but that slot's fresh
		// lastSyncTime makes the next scans skip it for 30 s.
		int loop = 0;
		while(loop < soundRecs.size()) {
			if(soundRecCheckIdx >= soundRecs.size()) {
				soundRecCheckIdx = 0;
			}

			SoundRec sr = soundRecList.get(soundRecCheckIdx);
			// SYNCING is included so a slot left mid-transfer by a lost connection is sent again.
			if((sr.state == SoundRec.SOUNDREC_NOSYNC || sr.state == SoundRec.SOUNDREC_SYNCING) &&
					(now - sr.lastSyncTime > 30000)) {
				// sync it
				thisSyncSoundRec = sr;
				sr.state = SoundRec.SOUNDREC_SYNCING;
				sr.lastSyncTime = now;

				thisSyncVersion = sr.version;
				// If the connection is busy, thisSyncSoundRec stays set and the REC_IDLE branch of
				// timer 2 retries sendPcm.
				sendPcm(sr.data, (byte)sr.id);

				break;
			}

			++loop;
			++soundRecCheckIdx;
		}
	}

	@Override
	public void onConnectionDisConnected() {
		isConnected = false;

		killTimer(1);
		killTimer(2);

		// Returns the current slot to NOSYNC and stops both timers, so nothing fires while
		// disconnected.
		cancelSendPcm(true);
	}

	@Override
	public void onPacket(int type, int size, int toUid, Object obj) {
		switch(type) {
			case CARMSG_STARTREC: {
				Log.d(TAG, "==rec start");
				pcmState = REC_STARTREC;
				startTimer(2, 1000*8, false);
			} break;

			case CARMSG_STARTERASE: {
				// Erase is accepted only right after the header, and it gets a longer 15 s
				// timeout.
				if(pcmState == REC_SENDHEADER) {
					Log.d(TAG, "==start erase");
					pcmState = REC_STARTERASE;
					startTimer(2, 15000, false);
				}
			} break;

			case CARMSG_ERASEOK: {
				if(pcmState == REC_STARTERASE) {
					Log.d(TAG, "==erase ok");
					pcmState = REC_ERASEOK;
					// Erase done: the first chunk goes out and a new 8 s timeout is armed.
					sendPcmData();
					startTimer(2, 1000*8, false);
				}
			} break;

			case CARMSG_GETEDDATA: {
				Log.d(TAG, "==recv pcm data");
			} break;

			case CARMSG_CFGREG: {
				Log.d(TAG, "==write reg");
				// Timer 2 is rearmed every 40 ms, and each tick sends one more chunk until
				// sendPcmData finds the buffer done and kills the timer. For 1000 bytes the chunks
				// are 256, 256, 256, 232.
				pcmState = REC_WRITEREG;
				sendPcmData();
				startTimer(2, 40, true);
			} break;

			case CARMSG_EXITREC: {
				// Ignored when idle, so a repeated exit packet changes nothing.
				if(pcmState == REC_IDLE) {
					break;
				}

				isSendingPcm = false;
				pcmState = REC_IDLE;
				killTimer(2);
				unlockConnection();

				// The slot counts as synced only if every byte was sent and its version has not
				// changed since the transfer began.
				if(pcmDataSendLen == pcmData.length) {
					Log.d(TAG, "");
					if(thisSyncSoundRec != null && thisSyncVersion == thisSyncSoundRec.version) {
						thisSyncSoundRec.state = SoundRec.SOUNDREC_SYNCED;
						thisSyncSoundRec.checkPendingSync();
						StatStorageDao.getInstance().saveOrUpdateSound(
								thisSyncSoundRec.id,
								thisSyncSoundRec.state,
								thisSyncSoundRec.version);
						if (thisSyncSoundRec.id >= EngineSound.ES_BEGIN_IDX) {
							engineSound.setPcmFinished(thisSyncSoundRec.id);
						}
					}
				}
				else {
					// An incomplete transfer drops the slot back to NOSYNC, to be picked up again
					// after 30 s.
					if(thisSyncSoundRec != null && thisSyncVersion == thisSyncSoundRec.version) {
						thisSyncSoundRec.state = SoundRec.SOUNDREC_NOSYNC;
						thisSyncSoundRec.checkPendingSync();
					}
				}

				thisSyncSoundRec = null;
				Log.d(TAG, "==send pcm exit:"+ pcmDataSendLen +""+ pcmData.length);
				// Starts the next slot at once through onMessage, rather than waiting for timer 1.
				sendMessage(CARMSG_STARTSYNC, 0, 0, null);
			} break;

			default: break;
		}
	}

	@Override
	public void onTimer(int timer) {
		switch(timer) {
			case 1: {
				checkSoundSync();
			} return;
			case 2: {
				// Expiry in a waiting state cancels the transfer. In REC_IDLE it retries the
				// pending slot, and in WRITEREG it sends the next chunk.
				switch(pcmState) {
					case REC_IDLE: {
						// retry the pending sync
						if(thisSyncSoundRec == null) {
							killTimer(2);
							return;
						}

						sendPcm(thisSyncSoundRec.data, (byte)thisSyncSoundRec.id);
					} break;
					case REC_SENDHEADER: {
						cancelSendPcm(false);
						Log.d(TAG, "pcm to 1");
					} break;
					case REC_STARTREC: {
						cancelSendPcm(false);
						Log.d(TAG, "pcm to 4");
					} break;
					case REC_ERASEOK: {
						cancelSendPcm(false);
						Log.d(TAG, "pcm to 3");
					} break;
					case REC_STARTERASE: {
						cancelSendPcm(false);
						Log.d(TAG, "pcm to 2");
					} break;
					case REC_WRITEREG: {
						sendPcmData();
					} break;
					default: break;
				}
			} return;

			default: return;
		}
	}

	public boolean sendPcm(byte[] data, byte idx) {
		// On a lock or send failure, timer 2 is armed for 3 s so the REC_IDLE branch retries, but
		// only while thisSyncSoundRec is set.
		if(!lockConnection()) {
			// send pcm had occupied the write
			startTimer(2, 3000, true);
			return false;
		}

		pcmDataSize = data.length;
		// Used only for logging; integer division gives 3 for 1000 bytes.
		int packetCnt = pcmDataSize / 256;
		Log.d(TAG, "==send pcm packetCnt:"+ packetCnt +" soundIdx:"+ idx);

		byte[] pkt = new byte[0];
		if(!sendBuffer(pkt)) {
			unlockConnection();
			startTimer(2, 3000, true);
			return false;
		}

		pcmData = data;
		isSendingPcm = true;
		pcmState = REC_SENDHEADER;
		pcmDataSendLen = 0;
		startTimer(2, 1000*8, false);

		return true;
	}

	private boolean sendPcmData() {
		if(pcmDataSendLen >= pcmDataSize) {
			killTimer(2);
			return true;
		}

		int sendSize = 256;
		// In the final stretch the chunk is trimmed to what remains. At 768 of 1000 bytes, 768 >=
		// 744, so 232 bytes are sent.
		if(pcmDataSendLen >= (pcmDataSize - 256)) {
			sendSize = pcmDataSize - pcmDataSendLen;
		}
		Log.d(TAG, "==send pcm data:"+ pcmDataSendLen);

		byte[] pkt = new byte[sendSize];
		System.arraycopy(pcmData, pcmDataSendLen, pkt, 0, sendSize);
		// A failed chunk abandons the whole transfer, leaving the slot for a later retry.
		if(!sendBuffer(pkt)) {
			cancelSendPcm(false);
			return false;
		}

		pcmDataSendLen += sendSize;
		return true;
	}

	/**
	 * Returns the current slot to NOSYNC, clears it, resets pcmState to idle and releases the
	 * connection lock. Passing true also stops the periodic scan.
	 */
	public void cancelSendPcm(boolean killTimer) {
		isSendingPcm = false;
		if(thisSyncSoundRec != null) {
			thisSyncSoundRec.state = SoundRec.SOUNDREC_NOSYNC;
			thisSyncSoundRec.checkPendingSync();
		}

		thisSyncSoundRec = null;

		killTimer(2);
		if(killTimer) {
			killTimer(1);
		}

		pcmState = REC_IDLE;
		unlockConnection();
	}

	@JavascriptInterface
	public int getWriteRecPercent() {
		if(!isSendingPcm) {
			// A value above 100 tells the page that no transfer is running. Otherwise the result
			// is an integer percent: 512 of 1000 bytes gives 51.
			return 101;
		}

		Log.e("SoundSyncpcmDataSendLen", "" + pcmDataSendLen);
		Log.e("SoundSyncpcmDataSize", "" + pcmDataSize);

		return pcmDataSendLen * 100 / pcmDataSize;
	}

	@JavascriptInterface
	public int getSoundSyncStat(int idx) {
		SoundRec sr = soundRecs.get(idx);
		if(sr == null) {
			return 0;
		}
		else if(sr == thisSyncSoundRec) {
			return 2;
		}
		else if(sr.state == SoundRec.SOUNDREC_SYNCING) {
			return 1;
		}
		else {
			return sr.state;
		}
	}

	@JavascriptInterface
	public boolean tryPlaySound(int idx) {
		if(!lockConnection()) {
			return false;
		}

		if(isSendingPcm) {
			return false;
		}

		Log.d(TAG, "play sound:"+ idx);

		byte[] pkt = new byte[]{};

		boolean succ = sendBuffer(pkt);
		unlockConnection();

		return succ;
	}

	@JavascriptInterface
	public int startRecord(int maxRecSecond) {
		switch(recordState) {
			case RECORDSTATE_IDLE:
			case RECORDSTATE_OK:
			case RECORDSTATE_ERR: break;

			default: return 1;
		}

		recordThread = new AudioRecordThread();
		switch(maxRecSecond) {
			case 0: {
				recordThread.setMaxSize(76800);
			} break;
			case 1: {
				recordThread.setMaxSize(102400);
			} break;
		}

		recordThread.start();
		recordState = RECORDSTATE_WAITSTART;

		return 0;
	}


	/**
	 * Unlike startRecord, it neither checks nor sets recordState, though the thread's completion
	 * message still sets OK or ERR.
	 */
	public void startRecordWithSave(int maxRecSecond, String filePath, String wavName) {
		recordThread = new AudioRecordThread();
		recordThread.setSaveFile(filePath, wavName);
		switch(maxRecSecond) {
			case 0: {
				recordThread.setMaxSize(76800);
			} break;
			case 1: {
				recordThread.setMaxSize(102400);
			} break;
		}

		recordThread.start();
	}

	@JavascriptInterface
	public int queryRecordState() {
		return recordState;
	}

	@JavascriptInterface
	public void resetRecordState() {
		// Dropping the thread makes getRecordTime return 0 and writeRecord return false until the
		// next recording.
		recordThread = null;
		recordState = RECORDSTATE_IDLE;
	}

	@JavascriptInterface
	public void stopRecord() {
		if(recordThread != null) {
			recordThread.stopRecord();
		}
	}

	@JavascriptInterface
	public long getRecordTime() {
		if(recordThread == null) {
			return 0;
		}
		return recordThread.getRecordTime();
	}

	@JavascriptInterface
	public boolean writeRecord(int idx) {
		Log.d(TAG, "write pcm idx:"+ idx);

		if(recordThread == null) {
			return false;
		}

		SoundRec sr = soundRecs.get(idx);
		if(sr == null) {
			sr = new SoundRec();
			sr.id = idx;
			soundRecList.add(sr);
			soundRecs.put(idx, sr);
		}

		sr.clearPending();
		sr.writeRecord(recordThread.getRecordBuffer());

		return true;
	}

	@JavascriptInterface
	public void downloadSound(int idx, String filePath, String url, ProgressListener listener) {
		SoundRec sr = soundRecs.get(idx);
		if(sr == null) {
			sr = new SoundRec();
			sr.id = idx;
			soundRecList.add(sr);
			soundRecs.put(idx, sr);
		}

		sr.startDownload(filePath, url, listener);
	}

	@Override
	public void onMessage(int what, int arg1, int arg2, Object obj) {
		switch(what) {
			case AudioRecordThread.CARMSG_RECORDSTATE: {
				if(arg1 == 1) {
					recordState = RECORDSTATE_OK;
				}
				else {
					recordState = RECORDSTATE_ERR;
				}
			} break;
			case CARMSG_STARTSYNC: {
				if(isConnected) {
					checkSoundSync();
				}
			} break;
		}
	}

	private EngineSound engineSound = new EngineSound();
	private String downloadName = null;
	/**
	 * Removes every engine sound slot from both collections; the --i makes up for the list
	 * shifting left after each removal. It then writes the recording to snd/enginesound.pcm and
	 * splits that file into new slots.
	 */
	public void doWriteEngineSound2Car() {
		for(int i=0;i < soundRecList.size(); i++){
			SoundRec sr = soundRecList.get(i);
			if(sr.id >= EngineSound.ES_BEGIN_IDX){
				soundRecList.remove(i);
				soundRecs.remove(sr.id);
				--i;
				if(thisSyncSoundRec == sr)
					thisSyncSoundRec = null;
			}
		}
		engineSound.clear();
		if(recordThread == null)
			return;
		RandomAccessFile f = null;
		try {
			File filesDir = new File( context.getFilesDir(),"snd" );
			if(!filesDir.exists())
				filesDir.mkdirs();
			File file = new File( context.getFilesDir() ,"snd/enginesound.pcm");
			if(!file.exists()) file.createNewFile();
			f = new RandomAccessFile( file,"rw" );
			// Truncates first so no bytes from a longer earlier file remain after the new data.
			f.setLength( 0 );
			f.write( recordThread.getRecordBuffer());
		} catch ( Exception e ){
			Logger.e("SoundSync",e);
			return;
		} finally {
			if(f!=null)
				try {
					f.close();
				} catch ( Exception e ) {
				}
		}
		List<SoundRec> lst = engineSound.splitPcm2File(  );
		if(lst == null)
			return;
		for (int i = 0, sz=lst.size(); i<sz;++ i ) {
			SoundRec sr = lst.get( i );
			sr.state = SoundRec.SOUNDREC_NOSYNC;
			// The version is in whole seconds. Each new slot is stored as NOSYNC, so the sync scan
			// will send it.
			sr.version = (int) (System.currentTimeMillis()/1000);
			soundRecList.add(sr);
			soundRecs.put(sr.id,sr);
			StatStorageDao.getInstance().saveOrUpdateSound(sr.id,sr.state,sr.version);
		}
	}
	@JavascriptInterface
	public int getEngineSoundPercent(){
		return engineSound.getWritingPercents();
	}
	private Call handle = null;
	@JavascriptInterface
	public void downloadEngineSound( String sound_name, String url, final ProgressListener listener ){
		//清空引擎声音 ID>=16 的数据
		for(int i=0;i < soundRecList.size(); i++){
			SoundRec sr = soundRecList.get(i);
			if(sr.id >= EngineSound.ES_BEGIN_IDX){
				soundRecList.remove(i);
				soundRecs.remove(sr.id);
				--i;
				if(thisSyncSoundRec == sr)
					thisSyncSoundRec = null;
			}
		}
		engineSound.clear();
		//中断之前的下载
		if(handle != null ) {
			handle.cancel();
			handle = null ;
		}
		downloadName = sound_name;
		OkHttpClient mOkHttpClient = new OkHttpClient ();

		Request request = new Request.Builder()
				.url( url )
				.get()
				.build();
		Call call = mOkHttpClient.newCall( request );
		handle = call;
		call.enqueue( new okhttp3.Callback() {
			@Override
			public void onFailure( Call call, final IOException e ) {
				Log.e("TAG", "=============onFailure===============");
				e.printStackTrace();
			}

			@Override
			public void onResponse( Call call, Response response ) throws IOException {
				if (response != null ) {
					ResponseBody downloadResponseBody = ProgressHelper.withProgress( response.body(), listener);
					//开始读取数据的时候在onResponse方法的回调中通过如下方法设置监听（ener为ProgressListener对象）
					downloadResponseBody.source();
					// Reads the whole body into memory through the progress wrapper, which reports
					// to the listener as bytes arrive.
					byte [] bs = downloadResponseBody.bytes();
					handle = null;
					if(response.isSuccessful())
						doWriteEngineSound2Car(bs);
				}
			}
		} );
	}

	private void doWriteEngineSound2Car( byte[] bytes ) {
		// Ignores null bodies and bodies under 1024 bytes, so the existing engine sound file is
		// not overwritten.
		if(bytes==null||bytes.length<1024)
			return;
		RandomAccessFile f = null;
		try {
			File filesDir = new File( context.getFilesDir(),"snd" );
			if(!filesDir.exists())
				filesDir.mkdirs();
			File file = new File( context.getFilesDir() ,"snd/enginesound.pcm");
			if(!file.exists())
				file.createNewFile();
			f = new RandomAccessFile( file,"rw" );
			f.setLength( 0 );

			f.write( bytes );
		} catch ( Exception e ){
			Logger.e("SoundSync",e);
			return;
		} finally {
			if(f!=null)
				try {
					f.close();
				} catch ( Exception e ) {
				}
		}
		List<SoundRec> lst = engineSound.splitPcm2File();
		if(lst == null)
			return;
		for (int i = 0, sz=lst.size(); i<sz;++ i ) {
			SoundRec sr = lst.get( i );
			sr.state = SoundRec.SOUNDREC_NOSYNC;
			sr.version = (int) (System.currentTimeMillis()/1000);
			soundRecList.add(sr);
			soundRecs.put(sr.id,sr);
			StatStorageDao.getInstance().saveOrUpdateSound(sr.id,sr.state,sr.version);
		}
	}
}
