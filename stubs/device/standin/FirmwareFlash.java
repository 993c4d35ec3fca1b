/*
 * Part of the stand-in peripheral (see StandInDevice), not the real device: its side of the Gen2
 * flashing exchange on the firmware control point, FCP 0xE002.
 *
 * INIT 03 (base address, encryption, device info) answers 01 03 01 <encryption supported>
 * <bootloader command version>; block start 04, data 05 and block end 06 each answer 02 <sequence>;
 * END 07 answers 01 07 01 when the image received holds, otherwise (or while refuseImage is set)
 * 01 07 02; REBOOT 08 answers nothing. It keeps the image it receives and checks it against what
 * the app declares: the first block starts at the INIT base address, data packets come in sequence
 * from 0 in each block, each block end gives the block's size, and END carries the checksum
 * (CRC-16/CCITT-FALSE) and size of the image for the side written. The side written is the one the
 * device does not run (its revision ends in ".a" or ".b"). On REBOOT after a good END the device
 * runs the new image: its revision becomes the version the image starts with (ASCII, up to the
 * first 0 byte) and the side.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

public class FirmwareFlash {

	/** What INIT answers: whether encrypted images are supported, and the bootloader command version. */
	public boolean encryptionSupported = true;
	public int bootloaderCommandVersion = 2;

	/** A device that fails the exchange: END is answered with a failure even for an image that holds. */
	public boolean refuseImage;

	/** The image the device runs since it was last flashed, or null. */
	public byte[] image;

	private final StandInDevice device;

	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private final ByteArrayOutputStream block = new ByteArrayOutputStream();
	private long baseAddress = -1;
	private int nextSequence;
	private boolean faulty;
	/** The image that passed END, run on REBOOT. */
	private byte[] flashed;

	FirmwareFlash(StandInDevice device) {
		this.device = device;
	}

	/** Answers a write to FCP; false if the op code is not part of flashing. */
	boolean onWrite(byte[] v) {
		int op = StandInDevice.u8(v, 0);
		switch (op) {
		case 0x03: // init: base address, encryption, then the device info
			boolean ours = v.length < 8 || StandInDevice.u16(v, 6) == device.productId;
			received.reset();
			faulty = v.length < 6 || !ours;
			baseAddress = faulty ? -1 : StandInDevice.u32(v, 1);
			flashed = null;
			device.send(StandInDevice.FCP, 0x01, op, ours ? 0x01 : 0x09, encryptionSupported ? 1 : 0,
					bootloaderCommandVersion);
			break;
		case 0x04: // block start: address
			if (baseAddress < 0 || (received.size() == 0 && StandInDevice.u32(v, 1) != baseAddress)) faulty = true;
			block.reset();
			nextSequence = 0;
			device.send(StandInDevice.FCP, 0x02, 0x00);
			break;
		case 0x05: // data: sequence, then up to 18 bytes
			if (StandInDevice.u8(v, 1) != (nextSequence++ & 0xFF)) faulty = true;
			block.write(v, 2, v.length - 2);
			device.send(StandInDevice.FCP, 0x02, StandInDevice.u8(v, 1));
			break;
		case 0x06: // block end: size
			if (StandInDevice.u16(v, 1) != block.size()) faulty = true;
			received.write(block.toByteArray(), 0, block.size());
			device.send(StandInDevice.FCP, 0x02, nextSequence);
			break;
		case 0x07: // end: checksums A, B, IVT, then sizes A, B
			byte[] data = received.toByteArray();
			int at = sideWritten().equals("a") ? 1 : 3;
			boolean good = !refuseImage && !faulty && baseAddress >= 0 && v.length >= 11
					&& StandInDevice.u16(v, at) == StandInDevice.crc16(data) && StandInDevice.u16(v, at + 6) == data.length;
			flashed = good ? data : null;
			baseAddress = -1;
			device.send(StandInDevice.FCP, 0x01, op, good ? 0x01 : 0x02);
			break;
		case 0x08: // reboot: a good image is run from now on
			if (flashed != null) {
				image = flashed;
				device.firmwareRevision = version(image) + "." + sideWritten();
			}
			flashed = null;
			baseAddress = -1;
			break;
		default:
			return false;
		}
		return true;
	}

	private String sideWritten() {
		return device.firmwareRevision.toLowerCase(Locale.US).endsWith(".a") ? "b" : "a";
	}

	private static String version(byte[] image) {
		int end = 0;
		while (end < image.length && image[end] != 0) end++;
		return new String(Arrays.copyOf(image, end), StandardCharsets.US_ASCII);
	}
}
