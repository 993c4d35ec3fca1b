/*
 * Converts between TimeInstant values and signed millisecond offsets from midnight of 2 January
 * 2000 in the JVM default time zone. The static block computes that reference once. encode
 * subtracts it and decode adds it back.
 */
package com.ralrevio.connector.util;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class Time_20000102 {

	private static final long firstSundayMsSinceRef;

	private static final Logger L;

	static {
		// 2000/01/02 is the first Sunday of the year 2000
		final SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
		// The default zone is read once at class load, so later changes to the default zone do not
		// move the reference.
		df.setTimeZone(TimeZone.getDefault());

		try {
			firstSundayMsSinceRef = df.parse("01/02/2000 00:00:00").getTime();
		} catch (ParseException e) {
			// An AssertionError here fails class initialization, so the class cannot be used at
			// all.
			throw new AssertionError(e.getMessage());
		}

		L = new Logger(Time_20000102.class);
	}

	public static long encode(TimeInstant time) {
		// Times before the reference give negative offsets.
		long offsetMs = time.asMillisecondsSinceRef() - firstSundayMsSinceRef;
		L.v("encode", offsetMs, "<<", time);
		return offsetMs;
	}
	
	public static TimeInstant decode(long offsetMs) {
		TimeInstant time = TimeInstant.fromMillisecondsSinceRef(firstSundayMsSinceRef + offsetMs);
		L.v("decode", offsetMs, ">>", time);
		return time;
	}

}
