/*
 * Immutable rate stored as events per second. The fromEventsPerX factories scale hour, minute and
 * millisecond inputs to a per-second value, and the asEventsPerX accessors scale back out. The
 * sign checks compare against the shared ZERO constant, compare orders two rates with
 * Double.compare, and equality and hashing use the exact bits of the double. toString shows both
 * the per-second and the per-minute figure.
 */
package com.ralrevio.common.datatypes;

import java.text.DecimalFormat;

/**
 * <p>
 *   Represents the instantaneous rate of events per second.
 * <p>
 */

public class Rate {

    // /////////////////////////////////////////////////////////////////////////
    // Constants
    // /////////////////////////////////////////////////////////////////////////

    public static final Rate ZERO = new Rate(0);

    // /////////////////////////////////////////////////////////////////////////
    // Fields
    // /////////////////////////////////////////////////////////////////////////

    private static final DecimalFormat sDecimalFormat = new DecimalFormat("#.00");

    private final double eventsPerSecond;

    // /////////////////////////////////////////////////////////////////////////
    // Private Constructor
    // /////////////////////////////////////////////////////////////////////////

    private Rate(double eventsPerSecond) {
        this.eventsPerSecond = eventsPerSecond;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Public Methods
    // /////////////////////////////////////////////////////////////////////////

    public double asEventsPerHour() {
        // There are 3600 seconds in an hour, so 0.5 events per second gives 1800 per hour.
        return eventsPerSecond * 3600.0;
    }

    public double asEventsPerMillisecond() {
        // For example, 250 events per second gives 0.25 per millisecond.
        return eventsPerSecond / 1000.0;
    }

    public double asEventsPerMinute() {
        return eventsPerSecond * 60.0;
    }

    public double asEventsPerSecond() {
        return eventsPerSecond;
    }

    public boolean isPositive() {
        // These checks use primitive operators, so NaN is neither positive, negative nor zero, and
        // -0.0 counts as zero even though equals separates it from 0.0.
        return eventsPerSecond > ZERO.eventsPerSecond;
    }

    public boolean isNegative() {
        return eventsPerSecond < ZERO.eventsPerSecond;
    }

    public boolean isZero() {
        return eventsPerSecond == ZERO.eventsPerSecond;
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
        Rate other = (Rate) obj;
        if (Double.doubleToLongBits(eventsPerSecond) != Double.doubleToLongBits(other.eventsPerSecond)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        long temp = Double.doubleToLongBits(eventsPerSecond);
        return prime + (int) (temp ^ (temp >>> 32));
    }

    @Override
    public String toString() {
        // For example, 2 events per second prints as "2.00/sec, 120.00/min".
        return new StringBuilder().append(sDecimalFormat.format(eventsPerSecond)).append("/sec, ").append(sDecimalFormat.format(asEventsPerMinute())).append("/min").toString();
    }

    // /////////////////////////////////////////////////////////////////////////
    // Static Methods
    // /////////////////////////////////////////////////////////////////////////

    public static int compare(Rate rate1, Rate rate2) {
        // Double.compare puts -0.0 before 0.0 and NaN above every value, which agrees with equals
        // rather than with the is* checks. A null argument throws NullPointerException.
        return Double.compare(rate1.eventsPerSecond, rate2.eventsPerSecond);
    }
    
    public static Rate fromEventsPerHour(double eventsPerHour) {
        // For example, 7200 events per hour becomes 2.0 per second.
        return new Rate(eventsPerHour / 3600.0);
    }

    public static Rate fromEventsPerMillisecond(double eventsPerMillisecond) {
        // For example, 0.5 events per millisecond becomes 500 per second.
        return new Rate(eventsPerMillisecond * 1000.0);
    }

    public static Rate fromEventsPerMinute(double eventsPerMinute) {
        return new Rate(eventsPerMinute / 60.0);
    }

    public static Rate fromEventsPerSecond(double eventsPerSecond) {
        return new Rate(eventsPerSecond);
    }

}
