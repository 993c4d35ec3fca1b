package com.ralrevio.connector.capabilities;

import android.util.SparseArray;

public enum ActivityType {
	NONE(0),
	RUNNING(1),
	INDOOR_CYCLING(2),
	CYCLING(3),
	SWIMMING(4),
	INVALID(0xFF);

	/**
	 * Keys are the unsigned byte codes, as decoded: 0 to 4 for the named types, and 255 for
	 * INVALID.
	 */
	private final static SparseArray<ActivityType> VALUES = new SparseArray<ActivityType>();
	static {
		for (ActivityType activityType : values()) {
			VALUES.put(activityType.getCode() & 0xFF, activityType);
		}
	}

	private final byte code;

	private ActivityType(int code) {
		this.code = (byte) code;
	}

	/**
	 * @return The ActivityType code
	 */
	public byte getCode() {
		return code;
	}

	/**
	 * @param code	The sensor specific ActivityType code
	 * @return		The matching ActivityType or null if no match
	 */
	public static ActivityType fromCode(int code) {
		return VALUES.get(code);
	}

	/**
	 * Throws AssertionError rather than returning null when no type matches.
	 */
	public static ActivityType fromCodeOrThrow(int code) {
		ActivityType activityType = fromCode(code);
		if (activityType == null) {
			throw new AssertionError("Invalid ActivityType code " + code);
		} else {
			return activityType;
		}
	}
}
