/*
 * Tracks splash downloads in progress in a static map keyed by target file path; all methods
 * synchronize on the class, and adding an already-registered path keeps the first entry.
 */
package com.torbedor.iReader.Platform.Splash;


import java.util.HashMap;

class SplashDownloadRegistry
{
	private static HashMap<String, SplashInfor> runningSplashes = new HashMap<String, SplashInfor>();

	public SplashDownloadRegistry()
	{
	}

	public static synchronized void addRunnable(String string, SplashInfor splashInfor)
	{
		if (!runningSplashes.containsKey(string))
		{
			runningSplashes.put(string, splashInfor);
		}
	}

	public static synchronized void removeRunable(String string)
	{
		if (runningSplashes.containsKey(string))
		{
			runningSplashes.remove(string);
		}
	}

	public static synchronized boolean isRunnable(String string)
	{
		return runningSplashes.containsKey(string);
	}
}
