/*
 * Splits one engine-sound PCM file into 1024-byte records for ids 16 to 115 and saves each through
 * SoundRec. recMaps tracks the records still being written; setPcmFinished removes an id when its
 * write completes, and getWritingPercents reports 100 minus the number still pending.
 */
package com.dalretro.dalrelia.sound;

import android.content.Context;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/* 车机声音波形
 * 车机给APP声音数据时，声音的波形用id来区分，app的遵守一个统一的标志
 */

public class EngineSound {
	// 有声音的数据索引从16( 声音数据从数组下标16开始到数组末尾 )
	public static final int ES_BEGIN_IDX = 16;
	private HashMap<Integer,SoundRec> recMaps = new HashMap<Integer,SoundRec>();
	
	private Context context;


	public EngineSound() {
	}
	
	public void addSoundRec( SoundRec rec ) {
		recMaps.put(rec.id, rec);
	}
	
	public void setContext(Context context) {
		this.context = context;
	}
	
	public void setPcmFinished( int id ) {
		recMaps.remove(id);
	}
	
	// 获取声音写入完成的进度
	public int getWritingPercents() {
		return 100 - recMaps.size();
	}
	
	public void clear() {
		recMaps.clear();
	}
	

	public List<SoundRec> splitPcm2File() {
		// Returns null while an earlier split still has pending records; context must be set
		// before this call.
		if( recMaps.size() != 0 ) return null;
			
		List<SoundRec> list = new ArrayList<SoundRec>();
		
		RandomAccessFile rfile = null;
		try {
			File file = new File(context.getFilesDir(),"snd/enginesound.pcm");
			rfile = new RandomAccessFile(file,"r");
			
			/* 发动机声音段
			 */
			byte[] snd = null;
			int idx = ES_BEGIN_IDX;
			for(; idx < 116; ++idx) {
				byte[] buf = new byte[1024];
				
				int len = rfile.read(buf);
				// A short final chunk is dropped. For example, a 10240-byte file fills ids 16 to
				// 25, and ids 26 to 115 reuse the chunk of id 25.
				if( len != 1024 ) break;
				
				// 这个索引的数据由有文件的数据转换而来
				for( int i=0; i<1024; ++i ) {
					// Replaces 0x80 with 0x81, the same as recorded sound.
					if( buf[i] == -128 ) {
						buf[i] = -127;
					}
				}
				
				SoundRec rec = new SoundRec();
				rec.id = idx;
				rec.data = buf;
				rec.saveSoundData(context);
				list.add(rec);
				recMaps.put(idx, rec);
				snd = buf;
			}
			if( idx == ES_BEGIN_IDX ) return null;
			
			/* 空余的索引段，使用最后一段读到的数据填充
			 */
			for(; idx < 116; ++idx) {
				SoundRec rec = new SoundRec();
				rec.id = idx;
				rec.data = snd;
				rec.saveSoundData(context);
				list.add(rec);
				recMaps.put(idx, rec);
			}
		} catch( Exception ex ) {
			return null;
		} finally {
			if( rfile != null ) {
				try {
					rfile.close();
				} catch (Exception e) {
				}
			}
		}
		
		return list;
	}

}
