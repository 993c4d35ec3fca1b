package com.ralrevio.connector.conn.characteristics;

import android.graphics.Color;

import com.ralrevio.common.log.Logger;

/**
 * Class to 
 *  * transform a given jerk value into a running smoothness rating
 *  * determine a color range to illustrate the smoothness
 */
abstract class RunningSmoothnessCalculator {

	private static final Logger L = new Logger(RunningSmoothnessCalculator.class);
	
	/**
	 * Ratings from 60 to 120 span the whole colour scale, and ratings outside that range clamp to
	 * the end colours.
	 */
	private static final int MOTION_ANALYSER_MAX_SMOOTHNESS_COLOUR = 120;
	private static final int MOTION_ANALYSER_MIN_SMOOTHNESS_COLOUR = 60;
	/**
	 * Ratings lie in [50, 150] for any speed inside the valid range with a non-NaN jerk.
	 */
	private static final int MOTION_ANALYSER_MAX_SMOOTHNESS_NUMBER = 150;
	private static final int MOTION_ANALYSER_MIN_SMOOTHNESS_NUMBER = 50;
	private static final int MOTION_ANALYSER_MAX_NORMALIZED_JERKCOST = 20;
	private static final int MOTION_ANALYSER_MIN_NORMALIZED_JERKCOST = -20;
	/**
	 * Expected jerk cost grows linearly with speed, e.g. 3.0 m/s gives 7.5 * 3.0 + 24.4 = 46.9.
	 */
	private static final double MOTION_ANALYSER_EXPECTED_JERKCOST_SLOPE = 7.5;
	private static final double MOTION_ANALYSER_EXPECTED_JERKCOST_INTERCEPT = 24.4;
	
    private static final double MIN_RUNNING_SPPED_MPS = 1.5;
    private static final double MAX_RUNNING_SPPED_MPS = 9.0;

    /**
     * Positions must be ascending and pair one to one with SMOOTHNESS_COLOR_SPECTRUM: red at 0,
     * blue at 0.5, green at 1.
     */
    private static final double[] SMOOTHNESS_COLOR_POSITIONS = {0, 0.5, 1}; 

    private static final RGB[] SMOOTHNESS_COLOR_SPECTRUM = {new RGB(255,0,0), new RGB(0, 191, 243), new RGB(0, 140, 42)};
	
	private static double computeVectorMag(double x, double y, double z) {
		return Math.sqrt(x + y + z);
	}	

    /**
     * @param smoothness running smoothness rating
     * @return opaque colour code packed in ARGB
     */
	static int colorForSmoothness(double smoothness){
		RGB rgb = interpolatedColorForValue(smoothness, MOTION_ANALYSER_MIN_SMOOTHNESS_COLOUR, MOTION_ANALYSER_MAX_SMOOTHNESS_COLOUR, SMOOTHNESS_COLOR_SPECTRUM, SMOOTHNESS_COLOR_POSITIONS);

		return rgb.getColorCode();
	}
	
	private static class RGB {
		private final int r;
		private final int g;
		private final int b;
		
		public RGB(int r, int g, int b) {
			this.r = r;
			this.g = g;
			this.b = b;
		}

		public int getB() {
			return b;
		}

		public int getColorCode() {
			return Color.rgb(r, g, b);
		}

		public int getG() {
			return g;
		}

		public int getR() {
			return r;
		}
		
	}

	/**
	 * Determine the colour to use for a given value on a colour scale 
	 * For example if a colour scale ranges from black to white, and the value is 0.5 between min and max -&gt; mid grey is the interpolated colour.
	 * 
	 * @param value
	 *            the value we need to determine a colour for
	 * @param minValue
	 *            the minimum value of the colour scale
	 * @param maxValue
	 *            the maximum value of the colour scale
	 * @param colours
	 *            an array of the colours define at certain locations
	 * @param colorPositions
	 *            an array of the positions (0 to 1) where the above colours are allocated
	 * @return the interpolated colour
	 */
	private static RGB interpolatedColorForValue(double value, double minValue, double maxValue, RGB[] colours, double[] colorPositions) {

		// find value in range [0,1]
		double valueInRange = (value - minValue) / (maxValue - minValue);

		// clamp
		valueInRange = Math.max(valueInRange, 0.f);
		// A NaN value passes Math.max and Math.min unchanged and fails every comparison below, so
		// it falls through to the last colour.
		valueInRange = Math.min(valueInRange, 1.f);

		RGB aboveColor = null;
		RGB belowColor = null;
		double aboveColorPos = 0;
		double belowColorPos = 0;

		// find the above and below locations
		for (int i = 0; i < colorPositions.length; ++i) {
			if (valueInRange <= colorPositions[i]) {
				// A value at or below the first position takes that colour directly, which also
				// avoids reading index -1.
				if (i == 0) {
					// special handling here because we'll try to do a check on the below
					return colours[0];
				}

				aboveColor = colours[i];
				belowColor = colours[i - 1];

				aboveColorPos = colorPositions[i];
				belowColorPos = colorPositions[i - 1];

				// scale valueInRange to be [0,1] within [below, above]
				valueInRange = (valueInRange - belowColorPos) / (aboveColorPos - belowColorPos);
				break;
			}
		}

		RGB pixelRGB = null;

		// interpolate
		if (aboveColor == null) {
			// didn't find a 'above position' so use last known colour in the array.
			pixelRGB = colours[colours.length - 1];
		} else {
			int topColoR = aboveColor.getR();
			int topColoG = aboveColor.getG();
			int topColoB = aboveColor.getB();

			int botColoR = belowColor.getR();
			int botColoG = belowColor.getG();
			int botColoB = belowColor.getB();

			// Casting to int truncates rather than rounds.
			int pixelR = (int)(botColoR + (topColoR - botColoR) * valueInRange);
			int pixelG = (int)(botColoG + (topColoG - botColoG) * valueInRange);
			int pixelB = (int)(botColoB + (topColoB - botColoB) * valueInRange);
			
			pixelRGB = new RGB(pixelR, pixelG, pixelB);
		}

		return pixelRGB;
	}

	
	/**
	 * Evaluates to 40, the width of the normalised jerk band from -20 to 20.
	 */
	private static double jerkMagnitudeNormalizedRange = MOTION_ANALYSER_MAX_NORMALIZED_JERKCOST - MOTION_ANALYSER_MIN_NORMALIZED_JERKCOST;
	
	static double calculateSmoothnessFromMotionJerkX(double entityJerkX, double entityJerkY, double entityJerkZ, double entityVeloMps) {
		L.i("calculateSmoothnessFromMotionJerkX x=",entityJerkX, "y=",entityJerkY, "z=",entityJerkZ, "spd=",entityVeloMps);
		double smoothness;
		
		// Speeds outside 1.5 to 9.0 m/s give NaN. A NaN speed fails both comparisons, continues,
		// and ends up as -1 below.
		if (entityVeloMps < MIN_RUNNING_SPPED_MPS || entityVeloMps > MAX_RUNNING_SPPED_MPS) {
			L.w("calculateSmoothnessFromMotionJerkX speed outside valid range", entityVeloMps, "must be between", MIN_RUNNING_SPPED_MPS, MAX_RUNNING_SPPED_MPS);
			smoothness = Double.NaN;
		} else {
			double jerkcost = computeVectorMag(entityJerkX, entityJerkY, entityJerkZ);
			// cost is speed * the gradient + intercept
	        double expectedJerkcostForSpeed = (MOTION_ANALYSER_EXPECTED_JERKCOST_SLOPE * entityVeloMps) + (MOTION_ANALYSER_EXPECTED_JERKCOST_INTERCEPT);
			double jerkMagnitudeNormalized = jerkcost - expectedJerkcostForSpeed;
			L.i("calculateSmoothnessFromMotionJerkX jerkMagnitudeNormalized=", jerkMagnitudeNormalized);
			
			// if the jerk magnitude normalized ends up as Nan, set to smoothness of -1
			if (Double.isNaN(jerkMagnitudeNormalized)) {
				smoothness = -1;
				
			} else {
				// 0 is good, 1 is bad
				double jerkFraction = (jerkMagnitudeNormalized - MOTION_ANALYSER_MIN_NORMALIZED_JERKCOST) / jerkMagnitudeNormalizedRange;

				// smoothness is the inverse of the jerk fraction, i.e. 0 becomes 1.0 this way
				double smoothnessFraction = 1 - jerkFraction;
	        	
				// clamp
				smoothnessFraction = (smoothnessFraction < 0) ? 0 : smoothnessFraction;
				smoothnessFraction = (smoothnessFraction > 1) ? 1 : smoothnessFraction;
	        	
				// pick a smoothness value - can be using the min and max allowed values above
				smoothness = MOTION_ANALYSER_MIN_SMOOTHNESS_NUMBER + ((MOTION_ANALYSER_MAX_SMOOTHNESS_NUMBER - MOTION_ANALYSER_MIN_SMOOTHNESS_NUMBER) * smoothnessFraction);
				L.i("calculateSmoothnessFromMotionJerkX smoothnessFraction=", smoothnessFraction, "smoothness=", smoothness);
			}
		}

		return smoothness;
	}
}
