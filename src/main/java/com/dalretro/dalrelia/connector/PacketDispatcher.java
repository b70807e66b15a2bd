/*
 * Routes incoming packets to the services registered for their types and tracks the connection
 * state. dealPacket turns a raw payload into message arguments and passes them to sendMessage.
 * onMessage then hands each packet type to its owner's onPacket and sends connect or disconnect
 * events to every registered service, in registration order. Only the service holding the lock may
 * send through BluetoothService.
 */
package com.dalretro.dalrelia.connector;

import static com.dalretro.dalrelia.connector.PacketReader.*;

import android.util.Log;

import com.dalretro.dalrelia.bluetooth.BluetoothService;
import com.dalretro.dalrelia.common.EventLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class PacketDispatcher extends EventLooper
{
	private static final String TAG = "PacketDispatcher";
	/**
	 * These ids sit above any packet type, which is at most 0xFF, so onMessage can tell the two
	 * apart with one comparison.
	 */
	public static final int PACKETMSG_CONNECTED = 0x3E8;
	public static final int PACKETMSG_DISCONNECT = 0x3E9;
	private boolean isConnected = false;
	private LiteService lockedService = null;
	private HashMap<Integer,LiteService> typeMap = new HashMap<Integer,LiteService>();
	private HashSet<LiteService> services = new HashSet<LiteService>();
	/**
	 * The set rejects duplicates, while the list keeps the order used for notifications.
	 */
	private List<LiteService> serviceList = new ArrayList<LiteService>();
	private static PacketDispatcher instance = null;
	private PacketDispatcher()
	{
		isConnected = false;
	}
	
	public static PacketDispatcher getInstance()
	{
		if(instance == null)
		{
			instance = new PacketDispatcher();
		}
		return instance;
	}
	
	public void registerLiteService(LiteService srv)
	{
		if(services.add(srv))
			serviceList.add(srv);
	}
	
	public void registerPacketType(int type,LiteService srv)
	{
		// A type that is already claimed is still overwritten after the log line, so the last
		// registration wins.
		if(typeMap.get(type) != null)
		{
			Log.e(TAG,"bad packet type");
		}
		typeMap.put(type, srv);
	}
	
	public boolean sendBuffer(LiteService srv,byte[] buff)
	{
		if(srv != lockedService)return false;
		return BluetoothService.getInstance().sendBuffer(buff);
	}
	
	public void onMessage(int type, int arg1, int arg2, Object obj)
	{
		if (type < PACKETMSG_CONNECTED) {
			LiteService srv = typeMap.get(type);
			if (srv == null)
				return;
			srv.onPacket(type, arg1, arg2, obj);
			return ;
		}
		switch (type) {
		case PACKETMSG_CONNECTED:
			isConnected = true;
			notifyServiceConnectionChange();
			break;
		case PACKETMSG_DISCONNECT:
			isConnected = false;
			notifyServiceConnectionChange();
			break;
		default:
			break;
		}
	}
	
	private void notifyServiceConnectionChange()
	{
		// Any connection change drops the lock, so a service must call lockConnection again after
		// reconnecting.
		if(lockedService != null)lockedService = null;
		int len = serviceList.size();
		for (int i = 0; i < len; i++) {
			LiteService srv = serviceList.get(i);
			if (isConnected)
				srv.onConnectionConnected();
			else
				srv.onConnectionDisConnected();
		}
	}
	
	public boolean lockConnection(LiteService srv)
	{
		// Fails while disconnected or while any service holds the lock, including when the current
		// holder asks again.
		if (!isConnected)
			return false;
		if (lockedService == null) {
			lockedService = srv;
			return true;
		}
		return false;
	}
	
	public void unlockConnection(LiteService srv)
	{
		if (lockedService != srv)
			return;
		lockedService = null;
	}
	
	@Override
	public void onTimer(int timerId)
	{
		
	}
	public void dealPacket(int packetType,PacketReader reader,byte[] data)
	{
		switch(packetType)
		{
		case BLE_NAME:
		case GET_VOLUME:
		case HEX_UPDATE:
		case CLEAN_MAX_SPEED:
		case CARMSG_SETTING:
			sendMessage(packetType, 0, 0, data);
			break;
		case SPEED_UP:
			sendMessage(packetType, 0, 0, data);
			break;
		case GAME_DATA:
			sendMessage(packetType, 0, 0, data);
			break;
		case GAME_OFFLINE:
			sendMessage(packetType, 0, 0, data);
			break;
		case GAME_ONLINE:
			sendMessage(packetType, 0, 0, data);
			break;
		
		case CARMSG_WORKTIME:
			// The payload starts at index 1, so data[4] and data[5] are the fourth and fifth
			// payload bytes, low byte first: 0x2C and 0x01 give 44 + 256 = 300.
			sendMessage(packetType, getUnsignedByte(data[4])+getUnsignedByte(data[5])*256, reader.dayIdx, null);
			break;
		case CARMSG_MAXSPEED:
		case CARMSG_AVGSPEED:
			sendMessage(packetType, getUnsignedByte(data[4]), reader.dayIdx, null);
			break;
		case CARMSG_POWERTIME:
			sendMessage(packetType, getUnsignedByte(data[4])+getUnsignedByte(data[5])*256, reader.dayIdx, null);
			break;
		case CARMSG_RUNKM:
			// Adds the second low-byte-first pair times 1000: bytes 0x10 0x00 0x02 0x00 give 16 +
			// 2 * 1000 = 2016.
			int cm = getUnsignedByte(data[4])+getUnsignedByte(data[5])*256 ; 
			cm += (getUnsignedByte(data[6])+getUnsignedByte(data[7])*256)*1000;
			sendMessage(packetType, cm, reader.dayIdx, null);
			break;
		case CARMSG_POWER:
			sendMessage(packetType, getUnsignedByte(data[1]), 0, null);
			break;
		case CARMSG_GETEDDATA:
			sendMessage(packetType, 0, 0, null);
			break;
		default:
			sendMessage(packetType, 0, 0, null);
			break;
		}
	}
}
