/*
 * Immutable circle stored only as its radius in meters. fromRadius, fromDiameter and
 * fromCircumference each turn their input into a radius, and the getters derive diameter,
 * circumference and area from that radius on each call. Equality and hashing compare the exact
 * double bits of the radius, so a circle built from a circumference can differ by rounding from
 * one built from the matching radius.
 */
package com.ralrevio.common.datatypes;

import java.text.DecimalFormat;

/**
 * <p>
 *   Represents a circle in pure space, as well as a number of conversion methods for converting to and from other units (circumference, area, radius)
 * <p>
 */
public class Circle {

    // /////////////////////////////////////////////////////////////////////////
    // Fields
    // /////////////////////////////////////////////////////////////////////////

    private final static DecimalFormat sDecimalFormat = new DecimalFormat("#.00");

    /**
     * This is the only state, and nothing checks its sign. A zero or negative input therefore
     * flows through to every derived value.
     */
    private final double radiusMeters;

    // /////////////////////////////////////////////////////////////////////////
    // Private Constructor
    // /////////////////////////////////////////////////////////////////////////

    private Circle(double radiusMeters) {
        this.radiusMeters = radiusMeters;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Public Methods
    // /////////////////////////////////////////////////////////////////////////


    public double getAreaSquareMeters() {
        // Area is πr². For example, r = 0.5 gives about 0.7854 m².
        return Math.PI * radiusMeters * radiusMeters;
    }

    public double getCircumferenceMeters() {
        return 2.0 * Math.PI * radiusMeters;
    }

    public double getDiameterMeters() {
        return 2.0 * radiusMeters;
    }

    public double getRadiusMeters() {
        return radiusMeters;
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
        Circle other = (Circle) obj;
        // Comparing bits means two radii that differ only in the last bit count as different
        // circles.
        if (Double.doubleToLongBits(radiusMeters) != Double.doubleToLongBits(other.radiusMeters)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        long temp = Double.doubleToLongBits(radiusMeters);
        return prime + (int) (temp ^ (temp >>> 32));
    }

    @Override
    public String toString() {
        // Prints the stored radius, labelled as such, rather than the diameter or circumference.
        return new StringBuilder().append(sDecimalFormat.format(radiusMeters)).append(" meters (radius)").toString();
    }

    // /////////////////////////////////////////////////////////////////////////
    // Static Methods
    // /////////////////////////////////////////////////////////////////////////

    public static Circle fromCircumference(double circumferenceMeters) {
        // Inverts C = 2πr. For example, a circumference of 2.0 m gives a radius of about 0.3183 m.
        double radius = circumferenceMeters / (Math.PI * 2);
        return new Circle(radius);
    }

    public static Circle fromDiameter(double diameterMeters) {
        // Halves the diameter, so 3.0 m gives a radius of 1.5 m.
        return new Circle(diameterMeters / 2.0);
    }

    public static Circle fromRadius(double radiusMeters) {
        return new Circle(radiusMeters);
    }

}
