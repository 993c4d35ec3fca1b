/*
 * Immutable speed value stored as meters per second. The factories convert km/h, mph, m/min and
 * pace inputs to that unit, and the accessors convert back out, including pace in minutes per
 * kilometer or per mile. fromAngularSpeed connects this class to AngularSpeed and Circle by
 * multiplying circumference by revolutions per minute. Equality and hashing use the exact bits of
 * the double, and toString(String) writes every unit on its own tagged line.
 */
package com.ralrevio.common.datatypes;

import java.text.DecimalFormat;

/**
 * <p>
 *   Represents the magnitude (but not direction) of a {@link Distance} per unit of time.
 * <p>
 */
public class Speed {

    // /////////////////////////////////////////////////////////////////////////
    // Fields
    // /////////////////////////////////////////////////////////////////////////

    private final static DecimalFormat sDecimalFormat = new DecimalFormat("#.00");

    /**
     * The only stored unit. Each accessor and factory converts through it.
     */
    private final double metersPerSecond;

    // /////////////////////////////////////////////////////////////////////////
    // Private Constructor
    // /////////////////////////////////////////////////////////////////////////

    private Speed(double metersPerSecond) {
        this.metersPerSecond = metersPerSecond;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Public Methods
    // /////////////////////////////////////////////////////////////////////////

    public double asKilometersPerHour() {
        return convertMetersPerSecondToKilometersPerHour(metersPerSecond);
    }

    public double asMetersPerSecond() {
        return metersPerSecond;
    }

    public double asMilesPerHour() {
        return convertMetersPerSecondToMilesPerHour(metersPerSecond);
    }

    public double asMinutesPerKilometer() {
        // Pace is the reciprocal of speed, so a zero speed gives infinity and not an exception.
        return convertMetersPerSecondToMinutesPerKilometer(metersPerSecond);
    }

    public double asMinutesPerMile() {
        return convertMetersPerSecondToMinutesPerMile(metersPerSecond);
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
        Speed other = (Speed) obj;
        if (Double.doubleToLongBits(metersPerSecond) != Double.doubleToLongBits(other.metersPerSecond)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        long temp = Double.doubleToLongBits(metersPerSecond);
        return prime + (int) (temp ^ (temp >>> 32));
    }

    @Override
    public String toString() {
        return new StringBuilder().append(sDecimalFormat.format(metersPerSecond)).append(" mps").toString();
    }

    public String toString(String tag) {
        StringBuilder sb = new StringBuilder();
        // Each line calls the accessor again. There is a newline between lines but none after the
        // last.
        sb.append(tag).append(" asKilometersPerHour ").append(asKilometersPerHour()).append("\n");
        sb.append(tag).append(" asMetersPerSecond ").append(asMetersPerSecond()).append("\n");
        sb.append(tag).append(" asMilesPerHour ").append(asMilesPerHour()).append("\n");
        sb.append(tag).append(" asMinutesPerKilometer ").append(asMinutesPerKilometer()).append("\n");
        sb.append(tag).append(" asMinutesPerMile ").append(asMinutesPerMile());
        return sb.toString();
    }

    // /////////////////////////////////////////////////////////////////////////
    // Static Methods
    // /////////////////////////////////////////////////////////////////////////
    public static double convertKilometersPerHourToMetersPerSecond(double kilometersPerHour) {
        // 1 m/s equals 3.6 km/h (3600 s divided by 1000 m). For example, 36 km/h gives 10 m/s.
        return kilometersPerHour / 3.6;
    }

    public static double convertMetersPerSecondToKilometersPerHour(double metersPerSecond) {
        return metersPerSecond * 3.6;
    }

    public static double convertMetersPerSecondToMilesPerHour(double metersPerSecond) {
        // The factor is the inverse of 1609.344/3600 ≈ 0.44704. For example, 10 m/s gives about
        // 22.37 mph.
        return metersPerSecond * 2.23693629;
    }

    public static double convertMetersPerSecondToMinutesPerKilometer(double metersPerSecond) {
        // Minutes per km = (1000/60) / m/s. For example, 2.7778 m/s (10 km/h) gives about 6.0
        // min/km. The constant is rounded to four decimals, which leaves a relative error of
        // roughly 2e-6.
        return 16.6667 / metersPerSecond; // 60min * 1000m / 3600sec = 16.6667min/km
    }

    public static double convertMetersPerSecondToMinutesPerMile(double metersPerSecond) {
        // 1609.344 / 60 is exactly 26.8224, so 4.4704 m/s gives exactly 6 min/mi up to double
        // rounding.
        return 26.8224 / metersPerSecond; // 60min * 1609.344m / 3600sec = 26.8224min/mi
    }

    public static double convertMilesPerHourToMetersPerSecond(double milesPerHour) {
        // Uses the same factor as convertMetersPerSecondToMilesPerHour, so 22.37 mph gives about
        // 10 m/s.
        return milesPerHour / 2.23693629;
    }

    public static double convertMinutesPerKilometerToMetersPerSecond(double minutesPerKilometer) {
        // The same constant works in reverse because pace and speed are reciprocals. For example,
        // 5 min/km gives about 3.333 m/s, and a zero pace gives infinity.
        return 16.6667 / minutesPerKilometer; // 60min * 1000m / 3600sec = 16.6667min/km
    }

    public static double convertMinutesPerMileToMetersPerSecond(double minutesPerMile) {
        // For example, a 6 min/mi pace gives 4.4704 m/s.
        return 26.8224 / minutesPerMile; // 60min * 1609.344m / 3600sec = 26.8224min/mi
    }

    public static Speed fromAngularSpeed(AngularSpeed angularSpeed, Circle circle) {
        // Each revolution covers one circumference, so meters per minute = circumference × rpm.
        // For example, a 2.0 m circumference at 90 rpm gives 180 m/min, which fromMetersPerMinute
        // turns into 3.0 m/s.
        double metersPerMinute = circle.getCircumferenceMeters() * angularSpeed.asRevolutionsPerMinute();
        return fromMetersPerMinute(metersPerMinute);
    }

    public static Speed fromKilometersPerHour(double kilometersPerHour) {
        return new Speed(convertKilometersPerHourToMetersPerSecond(kilometersPerHour));
    }

    public static Speed fromMetersPerMinute(double metersPerMinute) {
        // For example, 180 m/min becomes 3.0 m/s.
        double metersPerSecond = metersPerMinute / 60.0;
        return new Speed(metersPerSecond);
    }

    public static Speed fromMetersPerSecond(double metersPerSecond) {
        return new Speed(metersPerSecond);
    }

    public static Speed fromMilesPerHour(double milesPerHour) {
        return new Speed(convertMilesPerHourToMetersPerSecond(milesPerHour));
    }

    public static Speed fromMinutesPerKilometer(double minutesPerKilometer) {
        return new Speed(convertMinutesPerKilometerToMetersPerSecond(minutesPerKilometer));
    }

    public static Speed fromMinutesPerMile(double minutesPerMile) {
        return new Speed(convertMinutesPerMileToMetersPerSecond(minutesPerMile));
    }

}
