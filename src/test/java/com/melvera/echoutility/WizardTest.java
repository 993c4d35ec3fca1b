/*
 * Runs the first-use setup for a Boise device whose profile or goals are unset, which must reach
 * profile_setup instead of the full menu. The fields set on the StandInDevice before connect()
 * decide what the device holds. After each step the test idles the host so the writes arrive, then
 * reads the same fields back to see what the app sent. Skip should send defaults for values never
 * set; Go walks through sex, birthday, height, weight and the four goals.
 */
package com.melvera.echoutility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.StandInDevice;

/** The first-use setup wizard: a fitness display that holds no profile is set up by Skip or Go. */
@RunWith(RobolectricTestRunner.class)
public class WizardTest {

	private AppHost host;
	private StandInDevice boise;
	private MainActivity main;

	@Before
	public void setUp() {
		boise = new StandInDevice(StandInDevice.Kind.BOISE).powerOn();
		host = new AppHost();
		main = host.launch();
	}

	@After
	public void tearDown() {
		host.shutdown();
	}

	/** From the main page through search, confirmation and load to the setup screen, not the menu. */
	private profile_setup connect() {
		profile_setup setup = BoiseTest.connectBoise(host, main, boise, profile_setup.class);
		// No FunctionsActivity may be requested on the way: a device that lacks its profile must
		// go to setup, not straight to the menu.
		for (Intent intent : host.requested) {
			assertFalse(intent.toString(), intent.getComponent().getClassName().endsWith(".FunctionsActivity"));
		}
		return setup;
	}

	@Test
	public void skipSendsTheProfileAndGoalsHeldAndOpensTheFullMenu() {
		boise.birthYear = 1910; // neither profile nor step goal ever set
		boise.heightCm = 150;
		boise.sex = 1;
		boise.stepGoal = 0;
		boise.distanceGoal100m = 40;
		boise.caloriesGoal = 1500;
		boise.sleepGoalTenths = 70;
		profile_setup setup = connect();

		setup.findViewById(R.id.btnProSkip).performClick();
		// Lets the app's writes reach the device before its fields are read.
		host.idle(1000);

		host.follow(FunctionsActivity.class);
		// what the service holds in place of values never set: 1.76 m, 75 kg, male, born
		// 1970-01-01, 10000 steps
		assertEquals(List.of(176, 750, 0, 1970, 1, 1),
				List.of(boise.heightCm, boise.weight100g, boise.sex, boise.birthYear, boise.birthMonth, boise.birthDay));
		// Only the unset step goal is replaced; the distance, calories and sleep goals already
		// held are sent back unchanged.
		assertEquals(List.of(10000, 40, 1500, 70),
				List.of(boise.stepGoal, boise.distanceGoal100m, boise.caloriesGoal, boise.sleepGoalTenths));
	}

	@Test
	public void goWalksEachStepAndTheDeviceHoldsWhatWasEntered() {
		boise.stepGoal = 0; // the profile is set, the goals never were
		profile_setup setup = connect();

		setup.findViewById(R.id.btnProGo).performClick();
		gender sex = host.follow(gender.class);
		ListView genders = sex.findViewById(R.id.listView1);
		EchoConnectionTest.rowTexts(genders);
		shadowOf(genders).performItemClick(1); // Female
		sex.findViewById(R.id.btngender).performClick();

		SetBirthday birthday = host.follow(SetBirthday.class);
		((DatePicker) birthday.findViewById(R.id.datePicker1)).updateDate(1985, 6, 14);
		// DatePicker months are zero-based, so 6 reaches the device as month 7.
		birthday.findViewById(R.id.btnDOB).performClick();

		SetHeight height = host.follow(SetHeight.class);
		((NumberPicker) height.findViewById(R.id.numberPicker_ft1)).setValue(5);
		((NumberPicker) height.findViewById(R.id.numberPicker_ft2)).setValue(11); // 180.34 cm
		// The device stores the height as 180, in whole centimetres.
		height.findViewById(R.id.btnheight).performClick();

		SetWeight weight = host.follow(SetWeight.class);
		NumberPicker unit = weight.findViewById(R.id.numberPicker_W_unit2);
		unit.setValue(1);
		// NumberPicker.setValue does not call the value-change listener, so the test calls the
		// listener itself to switch the page to kilograms.
		shadowOf(unit).getOnValueChangeListener().onValueChange(unit, 0, 1); // kg
		((NumberPicker) weight.findViewById(R.id.numberPicker_kg1)).setValue(68);
		((NumberPicker) weight.findViewById(R.id.numberPicker_kg2)).setValue(4);
		// 68 and 4 on the two pickers give 68.4 kg, held as 684 in 100 g units.
		weight.findViewById(R.id.btnweight).performClick();
		host.idle(1000);
		assertEquals(List.of(180, 684, 1, 1985, 7, 14),
				List.of(boise.heightCm, boise.weight100g, boise.sex, boise.birthYear, boise.birthMonth, boise.birthDay));

		SetDailyGoal2 goals = host.follow(SetDailyGoal2.class);
		goals.findViewById(R.id.click_steps_goal).performClick();
		AlertDialog dialog = BoiseTest.latestDialog();
		((EditText) dialog.findViewById(R.id.EditStep1)).setText(""); // an emptied box is out of range
		done(dialog);
		// The empty box raises an error dialog, and the step goal is set on the second try.
		assertEquals("Error", shadowOf(BoiseTest.latestDialog()).getTitle());

		goals.findViewById(R.id.click_steps_goal).performClick();
		dialog = BoiseTest.latestDialog();
		((EditText) dialog.findViewById(R.id.EditStep1)).setText("9000");
		done(dialog);
		assertEquals(9000, boise.stepGoal);

		goals.findViewById(R.id.click_Distance_goal).performClick();
		dialog = BoiseTest.latestDialog();
		((NumberPicker) dialog.findViewById(R.id.numberPicker_km1)).setValue(7);
		((NumberPicker) dialog.findViewById(R.id.numberPicker_km2)).setValue(5);
		done(dialog);
		// 7 and 5 on the pickers read as 7.5 km, held as 75 in 100 m units.
		assertEquals(75, boise.distanceGoal100m);

		goals.findViewById(R.id.click_calories_goal).performClick();
		dialog = BoiseTest.latestDialog();
		((EditText) dialog.findViewById(R.id.EditClories)).setText("2100");
		done(dialog);
		assertEquals(2100, boise.caloriesGoal);

		goals.findViewById(R.id.click_sleep_goal).performClick();
		dialog = BoiseTest.latestDialog();
		((NumberPicker) dialog.findViewById(R.id.numberPicker_sleep1)).setValue(6);
		((NumberPicker) dialog.findViewById(R.id.numberPicker_sleep2)).setValue(5);
		// 6 and 5 give 6.5 h, which is 65 tenths; this is checked below once the goals are saved.
		done(dialog);

		goals.findViewById(R.id.dailyG).performClick();
		host.idle(1000);
		host.follow(FunctionsActivity.class);
		assertEquals(List.of(9000, 75, 2100, 65, 1),
				List.of(boise.stepGoal, boise.distanceGoal100m, boise.caloriesGoal, boise.sleepGoalTenths, boise.sex));
		// Choosing the kg unit on the weight step is expected to leave the device in metric.
		assertTrue(boise.metric);
	}

	/** Presses the dialog's positive button and lets the device answer. */
	private void done(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle(1000);
	}
}
