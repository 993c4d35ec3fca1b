package com.ralrevio.common.datatypes;

import java.text.DecimalFormat;

/**
 * Torque is a measure of tendency to rotate. It is defined as the product of a mechanical force and
 * a distance.
 */
public class Torque {
    /**
     * The pattern always shows two decimals but no leading zero, so 0.5 formats as ".50".
     */
    private static final DecimalFormat sDecimalFormat = new DecimalFormat("#.00");

    private final double newtonMeters;

    private Torque(double newtonMeters) {
        this.newtonMeters = newtonMeters;
    }

    public double asNewtonMeters() {
        return newtonMeters;
    }

    /**
     * @param angularSpeed
     * @return the power derived from this torque and the provided angular speed.
     */
    public Power asPower(AngularSpeed angularSpeed) {
        // Power equals torque times angular speed, giving watts only when the speed is in radians
        // per second. For example 10 Nm at 2π rad/s (60 rpm) gives about 62.8 W.
        double watts = newtonMeters * angularSpeed.asRadiansPerSecond();
        return Power.fromWatts(watts);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Torque other = (Torque) obj;
        // Compares bit patterns, so NaN equals NaN but 0.0 and -0.0 differ. hashCode uses the same
        // bits, which keeps the two methods consistent.
        if (Double.doubleToLongBits(this.newtonMeters) != Double.doubleToLongBits(other.newtonMeters))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(this.newtonMeters);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return sDecimalFormat.format(newtonMeters) + " Nm";
    }

    /**
     * Creates an instance from the torque in Newton meters.
     * 
     * @param newtonMeters
     * @return the instance
     */
    public static Torque fromNewtonMeters(double newtonMeters) {
        return new Torque(newtonMeters);
    }
}
