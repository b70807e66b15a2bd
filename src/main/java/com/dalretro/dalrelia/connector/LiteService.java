/*
 * Base class for services that share one connection through PacketDispatcher. Each instance
 * registers itself when constructed, claims packet types, and receives packets, connection
 * changes, posted messages and timer ticks as callbacks. Timers and messages run through a Handler
 * created with the object, so those callbacks arrive on the thread whose looper was current at
 * construction.
 */
package com.dalretro.dalrelia.connector;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;

public abstract class LiteService
{
	private HashMap<Integer,TimerNode> timers = new HashMap<Integer,TimerNode>();
	private class TimerNode implements Runnable {
		public boolean repeat = false;
		public int timerId = -1;
		public int delay = 0;
		@Override
		public void run()
		{
			// A repeating timer reposts itself before onTimer runs, and a one-shot timer removes
			// itself first, so onTimer may restart or kill the same id.
			if (repeat)
				mHandler.postDelayed(this, delay);
			else
				timers.remove(timerId);
			onTimer(timerId);
		}
	}
	
	public LiteService()
	{
		PacketDispatcher.getInstance().registerLiteService(this);
	}
	
	public boolean lockConnection()//直接锁定连接，或许可能。
	{
		return PacketDispatcher.getInstance().lockConnection(this);
	}
	
	public void unlockConnection()
	{
		PacketDispatcher.getInstance().unlockConnection(this);
	}
	
	/**
	 * Returns false unless this service currently holds the connection lock.
	 */
	public boolean sendBuffer(byte [] buff)
	{
		return PacketDispatcher.getInstance().sendBuffer(this, buff);
	}
	
	public void registerPacketType(int packetType)
	{
		PacketDispatcher.getInstance().registerPacketType(packetType, this);
	}
	
	public void unregisterPacketType(int packetType)
	{
	}
	
	public void onMessage(int type, int arg1, int arg2, Object obj)
	{
	}
	
	public abstract void onPacket(int type,int arg1,int arg2,Object obj);
	
	public void onTimer(int timerId)
	{
		
	}
	
	public abstract void onConnectionConnected();
	public abstract void onConnectionDisConnected();
	
	public void startTimer(int timerId,int interval,boolean repeat)
	{
		TimerNode tmNode = timers.get(timerId);
		if (tmNode == null) {
			tmNode = new TimerNode();
			tmNode.timerId = timerId;
			tmNode.delay = interval;
			tmNode.repeat = repeat;
			timers.put(timerId, tmNode);
		} else {
			// Restarting an existing id cancels its pending run and reschedules it with the new
			// interval and mode.
			mHandler.removeCallbacks(tmNode);
			tmNode.delay = interval;
			tmNode.repeat = repeat;
		}
		mHandler.postDelayed(tmNode, tmNode.delay);
	}
	
	public void killTimer(int timerId)
	{
		TimerNode tmNode = timers.remove(timerId);
		if (tmNode == null) {
			return;
		}
		mHandler.removeCallbacks(tmNode);
	}
	
	/**
	 * Queues the message, so onMessage runs later on the handler's thread and not inside this
	 * call.
	 */
	public void sendMessage(int what,int arg1,int arg2,Object obj)
	{
		Message msg = mHandler.obtainMessage(what, arg1, arg2, obj);
		mHandler.sendMessage(msg);
	}
	
	public void printBytes(String tag,byte[] buffer)
	{
		StringBuffer sbf = new StringBuffer();
		if(buffer == null || buffer.length<=0)return;
		for(int i =0;i<buffer.length;i++)
			sbf.append(String.format("%02X ",buffer[i]));
		Log.i(tag,sbf.toString());
	}
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg)
		{
			onMessage(msg.what,msg.arg1,msg.arg2,msg.obj);
			super.handleMessage(msg);
		}
		
	};
}
