/*
 * Names the system sounds with codes 1 to 5 and UNKNOWN as 0. fromString matches names ignoring
 * case and surrounding spaces, and returns UNKNOWN when none match.
 */
package com.ralrevio.common.display;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

enum DisplaySystemSoundKey {

	systemSoundPowerOn(1), systemSoundPowerOff(2), systemSoundButton(3), systemSoundNotApplicable(4), systemSoundAlertDefault(5),

	UNKNOWN(0),

	;

	private static final Set<DisplaySystemSoundKey> VALUES = new HashSet<DisplaySystemSoundKey>();
	static {
		for (DisplaySystemSoundKey type : values()) {
			VALUES.add(type);
		}
	}

	private final byte code;

	private DisplaySystemSoundKey(int code) {
		this.code = (byte) code;
	}

	public byte getCode() {
		return code;
	}
	
	/**
	 * A null argument throws, because it is lowercased.
	 */
	public static DisplaySystemSoundKey fromString(String str) {
		for (DisplaySystemSoundKey key : VALUES) {
			if (key.toString().toLowerCase(Locale.US).trim().equals(str.toLowerCase(Locale.US).trim())) {
				return key;
			}
		}
		return UNKNOWN;
	}
}
