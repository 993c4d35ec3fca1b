/*
 * Immutable force value in newtons. fromNewtons stores the given value unchanged and asNewtons
 * returns it, and no other unit is offered. Equality and hashing use the exact double bit pattern,
 * and toString appends " N" after two decimals.
 */
package com.ralrevio.common.datatypes;

import java.text.DecimalFormat;

/**
 * <p>
 *   Represents the magnitude of a force in newtons.
 * <p>
 */

public class Force {

    // /////////////////////////////////////////////////////////////////////////
    // Fields
    // /////////////////////////////////////////////////////////////////////////

    private static final DecimalFormat sDecimalFormat = new DecimalFormat("#.00");

    private final double newtons;

    // /////////////////////////////////////////////////////////////////////////
    // Private Constructor
    // /////////////////////////////////////////////////////////////////////////

    private Force(double newtons) {
        this.newtons = newtons;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Public Methods
    // /////////////////////////////////////////////////////////////////////////

    public double asNewtons() {
        return newtons;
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
        Force other = (Force) obj;
        // Comparing bits rather than using == means NaN equals NaN and 0.0 does not equal -0.0,
        // which matches hashCode.
        if (Double.doubleToLongBits(newtons) != Double.doubleToLongBits(other.newtons)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        long temp = Double.doubleToLongBits(newtons);
        // Xors the upper 32 bits of the pattern into the lower ones before adding 31.
        return prime + (int) (temp ^ (temp >>> 32));
    }

    @Override
    public String toString() {
        // For example, 12.345 prints as "12.34 N", because DecimalFormat rounds half-even by
        // default.
        return new StringBuilder().append(sDecimalFormat.format(newtons)).append(" N").toString();
    }

    // /////////////////////////////////////////////////////////////////////////
    // Static Methods
    // /////////////////////////////////////////////////////////////////////////

    /**
     * @param newtons - instantaneous
     */
    public static Force fromNewtons(double newtons) {
        // The sign is not checked, so negative values are stored as given.
        return new Force(newtons);
    }

}
