/*
 * Checks the display settings screen on both device kinds, and the DCPR date display packet codec.
 * start gives the device known display values before the host launches, so each screen test first
 * sees those values checked. It then chooses one option per group and reads back both the device's
 * fields and which option row shows its check mark. The codec test encodes a set request, feeds
 * the same codes back as an answer, and checks that a shortened answer decodes only the fields it
 * carries.
 */
package com.melvera.echoutility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_Packet.DCPR_RspCode;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayDateFormat;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayTimeFormat;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.StandInDevice;

/** Display settings on both menus; the option codes both ways. */
@RunWith(RobolectricTestRunner.class)
public class DisplaySettingsTest {

	private AppHost host;
	private StandInDevice device;

	@After
	public void tearDown() {
		// host stays null when a test fails before start, so shutdown is skipped in that case.
		if (host != null) host.shutdown();
	}

	/** A device set to digital, inverted, 24 h, month-day-year, Monday. */
	private MainActivity start(StandInDevice.Kind kind) {
		device = new StandInDevice(kind).powerOn();
		device.watchFace = 0;
		device.colorInverted = true;
		device.timeFormat = 1;
		device.dateFormat = 1;
		device.startDay = 1;
		host = new AppHost();
		return host.launch();
	}

	/** For each feature row, the index of the option shown checked (-1 for none). */
	static List<Integer> checked(ListView features) {
		// rowTexts lays out the feature list so its rows, and the option lists inside them, exist
		// as child views.
		EchoConnectionTest.rowTexts(features);
		List<Integer> checked = new ArrayList<>();
		for (int f = 0; f < features.getChildCount(); f++) {
			ListView options = features.getChildAt(f).findViewById(R.id.listOptions);
			// -1 stays when no option row shows its check image; when several do, the last index
			// wins because the loop overwrites.
			int on = -1;
			for (int o = 0; o < options.getChildCount(); o++) {
				if (options.getChildAt(o).findViewById(R.id.imgChecked).getVisibility() == View.VISIBLE) on = o;
			}
			checked.add(on);
		}
		return checked;
	}

	private void choose(ListView features, int feature, int option) {
		EchoConnectionTest.rowTexts(features);
		ListView options = features.getChildAt(feature).findViewById(R.id.listOptions);
		shadowOf(options).performItemClick(option);
		// One second of idling lets the set request reach the device before the caller asserts.
		host.idle(1000);
	}

	/** Chooses an option in each group; the device gets it and keeps the others. */
	private void chooseEach(ListView features) {
		choose(features, 0, 0); // analog
		// Option 0 in the first group arrives as watchFace 1, so option index and device code
		// differ, and the other fields keep their starting values.
		assertEquals(List.of(1, 1, 1, 1), List.of(device.watchFace, device.dateFormat, device.timeFormat, device.startDay));
		choose(features, 1, 0); // black text
		assertFalse(device.colorInverted);
		choose(features, 2, 0); // 12 h
		// 12 h is option 0 of the time group and arrives as timeFormat 0; the rest are unchanged.
		assertEquals(List.of(1, 1, 0, 1), List.of(device.watchFace, device.dateFormat, device.timeFormat, device.startDay));
		choose(features, 3, 3); // day/month/year with slashes
		// Option 3 of the date group is sent as dateFormat 3, and the three earlier choices
		// remain.
		assertEquals(List.of(1, 3, 0, 1), List.of(device.watchFace, device.dateFormat, device.timeFormat, device.startDay));
	}

	@Test
	public void theEchoMenusDisplayScreenChangesEachSettingOnTheDevice() {
		MainActivity main = start(StandInDevice.Kind.ECHO);
		FunctionsActivity2 menu = EchoConnectionTest.connectEcho(host, main, device);
		ListView rows = menu.findViewById(R.id.listFunction);
		ListView features = openDisplay(rows, 1, FunctionItemActivity2.class);
		// Each starting value shows as option 1 checked, even though the device codes differ; for
		// example, watchFace 0 appears at index 1.
		assertEquals(List.of(1, 1, 1, 1), checked(features));

		chooseEach(features);
		// After the choices, the first three groups show option 0 and the date group shows option
		// 3.
		assertEquals(List.of(0, 0, 0, 3), checked(features));

		// Reopening the screen builds it anew, so the same checks show that the app kept the
		// chosen values and did not only mark the tapped rows.
		assertEquals(List.of(0, 0, 0, 3), checked(openDisplay(rows, 1, FunctionItemActivity2.class)));
	}

	@Test
	public void theFullMenusDisplayScreenChangesEachSettingOnTheDevice() {
		MainActivity main = start(StandInDevice.Kind.BOISE);
		FunctionsActivity menu = BoiseTest.connectBoise(host, main, device);
		ListView rows = menu.findViewById(R.id.listFunction);
		// On this menu Display is row 4, and its screen has a fifth group that chooseEach never
		// touches.
		ListView features = openDisplay(rows, 4, FunctionItemActivity.class);
		assertEquals(List.of(1, 1, 1, 1, 0), checked(features)); // mobile alerts off

		chooseEach(features);
		assertEquals(List.of(0, 0, 0, 3, 0), checked(features));

		assertEquals(List.of(0, 0, 0, 3, 0), checked(openDisplay(rows, 4, FunctionItemActivity.class)));
	}

	private ListView openDisplay(ListView rows, int row, Class<? extends Activity> screen) {
		EchoConnectionTest.rowTexts(rows);
		shadowOf(rows).performItemClick(row);
		// R.id.list on the item screen is the feature list that checked and choose walk through.
		return host.follow(screen).findViewById(R.id.list);
	}

	/** A set request and the device's answer carry the same codes; a short answer leaves the rest unknown. */
	@Test
	public void optionCodesGoOutAndComeBackTheSame() {
		byte[] request = DCPR_DateDisplayOptionsPacket.encodeSetRequest(DisplayDateFormat.YYYY_MM_DD,
				DisplayTimeFormat.TWENTY_FOUR_HOUR, DisplayDayOfWeek.SUNDAY, DisplayWatchFaceStyle.ANALOG);
		// The expected request is one op byte followed by four option codes.
		assertArrayEquals(new byte[] {0x0E, 0, 1, 0, 1}, request);

		// An answer puts two header bytes before the codes, so the request's bytes from index 1
		// onward are copied to index 2 onward.
		byte[] answer = {0x0E, 0x01, request[1], request[2], request[3], request[4]};
		DCPR_DateDisplayOptionsPacket options = new DCPR_DateDisplayOptionsPacket(answer, DCPR_RspCode.SUCCESS);
		assertEquals(DisplayDateFormat.YYYY_MM_DD, options.getDateFormat());
		assertEquals(DisplayTimeFormat.TWENTY_FOUR_HOUR, options.getTimeFormat());
		assertEquals(DisplayDayOfWeek.SUNDAY, options.getStartDayOfWeek());
		assertEquals(DisplayWatchFaceStyle.ANALOG, options.getWatchfaceStyle());

		// This answer holds only two codes after its header: date and time decode, with date code
		// 2 giving DD_MM_YYYY, while start day and watch face come back null.
		DCPR_DateDisplayOptionsPacket shortAnswer = new DCPR_DateDisplayOptionsPacket(new byte[] {0x0F, 0x01, 2, 0}, DCPR_RspCode.SUCCESS);
		assertEquals(DisplayDateFormat.DD_MM_YYYY, shortAnswer.getDateFormat());
		assertNull(shortAnswer.getStartDayOfWeek());
		assertNull(shortAnswer.getWatchfaceStyle());
	}
}
