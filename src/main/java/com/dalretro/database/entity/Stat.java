/*
 * Holds one day's activity figures and exposes the average speed and a month/day label to WebView
 * JavaScript.
 */
package com.dalretro.database.entity;

import android.webkit.JavascriptInterface;

public class Stat {

	public int dayIdx;
	public int playTime = 0;
	public int avgSpeed = 0;
	public int workTime = 0;
	public int maxSpeed = 0;
	public int runKm = 0;

	@JavascriptInterface
	public int getAvgSpeed() {
		return avgSpeed;
	}

	@JavascriptInterface
	public String getDayIdx() {
		// The last four digits are read as MMDD, so 51207 gives 1207, month 12 and day 7, returned
		// as "12/7" without padding.
		int mm = dayIdx % 10000 / 100;
		int dd = dayIdx % 100;
		return mm + "/" + dd;
	}
}
