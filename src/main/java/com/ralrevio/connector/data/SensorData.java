package com.ralrevio.connector.data;

public class SensorData 
{
	/**
	 * Each sensor data object gets its own default settings.
	 */
	private final DisplaySettings mSettings = new DisplaySettings();
	private final long mDataTime;
	
	public SensorData(long dataTime) 
	{
		this.mDataTime = dataTime;
	}
	
	public long getDataTime()
	{
		return mDataTime;
	}
	
	public DisplaySettings getSettings()
	{
		return mSettings;
	}
	
	// is the data older than the stale data timeout.
	public boolean isDataStale()
	{
		//get seconds since data was received
		long timeSecs = (System.currentTimeMillis() - mDataTime)/1000;

		return (timeSecs > mSettings.getStaleDataTimeout());
	}
}
