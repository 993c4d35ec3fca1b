/*
 * Names the system strings and gives each a one-byte code, with UNKNOWN as 0. fromString compares
 * a name with each constant's name, ignoring case and surrounding spaces, so " SYSTEMSTRINGGOAL "
 * finds systemStringGoal.
 */
package com.ralrevio.common.display;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

enum DisplaySystemStringKey {

	/**
	 * Codes 1 to 89 are each used once, but listing order differs from code order:
	 * systemStringAlertAutoPowerDownInform takes 45 and sits right after code 11.
	 * systemStringMobileDeviceName and systemStringApplicationName take 241 and 242.
	 */
	systemStringStartupCopyright(1), systemStringStartupRights(2), systemStringInitialURL(3), systemStringSearchInform(4), systemStringFactoryResetAsk(5), systemStringAlertConnectionFoundInform(6), systemStringAlertConnectionLostInform(7), systemStringSyncInform(
			8), systemStringSoftwareUpdateInform(9), systemStringAlertBatteryLowInform(10), systemStringAlertAutoPowerDownTap(11), systemStringAlertAutoPowerDownInform(45), systemStringCalendarDayOfWeekFullSun(12), systemStringCalendarDayOfWeekFullMon(
			13), systemStringCalendarDayOfWeekFullTue(14), systemStringCalendarDayOfWeekFullWed(15), systemStringCalendarDayOfWeekFullThu(16), systemStringCalendarDayOfWeekFullFri(17), systemStringCalendarDayOfWeekFullSat(18), systemStringCalendarDayOfWeekAbbrSun(
			19), systemStringCalendarDayOfWeekAbbrMon(20), systemStringCalendarDayOfWeekAbbrTue(21), systemStringCalendarDayOfWeekAbbrWed(22), systemStringCalendarDayOfWeekAbbrThu(23), systemStringCalendarDayOfWeekAbbrFri(24), systemStringCalendarDayOfWeekAbbrSat(
			25), systemStringCalendarMonthAbbrJan(26), systemStringCalendarMonthAbbrFeb(27), systemStringCalendarMonthAbbrMar(28), systemStringCalendarMonthAbbrApr(29), systemStringCalendarMonthAbbrMay(30), systemStringCalendarMonthAbbrJun(31), systemStringCalendarMonthAbbrJul(
			32), systemStringCalendarMonthAbbrAug(33), systemStringCalendarMonthAbbrSep(34), systemStringCalendarMonthAbbrOct(35), systemStringCalendarMonthAbbrNov(36), systemStringCalendarMonthAbbrDec(37), systemStringTotalWeeklyVariableName(38), systemStringTotalWeeklyVariableValue(
			39), systemStringTotalWeeklyVariableUnits(40), systemStringLanguageLocale(41), systemStringLanguageName(42), systemStringDeviceSerialNumber(43), systemStringSoftwareVersion(44), systemStringSystemTime(46), systemStringSystemDate(
			47), systemStringSoftwareUpdateSuccessfulInform(48), systemStringSoftwareUpdateFailedInform(49), systemStringAlertCloseInstruct(50), systemStringInitialInform(51), systemStringGoal(52), systemStringWeekAverge(53), systemStringMeasurementSteps(54), systemStringMeasurementMeters(
			55), systemStringMeasurementMeterAbbrU(56), systemStringMeasurementMeterAbbrL(57), systemStringMeasurementKilometers(58), systemStringMeasurementKilometerAbbrU(59), systemStringMeasurementKilometerAbbrL(60), systemStringMeasurementFeet(61), systemStringMeasurementFeetAbbr(
			62), systemStringMeasurementMile(63), systemStringMeasurementMileAbbr(64), systemStringMeasurementCalories(65), systemStringMeasurementSleep(66), systemStringMeasurementTotal(67), systemStringMeasurementLap(68), systemStringActivitySavingInform(69), systemStringInstructTap(
			70), systemStringContinueAsk(71), systemStringMeasurementHours(72), systemStringSleepSave(73), systemStringSleepDiscard(74), systemStringGoalAlert(75), systemStringSearchNewDevice(76), systemStringStartactiveOne(77), systemStringStartactiveTwo(78), systemStringStartactiveThree(
			79), systemStringFirstUserScreenOne(80), systemStringFirstUserScreenTwo(81), systemStringFirstUserScreenThree(82), systemStringFirstUserScreenFour(83), systemStringFirstUserScreenFive(84), systemStringFirstUserScreenSix(85), systemStringFirstUserScreenSeven(
			86), systemStringFirstUserScreenEight(87), systemStringTapTwice(88), systemStringTapTwiceSnooze(89), systemStringMobileDeviceName(241), systemStringApplicationName(242),

	UNKNOWN(0),

	;

	/**
	 * Holds every constant and is filled once when the class loads for fromString to scan. Its
	 * iteration order is unspecified, which does not change results while no two names differ only
	 * in case.
	 */
	private static final Set<DisplaySystemStringKey> VALUES = new HashSet<DisplaySystemStringKey>();
	static {
		for (DisplaySystemStringKey type : values()) {
			VALUES.add(type);
		}
	}

	private final byte code;

	/**
	 * The int is narrowed to a byte, so 241 and 242 are stored as -15 and -14; writing them to a
	 * byte stream restores 241 and 242 from the low 8 bits.
	 */
	private DisplaySystemStringKey(int code) {
		this.code = (byte) code;
	}

	/**
	 * Returns the signed byte, so widening it to int without masking with 0xFF gives -15 rather
	 * than 241.
	 */
	public byte getCode() {
		return code;
	}

	/**
	 * Checks the constants one by one and returns UNKNOWN when nothing matches; a null argument
	 * throws a NullPointerException when it is lowercased.
	 */
	public static DisplaySystemStringKey fromString(String str) {
		for (DisplaySystemStringKey key : VALUES) {
			if (key.toString().toLowerCase(Locale.US).trim().equals(str.toLowerCase(Locale.US).trim())) {
				return key;
			}
		}
		return UNKNOWN;
	}
}
