/*
 * Runs the app against a Boise-kind device through the full function menu. setUp powers the device
 * on before the host launches the app. Each test connects through connectBoise, opens a menu row,
 * drives that screen's views or dialogs, and then asserts on the fields the device object ended up
 * with. done pairs a positive-button press with one second of idle time, so the device's answer
 * has landed before the assert. connectBoise is also used by DisplaySettingsTest, and tearDown
 * shuts the host so that each test starts with a new service.
 */
package com.melvera.echoutility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import standin.StandInDevice;

/** The full menu of the fitness display; profile, daily goals, alarms. */
@RunWith(RobolectricTestRunner.class)
public class BoiseTest {

	private AppHost host;
	private StandInDevice boise;
	private MainActivity main;

	@Before
	public void setUp() {
		// The device is powered on before AppHost exists, so it can already be found when the
		// search starts.
		boise = new StandInDevice(StandInDevice.Kind.BOISE).powerOn();
		host = new AppHost();
		main = host.launch();
	}

	@After
	public void tearDown() {
		host.shutdown();
	}

	/** From the main page to the full menu: search, confirm on the device, load, read the user's settings. */
	static FunctionsActivity connectBoise(AppHost host, MainActivity main, StandInDevice boise) {
		return connectBoise(host, main, boise, FunctionsActivity.class);
	}

	/** The same, up to the screen the app opens after loading (the menu, or the wizard for a new device). */
	static <T extends android.app.Activity> T connectBoise(AppHost host, MainActivity main, StandInDevice boise, Class<T> screen) {
		main.findViewById(R.id.itemEchoDevice).performClick();
		// The loop waits up to 10 s of looper time for the search to reach the device's
		// confirmation prompt; accept then plays the user confirming on the device.
		host.idleUntil(10000, () -> boise.awaitingConfirmation);
		boise.accept();
		// config becomes non-null once the configuration load has reached the device, and the
		// further 3 s covers reading the user's settings before the next screen is followed.
		host.idleUntil(15000, () -> boise.config != null);
		host.idle(3000);
		return host.follow(screen);
	}

	/** Taps the menu row and starts the screen it asks for (the item screen, and the one it opens). */
	static Activity openRow(AppHost host, ListView rows, int row) {
		// rowTexts is called for its layout pass, which creates the row views before the click;
		// the texts it returns are ignored.
		EchoConnectionTest.rowTexts(rows);
		shadowOf(rows).performItemClick(row);
		// Every row first opens FunctionItemActivity, so callers whose row leads to a further
		// screen follow that screen next.
		return host.follow(FunctionItemActivity.class);
	}

	@Test
	public void theFullMenuListsSixRowsEachOpeningItsScreen() {
		FunctionsActivity menu = connectBoise(host, main, boise);
		ListView rows = menu.findViewById(R.id.listFunction);
		assertEquals(List.of("Device info", "Profile", "Daily goals", "Alarms", "Display", "FAQ"), EchoConnectionTest.rowTexts(rows));

		// Device info, Display and FAQ show inside the item screen, found by their list or web
		// view; Profile, Daily goals and Alarms each go on to a further activity, which is
		// followed by type.
		assertNotNull(openRow(host, rows, 0).findViewById(R.id.list));
		openRow(host, rows, 1);
		host.follow(SetProfile.class);
		openRow(host, rows, 2);
		host.follow(SetDailyGoal.class);
		openRow(host, rows, 3);
		host.follow(SetAlarm.class);
		assertNotNull(openRow(host, rows, 4).findViewById(R.id.list));
		assertNotNull(openRow(host, rows, 5).findViewById(R.id.faq_web));
	}

	@Test
	public void profileShowsTheDevicesValuesAndEachDialogSendsItsChange() {
		ListView rows = connectBoise(host, main, boise).findViewById(R.id.listFunction);
		openRow(host, rows, 1);
		SetProfile profile = host.follow(SetProfile.class);
		assertEquals("Male", text(profile, R.id.genderText));
		assertEquals("1980/1/1", text(profile, R.id.txtDOB));
		// The shown values come from the settings read from the device while connecting;
		// replace(".0", "") accepts both "176 cm" and "176.0 cm".
		assertEquals("176 cm", text(profile, R.id.txtheight).replace(".0", ""));
		assertEquals("75kg", text(profile, R.id.txtweight).replace(".0", ""));

		profile.findViewById(R.id.click_gender).performClick();
		AlertDialog dialog = latestDialog();
		ListView genders = dialog.findViewById(R.id.listView1);
		EchoConnectionTest.rowTexts(genders);
		shadowOf(genders).performItemClick(1);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // a tap, then Cancel, changes nothing
		assertEquals("Male", text(profile, R.id.genderText));

		// The same choice, this time confirmed through done, is what actually sends the change.
		profile.findViewById(R.id.click_gender).performClick();
		dialog = latestDialog();
		genders = dialog.findViewById(R.id.listView1);
		EchoConnectionTest.rowTexts(genders);
		shadowOf(genders).performItemClick(1);
		done(dialog);
		assertEquals(1, boise.sex);

		profile.findViewById(R.id.click_DOB).performClick();
		// DatePickerDialog is a subclass of AlertDialog, so latestDialog returns it and the cast
		// holds.
		DatePickerDialog date = (DatePickerDialog) latestDialog();
		// DatePicker months count from zero, so month 4 here arrives at the device as month 5.
		date.getDatePicker().updateDate(1990, 4, 20);
		done(date);
		assertEquals(List.of(1990, 5, 20), List.of(boise.birthYear, boise.birthMonth, boise.birthDay));

		profile.findViewById(R.id.click_height).performClick();
		dialog = latestDialog();
		((NumberPicker) dialog.findViewById(R.id.numberPicker_ft1)).setValue(182);
		done(dialog);
		// The picker value goes to the device unchanged: 182 set, heightCm 182 stored.
		assertEquals(182, boise.heightCm);

		profile.findViewById(R.id.click_weight).performClick();
		dialog = latestDialog();
		((NumberPicker) dialog.findViewById(R.id.numberPicker_lb1)).setValue(81);
		done(dialog);
		// The device keeps weight in 100 g units, so 81 kg arrives as 810.
		assertEquals(810, boise.weight100g);
		// Each dialog sends only its own field, so the sex, birth year and height set earlier are
		// still on the device.
		assertEquals(List.of(1, 1990, 182), List.of(boise.sex, boise.birthYear, boise.heightCm));

		// in pounds: 81 kg shows as 179 lb, and 154 lb is 69.8 kg
		profile.findViewById(R.id.click_weight).performClick();
		dialog = latestDialog();
		NumberPicker unit = dialog.findViewById(R.id.numberPicker_lbunit1);
		// setValue does not notify the value-change listener, so the listener is called by hand
		// with old value 1 and new value 0, as a user scroll would call it.
		unit.setValue(0);
		shadowOf(unit).getOnValueChangeListener().onValueChange(unit, 1, 0);
		NumberPicker pounds = dialog.findViewById(R.id.numberPicker_lb1);
		assertEquals(179, pounds.getValue());
		pounds.setValue(154);
		done(dialog);
		assertEquals(698, boise.weight100g);
	}

	@Test
	public void dailyGoalsShowTheDevicesGoalsAndEachDialogSendsItsChange() {
		ListView rows = connectBoise(host, main, boise).findViewById(R.id.listFunction);
		openRow(host, rows, 2);
		SetDailyGoal goals = host.follow(SetDailyGoal.class);
		assertEquals("8000", text(goals, R.id.txtSTEP_GOAL).trim());
		// The distance goal shows as km here, while the distance dialog below switches the unit to
		// miles.
		assertEquals("5.0 km", text(goals, R.id.txtDISTANCE_GOAL));
		assertEquals("1800", text(goals, R.id.txtCalroies).trim());
		assertEquals("7.5 hrs", text(goals, R.id.txtSleep));

		goals.findViewById(R.id.click_steps_goal).performClick();
		AlertDialog dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.EditStep1)).setText("12000");
		done(dialog);
		assertEquals(12000, boise.stepGoal);

		goals.findViewById(R.id.click_Distance_goal).performClick();
		dialog = latestDialog();
		((NumberPicker) dialog.findViewById(R.id.numberPicker_unit1)).setValue(0); // miles
		((NumberPicker) dialog.findViewById(R.id.numberPicker_km1)).setValue(5);
		((NumberPicker) dialog.findViewById(R.id.numberPicker_km2)).setValue(0);
		done(dialog);
		assertEquals(80, boise.distanceGoal100m); // 5 mi = 8045 m, in 100 m units
		// Choosing miles in the distance dialog also clears the device's metric flag.
		assertFalse(boise.metric);

		goals.findViewById(R.id.click_calories_goal).performClick();
		dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.EditClories)).setText("2200");
		done(dialog);
		assertEquals(2200, boise.caloriesGoal);

		goals.findViewById(R.id.click_sleep_goal).performClick();
		dialog = latestDialog();
		((NumberPicker) dialog.findViewById(R.id.numberPicker_sleep1)).setValue(8);
		((NumberPicker) dialog.findViewById(R.id.numberPicker_sleep2)).setValue(5);
		done(dialog);
		// The two sleep pickers combine 8 and 5 into 8.5 hours, stored as 85 tenths.
		assertEquals(85, boise.sleepGoalTenths);
		// The earlier goals survive the later sends, so each dialog writes only its own goal.
		assertEquals(List.of(12000, 80, 2200), List.of(boise.stepGoal, boise.distanceGoal100m, boise.caloriesGoal));

		// Back hands the units on as the menu reads them
		goals.onBackPressed();
		// idle(0) records the intent that Back asks for, so lastRequested returns it with the unit
		// extras.
		host.idle(0);
		Intent back = host.lastRequested();
		assertEquals(1, back.getIntExtra("wei_unit", -1));
		assertFalse(back.getBooleanExtra("dis_unit", true));
	}

	@Test
	public void alarmsAddedEditedSwitchedAndDeletedReachTheDevice() {
		ListView rows = connectBoise(host, main, boise).findViewById(R.id.listFunction);
		openRow(host, rows, 3);
		SetAlarm alarms = host.follow(SetAlarm.class);

		alarms.findViewById(R.id.ImageView_add).performClick();
		AlertDialog dialog = latestDialog();
		// The time picker is found by type under the dialog's decor view instead of by id.
		TimePicker time = find(dialog.getWindow().getDecorView(), TimePicker.class);
		time.setHour(7);
		time.setMinute(30);
		done(dialog);
		// A newly added alarm reaches the device with no days, repeat off and enabled on.
		assertEquals("[07:30 days=00 repeat=false enabled=true]", boise.alarms.toString());

		ListView list = alarms.findViewById(R.id.alarmlist);
		EchoConnectionTest.rowTexts(list);
		shadowOf(list).performItemClick(0);
		SetAlarm2 edit = host.follow(SetAlarm2.class);
		TimePicker editTime = edit.findViewById(R.id.timePicker1);
		editTime.setHour(6);
		editTime.setMinute(45);
		ListView days = edit.findViewById(R.id.list);
		EchoConnectionTest.rowTexts(days);
		shadowOf(days).performItemClick(0); // Monday
		shadowOf(days).performItemClick(4); // Friday
		edit.findViewById(R.id.alarmOK).performClick();
		host.idle(1000);
		// The edit screen sends the new time and days together, and picking days turns repeat on.
		assertEquals("[06:45 days=11 repeat=true enabled=true]", boise.alarms.toString());

		// Saving the edit returns to a SetAlarm screen, which is followed again so the checks use
		// the newest instance and its SerialN extra.
		alarms = host.follow(SetAlarm.class);
		assertEquals("SN-0001", alarms.getIntent().getStringExtra("SerialN"));
		list = alarms.findViewById(R.id.alarmlist);
		EchoConnectionTest.rowTexts(list);
		Switch on = list.getChildAt(0).findViewById(R.id.switch1);
		// Toggling the switch changes only the enabled flag on the device; time, days and repeat
		// stay as they were.
		on.setChecked(false);
		host.idle(1500);
		assertEquals("[06:45 days=11 repeat=true enabled=false]", boise.alarms.toString());
		on.setChecked(true);
		host.idle(1500);
		assertEquals("[06:45 days=11 repeat=true enabled=true]", boise.alarms.toString());

		// The row's delete image asks for confirmation; accepting it with done empties the
		// device's alarm list.
		list.getChildAt(0).findViewById(R.id.imageView1).performClick();
		done(latestDialog());
		host.idle(1000);
		assertEquals("[]", boise.alarms.toString());
	}

	/**
	 * Searches depth first, the root included, and returns the first view of the type, or null
	 * when there is none.
	 */
	static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view)) return type.cast(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static AlertDialog latestDialog() {
		// Robolectric remembers the latest AlertDialog shown; the assert fails the test when none
		// has been shown yet.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		return dialog;
	}

	/** Presses the dialog's positive button and lets the device answer. */
	void done(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle(1000);
	}
}
