package com.ralrevio.common.datatypes;

/**
 * A TimePeriod is a measure of the length between two points in time. It is never negative.
 */
public class TimePeriod {
    /**
     * Built through the constructor like any other period, so its text is "0ms".
     */
    public static final TimePeriod ZERO = TimePeriod.fromMilliseconds(0);

    private final long mMilliseconds;
    private final String mToString;

    private TimePeriod(long milliseconds) {
        mMilliseconds = Math.abs(milliseconds); // enforce non-negative
        // The text is computed once here, so toString is only a field read.
        mToString = convertMillisecondsToHumanReadable(mMilliseconds);
    }

    /**
     * Adds the milliseconds to this instance.
     * 
     * @param milliseconds
     * @return this instance added with the milliseconds
     */
    public TimePeriod add(long milliseconds) {
        // A negative argument larger than this period gives the absolute difference: 2000 ms plus
        // -5000 ms becomes 3000 ms, not zero.
        return fromMilliseconds(mMilliseconds + milliseconds);
    }

    /**
     * Converts this instance to milliseconds. The result is always greater than or equal to zero.
     * 
     * @return the number of milliseconds
     */
    public long asMilliseconds() {
        return mMilliseconds;
    }

    /**
     * Converts this instance to seconds. The result is always greater than or equal to zero.
     * 
     * @return the number of seconds, as a floating point value
     */
    public double asSeconds() {
        // Floating-point division keeps the fraction: 1500 ms gives 1.5.
        return mMilliseconds / 1000.0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TimePeriod other = (TimePeriod) obj;
        if (this.mMilliseconds != other.mMilliseconds)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (mMilliseconds ^ (mMilliseconds >>> 32));
        return result;
    }
    
    @Override
    public String toString() {
        return mToString;
    }

    /**
     * Creates an instance from the time between two time instants.
     * 
     * @param time1
     * @param time2
     * @return the instance
     */
    public static TimePeriod between(TimeInstant time1, TimeInstant time2) {
        long milliseconds = Math.abs(time1.asMillisecondsSinceRef() - time2.asMillisecondsSinceRef());
        return TimePeriod.fromMilliseconds(milliseconds);
    }

    /**
     * Creates an instance from the time between two time instants, expressed in milliseconds since the Java reference date, January 1, 1970.
     * 
     * @param milliseconds1
     * @param milliseconds2
     * @return the instance
     */
    public static TimePeriod betweenMilliseconds(long milliseconds1, long milliseconds2) {
        long milliseconds = Math.abs(milliseconds1 - milliseconds2);
        return TimePeriod.fromMilliseconds(milliseconds);
    }

    /**
     * Creates an instance from the addition of the time periods.
     * 
     * @param timePeriods
     * @return the instance
     */
    public static TimePeriod fromAdditionOf(TimePeriod... timePeriods) {
        long milliseconds = 0;
        for (TimePeriod timePeriod : timePeriods) {
            milliseconds += timePeriod.asMilliseconds();
        }
        // With no arguments the result is a zero period.
        return new TimePeriod(milliseconds);
    }

    /**
     * Creates an instance from milliseconds.
     * 
     * @param milliseconds
     * @return the instance
     */
    public static TimePeriod fromMilliseconds(long milliseconds) {
        return new TimePeriod(milliseconds);
    }

    /**
     * Creates an instance from seconds.
     * 
     * @param seconds
     * @return the instance
     */
    public static TimePeriod fromSeconds(double seconds) {
        // The cast truncates toward zero, so 1.9999 s becomes 1999 ms.
        return new TimePeriod((long) (seconds * 1000));
    }

    /**
     * Subtracts the two periods.
     * 
     * @param timePeriod1
     * @param timePeriod2
     * @return the result of subtracting timePeriod2 from timePeriod1
     */
    public static TimePeriod subtract(TimePeriod timePeriod1, TimePeriod timePeriod2) {
        // The result is made non-negative too: 2 s minus 5 s gives 3 s, not zero.
        return new TimePeriod(timePeriod1.mMilliseconds - timePeriod2.mMilliseconds);
    }
    
    public static int compare(TimePeriod timePeriod1, TimePeriod timePeriod2) {
        return Long.compare(timePeriod1.mMilliseconds, timePeriod2.mMilliseconds);
    }
    

    /**
     * Converts milliseconds to human-readable output.
     * 
     * @param milliseconds
     * @return a human-readable representation
     */
    public static String convertMillisecondsToHumanReadable(long milliseconds) {
        // Each unit is printed only when non-zero, so 3,723,004 ms gives "1h 2m 3s 4ms" and
        // 3,600,500 ms gives "1h 500ms". Milliseconds also appear when nothing else was printed,
        // so 0 gives "0ms", while 60,000 gives just "1m".
        long msTmp = Math.abs(milliseconds);
        StringBuilder sb = new StringBuilder();
        if (msTmp >= 3600000) {
            long hr = msTmp / 3600000;
            msTmp %= 3600000;
            sb.append(hr).append("h ");
        }
        if (msTmp >= 60000) {
            long mi = msTmp / 60000;
            msTmp %= 60000;
            sb.append(mi).append("m ");
        }
        if (msTmp >= 1000) {
            long se = msTmp / 1000;
            msTmp %= 1000;
            sb.append(se).append("s ");
        }
        if ((msTmp > 0) || (sb.length() == 0)) {
            sb.append(msTmp).append("ms ");
        }
        // Removes the space left after the last unit.
        return sb.toString().trim();
    }
}
