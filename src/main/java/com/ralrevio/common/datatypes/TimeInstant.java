package com.ralrevio.common.datatypes;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A point in time expressed as milliseconds since the Java reference date, January 1, 1970.
 */
public class TimeInstant implements Comparable<TimeInstant> {

    private final long mMillisecondsSinceRef;

    private TimeInstant(long millisecondsSinceRef) {
        this.mMillisecondsSinceRef = millisecondsSinceRef;
    }

    /**
     * Converts this instance to milliseconds since the Java reference date, January 1, 1970.
     * 
     * @return the number of milliseconds since January 1, 1970
     */
    public long asMillisecondsSinceRef() {
        return mMillisecondsSinceRef;
    }

    /**
     * Converts this instance to seconds since the Java reference date, January 1, 1970.
     * 
     * @return the number of seconds since January 1, 1970
     */
    public long asSecondsSinceRef() {
        // Integer division truncates toward zero, so 1999 ms gives 1 s and -1500 ms gives -1 s,
        // not -2.
        return mMillisecondsSinceRef / 1000;
    }

    @Override
    public int compareTo(TimeInstant another) {
        return Long.compare(this.mMillisecondsSinceRef, another.mMillisecondsSinceRef);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TimeInstant other = (TimeInstant) obj;
        if (this.mMillisecondsSinceRef != other.mMillisecondsSinceRef)
            return false;
        return true;
    }

    public String format(String formatPattern) {
        // A new formatter is built per call because SimpleDateFormat is not meant to be shared
        // across threads. Locale.US fixes digits and month names whatever the device locale, and
        // the text uses the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat(formatPattern, Locale.US);
        return sdf.format(new Date(mMillisecondsSinceRef));
    }

    /**
     * @return the age of this instant (i.e. the amount of time there has been since the instant occurred)
     */
    public TimePeriod getAge() {
        // An instant in the future gives a negative difference, which TimePeriod stores as its
        // absolute value, so an instant 5 s ahead also has an age of 5 s.
        long milliseconds = System.currentTimeMillis() - mMillisecondsSinceRef;
        return TimePeriod.fromMilliseconds(milliseconds);
    }

    /**
     * Converts this instance to milliseconds since the Java reference date, January 1, 1970.
     * <p>
     * Same as {@link #asMillisecondsSinceRef()}.
     * 
     * @return the number of milliseconds since January 1, 1970
     */
    @Deprecated
    public long getMillisecondsSinceRef() {
        return mMillisecondsSinceRef;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the high and low 32 bits together, so equal instants always hash equally.
        result = prime * result + (int) (mMillisecondsSinceRef ^ (mMillisecondsSinceRef >>> 32));
        return result;
    }

    @Override
    public String toString() {
        // The raw milliseconds are appended because the formatted part drops sub-second detail and
        // depends on the time zone.
        return format("yyyy/MM/dd HH:mm:ss") + " (" + mMillisecondsSinceRef + ")";
    }

    /**
     * Creates a time instant from milliseconds since the Java reference date, January 1, 1970.
     * 
     * @param millisecondsSinceRef
     * @return the time instant
     */
    public static TimeInstant fromMillisecondsSinceRef(long millisecondsSinceRef) {
        return new TimeInstant(millisecondsSinceRef);
    }

    /**
     * Creates a time instant from seconds since the Java reference date, January 1, 1970.
     * 
     * @param secondsSinceRef
     * @return the time instant
     */
    public static TimeInstant fromSecondsSinceRef(long secondsSinceRef) {
        return new TimeInstant(1000L * secondsSinceRef);
    }

    /**
     * Returns the current time.
     * 
     * @return the current time
     */
    public static TimeInstant now() {
        return new TimeInstant(System.currentTimeMillis());
    }
}
