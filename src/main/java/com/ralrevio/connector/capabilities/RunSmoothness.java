package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.TimeInstant;

/** Defines the information published by a Device that supports Run Smoothness */
public interface RunSmoothness extends Capability {
	
	/** Use this interface to be notified about change in smoothness */
	public interface Listener {
		
		/** Called with current smoothness data */
		public void onRunSmoothnessData(RunSmoothness.Data runSmoothnessData);
		
	}
	
	/**
	 * Retrieve the last received smoothness data
	 * 
	 * @return possibly NULL if no smoothness data received
	 */
	public RunSmoothness.Data getRunSmoothnessData();
	
	/**
	 * Use {@link #enableSmoothness()} if you are supplying your own speed values.
	 * Use {@link #enableSmoothness(SpeedProvider)} if you want the Connector to supply speed values.
	 * 
	 * @return TRUE if smoothness is currently enabled
	 */
	public boolean isSmoothnessEnables();
	
	/** Add a smoothness callback listener */
	public void addListener(Listener listener);
	
	/** Remove a smoothness callback listener */
	public void removeListener(Listener listener);
	
	/**
	 * Enable Run Smoothness. It is expected that the APP will be responsible for supplying the
	 * speed values to the CONNECTOR so that it can calculate and publish smoothness data.
	 */
	public void enableSmoothness();
	
	/**
	 * Enable Run Smoothness using the given speed provider. This version is used when the APP
	 * is not responsible for providing the speed information required to calculate smoothness.
	 */
	public void enableSmoothness(SpeedProvider speedProvider);
	
	/**
	 * Disable Run Smoothness.
	 */
	public void disableSmoothness();
	
	/** Data class for running smoothness */
	public static class Data extends Capability.Data {
		
		/** The normalised speed smoothness. */
		private final double smoothness;
		
		/** The color index for the current smoothness level. */
		private final int color;
		
		/**
		 * Smoothness and color are stored unchecked, so a color index outside whatever range a
		 * listener expects passes straight through.
		 */
		public Data(TimeInstant time, double smoothness, int color) {
			super(time);
			this.smoothness = smoothness;
			this.color = color;
		}
		
		public double getSmoothness() {
			return smoothness;
		}
		
		/**
		 * This returns an index for the smoothness level, not a color value.
		 */
		public int getColor() {
			return color;
		}
		
		@Override
		public String toString() {
			// Unlike the other Data classes, this output leaves out getTime().
			return "RunSmoothness.Data [smoothness=" + smoothness + ", color=" + color + "]";
		}
		
	}
}
