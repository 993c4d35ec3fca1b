/*
 * Declares a settings capability covering mobile alerts, distance units, daily goals and the user
 * profile. Each setting has a send-set method whose Listener callback carries an EchoFitResult,
 * and a send-get method whose callback carries the value or a separate failure notice. The coded
 * enums map integer codes to constants through a SparseArray filled once when the enum class
 * initialises. Goals and UserProfile are serializable value holders.
 */
package com.ralrevio.connector.capabilities;

import android.util.SparseArray;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.EnumSet;

public interface EchoFitUserSettings extends Capability {
	
	public enum DistanceMeasurementSystem {
		METRIC(0),
		IMPERIAL(1),
		;
		
		/**
		 * Filled by the static block below, which runs after the constants are created; fromCode
		 * then does a binary-search lookup and returns null for any code not registered, such as
		 * 2.
		 */
		private static final SparseArray<DistanceMeasurementSystem> VALUES = new SparseArray<DistanceMeasurementSystem>();
		static {
			for (DistanceMeasurementSystem distanceMeasurementSystem: values()) {
				VALUES.put(distanceMeasurementSystem.getCode(), distanceMeasurementSystem);
			}
		}
		
		private final byte mCode;
		
		DistanceMeasurementSystem(int code) {
			mCode = (byte) code;
		}
		
		/**
		 * Returns the byte code; the put above widens it to int for the SparseArray key.
		 */
		public byte getCode() {
			return mCode;
		}
		
		public static DistanceMeasurementSystem fromCode(int code) {
			return VALUES.get(code);
		}
	}
	
	public enum MobileAlertsPreference {
		DISABLED(0),
		ENABLED(1),
		;
		
		private static final SparseArray<MobileAlertsPreference> VALUES = new SparseArray<MobileAlertsPreference>();
		static {
			for (MobileAlertsPreference mobileAlertsPreference: values()) {
				VALUES.put(mobileAlertsPreference.getCode(), mobileAlertsPreference);
			}
		}
		
		private final byte mCode;
		
		MobileAlertsPreference(int code) {
			mCode = (byte) code;
		}
		
		/**
		 * Returns the byte code widened to int, so 0 and 1 come back unchanged.
		 */
		public int getCode() {
			return mCode;
		}
		
		/**
		 * Unknown codes give null rather than an exception.
		 */
		public static MobileAlertsPreference fromCode(int code) {
			return VALUES.get(code);
		}
	}
	
	public static class Goals implements Serializable {
		
		private final int mDailySteps;
		/**
		 * The distance goal is in whole metres, while the sleep goal is fractional hours, for
		 * example 7.5.
		 */
		private final int mDailyDistanceMetres;
		private final int mDailyCalories;
		private final float mDailySleepHours;
		
		public Goals(int dailySteps, int dailyDistanceMetres, int dailyCalories, float dailySleepHours) {
			mDailySteps = dailySteps;
			mDailyDistanceMetres = dailyDistanceMetres;
			mDailyCalories = dailyCalories;
			mDailySleepHours = dailySleepHours;
		}
		
		public int getDailySteps() {
			return mDailySteps;
		}
		
		public int getDailyDistanceMetres() {
			return mDailyDistanceMetres;
		}
		
		public int getDailyCalories() {
			return mDailyCalories;
		}
		
		public float getDailySleepHours() {
			return mDailySleepHours;
		}
		
		@Override
		public String toString() {
			return "Goals { dailySteps = " + mDailySteps + ", dailyDistanceM = " + mDailyDistanceMetres + ", dailyCalories = " + mDailyCalories + ", dailySleepHours = " + mDailySleepHours + " }";
		}
	}
	
	public static class UserProfile implements Serializable {
		
		public enum BiologicalSex {
			MALE(0),
			FEMALE(1),
			;
			
			/**
			 * Code-to-constant table built at class initialisation; fromCode returns null for
			 * codes other than 0 and 1.
			 */
			private static final SparseArray<BiologicalSex> VALUES = new SparseArray<BiologicalSex>();
			static {
				for (BiologicalSex biologicalSex: values()) {
					VALUES.put(biologicalSex.getCode(), biologicalSex);
				}
			}
			
			private final byte mCode;
			
			private BiologicalSex(int code) {
				mCode = (byte) code;
			}
			
			public int getCode() {
				return mCode;
			}
			
			public static BiologicalSex fromCode(int code) {
				return VALUES.get(code);
			}
		}
		
		private final float mHeightMetres;
		private final float mWeightKg;
		/**
		 * Stored as the reference passed in, so changes made to that Calendar afterwards show
		 * through getDateOfBirth.
		 */
		private final Calendar mDateOfBirth;
		private final BiologicalSex mBiologicalSex;
		
		public UserProfile(float heightMetres, float weightKg, Calendar dateOfBirth, BiologicalSex biologicalSex) {
			mHeightMetres = heightMetres;
			mWeightKg = weightKg;
			mDateOfBirth = dateOfBirth;
			mBiologicalSex = biologicalSex;
		}
		
		public float getHeightMetres() {
			return mHeightMetres;
		}
		
		public float getWeightKg() {
			return mWeightKg;
		}
		
		public Calendar getDateOfBirth() {
			return mDateOfBirth;
		}
		
		public BiologicalSex getBiologicalSex() {
			return mBiologicalSex;
		}
		
		@Override
		public String toString() {
			// Formats the birth date in the default locale's date style; mDateOfBirth must be
			// non-null here, since getTime is called on it.
			return "UserProfile { heightMetres=" + mHeightMetres + ", weightKg=" + mWeightKg + ", dateOfBirth=" + DateFormat.getDateInstance().format(mDateOfBirth.getTime()) + ", biologicalSex=" + mBiologicalSex + " }";
		}
	}
	
	public static interface Listener {
		public void onSetMobileAlertsPreference(EchoFitResult result);
		
		public void onSetDistanceMeasurementSystem(EchoFitResult result);
		
		public void onSetGoals(EchoFitResult result);
		
		public void onSetUserProfile(EchoFitResult result);
		
		/**
		 * Reports the current preference together with the set of preferences available to choose
		 * from.
		 */
		public void onGetMobileAlertsPreference(MobileAlertsPreference currentMobileAlertsPreference, EnumSet<MobileAlertsPreference> availableMobileAlertPreferences);
		public void onGetMobileAlertsPreferenceFailed();
		public void onGetDistanceMeasurementSystem(DistanceMeasurementSystem currentDistanceMeasurementSystem);
		public void onGetDistanceMeasurementSystemFailed();
		public void onGetGoals(Goals currentGoals);
		public void onGetGoalsFailed();
		public void onGetUserProfile(UserProfile userProfile);
		public void onGetUserProfileFailed();
	}
	
	void addListener(Listener listener);
	void removeListener(Listener listener);
	
	boolean sendSetMobileAlertsPreference(MobileAlertsPreference mobileAlertsPreference);
	boolean sendGetMobileAlertsPreference();
	boolean sendSetDistanceMeasurementSystem(DistanceMeasurementSystem distanceMeasurementSystem);
	boolean sendGetDistanceMeasurementSystem();
	boolean sendSetGoals(Goals goals);
	boolean sendGetGoals();
	boolean sendSetUserProfile(UserProfile userProfile);
	boolean sendGetUserProfile();

}
