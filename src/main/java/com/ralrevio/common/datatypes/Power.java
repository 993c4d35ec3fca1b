/*
 * Immutable power value in watts, created with fromWatts and read with asWatts. asTorque ties this
 * class to the other value types: it divides the watts by an AngularSpeed in radians per second
 * and wraps the result with Torque.fromNewtonMeters. Equality and hashing use the exact bits of
 * the double.
 */
package com.ralrevio.common.datatypes;

import java.text.DecimalFormat;

/**
 * <p>
 *   Represents power, Work/sec (Watts)
 * <p>
 */

public class Power {

    // /////////////////////////////////////////////////////////////////////////
    // Fields
    // /////////////////////////////////////////////////////////////////////////

    private static final DecimalFormat sDecimalFormat = new DecimalFormat("#.00");

    private final double watts;

    // /////////////////////////////////////////////////////////////////////////
    // Private Constructor
    // /////////////////////////////////////////////////////////////////////////

    private Power(double watts) {
        this.watts = watts;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Public Methods
    // /////////////////////////////////////////////////////////////////////////

    public Torque asTorque(AngularSpeed angularSpeed) {
        // Uses P = τω, so τ = P / ω. For example, 100 W at 60 rpm (2π rad/s) gives about 15.92
        // N·m. A zero angular speed makes the double division return infinity or NaN instead of
        // throwing.
        double newtonMeters = watts / angularSpeed.asRadiansPerSecond();
        return Torque.fromNewtonMeters(newtonMeters);
    }

    public double asWatts() {
        return watts;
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
        Power other = (Power) obj;
        // Comparing bits keeps equals consistent with hashCode, including for NaN and signed zero.
        if (Double.doubleToLongBits(watts) != Double.doubleToLongBits(other.watts)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        long temp = Double.doubleToLongBits(watts);
        return prime + (int) (temp ^ (temp >>> 32));
    }

    @Override
    public String toString() {
        // For example, 250 W prints as "250.00 watts".
        return new StringBuilder().append(sDecimalFormat.format(watts)).append(" watts").toString();
    }

    // /////////////////////////////////////////////////////////////////////////
    // Static Methods
    // /////////////////////////////////////////////////////////////////////////

    /**
     * @param watts - instantaneous
     */
    public static Power fromWatts(double watts) {
        return new Power(watts);
    }

}
