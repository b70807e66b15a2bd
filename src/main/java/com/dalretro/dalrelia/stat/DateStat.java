/*
 * Holds one day's statistics as they arrive and records in a bit mask which values have been set
 * and whether any value changed. Once every mask bit is present, checkStore writes the day through
 * the StatStorageDao singleton and clears the change flag.
 */
package com.dalretro.dalrelia.stat;

import android.util.Log;

import com.dalretro.database.StatStorage;
import com.dalretro.database.dao.StatStorageDao;

public class DateStat
{
	private static final String TAG = "DateStat";

    public int dayIdx;
    public int maxSpeed = -1;
    public int avgSpeed = -1;

    public int powerTime = -1;
    public int runKm = -1;
    public int workTime = -1;

    /**
     * Holds one bit per received value: 1 max speed, 2 average speed, 4 play or power time, 8
     * distance and 16 work time. 1+2+4+8+16 = 31 marks a complete day.
     */
    public int mask = 0;

    public int playTime = 0;
    public boolean isSynced = false;
    
    public boolean hasChange = false;
    
    public void setPlayTime(int time)
    {
    	if(this.playTime != time)
    		hasChange = true;
    	
        playTime = time;
        // Shares bit 4 with setPowerTime, so either setter satisfies that bit.
        mask |= 4;
    }
    
    public void setMaxSpeed(int max)
    {
    	if(maxSpeed != max)
    		hasChange = true;
    	
        maxSpeed = max;
        mask |= 1;
    }

    public void setAvgSpeed(int avg)
    {
    	if(avgSpeed != avg)
    		hasChange = true;
    	
        avgSpeed = avg;
        mask |= 2;
    }

    public void setPowerTime(int ptime)
    {
    	if(powerTime != ptime)
    		hasChange = true;
    	
        powerTime = ptime;
        mask |= 4;
    }

    public void setRunKm(int km)
    {
    	if(runKm != km)
    		hasChange = true;
    	
        runKm = km;
        mask |= 8;
    }

    public void setWorkTime(int ptime)
    {
    	if(workTime != ptime)
    		hasChange = true;
    	
        workTime = ptime;
        mask |= 16;
    }

    public void setDayIdx(int idx)
    {
        dayIdx = idx;
    }

    public boolean hasAllData()
    {
        return mask == 31;
    }

    public void setIsSynced(boolean val)
    {
        isSynced = val;
    }
    
    /**
     * Nothing is written until all five bits are set. Clearing hasChange afterwards means a repeat
     * packet with unchanged values does not write again. powerTime is not among the saved values.
     */
    public void checkStore(StatStorage dbMgr)
    {
    	if(!hasAllData())
    		return;
    
    	Log.d(TAG, "store:" + dayIdx);
    	if(hasChange)
    	{
    		StatStorageDao.getInstance().saveOrUpdateStat(dayIdx, playTime, maxSpeed, avgSpeed, workTime, runKm);
    	}
    	hasChange = false;
    }
}
