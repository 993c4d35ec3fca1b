/*
 * Decodes a single battery power-state flags byte into four two-bit fields and exposes them
 * read-only, each as one of four enum values. The byte constructor splits the byte and hands each
 * two-bit value to its enum's fromCode, while the no-argument constructor marks every field
 * UNKNOWN.
 */
package com.ralrevio.connector.data;

public class BTLEBatteryPowerState {
	///////////////////////////////////////////////////////////////////////////
	public enum Present {
		UNKNOWN(0),
		NOT_SUPPORTED(1),
		NOT_PRESENT(2),
		PRESENT(3);

		private final int	mCode;

		private Present(int code) {
			mCode = code;
		}

		public int getCode() { return mCode; }

		/**
		 * Linear scan over the four constants; any code with no match, such as 4 or -1, falls back
		 * to UNKNOWN, so the lookup never returns null.
		 */
		public static Present fromCode(int code) {
			for (Present type : values()) {
				if (type.getCode()==code) return type;
			}
			return UNKNOWN;
		}
	}

	///////////////////////////////////////////////////////////////////////////
	public enum Discharging {
		UNKNOWN(0),
		NOT_SUPPORTED(1),
		NOT_DISCHARGING(2),
		DISCHARGING(3);

		private final int	mCode;

		private Discharging(int code) {
			mCode = code;
		}

		public int getCode() { return mCode; }

		public static Discharging fromCode(int code) {
			for (Discharging type : values()) {
				if (type.getCode()==code) return type;
			}
			return UNKNOWN;
		}
	}

	///////////////////////////////////////////////////////////////////////////
	public enum Charging {
		UNKNOWN(0),
		NOT_CHARGEABLE(1),
		NOT_CHARGING(2),
		CHARGING(3);

		private final int	mCode;

		private Charging(int code) {
			mCode = code;
		}

		public int getCode() { return mCode; }

		public static Charging fromCode(int code) {
			for (Charging type : values()) {
				if (type.getCode()==code) return type;
			}
			return UNKNOWN;
		}
	}

	///////////////////////////////////////////////////////////////////////////
	public enum Critical {
		UNKNOWN(0),
		NOT_SUPPORTED(1),
		GOOD_LEVEL(2),
		CRITICALLY_LOW_LEVEL(3);

		private final int	mCode;

		private Critical(int code) {
			mCode = code;
		}

		public int getCode() { return mCode; }

		public static Critical fromCode(int code) {
			for (Critical type : values()) {
				if (type.getCode()==code) return type;
			}
			return UNKNOWN;
		}
	}

	///////////////////////////////////////////////////////////////////////////

	private final Present	present;
	private final Discharging discharging;
	private final Charging	charging;
	private final Critical	critical;


	/**
	 * Default Constructor
	 */
	public BTLEBatteryPowerState() {
		// Used when no flags are available; all four states read as UNKNOWN (code 0), the same
		// result as decoding a zero flags byte.
		present = Present.UNKNOWN;
		discharging = Discharging.UNKNOWN;
		charging = Charging.UNKNOWN;
		critical = Critical.UNKNOWN;

	}

	/** Deserialize from BTLE flags */
	public BTLEBatteryPowerState(byte flags) {
		// Bits 0-1 give present, 2-3 discharging, 4-5 charging and 6-7 critical; for flags 0xB7
		// (1011 0111) that yields PRESENT(3), NOT_SUPPORTED(1), CHARGING(3) and GOOD_LEVEL(2).
		present = Present.fromCode(flags & 3);
		discharging = Discharging.fromCode((flags >> 2) & 3);
		charging = Charging.fromCode((flags >> 4) & 3);
		// The byte is sign-extended before shifting when its top bit is set, but the & 3 mask
		// keeps only the two wanted bits, so 0xB7 still gives code 2 here.
		critical = Critical.fromCode((flags >> 6) & 3);
	}


	public Present getPresent() {
		return present;
	}

	public Charging getCharging() {
		return charging;
	}
	public Discharging getDischarging() {
		return discharging;
	}

	public Critical getCritical() {
		return critical;
	}

	@Override
	public String toString() {
		return "BTLEBatteryPowerState [present=" + present
				+ ", charging=" + charging
				+ ", discharging=" + discharging
				+ ", critical=" + critical + "]";
	}

}
