/*
 * Polls a connected device for the last seven days of statistics, sending one query packet per
 * value per day, and collects the replies into DateStat objects. startDateSync rebuilds the days
 * when the date has moved on and starts timer 4; each tick in STAT_SYNC_DATE runs doSyncDate,
 * which sends the next query while holding the connection lock. Replies come in through onPacket,
 * are matched to a day by their yymmdd index and are stored once complete. After SYNC_TRY_TIME
 * passes over the days, the state switches to STAT_SYNC_TODAY, whose longer one-shot timer
 * restarts a pass. The JavaScript-facing getters read today's entry or a JSON list of all days.
 */
package com.dalretro.dalrelia.stat;

import static com.dalretro.dalrelia.connector.PacketReader.*;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.dalretro.dalrelia.connector.LiteService;
import com.dalretro.database.StatStorage;
import com.google.gson.Gson;
import com.loopj.android.http.RequestHandle;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StatSyncService extends LiteService
{
	private static final String TAG = "StatSync";
	private static StatSyncService instance = null;
	public static final byte QUERY_PLAYTIME = 1;
	public static final byte QUERY_MAXSPEED = 2;
	public static final byte QUERY_AVGSPEED = 3;
	public static final byte QUERY_WORKTIME = 4;
	public static final byte QUERY_RUNKM = 5;
	public static final byte QUERY_POWER = 6;
	
	/**
	 * Indexed by queryIdx. Slot 0 is never sent, because queryIdx is at least 1 whenever a query
	 * is built.
	 */
	private static final byte[] QUERY_ARRAY = new byte[]
	{   
		0, QUERY_PLAYTIME, QUERY_MAXSPEED, QUERY_AVGSPEED, QUERY_WORKTIME, QUERY_RUNKM, QUERY_POWER
	};
	
	private static final int SYNC_TRY_TIME = 2;
	
	/**
	 * Slot 0 is today and slot i is i days earlier. The slots stay null until the first
	 * startDateSync.
	 */
	private DateStat[] stats = null;
	private int todayIdx = 0;
	/**
	 * queryDayIdx is the position in stats of the day being queried, and queryIdx is the position
	 * in QUERY_ARRAY of the last value sent.
	 */
	private int queryDayIdx = 0;
	private int queryIdx = 0;
	private int syncDay = 7;
	/**
	 * Counts completed passes over all seven days since the last connect or date change. Reaching
	 * SYNC_TRY_TIME ends full date polling.
	 */
	private int syncTimes = 0;
	private boolean statUploaded = false;
	private int powerPercent = 0;
	
	private RequestHandle uploadRequest = null;
	
	private enum StatState
	{
		STAT_IDLE,
		STAT_SYNC_DATE,
		STAT_SYNC_TODAY,
	};
	
	private StatState state = StatState.STAT_IDLE;
	
	/**
	 * Maps each yymmdd day index to its entry in stats, so replies can be routed by date.
	 */
	private HashMap<Integer, DateStat> statMap = new HashMap<Integer, DateStat>();
	
	public static StatSyncService getInstance()
	{
		if(instance == null)
			instance = new StatSyncService();
		
		return instance;
	}
	
	private StatSyncService()
	{
		//register
		stats = new DateStat[syncDay];
		
		registerPacketType(CARMSG_POWER);
		registerPacketType(CARMSG_WORKTIME);
		registerPacketType(CARMSG_MAXSPEED);
		registerPacketType(CARMSG_AVGSPEED);
		registerPacketType(CARMSG_POWERTIME);
		registerPacketType(CARMSG_RUNKM);
	}
	
	public void onConnectionConnected()
	{
		if(state == StatState.STAT_IDLE)
		{
			syncTimes = 0;
			startDateSync();
		}
	}
	
	public void onConnectionDisConnected()
	{
		// Stops polling while disconnected. Returning to idle lets the next connect start a fresh
		// sync.
		killTimer(4);
		
		state = StatState.STAT_IDLE;
	}
	
	public void startDateSync()
	{
		state = StatState.STAT_SYNC_DATE;
		
		startTimer(4, 300, true);
		
		// yymmdd values grow with the date, so a larger value means a new day. todayIdx starts at
		// 0, so the first call always builds the seven entries.
		int idx = getCurrentDay();
		if(idx > todayIdx)
		{
			resetAllStat();
			
			statUploaded = false;
			syncTimes = 0;
			
			todayIdx = idx;
		}
		
		queryDayIdx = 0;
		queryIdx = 0;
		
		doSyncDate();	
	}
	
	private void doSyncDate()
	{
		
		// If the connection is busy, the step is skipped before queryIdx advances, so the next
		// STAT_SYNC_DATE tick retries the same query.
		if(!lockConnection())
		{
			return;
		}
		
		queryIdx++;
		// All six values of the current day have been requested, so either stop or move on to the
		// next day.
		if(queryIdx == QUERY_ARRAY.length)
		{
			queryIdx = 0;
			if(syncTimes >= SYNC_TRY_TIME)
			{
				state = StatState.STAT_SYNC_TODAY;
				
				startTimer(4, 180000, false);
				unlockConnection();
				return;
			}
			
			// Skips days that are already complete. Each wrap past the last day counts one pass,
			// so even when every day is complete the loop ends within SYNC_TRY_TIME wraps.
			while (true)
			{
				queryDayIdx++;
				if(queryDayIdx == syncDay)
				{
					queryDayIdx = 0;
					syncTimes++;
					if(syncTimes >= SYNC_TRY_TIME)
					{
						Log.d(TAG, "sync finish, only sync today");
						state = StatState.STAT_SYNC_TODAY;
						
						startTimer(4, 30000, false);
						unlockConnection();
						return;
					}
				}
				
				if(!stats[queryDayIdx].hasAllData())
					break;
			}
			// The next day's queries start at QUERY_PLAYTIME, as the first day's do.
			queryIdx = 1;
		}
		
		int dayIdx = stats[queryDayIdx].dayIdx;
		// Splits yymmdd into bytes; for example, 240315 gives year 24, month 3 and day 15.
		byte year = (byte) (dayIdx / 10000);
		byte month = (byte) ((dayIdx % 10000) / 100);
		byte day = (byte) (dayIdx % 100);
		
		Log.d(TAG, "query stat:" + year + " " +  month + " " + day + " " + queryIdx );
		
		sendQuery(QUERY_ARRAY[queryIdx], year, month, day);
		unlockConnection();
		
	}
	
	/**
	 * Ignores replies for days not in statMap, such as dates outside the current seven-day window.
	 * The five stat types between them set all five DateStat mask bits, so a day is stored once
	 * each type has arrived.
	 */
	public void onPacket(int type, int param, int dayIdx, Object buffer)
	{
		switch(type)
		{
			case CARMSG_WORKTIME:
			{
				DateStat stat = statMap.get(dayIdx);
				if(stat == null)
					return;
				stat.setWorkTime(param);
				
				stat.checkStore(StatStorage.getInstance());
				
				Log.d(TAG, "playtime:" + param + " dayIdx:" + dayIdx);
				
				break;
			}
			
			case CARMSG_MAXSPEED:
			{
				DateStat stat = statMap.get(dayIdx);
				if(stat == null)
					return;
				stat.setMaxSpeed(param);
				
				stat.checkStore(StatStorage.getInstance());
				
				Log.d(TAG, "maxspeed:" + param + " dayIdx:" + dayIdx);
				
				break;
			}
			
			case CARMSG_AVGSPEED:
			{
				DateStat stat = statMap.get(dayIdx);
				if(stat == null)
					return;
				stat.setAvgSpeed(param);
				
				stat.checkStore(StatStorage.getInstance());
				
				Log.d(TAG, "avgspeed:" + param + " dayIdx:" + dayIdx);
				
				break;
			}
			
			case CARMSG_POWERTIME:
			{
				DateStat stat = statMap.get(dayIdx);
				if(stat == null)
					return;
				stat.setPowerTime(param);
				
				stat.checkStore(StatStorage.getInstance());
				
				Log.d(TAG, "powertime:" + param + " dayIdx:" + dayIdx);
				
				break;
			}
			
			case CARMSG_RUNKM:
			{
				DateStat stat = statMap.get(dayIdx);
				if(stat == null)
					return;
				stat.setRunKm(param);
				
				stat.checkStore(StatStorage.getInstance());
				
				Log.d(TAG, "runkm:" + param + " dayIdx:" + dayIdx);
				break;
			}
			
			case CARMSG_POWER:
			{
				powerPercent = param;
				Log.d(TAG, "power:" + powerPercent);
				break;
			}
			
		}
	}
	
	// day index encoded as yymmdd
	private int getCurrentDay()
	{
		// Calendar.MONTH counts from 0, hence the +1.
		Calendar cal = Calendar.getInstance(Locale.CHINA);
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int today = (year - 2000) * 10000 + month * 100 + day;
		Log.d(TAG, "day:" + today);
		
		return today;
	}
	
	private int getDayBefore(int before)
	{
		Calendar cal = Calendar.getInstance(Locale.CHINA);
		// Calendar.add rolls over month and year, so one day before the first of a month gives the
		// last day of the previous month.
		if(before != 0)
			cal.add(Calendar.DATE, -before);
		
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		return (year - 2000) * 10000 + month * 100 + day;
	}
	
	private void resetAllStat()
	{
		statMap.clear();
		
		int idx = 0;
		// Fresh DateStat objects drop all earlier values and masks, so every day is queried again
		// after a date change.
		for(int i = 0 ; i < syncDay ; i ++)
		{
			stats[i] = new DateStat();
			idx = getDayBefore(i);
			stats[i].setDayIdx(idx);
			
			statMap.put(idx, stats[i]);
		}
	}
	
	private boolean sendQuery(byte type, byte year, byte month, byte day)
	{
		// Builds a seven-byte frame: the query type and three date bytes sit between two fixed
		// leading bytes and one trailing byte.
		byte[] buf = new byte[]
		{
			(byte) 0xAA, (byte)0x02, type, year, month, day, (byte)0x55
		};
		printBytes(TAG, buf);
		return sendBuffer(buf);
	}
	
	public void onTimer(int type)
	{
		if(state == StatState.STAT_SYNC_DATE)
		{
			doSyncDate();
		}
		else if(state == StatState.STAT_SYNC_TODAY)
		{
			// Restarts a pass from today's first query; startDateSync rebuilds the seven days
			// once the date has changed.
			startDateSync();
		}
			
	}
	
	
	private String getStatsJson(int dayTime, boolean onlySyncDate)
	{
		
		List<Map<String, Object>> dat = new ArrayList<Map<String, Object>>();
		DateStat dateStat;
		
		for(int i = 0 ; i < dayTime ; i ++)
		{
			dateStat = stats[i];
			// With onlySyncDate false every day is listed, including values never received, which
			// are still -1. The playtime key carries workTime; powerTime and playTime are not
			// exported.
			if(!onlySyncDate || dateStat.hasAllData())
			{
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("statdate", dateStat.dayIdx);
				map.put("runkm", dateStat.runKm);
				map.put("maxspeed", dateStat.maxSpeed);
				map.put("avgspeed", dateStat.avgSpeed);
				map.put("playtime", dateStat.workTime);
				dat.add(map);
			}
		}
		return new Gson().toJson(dat);
	}
	
	@JavascriptInterface
	public int getPowerPercent()
	{
		return powerPercent;
	}
	
	@JavascriptInterface
	public boolean isTodaySynced()
	{
		// stats[0] stays null until the first startDateSync has built the days, so this getter and
		// the ones below fall back to false or 0.
		if(stats[0] == null)
			return false;
		return stats[0].hasAllData();
	}
	
	@JavascriptInterface
	public int getRunKm()
	{
		if(stats[0] == null)
			return 0;
		return stats[0].runKm;
	}
	
	@JavascriptInterface
	public int getAvgSpeed()
	{
		if(stats[0] == null)
			return 0;
		return stats[0].avgSpeed;
	}
	
	@JavascriptInterface
	public int getWorkTime()
	{
		if(stats[0] == null)
			return 0;
		return stats[0].workTime;
	}
	
	public int getMaxSpeed()
	{
		if(stats[0] == null)
			return 0;
		return stats[0].maxSpeed;
	}
	
	public int getPlayTime()
	{
		if(stats[0] == null)
			return 0;
		// Returns workTime, matching the playtime key in getStatsJson.
		return stats[0].workTime;
	}
	
	@JavascriptInterface
	public String getStats()
	{
		// syncTimes is 0 after a new connection or date change until one full pass over all seven
		// days finishes, so nothing is reported during that first pass.
		if(stats == null || syncTimes == 0)
			return "[]";
		
		return getStatsJson(syncDay, false);
	}
	
	@JavascriptInterface
	public boolean isSynced()
	{
		if(stats == null || syncTimes == 0)
			return false;
		
		// Returns true as soon as any one day is complete.
		for(int i = 0 ; i < syncDay ; i++)
		{
			if(stats[i] != null && stats[i].hasAllData())
			{
				return  true;
			}
		}
		
		return false;
	}
}
