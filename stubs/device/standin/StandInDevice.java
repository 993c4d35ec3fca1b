/*
 * Stand-in peripheral, not the real device: a plain replacement for the wrist display ("Echo"),
 * the fitness display ("Boise": the display plus the fitness service) and the heart-rate belt
 * ("HRM (Ver0.4)"), played on Robolectric's Bluetooth shadows so that the app can be run and
 * tested without hardware.
 *
 * It advertises a scan record, offers the services and characteristics the app looks for, and
 * answers every command the app writes from the request and from the state it keeps (display
 * options, the configuration loaded onto it, profile, goals, alarms, alerts, heart rate,
 * firmware). The user's part on the device (accepting or rejecting a connection) is a call on it.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StandInDevice {

	public enum Kind {
		ECHO("Echo"), BOISE("Boise"), HEART_RATE_BELT("HRM (Ver0.4)");

		public final String advertisedName;

		Kind(String advertisedName) {
			this.advertisedName = advertisedName;
		}
	}

	static UUID uuid16(int code) {
		return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", code));
	}

	static UUID uuidDisplay(int code) {
		return UUID.fromString(String.format("a026%04x-0a7d-4ab3-97fa-f1500f9feb8b", code));
	}

	static UUID uuidFitness(int code) {
		return UUID.fromString(String.format("8c8d%04x-2e3e-11e4-8c21-0800200c9a66", code));
	}

	static final UUID GAP = uuid16(0x1800), DEVICE_NAME = uuid16(0x2A00);
	static final UUID DIS = uuid16(0x180A), MODEL = uuid16(0x2A24), SERIAL = uuid16(0x2A25),
			FIRMWARE_REVISION = uuid16(0x2A26), HARDWARE_REVISION = uuid16(0x2A27),
			SOFTWARE_REVISION = uuid16(0x2A28), MANUFACTURER = uuid16(0x2A29);
	static final UUID HEART_RATE = uuid16(0x180D), HEART_RATE_MEASUREMENT = uuid16(0x2A37);
	static final UUID CCC = uuid16(0x2902);
	static final UUID FIRMWARE_SERVICE = uuidDisplay(0xEE01), FCP = uuidDisplay(0xE002),
			WCCP = uuidDisplay(0xE009);
	static final UUID DISPLAY_SERVICE = uuidDisplay(0xEE02), DCP = uuidDisplay(0xE006),
			DTCP = uuidDisplay(0xE007);
	static final UUID FITNESS_SERVICE = uuidFitness(0x1010), EFCP = uuidFitness(0x1011);

	private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
	private static final int WRITE_NOTIFY = BluetoothGattCharacteristic.PROPERTY_WRITE
			| BluetoothGattCharacteristic.PROPERTY_NOTIFY;

	private static int sNextAddress = 1;

	public final Kind kind;

	public final String address;

	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();

	private BluetoothDevice device;

	/** The app's side of the current connection, or null while not connected. */
	private BluetoothGatt gatt;

	private BluetoothGattCallback app;

	private boolean poweredOn;

	/** How long the device takes to answer a write, in milliseconds: a few connection intervals. */
	public long answerDelayMs = 30;

	private long answerAt;

	private boolean connected;

	// Device information, as read by the app
	public String serialNumber = "SN-0001";
	public String firmwareRevision = "12.a";
	public String hardwareRevision = "2";
	public String softwareRevision = "1.0";
	public String manufacturer = "Melvera";

	// ---- Connection confirmation (WCCP) ----
	private int nextConnectionId = 0x21;
	private int connectionId = -1;
	public boolean awaitingConfirmation;
	public String phoneName;
	public String appName;
	public byte[] appUuid;

	// ---- Display (DCP) ----
	public int dateFormat = 0, timeFormat = 0, startDay = 0, watchFace = 0;
	public boolean colorInverted;
	public boolean sleepOnDisconnect;
	public int pageIndex;
	public int[] configVersions = {3};
	/** Seconds since 2001-01-01 UTC and the zone offset, as the app last set them. */
	public long clockSeconds, zoneOffsetSeconds;

	// ---- Configuration load (DTCP) ----
	/** The configuration held (without its hash), or null. */
	public byte[] config;
	/** SHA-256 of the configuration held. */
	public byte[] configHash;
	/** The data packet sequence numbers in the order they arrived during the last load. */
	public final List<Integer> loadSequence = new ArrayList<>();
	private byte[] offeredHash;
	private int loadLength = -1, loadCrc;
	private final ByteArrayOutputStream loadStream = new ByteArrayOutputStream();
	/** Element value updates received: "page/key=value", oldest first. */
	public final List<String> elementUpdates = new ArrayList<>();

	// ---- Fitness (EFCP) ----
	public int heightCm = 176, weight100g = 750, birthDay = 1, birthMonth = 1, birthYear = 1980, sex = 0;
	public int stepGoal = 8000, distanceGoal100m = 50, caloriesGoal = 1800, sleepGoalTenths = 75;
	public boolean metric = true;
	public boolean mobileAlerts;
	/** The alerts the app sent and the texts the device asked for. */
	public final MobileAlerts alerts = new MobileAlerts(this);
	public final List<Alarm> alarms = new ArrayList<>();
	public int maxAlarms = 4;

	// ---- Heart rate ----
	/** Beats per minute notified each second while the app listens; 0 sends nothing. */
	public int heartRateBpm = 72;
	/** Send the heart rate as two bytes (flags bit 0 set) instead of one. */
	public boolean heartRateTwoBytes;
	private boolean heartRateNotifying;

	public StandInDevice(Kind kind) {
		this.kind = kind;
		this.address = String.format("AA:BB:CC:DD:EE:%02X", sNextAddress++);
	}

	/** An alarm as the device keeps it. Days: bit 0 Monday ... bit 6 Sunday. */
	public static class Alarm {
		public final int hour, minute, days;
		public final boolean enabled, repeat;

		public Alarm(int hour, int minute, int days, boolean repeat, boolean enabled) {
			this.hour = hour;
			this.minute = minute;
			this.days = days;
			this.repeat = repeat;
			this.enabled = enabled;
		}

		@Override
		public String toString() {
			return String.format("%02d:%02d days=%02x repeat=%b enabled=%b", hour, minute, days, repeat, enabled);
		}
	}

	// =====================================================================================
	// Power, advertising and the link
	// =====================================================================================

	/** Turns on the phone's Bluetooth, and the device: it advertises and accepts connections. */
	public StandInDevice powerOn() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(kind.advertisedName);
		shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
		poweredOn = true;
		handler.post(advertiser);
		return this;
	}

	/** Drops the link and goes out of range: no advertising, connection attempts go unanswered. */
	public void powerOff() {
		poweredOn = false;
		handler.removeCallbacks(advertiser);
		BluetoothGatt current = gatt;
		if (current != null && connected) {
			shadowOf(current).notifyDisconnection(address);
		}
		linkLost();
	}

	public boolean isConnected() {
		return connected;
	}

	private final Runnable advertiser = new Runnable() {
		@Override
		public void run() {
			if (!poweredOn) return;
			if (!connected) {
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
					callback.onLeScan(device, -60, scanRecord());
				}
			}
			handler.postDelayed(this, 1000);
		}
	};

	/** Flags, the first service (16-bit or 128-bit, little endian) and the complete local name. */
	byte[] scanRecord() {
		ByteArrayOutputStream record = new ByteArrayOutputStream();
		record.write(2);
		record.write(0x01);
		record.write(0x06);
		if (kind == Kind.HEART_RATE_BELT) {
			record.write(3);
			record.write(0x03);
			record.write(0x0D);
			record.write(0x18);
		} else {
			record.write(17);
			record.write(0x07);
			byte[] uuid = uuidBytes(DISPLAY_SERVICE);
			for (int i = 15; i >= 0; i--) record.write(uuid[i]);
		}
		byte[] name = kind.advertisedName.getBytes(StandardCharsets.US_ASCII);
		record.write(name.length + 1);
		record.write(0x09);
		record.write(name, 0, name.length);
		return Arrays.copyOf(record.toByteArray(), Math.max(31, record.size()));
	}

	private static byte[] uuidBytes(UUID uuid) {
		byte[] bytes = new byte[16];
		for (int i = 0; i < 8; i++) {
			bytes[i] = (byte) (uuid.getMostSignificantBits() >> (56 - 8 * i));
			bytes[8 + i] = (byte) (uuid.getLeastSignificantBits() >> (56 - 8 * i));
		}
		return bytes;
	}

	private void onNewGattConnection(BluetoothGatt newGatt) {
		if (!poweredOn) return; // out of range: the attempt times out on the app's side
		gatt = newGatt;
		app = shadowOf(newGatt).getGattCallback();
		characteristics.clear();
		for (BluetoothGattService service : buildServices()) {
			shadowOf(newGatt).addDiscoverableService(service);
			for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
				characteristics.put(ch.getUuid(), ch);
				if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
					shadowOf(newGatt).allowCharacteristicNotification(ch);
				}
			}
		}
		shadowOf(newGatt).setGattCallback(new Relay());
		// The app keeps the gatt only once connectGatt has returned, so the link comes up later.
		handler.post(() -> {
			if (gatt == newGatt && poweredOn) {
				connected = true;
				shadowOf(newGatt).notifyConnection(address);
			}
		});
	}

	private void linkLost() {
		connected = false;
		gatt = null;
		awaitingConfirmation = false;
		connectionId = -1;
		heartRateNotifying = false;
		loadLength = -1;
	}

	private List<BluetoothGattService> buildServices() {
		List<BluetoothGattService> services = new ArrayList<>();
		services.add(service(GAP, readable(DEVICE_NAME, kind.advertisedName)));
		if (kind == Kind.HEART_RATE_BELT) {
			services.add(service(HEART_RATE, notifying(HEART_RATE_MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY)));
			return services;
		}
		services.add(service(DIS, readable(SERIAL, serialNumber), readable(FIRMWARE_REVISION, firmwareRevision),
				readable(MODEL, kind.advertisedName), readable(HARDWARE_REVISION, hardwareRevision),
				readable(SOFTWARE_REVISION, softwareRevision), readable(MANUFACTURER, manufacturer)));
		services.add(service(FIRMWARE_SERVICE, notifying(FCP, WRITE_NOTIFY), notifying(WCCP, WRITE_NOTIFY)));
		services.add(service(DISPLAY_SERVICE, notifying(DCP, WRITE_NOTIFY), notifying(DTCP, WRITE_NOTIFY)));
		if (kind == Kind.BOISE) {
			services.add(service(FITNESS_SERVICE, notifying(EFCP, WRITE_NOTIFY)));
		}
		return services;
	}

	private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... chars) {
		BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (BluetoothGattCharacteristic ch : chars) service.addCharacteristic(ch);
		return service;
	}

	private static BluetoothGattCharacteristic readable(UUID uuid, String value) {
		BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid, READ, BluetoothGattCharacteristic.PERMISSION_READ);
		ch.setValue(value.getBytes(StandardCharsets.US_ASCII));
		return ch;
	}

	private static BluetoothGattCharacteristic notifying(UUID uuid, int properties) {
		BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid, properties,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		ch.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
		return ch;
	}

	/** Passes every callback on to the app, and sees each write the app makes. */
	private class Relay extends BluetoothGattCallback {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			app.onConnectionStateChange(g, status, newState);
			if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) linkLost();
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
			app.onCharacteristicRead(g, ch, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
			final byte[] value = ch.getValue().clone();
			final UUID uuid = ch.getUuid();
			app.onCharacteristicWrite(g, ch, status);
			// A device answers after the write completes, not inside it, one command at a time.
			answerAt = Math.max(SystemClock.uptimeMillis(), answerAt) + answerDelayMs;
			handler.postAtTime(() -> {
				if (g == gatt) onWrite(uuid, value);
			}, answerAt);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
			app.onCharacteristicChanged(g, ch);
		}

		@Override
		public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			app.onDescriptorRead(g, d, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			app.onDescriptorWrite(g, d, status);
			// The value written to the descriptor is ignored here. Any write to the measurement's
			// CCC descriptor starts the one-second notifier, and only a lost link stops it. Under
			// the Bluetooth standard, writing 0x0000 to a CCC descriptor turns notifications off.
			if (d.getCharacteristic().getUuid().equals(HEART_RATE_MEASUREMENT) && !heartRateNotifying) {
				heartRateNotifying = true;
				handler.post(heartRateNotifier);
			}
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
			app.onReadRemoteRssi(g, rssi, status);
		}
	}

	/** Sets the characteristic's value and tells the app, as a notification does. */
	void send(UUID uuid, int... values) {
		send(uuid, bytes(values));
	}

	void send(UUID uuid, byte[] value) {
		BluetoothGattCharacteristic ch = characteristics.get(uuid);
		// Notifications go out whenever a link exists, whether or not the app has written the
		// characteristic's CCC descriptor. Under the Bluetooth standard, a peripheral sends
		// notifications only after the client has enabled them through that descriptor.
		if (gatt == null || ch == null) return;
		ch.setValue(value);
		app.onCharacteristicChanged(gatt, ch);
	}

	void onWrite(UUID uuid, byte[] value) {
		if (value.length == 0) return;
		if (uuid.equals(WCCP)) onConfirmationWrite(value);
		else if (uuid.equals(DCP)) onDisplayWrite(value);
		else if (uuid.equals(DTCP)) onTransferWrite(value);
		else if (uuid.equals(EFCP)) onFitnessWrite(value);
		else if (uuid.equals(FCP)) onFirmwareWrite(value);
	}

	static int u8(byte[] b, int i) {
		return b[i] & 0xFF;
	}

	static int u16(byte[] b, int i) {
		return u8(b, i) | (u8(b, i + 1) << 8);
	}

	static long u32(byte[] b, int i) {
		return (u16(b, i) | ((long) u16(b, i + 2) << 16)) & 0xFFFFFFFFL;
	}

	static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
		return b;
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	// =====================================================================================
	// Connection confirmation (WCCP): 02 init, 03 app uuid, 04 phone name, 05 app name, 06 confirm
	// =====================================================================================

	private void onConfirmationWrite(byte[] v) {
		int op = u8(v, 0);
		if (op == 0x02) {
			connectionId = nextConnectionId++ & 0xFF;
			awaitingConfirmation = false;
			send(WCCP, 0x01, op, 0x01, connectionId);
			return;
		}
		boolean ours = v.length > 1 && u8(v, 1) == connectionId;
		if (!ours) {
			send(WCCP, 0x01, op, 0x03); // invalid parameter: no such connection
			return;
		}
		switch (op) {
		case 0x03:
			appUuid = Arrays.copyOfRange(v, 2, v.length);
			break;
		case 0x04:
			phoneName = new String(v, 2, v.length - 2, StandardCharsets.US_ASCII).trim();
			break;
		case 0x05:
			appName = new String(v, 2, v.length - 2, StandardCharsets.US_ASCII).trim();
			break;
		case 0x06:
			awaitingConfirmation = true;
			break;
		default:
			send(WCCP, 0x01, op, 0x02);
			return;
		}
		send(WCCP, 0x01, op, 0x01, connectionId);
	}

	/** The user accepts the connection on the device. */
	public void accept() {
		confirm(0x01);
	}

	/** The user rejects the connection on the device. */
	public void reject() {
		confirm(0x02);
	}

	private void confirm(int result) {
		if (!awaitingConfirmation) throw new IllegalStateException("nothing to confirm on " + kind);
		awaitingConfirmation = false;
		send(WCCP, 0x06, connectionId, result, 0x00);
	}

	// =====================================================================================
	// Display control point (DCP): every answer is 09 <op> <rsp> <params>
	// =====================================================================================

	private void onDisplayWrite(byte[] v) {
		int op = u8(v, 0);
		switch (op) {
		case 0x0C: { // config versions
			byte[] r = bytes(0x09, op, 0x01, configVersions.length);
			for (int version : configVersions) r = concat(r, bytes(version));
			send(DCP, r);
			break;
		}
		case 0x07: // set date
			if (v.length < 10) {
				send(DCP, 0x09, op, 0x03);
				break;
			}
			clockSeconds = u32(v, 2);
			zoneOffsetSeconds = u32(v, 6);
			send(DCP, concat(bytes(0x09, op, 0x01), Arrays.copyOfRange(v, 1, 10)));
			break;
		case 0x08: // get date
			send(DCP, 0x09, op, 0x01, 0x00, (int) clockSeconds, (int) (clockSeconds >> 8), (int) (clockSeconds >> 16),
					(int) (clockSeconds >> 24), (int) zoneOffsetSeconds, (int) (zoneOffsetSeconds >> 8),
					(int) (zoneOffsetSeconds >> 16), (int) (zoneOffsetSeconds >> 24));
			break;
		case 0x0E: // set display options
			if (v.length < 5) {
				send(DCP, 0x09, op, 0x03);
				break;
			}
			dateFormat = u8(v, 1);
			timeFormat = u8(v, 2);
			startDay = u8(v, 3);
			watchFace = u8(v, 4);
			// fall through: the answer carries the options now held
		case 0x0F:
			send(DCP, 0x09, op, 0x01, dateFormat, timeFormat, startDay, watchFace);
			break;
		case 0x0A: // set colour inverted
			colorInverted = v.length > 1 && v[1] == 1;
			send(DCP, 0x09, op, 0x01, colorInverted ? 1 : 0);
			break;
		case 0x0B:
			send(DCP, 0x09, op, 0x01, colorInverted ? 1 : 0);
			break;
		case 0x10: // sleep on disconnect
			sleepOnDisconnect = v.length > 1 && v[1] == 1;
			send(DCP, 0x09, op, 0x01, sleepOnDisconnect ? 1 : 0);
			break;
		case 0x06: // get page
			send(DCP, 0x09, op, 0x01, pageIndex);
			break;
		case 0x03: // set page
			if (v.length > 1) pageIndex = u8(v, 1);
			send(DCP, 0x09, op, 0x01);
			break;
		default:
			send(DCP, 0x09, op, 0x02); // op code not supported
			break;
		}
	}

	// =====================================================================================
	// Display transfer (DTCP): configuration load and element updates
	// =====================================================================================

	private void onTransferWrite(byte[] v) {
		int op = u8(v, 0);
		switch (op) {
		case 0x0A: { // hash check, in two halves
			int part = u8(v, 1);
			byte[] half = Arrays.copyOfRange(v, 2, 18);
			if (part == 0) {
				offeredHash = half;
				send(DTCP, 0x01, op, 0x01);
			} else {
				byte[] hash = offeredHash == null ? null : concat(offeredHash, half);
				boolean held = hash != null && configHash != null && Arrays.equals(hash, configHash);
				send(DTCP, 0x01, op, held ? 0x01 : 0x09); // 09: configuration not found
			}
			break;
		}
		case 0x03: // init: version, length, CRC, config id
			loadLength = u16(v, 2);
			loadCrc = u16(v, 4);
			loadStream.reset();
			loadSequence.clear();
			send(DTCP, 0x01, op, 0x01);
			break;
		case 0x05: // data: sequence, then 18 bytes
			if (loadLength < 0) break;
			loadSequence.add(u8(v, 1));
			loadStream.write(v, 2, v.length - 2);
			send(DTCP, 0x02, u8(v, 1));
			break;
		case 0x07: // end
			send(DTCP, 0x01, op, finishLoad(u16(v, 1)) ? 0x01 : 0x04);
			break;
		case 0x0B: // element updates
			recordElementUpdates(v);
			break;
		case 0x0C: // delete the configuration
			config = null;
			configHash = null;
			break;
		default:
			send(DTCP, 0x01, op, 0x02);
			break;
		}
	}

	/** The stream is the 32-byte hash, then the data; the last packet's padding is dropped. */
	private boolean finishLoad(int endCrc) {
		byte[] stream = loadStream.toByteArray();
		int length = loadLength;
		loadLength = -1;
		if (length < 0 || stream.length < 32 + length) {
			return false;
		}
		byte[] hash = Arrays.copyOfRange(stream, 0, 32);
		byte[] data = Arrays.copyOfRange(stream, 32, 32 + length);
		int crc = crc16(data);
		if (crc != loadCrc || crc != endCrc || !Arrays.equals(hash, sha256(data))) {
			return false;
		}
		config = data;
		configHash = hash;
		return true;
	}

	/** CRC-16/CCITT-FALSE: polynomial 0x1021, initial value 0xFFFF. */
	static int crc16(byte[] data) {
		int crc = 0xFFFF;
		for (byte b : data) {
			crc ^= (b & 0xFF) << 8;
			for (int i = 0; i < 8; i++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
			crc &= 0xFFFF;
		}
		return crc;
	}

	static byte[] sha256(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** 0B page count, then per element: key, type (00 text: length, bytes; 0A uint8; 0B int, fraction). */
	private void recordElementUpdates(byte[] v) {
		int page = u8(v, 1);
		int count = u8(v, 2);
		int i = 3;
		for (int n = 0; n < count && i + 1 < v.length; n++) {
			int key = u8(v, i);
			int type = u8(v, i + 1);
			String value;
			if (type == 0x00) {
				int length = u8(v, i + 2);
				value = new String(v, i + 3, length, StandardCharsets.US_ASCII);
				i += 3 + length;
			} else if (type == 0x0A) {
				value = String.valueOf(u8(v, i + 2));
				i += 3;
			} else if (type == 0x0B) {
				value = u8(v, i + 2) + "." + u8(v, i + 3);
				i += 4;
			} else {
				break;
			}
			elementUpdates.add(page + "/" + key + "=" + value);
		}
	}

	// =====================================================================================
	// Fitness control point (EFCP, Boise): every answer is FE <op> <rsp> <payload>
	// =====================================================================================

	private void onFitnessWrite(byte[] v) {
		int op = u8(v, 0);
		switch (op) {
		case 0x01: // get user profile
			send(EFCP, 0xFE, op, 0x01, 0x00, heightCm - 100, weight100g, weight100g >> 8, birthDay, birthMonth,
					birthYear - 1900, sex);
			break;
		case 0x02: // set user profile
			if (v.length < 9 || u8(v, 8) > 1) {
				send(EFCP, 0xFE, op, 0x03);
				break;
			}
			heightCm = u8(v, 2) + 100;
			weight100g = u16(v, 3);
			birthDay = u8(v, 5);
			birthMonth = u8(v, 6);
			birthYear = u8(v, 7) + 1900;
			sex = u8(v, 8);
			send(EFCP, 0xFE, op, 0x01);
			break;
		case 0x0B: // get goals
			send(EFCP, 0xFE, op, 0x01, 0x00, stepGoal, stepGoal >> 8, distanceGoal100m, distanceGoal100m >> 8,
					caloriesGoal, caloriesGoal >> 8, sleepGoalTenths);
			break;
		case 0x0C: // set goals
			if (v.length < 9) {
				send(EFCP, 0xFE, op, 0x03);
				break;
			}
			stepGoal = u16(v, 2);
			distanceGoal100m = u16(v, 4);
			caloriesGoal = u16(v, 6);
			sleepGoalTenths = u8(v, 8);
			send(EFCP, 0xFE, op, 0x01);
			break;
		case 0x15: // get mobile alerts preference
			send(EFCP, 0xFE, op, 0x01, 0x01, mobileAlerts ? 1 : 0);
			break;
		case 0x16:
			mobileAlerts = v.length > 1 && v[1] == 1;
			send(EFCP, 0xFE, op, 0x01);
			break;
		case 0x3D: // get distance unit: 0 metric, 1 imperial
			send(EFCP, 0xFE, op, 0x01, metric ? 0 : 1);
			break;
		case 0x3E:
			metric = v.length > 1 && v[1] == 0;
			send(EFCP, 0xFE, op, 0x01);
			break;
		case 0x1F: { // get alarms
			byte[] r = bytes(0xFE, op, 0x01, maxAlarms, alarms.size(), 0x00);
			for (Alarm a : alarms) {
				r = concat(r, bytes(a.hour | (a.enabled ? 0x80 : 0), a.minute, a.days | (a.repeat ? 0x80 : 0)));
			}
			send(EFCP, r);
			break;
		}
		case 0x20: { // set alarms: count, version, 3 bytes each
			int n = v.length > 1 ? u8(v, 1) : -1;
			if (n < 0 || n > maxAlarms || v.length < 3 + 3 * n) {
				send(EFCP, 0xFE, op, 0x03);
				break;
			}
			alarms.clear();
			for (int i = 0; i < n; i++) {
				int at = 3 + 3 * i;
				alarms.add(new Alarm(u8(v, at) & 0x1F, u8(v, at + 1) & 0x3F, u8(v, at + 2) & 0x7F,
						(v[at + 2] & 0x80) != 0, (v[at] & 0x80) != 0));
			}
			send(EFCP, 0xFE, op, 0x01);
			break;
		}
		case 0xC8: // mobile alerts
			onAlertWrite(v);
			break;
		default:
			send(EFCP, 0xFE, op, 0x02);
			break;
		}
	}

	/** Mobile alerts: the alert exchange, in MobileAlerts. */
	void onAlertWrite(byte[] v) {
		alerts.onWrite(v);
	}

	// =====================================================================================
	// Firmware control point (FCP)
	// =====================================================================================

	/** Product id, vendor, hardware, model number, date code, bootloader version and platform. */
	public int productId = 0x0101, platform = 2;

	/** Flashing (INIT, blocks, END, REBOOT) and the image flashed. */
	public final FirmwareFlash flash = new FirmwareFlash(this);

	void onFirmwareWrite(byte[] v) {
		int op = u8(v, 0);
		if (op == 0x20) { // read device info, with the pass code FCEE
			boolean passcode = v.length >= 3 && u16(v, 1) == 0xFCEE;
			if (!passcode) {
				send(FCP, 0x01, op, 0x03);
				return;
			}
			send(FCP, 0x01, op, 0x01, productId, productId >> 8, 0x01, 0x02, 0x01, 0x00, 0x15, 0x0C, 0x01, 0x00,
					0x00, 0x00, platform);
		} else if (!flash.onWrite(v)) {
			send(FCP, 0x01, op, 0x02);
		}
	}

	// =====================================================================================
	// Heart rate: flags, then the rate in one byte (flags bit 0 clear) or two (bit 0 set)
	// =====================================================================================

	private final Runnable heartRateNotifier = new Runnable() {
		@Override
		public void run() {
			if (!heartRateNotifying || !connected) return;
			if (heartRateBpm > 0) {
				if (heartRateTwoBytes) send(HEART_RATE_MEASUREMENT, 0x01, heartRateBpm, heartRateBpm >> 8);
				else send(HEART_RATE_MEASUREMENT, 0x00, heartRateBpm);
			}
			handler.postDelayed(this, 1000);
		}
	};
}
