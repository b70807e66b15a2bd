/*
 * Records microphone audio on its own thread as 44100 Hz stereo 16-bit PCM into a single buffer
 * sized by setMaxSize. When setSaveFile was called, it then converts the audio to 8 kHz 8-bit
 * unsigned mono and writes that to a file. setMaxSize must be called before start, because init
 * allocates the buffer from maxSize. SoundService receives CARMSG_RECORDSTART when capture begins
 * and CARMSG_RECORDSTATE with 1 or 0 when it ends.
 */
package com.dalretro.dalrelia.sound;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.RandomAccessFile;

public class AudioRecordThread extends Thread{

	public static final int CARMSG_RECORDSTATE = 100;
	public static final int CARMSG_RECORDSTART = 101;
	private static String TAG = "CarRecord";

	// 录音参数
	private AudioRecord audioRecord = null;
	public byte[] buffer;
	public int readedBytes = 0;
	/**
	 * Wall-clock milliseconds at capture start and at the end of run; a value of zero means that
	 * point has not been reached, which getRecordTime relies on.
	 */
	private long startJiffies = 0;
	private long endJiffies = 0;
	private int minBufferSize;
	private int sampleRate = 44100;

	private int maxSize;

	public AudioRecordThread() {
        minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);
	}

	private boolean isSave = false;
	private String mpath = "";
	private String mfileName = "";
	
	// 设置保存录音文件的路径,开启文件保存功能
	public void setSaveFile(String path, String fileName) {
		isSave = true;
		mpath = path;
		mfileName = fileName;
	}

    public void setMaxSize(int ms) {
		// Scales a size at 8 kHz, one byte per sample, to bytes at 44100 Hz stereo 16-bit: 8000
		// gives 4*8000*44100/8000 = 176400 bytes, which is one second. The long casts keep the
		// product from overflowing int.
		maxSize = (int)(4 * (long)ms * (long)sampleRate / 8000);
		maxSize = maxSize / minBufferSize*minBufferSize;
	}

	public void stopRecord() {
		try {
			if (audioRecord != null)
				audioRecord.stop();
		} catch (Exception e) {
		}
	}
	
	public void run() {
		Log.d(TAG, "start record");
		// A failed init returns before the try, so the finally block does not run; init has
		// already dropped the recorder.
		if( !init() ) {
            notifyRecordState(false);
			Log.e(TAG,"init err");
			return;
		}
		RandomAccessFile outputStream = null;
		try {
			if( !isSave ) {
				/* 录音开始 */
				startJiffies = System.currentTimeMillis();
				audioRecord.startRecording();
	            SoundService.getInstance().sendMessage(CARMSG_RECORDSTART, 0, 0, null);

				while( true ) {
					// Each read asks only for the space left in buffer, so the loop ends when the
					// buffer is full or a read returns zero.
					int size = maxSize - readedBytes;
					if( size <= 0 ) {
						break;
					}
					int s = audioRecord.read(buffer, readedBytes, size);
					// A negative error code from read ends the recording as failed.
					if( s < 0 ) throw new IllegalStateException("read error " + s);
					readedBytes += s;
					Log.d(TAG,"readbyte:"+s+" readedBytes:"+readedBytes);
					if( s <= 0 || readedBytes >= maxSize )
	                    break;
				}

	            notifyRecordState(true);
				/*-- 录音结束*/
			} else {
				File file;
    			/* 录音开始 */
    			startJiffies = System.currentTimeMillis();
    			audioRecord.startRecording();
                SoundService.getInstance().sendMessage(CARMSG_RECORDSTART, 0, 0, null);

				File dir = new File(mpath);
				if( !dir.exists() ) {
					dir.mkdirs();
				}
				file = new File(mpath, mfileName);
				if( !file.exists() ) {
					file.createNewFile();
				} else {
					file.delete();
					file.createNewFile();
				}

				outputStream = new RandomAccessFile(file, "rw");
				outputStream.setLength(0);

				while( true ) {
					int size = maxSize - readedBytes;
					if( size <= 0 ) {
						break;
					}
					int s = audioRecord.read(buffer, readedBytes, size);
					if( s < 0 ) throw new IllegalStateException("read error " + s);
					readedBytes += s;
                    Log.d(TAG,"readbyte:"+s+" readedBytes:"+readedBytes);
					if( s <= 0 || readedBytes >= maxSize )
						break;
				}

				// Writes the converted capture, not the raw buffer. A capture too short to convert
				// gives null here, write then throws, and the catch reports failure.
				byte[] rbuf = getRecordBuffer();
				outputStream.write(rbuf);
				notifyRecordState(true);

				/* 录音结束 */
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
            notifyRecordState(false);
		} finally {
			Log.d(TAG, "end record");
			endJiffies = System.currentTimeMillis();
			
			try {
				audioRecord.release();
				audioRecord = null;
			} catch (Exception e2) {
			}
			
			if( outputStream != null ) {
				try {
					outputStream.close();
				} catch( Exception ex ) {}
			}
		}
	}

	public boolean init() {
		try {
			Log.d(TAG, "minBufferSize: " + minBufferSize + "  maxSize:"+ maxSize);
	        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
	                AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT,
	                minBufferSize);

            audioRecord.setPositionNotificationPeriod(minBufferSize);
			buffer = new byte[maxSize];

            return true;
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
			audioRecord = null;
            return false;
		}
	}
	
	public void notifyRecordState( boolean result ) {
        SoundService.getInstance().sendMessage(CARMSG_RECORDSTATE, result ? 1:0, 0, null);
	}
	
	public long getRecordTime() {
		// Returns 0 before recording starts, the elapsed time while recording, and the fixed
		// duration once run has ended.
		if( startJiffies == 0 )
			return 0;
		if( endJiffies == 0 )
			return System.currentTimeMillis() - startJiffies;
		
		return endJiffies - startJiffies;
	}

	public byte[] getRecordBuffer() {
		if( readedBytes == 0 ) {
			return null;
		}

		// Gives one output byte per 8 kHz sample. For example, 176400 captured bytes give 8000,
		// which is rounded down to 7936, a multiple of 256.
		int newSize = (int)((long)readedBytes * 8000 / (long)(sampleRate * 4));
		newSize = newSize/256*256;

		Log.d(TAG,"size:"+newSize);
		// A capture too short for one 256-byte block gives no buffer, as an empty one does.
		if( newSize == 0 ) {
			return null;
		}
		byte[] newBuf = new byte[newSize];

		float idx = 0;
		// Integer division gives 22, so each output byte takes the sample 22 bytes further on;
		// because frames are 4 bytes, the read point alternates between the two channels.
		float r = sampleRate * 4 / 8000;
		for( int i=0; i<newSize; ++i ) {
			int ii = Math.round(idx);
			short s = getShort(buffer,ii);

			// 变成单声道8K采样率的无符号PCM数据
			s += 32768;
			newBuf[i] = (byte) ((s >> 8)&0xff);

			// The byte 0x80 is kept out of the data, so silence becomes 0x81 and 0x80 appears only
			// in the final byte, which is set below.
			if( newBuf[i] == -128 ) {
				newBuf[i] = -127;
			}

			idx += r;
		}
		newBuf[newSize-1] = (byte)0x80;

		return newBuf;
	}

	public static short getShort(byte[] buffer, int index) {
		return (short) (((buffer[index+1] << 8) | buffer[index+0]&0xff));
	}


	private void saveFile(byte[] buf) {
		RandomAccessFile outputStream = null;
		try {
			File dir = new File(mpath);
			if( !dir.exists() ) {
				dir.mkdirs();
			}
			File file = new File(mpath, mfileName);
			if( !file.exists() ) {
				file.createNewFile();
			}

			outputStream = new RandomAccessFile(file, "rw");
			outputStream.setLength(0);
			outputStream.write(buf);
		} catch (Exception e) {
			Logger.e(TAG, e);
		} finally {
			if( outputStream != null ) {
				try {
					outputStream.close();
				} catch (Exception ex) {}
			}
		}
	}

}
