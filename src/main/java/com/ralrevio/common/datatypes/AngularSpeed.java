/*
 * Immutable rotation speed held as revolutions per minute. Instances come from
 * fromRevolutionsPerMinute or the ZERO constant, and the speed converts to radians per second on
 * request. Equality and hashing use the exact bit pattern of the double, so 0.0 and -0.0 are
 * unequal while NaN equals NaN. toString prints two decimals followed by the unit.
 */
package com.ralrevio.common.datatypes;

import java.text.DecimalFormat;

/**
 * <p>
 *   Represents a rotation speed
 * <p>
 */

public class AngularSpeed {

    // /////////////////////////////////////////////////////////////////////////
    // Constants
    // /////////////////////////////////////////////////////////////////////////
    
    public static final AngularSpeed ZERO = fromRevolutionsPerMinute(0);

    // /////////////////////////////////////////////////////////////////////////
    // Fields
    // /////////////////////////////////////////////////////////////////////////

    private final static DecimalFormat sDecimalFormat = new DecimalFormat("#.00");

    private final double revolutionsPerMinute;

    // /////////////////////////////////////////////////////////////////////////
    // Private Constructor
    // /////////////////////////////////////////////////////////////////////////

    private AngularSpeed(double revolutionsPerMinute) {
        this.revolutionsPerMinute = revolutionsPerMinute;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Public Methods
    // /////////////////////////////////////////////////////////////////////////

    public double asRadiansPerSecond() {
        return convertRevolutionsPerMinuteToRadiansPerSecond(revolutionsPerMinute);
    }

    public double asRevolutionsPerMinute() {
        return revolutionsPerMinute;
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
        AngularSpeed other = (AngularSpeed) obj;
        // Comparing raw bit patterns rather than using == keeps this consistent with hashCode. NaN
        // matches NaN, but 0.0 and -0.0 do not match.
        if (Double.doubleToLongBits(revolutionsPerMinute) != Double.doubleToLongBits(other.revolutionsPerMinute)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        long temp = Double.doubleToLongBits(revolutionsPerMinute);
        // Folds the 64-bit pattern into 32 bits by xoring its high and low halves, then adds the
        // seed 31.
        return prime + (int) (temp ^ (temp >>> 32));
    }

    @Override
    public String toString() {
        // The pattern "#.00" always shows two decimals but makes the integer digit optional, so
        // 0.5 prints as ".50 rpm".
        return new StringBuilder().append(sDecimalFormat.format(revolutionsPerMinute)).append(" rpm").toString();
    }

    // /////////////////////////////////////////////////////////////////////////
    // Static Methods
    // /////////////////////////////////////////////////////////////////////////

    public static double convertRevolutionsPerMinuteToRadiansPerSecond(double revolutionsPerMinute) {
        // One revolution is 2π radians and a minute is 60 seconds, so rad/s = rpm × 2π / 60 = rpm
        // × π / 30. For example, 60 rpm gives 2π, about 6.283 rad/s.
        return (revolutionsPerMinute * Math.PI) / 30.0;
    }

    /**
     *
     * @param revolutionsPerMinute - instantaneous
     */
    public static AngularSpeed fromRevolutionsPerMinute(double revolutionsPerMinute) {
        return new AngularSpeed(revolutionsPerMinute);
    }

}
