package com.ralrevio.common.datatypes;

import java.text.DecimalFormat;

/**
 * Represents a rotation in pure space, as well as a number of conversion methods for converting to and from other units (radians, degrees)
 * <p/>
 */
public class Angle {

    // Used for toString formatting
    private static final DecimalFormat sDecimalFormat = new DecimalFormat("#.00");

    // /////////////////////////////////////////////////////////////////////////
    // Fields
    // /////////////////////////////////////////////////////////////////////////

    private final double degrees; // angle in degrees

    // /////////////////////////////////////////////////////////////////////////
    // Private Constructor
    // /////////////////////////////////////////////////////////////////////////

    private Angle(double degrees) {
        // Holds the angle only in degrees; radians are recomputed on each call.
        this.degrees = degrees;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Public Methods
    // /////////////////////////////////////////////////////////////////////////

    public double asDegrees() {
        return degrees;
    }

    public double asRadians() {
        return convertDegreesToRadians(degrees);
    }

    // /////////////////////////////////////////////////////////////////////////
    // Overrides
    // /////////////////////////////////////////////////////////////////////////

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Angle other = (Angle) obj;
        // Bit-pattern comparison makes NaN equal to NaN and 0.0 unequal to -0.0, consistent with
        // hashCode.
        if (Double.doubleToLongBits(degrees) != Double.doubleToLongBits(other.degrees)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        long temp = Double.doubleToLongBits(degrees);
        // Folds the 64-bit pattern into an int, so equal angles always hash alike.
        return prime + (int) (temp ^ (temp >>> 32));
    }

    @Override
    public String toString() {
        // "#.00" keeps two decimals and drops a leading zero: 0.5 prints as ".50 deg".
        return new StringBuilder().append(sDecimalFormat.format(degrees)).append(" deg").toString();
    }

    // /////////////////////////////////////////////////////////////////////////
    // Static Methods
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Get the Angle in radians from a value in degrees
     */
    public static double convertDegreesToRadians(double degrees) {
        // Equivalent to degrees * PI / 180: 90 gives PI / 2.
        return ((2 * degrees) * Math.PI) / 360.0;
    }

    /**
     * Get the Angle in degrees from a value in radians
     */
    public static double convertRadiansToDegrees(double radians) {
        // PI gives 180.
        return (360 * radians) / (2 * Math.PI);
    }

    /**
     * Get a Angle represented in degrees
     */
    public static Angle fromDegrees(double degrees) {
        return new Angle(degrees);
    }

    /**
     * Get a Angle represented in radians
     */
    public static Angle fromRadians(double radians) {
        // Converted once to degrees, so asRadians may differ from the input in the last bits.
        return new Angle(convertRadiansToDegrees(radians));
    }

}
