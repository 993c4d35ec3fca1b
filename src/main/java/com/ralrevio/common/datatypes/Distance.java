/*
 * Immutable length kept in meters. Each fromX factory converts its input to meters through the
 * matching convertXToMeters, and each asX accessor converts back through convertMetersToX, so
 * meters is the only stored unit. The converters are public and can also be used on plain doubles.
 * Equality and hashing use the exact bits of the meter value, and toString prints it with two
 * decimals.
 */
package com.ralrevio.common.datatypes;

import java.text.DecimalFormat;

/**
 * <p>
 *   Represents a distance in pure space, as well as a number of conversion methods for converting to and from other units (millimeters, meters, etc)
 * <p>
 */
public class Distance {

    // /////////////////////////////////////////////////////////////////////////
    // Fields
    // /////////////////////////////////////////////////////////////////////////

    private final static DecimalFormat sDecimalFormat = new DecimalFormat("#.00");

    /**
     * The single stored unit. Adding a new unit means adding a converter pair plus a factory and
     * an accessor that route through this value.
     */
    private final double meters;

    // /////////////////////////////////////////////////////////////////////////
    // Private Constructor
    // /////////////////////////////////////////////////////////////////////////

    private Distance(double meters) {
        this.meters = meters;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Public Methods
    // /////////////////////////////////////////////////////////////////////////

    public double asCentiMeters() {
        // For example, 1.25 m gives 125 cm.
        return convertMetersToCentimeters(meters);
    }

    public double asKilometers() {
        return convertMetersToKilometers(meters);
    }

    public double asMeters() {
        return meters;
    }

    public double asMiles() {
        return convertMetersToMiles(meters);
    }

    public double asMillimeters() {
        return convertMetersToMillimeters(meters);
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
        Distance other = (Distance) obj;
        // Bitwise comparison, so a value converted in and back out can fail to equal the original
        // if rounding changed its last bit.
        if (Double.doubleToLongBits(meters) != Double.doubleToLongBits(other.meters)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        long temp = Double.doubleToLongBits(meters);
        return prime + (int) (temp ^ (temp >>> 32));
    }

    @Override
    public String toString() {
        // Because "#.00" makes the integer digit optional, 0.25 m prints as ".25 meters".
        return new StringBuilder().append(sDecimalFormat.format(meters)).append(" meters").toString();
    }

    // /////////////////////////////////////////////////////////////////////////
    // Static Methods
    // /////////////////////////////////////////////////////////////////////////

    public static double convertCentimetersToMeters(double centimeters) {
        // There are 100 cm in a meter, so 250 cm gives 2.5 m.
        return centimeters / 100.0;
    }

    public static double convertKilometersToMeters(double km) {
        return km * 1000.0;
    }

    public static double convertMetersToCentimeters(double meters) {
        return meters * 100.0;
    }

    public static double convertMetersToKilometers(double meters) {
        // For example, 1500 m gives 1.5 km.
        return meters / 1000.0;
    }

    public static double convertMetersToMiles(double meters) {
        // Uses the international mile of exactly 1609.344 m. For example, 1609.344 m gives 1.0
        // mile and 5000 m gives about 3.107 miles.
        return meters / 1609.344;
    }

    public static double convertMetersToMillimeters(double meters) {
        return meters * 1000.0;
    }

    public static double convertMilesToMeters(double miles) {
        // Uses the same constant as convertMetersToMiles, so converting miles to meters and back
        // returns the input up to double rounding.
        return miles * 1609.344;
    }

    public static double convertMillimetersToMeters(double millimeters) {
        // For example, 2500 mm gives 2.5 m.
        return millimeters / 1000.0;
    }

    public static Distance fromCentimeters(double centimeters) {
        return new Distance(convertCentimetersToMeters(centimeters));
    }

    public static Distance fromKilometers(double km) {
        return new Distance(convertKilometersToMeters(km));
    }

    public static Distance fromMeters(double meters) {
        return new Distance(meters);
    }

    public static Distance fromMiles(double miles) {
        // Converts to meters before storing, so asMiles later divides by the same constant.
        return new Distance(convertMilesToMeters(miles));
    }

    public static Distance fromMillimeters(double millimeters) {
        return new Distance(convertMillimetersToMeters(millimeters));
    }

}
