/*
 * Declares an alarm capability. sendGetAlarms and sendSetAlarms issue requests. Listener objects
 * receive the alarm list with a maximum alarm count, a failure notice, or the EchoFitResult of a
 * set.
 */
package com.ralrevio.connector.capabilities;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.List;

public interface EchoFitAlarms extends Capability {
	
	public static class Alarm implements Serializable {
		
		private final int mHour;
		private final int mMinute;
		private final EnumSet<DayOfWeek> mRepeatDays;
		private final boolean mRepeatEnabled;
		private final boolean mEnabled;
		
		public Alarm(int hour, int minute, EnumSet<DayOfWeek> repeatDays, boolean repeatEnabled, boolean enabled) {
			mHour = hour;
			mMinute = minute;
			// A null repeatDays becomes an empty set, and a non-null one is copied, so later
			// changes to the caller's set do not reach this alarm.
			if (repeatDays == null)
				mRepeatDays = EnumSet.noneOf(DayOfWeek.class);
			else
				mRepeatDays = EnumSet.copyOf(repeatDays);
			mRepeatEnabled = repeatEnabled;
			mEnabled = enabled;
		}
		
		public int getHour() {
			return mHour;
		}
		
		public int getMinute() {
			return mMinute;
		}
		
		public EnumSet<DayOfWeek> getRepeatDays() {
			return mRepeatDays;
		}
		
		public boolean isRepeatEnabled() {
			return mRepeatEnabled;
		}
		
		public boolean isEnabled() {
			return mEnabled;
		}
		
		@Override
		public String toString() {
			return "Alarm { hour=" + mHour + ", minute=" + mMinute + ", repeatDays=" + mRepeatDays + ", repeatEnabled=" + mRepeatEnabled + ", enabled=" + mEnabled + " }";
		}
	}
	
	/**
	 * The week runs from MONDAY to SUNDAY, so ordinals and EnumSet iteration order start on
	 * Monday.
	 */
	public enum DayOfWeek {
		MONDAY,
		TUESDAY,
		WEDNESDAY,
		THURSDAY,
		FRIDAY,
		SATURDAY,
		SUNDAY,
	}
	
	public static interface Listener {
		public void onGetAlarms(List<Alarm> alarms, int maximumAlarmCount);
		public void onGetAlarmsFailed();
		
		public void onSetAlarms(EchoFitResult result);
	}
	
	void addListener(Listener listener);
	void removeListener(Listener listener);
	
	boolean sendGetAlarms();
	boolean sendSetAlarms(List<Alarm> alarms);

}
