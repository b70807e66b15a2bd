/*
 * Pulls framed packets off an InputStream: one type byte, then a payload whose fixed length
 * depends on the type and whose last byte must be 0x55. readPacket copies the payload into the
 * caller's array from index 1 and returns the type. It returns -1 on a failed read, an exception,
 * interruption or stopMe. Bytes left unconsumed, such as the payload of a rejected frame, stay in
 * the buffer, tracked by dataStartIdx and dataLen, and are scanned on the next pass.
 * setInputStream and setThread must be called before readPacket.
 */
package com.dalretro.dalrelia.connector;

import android.util.Log;

import java.io.InputStream;

public class PacketReader
{
	private static String TAG = "CarController";

	  public static final int CARMSG_STARTREC   = 0x01;                                   //开始录音
	  public static final int CARMSG_STARTERASE = 0x02;                                   //开始删除
	  public static final int CARMSG_CFGREG     = 0x1E;                                   //配置寄存器
	  public static final int CARMSG_EXITREC    = 0x1F;                                   //取消正在录制的MP3
	  public static final int CARMSG_GETEDDATA  = 0x1D;                                   //收音机录音数据
	  public static final int CARMSG_SETTING    = 0xC8;                                   //配置设置
	  public static final int CARMSG_SOUNDIDX   = 0xC7;                                   //播放语音编号C7：sound_type   byte1：sound_index
	  public static final int CARMSG_SOUNDPLAYED= 0x10;                                   //语音播放完毕
	  public static final int CARMSG_AVGSPEED   = 0xC3;                                   //平均速度
	  public static final int CARMSG_WORKTIME   = 0xC1;                                   //工作时间
	  public static final int CARMSG_RUNKM      = 0xC5;                                   //车子运动的里程
	  public static final int CARMSG_MAXSPEED   = 0xC2;                                   //最大速度
	  public static final int CARMSG_ERASEOK    = 0x2F;                                   //删除完毕
	  public static final int CARMSG_POWER      = 0xC6;                                   //设置是否开启工作模式 /设置伴奏音量'
	  public static final int CARMSG_POWERTIME  = 0xC4;                                   //开机时间
	  
	  public static final int BLE_NAME          = 0x18;
	  public static final int GET_VOLUME        = 0x1a;
	  public static final int CLEAN_MAX_SPEED   = 0x1b;
	  public static final int SPEED_UP   	    = 0x1c;
	  public static final int HEX_UPDATE   	    = 0xbb;
	  
	  public static final int GAME_DATA   	    = 0xc9;
	  public static final int GAME_OFFLINE   	= 0xca;
	  public static final int GAME_ONLINE   	= 0xcb;
	
	/**
	 * Only types flagged isDateTime set this, so after any other packet it still holds the
	 * previous value.
	 */
	public int dayIdx;
	private byte [] buffer = new byte [0x800];
	private int dataStartIdx = 0;
	private int dataLen = 0;
	private int packetType = -1;
	private InputStream ins = null;
	private Thread thread;
	/**
	 * True right after a good frame. Zero-length types are returned only while it is set, and an
	 * unknown type or a bad frame clears it.
	 */
	private boolean canGetOtherHeader = false;
	private boolean needExit = false;
	
	public PacketReader()
	{
		
	}
	
	public void setInputStream(InputStream in)
	{
		ins = in;
	}
	
	public void setThread(Thread thd)
	{
		thread = thd;
	}
	
	public void stopMe()
	{
		needExit = true;
	}
	
	private void printBytes(byte[] buffer, int start, int size) {
		StringBuffer sbf = new StringBuffer();
		for (int i = start; i < start + size; i++)
			sbf.append(String.format("%02X ", buffer[i]));
		Log.i(TAG, sbf.toString());
	}
	
	public int readPacket(byte [] datas)
	{
		// The outer loop only restarts the scan after a bad frame, checking interruption and
		// stopMe again each time.
		while(!thread.isInterrupted() && !needExit)
		{
			try
			{
				// keep reading until a packet is complete; a bad frame falls back to the outer check
				while(true)
				{
					if(dataLen == 0)
					{
						dataStartIdx = 0;
						int len = ins.read(buffer,0,1);// packet type
						if(len != 1)
						{
							Log.e(TAG,"read error 0");
							return -1;
						}
						dataLen =1 ;
					}
					
					// The type comes from the buffer and not straight from the stream, so leftover
					// bytes from a rejected frame are scanned one at a time.
					packetType = getUnsignedByte(buffer[dataStartIdx]);
					dataStartIdx +=1 ;
					dataLen += -1 ;
					Log.d(TAG,"dataType:"+packetType);
					
					int morebytes = 0;
					boolean isDateTime = false;
					switch(packetType)
					{
					case CARMSG_STARTREC:
					case CARMSG_STARTERASE:
					case CARMSG_CFGREG:
					case CARMSG_EXITREC:
					case CARMSG_GETEDDATA:
					case CARMSG_ERASEOK:
						morebytes = 0;
						break;
					case BLE_NAME:
					case CARMSG_POWER:
						morebytes =2;
						break;
					case HEX_UPDATE:
						morebytes =4;
						break;
					case CARMSG_WORKTIME:
					case CARMSG_POWERTIME:
						isDateTime = true;
						morebytes =6;
						break;
					case CARMSG_AVGSPEED:
					case CARMSG_MAXSPEED:
					case 0xCE:
						isDateTime = true;
						morebytes =5;
						break;
					case CARMSG_SOUNDIDX:
						morebytes =3;
						break;
					case CLEAN_MAX_SPEED:
						morebytes =1;
						break;
					case SPEED_UP:
						morebytes =9;
						break;
					case GET_VOLUME:
						morebytes =12;
						break;
					case CARMSG_SETTING:
						isDateTime = true;
						morebytes =14;
						break;
					case GAME_DATA:
						morebytes =151;
						break;
					case GAME_OFFLINE:
						morebytes =21;
						break;
					case GAME_ONLINE:
						morebytes =13;
						break;
					case CARMSG_RUNKM:
						isDateTime = true;
						morebytes = 8;
						break;
					default:
						// An unknown byte is dropped, and the next byte is tried as a type.
						canGetOtherHeader = false;
						continue ;
					}
					if(morebytes >0)
					{
						// Shifts the leftover bytes to the front when the packet would not fit
						// after the read position, so the read has room.
						if(dataStartIdx > buffer.length-morebytes)
						{
							System.arraycopy(buffer, dataStartIdx, buffer, 0, dataLen);
							dataStartIdx = 0;
						}
						if(dataLen < morebytes) //read remain dadas
						{
							int destPos = dataStartIdx + dataLen;
							int needlen = morebytes - dataLen;
							
							while(needlen >0)
							{
								if(needExit)return -1;
								// Loops because read may return fewer bytes than asked for;
								// needExit is checked before each read.
								int len = ins.read(buffer, destPos, needlen);
								if(len <0)
								{
									Log.e(TAG,"read error 1:"+needlen+" "+destPos+" "+len);
									return -1;
								}
								destPos += len;
								needlen -= len;
								dataLen += len;
							}
						}
						// The trailer is the last payload byte. On a mismatch nothing past the
						// type byte is consumed, so the next pass treats the first payload byte as
						// a new type.
						if(getUnsignedByte(buffer[dataStartIdx + morebytes-1]) != 0x55)
						{
							canGetOtherHeader = false;
							Log.e(TAG,"bad frame");
							break;
						}
						if(isDateTime)
						{
							// Combines the first three payload bytes as b0*10000 + b1*100 + b2, so
							// 24, 3 and 9 give 240309.
							dayIdx = getUnsignedByte(buffer[dataStartIdx])*10000 + getUnsignedByte(buffer[dataStartIdx+1])*100 + getUnsignedByte(buffer[dataStartIdx+2]);
						}
						
						// datas must hold morebytes + 1 bytes, which is 152 for the 151-byte
						// GAME_DATA payload; index 0 is left untouched.
						System.arraycopy(buffer, dataStartIdx, datas, 1, morebytes);
						printBytes(buffer,dataStartIdx,morebytes) ;
						canGetOtherHeader = true;
						dataLen -= morebytes;
						dataStartIdx += morebytes;
						return packetType;
					}else //this data type is 0
					{
						// canGetOtherHeader stays set after this return, so back-to-back
						// zero-length types that follow a good frame are all returned.
						if(canGetOtherHeader)
							return packetType;
					}
				}
			}
			catch(Exception e)
			{
				Log.e(TAG,e.getMessage());
				e.printStackTrace();
				return -1;
			}
		}
		Log.e(TAG,"read exit");
		return -1;
	}

	/**
	 * Masks off sign extension, so the byte 0xC8, read as -56, becomes 200.
	 */
	static public int getUnsignedByte (byte data){ 
        return (data & 0x0FF ); 
    }
}
