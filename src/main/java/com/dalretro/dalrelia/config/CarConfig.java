/*
 * Keeps app settings as key/value pairs in a private SharedPreferences file, reached through one
 * shared instance. init must run before any getter or setter, because the reader and editor stay
 * null until then.
 */
package com.dalretro.dalrelia.config;

import android.content.Context;
import android.content.SharedPreferences;

public class CarConfig
{
	public  static final int VERSION = 100;
	private static CarConfig instance = null;
	
	private SharedPreferences settingReader=null;
	private SharedPreferences.Editor settingWriter=null;
	
	private static final String CONFIG_FILE_PATH = "toyscfg";
	
	public static final String updateCheckUrl = "http://app.example:3001/app/update/check";
	public static final String appBaseUrl = "http://app.example:3001/app/";
	
	public static CarConfig getInstance()
	{
		if(instance == null)
		{
			instance = new CarConfig();
		}
		return instance;
	}
	
	public void init(Context context)
	{
		settingReader = context.getSharedPreferences(CONFIG_FILE_PATH, Context.MODE_PRIVATE);
		settingWriter = settingReader.edit();
	}
	
	/**
	 * Both getters return defValue when the key has no stored value.
	 */
	public int getCfgInt(String key,int defValue)
	{
		return settingReader.getInt(key, defValue);
	}
	
	public String getCfg(String key,String defValue)
	{
		return settingReader.getString(key, defValue);
	}
	/**
	 * Each setter and clearCfg commits at once, so every call writes its change synchronously
	 * before returning.
	 */
	public void setCfgInt(String key,int newValue)
	{
		settingWriter.putInt(key,newValue);
		settingWriter.commit();
	}
	public void setCfg(String key,String newValue)
	{
		settingWriter.putString(key,newValue);
		settingWriter.commit();
	}
	public void clearCfg(String key)
	{
		settingWriter.remove(key);
		settingWriter.commit();
	}
}
