/*
 * Holds process-wide feature flags keyed by UUIDs and decides whether firmware check or upgrade is
 * allowed for a product type. enable parses a UUID string and adds the first Type whose two halves
 * match to a static set, and isEnabled combines that set with each Type's default. The two
 * firmware methods first pass an SDK gate, using the POST_SDK18 or PRE_SDK18 flag chosen by the
 * Android SDK level. They then accept any whitelisted product, or one of three named products
 * whose own flag is on.
 */
package com.ralrevio.connector.util;

import android.os.Build;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ProductType;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

/**
 * Global feature flags.
 */
public class Features {

	private static final Logger L = new Logger(Features.class);

	/**
	 * Each constant is identified by a UUID stored as its most and least significant 64-bit
	 * halves; the two-argument constructor leaves the flag off by default.
	 */
	public enum Type {

		ADMIN_CONFIRMED_CONNECTION(-1103833908732997767L, -8710451073919780998L),

		CAPABILITY_ACTIVITY_CALIBRATION(3761145933074091707L, -8189751482489104807L),

		CAPABILITY_ACTIVITY_DOWNLOAD(-7305784984221300057L, -6277331563546454725L),

		DISABLE_GOOGLE_ANALYTICS(-5709156915969241137L, -7158794016689482770L),

		/**
		 * The three constants built with true count as on even if never enabled, and nothing here
		 * can turn any flag off.
		 */
		FIRMWARE_CHECK_BOISE(-5200240040847194946L, -7589426694826824729L, true),

		FIRMWARE_CHECK_ECHO(-8700678627895980936L, -8298329280379210159L, true),

		FIRMWARE_CHECK_POST_SDK18(-2893291087089415764L, -5417772219284120659L, true),

		FIRMWARE_CHECK_PRE_SDK18(-8337533708643775205L, -5718415662620916654L),

		FIRMWARE_CHECK_STAGES(5071738535393707105L, -7951345257460414717L),

		FIRMWARE_UPGRADE_BOISE(-4973781321757408785L, -5824280677894357784L),

		FIRMWARE_UPGRADE_ECHO(1515615806847141765L, -5075856844903900190L),
		
		FIRMWARE_UPGRADE_POST_SDK18(2742998735735440036L, -7734123329851310238L),

		FIRMWARE_UPGRADE_PRE_SDK18(-4170584839552348652L, -5897920285843409830L),

		FIRMWARE_UPGRADE_STAGES(1712944628979876766L, -6696989852494188351L)

		;

		private final long msb;

		private final long lsb;

		private final boolean enabledByDefault;

		/**
		 * Caching values() avoids the new array that values() returns on every call inside
		 * enable's loop.
		 */
		public static final Type[] VALUES = Type.values();

		Type(long msb, long lsb) {
			this.msb = msb;
			this.lsb = lsb;
			this.enabledByDefault = false;
		}

		Type(long msb, long lsb, boolean enabledByDefault) {
			this.msb = msb;
			this.lsb = lsb;
			this.enabledByDefault = enabledByDefault;
		}

		private boolean isEnabledByDefault() {
			return enabledByDefault;
		}

		private boolean uuidMatch(UUID uuid) {
			// Both halves must be equal; matching one half alone is not enough.
			return uuid.getMostSignificantBits() == msb && uuid.getLeastSignificantBits() == lsb;
		}

	}

	// List of whitelisted Wahoo devices for firmware checks and upgrades
	private static final List<ProductType> WAHOO_WHITELIST = Arrays.asList(
			ProductType.WAHOO_BLUEHR,
			ProductType.WAHOO_BLUESC,
			ProductType.WAHOO_KICKR,
			ProductType.WAHOO_RFLKT,
			ProductType.WAHOO_RFLKT_PLUS,
			ProductType.WAHOO_RPM,
			ProductType.WAHOO_TICKR,
			ProductType.WAHOO_TICKR_RUN,
			ProductType.WAHOO_TICKR_X
			);

	/**
	 * Shared by all callers and only ever added to; nothing here removes a Type.
	 */
	private static final EnumSet<Type> enabled = EnumSet.noneOf(Type.class);

	/**
	 * A null string fails at trim and a malformed one fails in UUID.fromString; both land in the
	 * catch and return false. Enabling a Type that is already enabled still returns true, because
	 * add on the set has no effect.
	 */
	public static boolean enable(String uuidString) {
		try {
			UUID uuid = UUID.fromString(uuidString.trim());
			for (Type type : Type.VALUES) {
				if (type.uuidMatch(uuid)) {
					enabled.add(type);
					L.i("enable", type);
					return true;
				}
			}
			L.e("enable unrecognized key", uuidString);
			return false;
		} catch (Exception e) {
			L.e("enable", e.getMessage());
			e.printStackTrace();
		}
		return false;
	}

	public static boolean isEnabled(Type type) {
		// A default-on Type is reported on whether or not enable was called.
		return type.isEnabledByDefault() || enabled.contains(type);
	}

	/**
	 * Check if the firmware upgrade feature is enabled.
	 * @param productType
	 * @return boolean
	 */
	public static boolean isFirmwareUpgradeEnabled(ProductType productType) {
		boolean result = false;

		// Check SDK version
		boolean upgradeSdkEnabled = false;
		// SDK 18 itself counts as pre, so only 19 and up use the POST_SDK18 flag.
		boolean postSdk18 = Build.VERSION.SDK_INT > 18;
		if (postSdk18 && isEnabled(Type.FIRMWARE_UPGRADE_POST_SDK18)) {
			upgradeSdkEnabled = true;
		} else if (!postSdk18 && isEnabled(Type.FIRMWARE_UPGRADE_PRE_SDK18)) {
			upgradeSdkEnabled = true;
		}

		// Check product
		if (upgradeSdkEnabled) {
			boolean upgradeProductEnabled = false;

			// Whitelisted products need no flag and are tested first. A null productType is not in
			// the list and matches no branch, so the result is false.
			if (WAHOO_WHITELIST.contains(productType)) {
				// List of enabled devices
				upgradeProductEnabled = true;
			} else if (productType == ProductType.MAGELLAN_ECHO &&
					isEnabled(Type.FIRMWARE_UPGRADE_ECHO)) {
				// Feature flag
				upgradeProductEnabled = true;
			} else if (productType == ProductType.MAGELLAN_BOISE &&
					isEnabled(Type.FIRMWARE_UPGRADE_BOISE)) {
				// Feature flag
				upgradeProductEnabled = true;
			} else if (productType == ProductType.STAGES_POWER &&
					isEnabled(Type.FIRMWARE_UPGRADE_STAGES)) {
				// Feature flag
				upgradeProductEnabled = true;
			}

			if (upgradeProductEnabled) {
				L.i("isUpgradeEnabled upgrade enabled for productType", productType);
				result = true;
			} else {
				L.i("isUpgradeEnabled upgrade not enabled for productType", productType);
			}
		} else {
			L.i("isUpgradeEnabled upgrade not enabled for SDK", Build.VERSION.SDK_INT);
		}

		return result;
	}

	/**
	 * Check if the firmware check feature is enabled.
	 * @param productType
	 * @return boolean
	 */
	public static boolean isFirmwareCheckEnabled(ProductType productType) {
		boolean result = false;

		// Check SDK version
		boolean checkSdkEnabled = false;
		// With the defaults, SDK 19 and up pass this gate without enable, and Echo and Boise then
		// pass through their default-on flags, while Stages still needs enable.
		boolean postSdk18 = Build.VERSION.SDK_INT > 18;
		if (postSdk18 && isEnabled(Type.FIRMWARE_CHECK_POST_SDK18)) {
			checkSdkEnabled = true;
		} else if (!postSdk18 && isEnabled(Type.FIRMWARE_CHECK_PRE_SDK18)) {
			checkSdkEnabled = true;
		}

		// Check product
		if (checkSdkEnabled) {
			boolean checkProductEnabled = false;

			if (WAHOO_WHITELIST.contains(productType)) {
				// List of enabled devices
				checkProductEnabled = true;
			} else if (productType == ProductType.MAGELLAN_ECHO &&
					isEnabled(Type.FIRMWARE_CHECK_ECHO)) {
				// Feature flag
				checkProductEnabled = true;
			} else if (productType == ProductType.MAGELLAN_BOISE &&
					isEnabled(Type.FIRMWARE_CHECK_BOISE)) {
				// Feature flag
				checkProductEnabled = true;
			} else if (productType == ProductType.STAGES_POWER &&
					isEnabled(Type.FIRMWARE_CHECK_STAGES)) {
				// Feature flag
				checkProductEnabled = true;
			}

			if (checkProductEnabled) {
				L.i("isCheckEnabled check enabled for productType", productType);
				result = true;
			} else {
				L.i("isCheckEnabled check not enabled for productType", productType);
			}
		} else {
			L.i("isCheckEnabled check not enabled for SDK", Build.VERSION.SDK_INT);
		}

		return result;
	}

}
