/*
 * Immutable amount of energy in joules, created with fromJoules or fromKilojoules and read back in
 * joules or kilojoules. The constructor is package-private and the joules field is public, so
 * other classes in this package can construct instances directly and any code can read the field.
 * Equality and hashing use the exact bits of the double, and toString shows two decimals.
 */
package com.ralrevio.common.datatypes;

import java.text.DecimalFormat;

/**
 * <p>
 *   Represents energy (joules)
 * <p>
 */
public class Energy {

    // /////////////////////////////////////////////////////////////////////////
    // Fields
    // /////////////////////////////////////////////////////////////////////////

    private final static DecimalFormat sDecimalFormat = new DecimalFormat("#.00");

    /**
     * Public and final, so it can be read directly but never reassigned.
     */
    public final double joules;

    // /////////////////////////////////////////////////////////////////////////
    // Package-private Constructor
    // /////////////////////////////////////////////////////////////////////////

    Energy(double joules) {
        this.joules = joules;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Public Methods
    // /////////////////////////////////////////////////////////////////////////

    public double asJoules() {
        return joules;
    }

    public double asKilojoules() {
        // For example, 2500 J gives 2.5 kJ.
        return joules / 1000.0;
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
        Energy other = (Energy) obj;
        if (Double.doubleToLongBits(joules) != Double.doubleToLongBits(other.joules)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        long temp = Double.doubleToLongBits(joules);
        // Folds the high and low halves of the bit pattern together, so equal joule values always
        // hash alike.
        return prime + (int) (temp ^ (temp >>> 32));
    }

    @Override
    public String toString() {
        return new StringBuilder().append(sDecimalFormat.format(joules)).append(" joules").toString();
    }

    // /////////////////////////////////////////////////////////////////////////
    // Static Methods
    // /////////////////////////////////////////////////////////////////////////

    public static Energy fromJoules(double joules) {
        return new Energy(joules);
    }

    public static Energy fromKilojoules(double kilojoules) {
        // Kilojoules are scaled once on the way in, so 1.5 kJ is stored as 1500 J and asKilojoules
        // divides it back to 1.5.
        return new Energy(kilojoules * 1000.0);
    }

}
