/*
 * Provides one lazily created pair of async HTTP clients: a plain one, and one that sends the
 * Token header set through updateToken on its later requests.
 */
package com.dalretro.dalrelia.connector;

import com.loopj.android.http.AsyncHttpClient;

public class HttpConnector
{
	private static HttpConnector instance = null;
	private AsyncHttpClient client = null;
	private AsyncHttpClient tokenClient = null;
	
	private HttpConnector()
	{
	}
	
	public static HttpConnector getInstance()
	{
		if(instance == null)
		{
			instance = new HttpConnector();
			instance.initHttpClient();
		}
		return instance;
	}
	
	/**
	 * Both clients get the same settings: a 15 000 ms timeout, up to 20 connections, and one retry
	 * after a 1000 ms pause.
	 */
	private void initHttpClient()
	{
		client = new AsyncHttpClient();
		client.setTimeout(15*1000);
		client.setMaxConnections(20);
		client.setMaxRetriesAndTimeout(1, 1000);
		
		tokenClient = new AsyncHttpClient();
		tokenClient.setTimeout(15*1000);
		tokenClient.setMaxConnections(20);
		tokenClient.setMaxRetriesAndTimeout(1, 1000);
	}
	
	public AsyncHttpClient getHttpClient()
	{
		return client;
	}
	private static final String TOKEN_NAME = "Token";
	
	public AsyncHttpClient getHttpTokenClient()
	{
    	return tokenClient;
	}   
	
	public void updateToken(String token)
	{
		tokenClient.addHeader(TOKEN_NAME, token);
	}

}
