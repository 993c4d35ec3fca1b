/*
 * Maps a device's advertised name to a product kind and the set of capabilities that kind offers.
 * Each constant holds one or more regular expressions plus its capability types, and fromName
 * tries the constants in declaration order, returning the first whose pattern matches the whole
 * name, or UNKNOWN if none does. Because the first match wins, the order of the constants decides
 * the result when patterns overlap. Callers get copies of the capability sets, so the sets stored
 * in the constants are never changed from outside.
 */
package com.ralrevio.connector.conn.connections.params;

import com.ralrevio.connector.capabilities.Capability.CapabilityType;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public enum ProductType {

    /**
     * Patterns are applied with String.matches, which needs the entire name to match, so a pattern
     * without a trailing .* only accepts the exact text; e.g. "^Scosche HRM" matches "Scosche HRM"
     * but not "Scosche HRM 2".
     */
    WAHOO_BLUEHR(
            "^Wahoo HRM.*",
            CapabilityType.Heartrate, CapabilityType.FirmwareRevision),

    /**
     * Any name that starts with the prefix already matches the first pattern, before the second
     * one is tried.
     */
    WAHOO_BLUESC(
            new String[] {
                    "^Wahoo BlueSC.*",
                    "^Wahoo BlueSC [0-9a-fA-F]{4}$"},
            CapabilityType.CrankRevs, CapabilityType.WheelRevs,
            CapabilityType.FirmwareRevision),

    /**
     * Matches "TICKR" or "TICKR" plus a space and four hex digits, e.g. "TICKR 1A2B"; "TICKR RUN"
     * fails both, because "RUN" is three letters and not hex, and it goes on to WAHOO_TICKR_RUN.
     */
    WAHOO_TICKR(
            new String[] {"^TICKR$", "^TICKR [0-9a-fA-F]{4}$"},
            CapabilityType.Heartrate, CapabilityType.FirmwareUpgrade,
            CapabilityType.FirmwareRevision),

    WAHOO_TICKR_RUN(
            new String[] {"^TICKR RUN$", "^TICKR RUN [0-9a-fA-F]{4}$"},
            CapabilityType.Heartrate, CapabilityType.FirmwareUpgrade,
            CapabilityType.FirmwareRevision),

    WAHOO_TICKR_X(
            new String[] {"^TICKR X$", "^TICKR X [0-9a-fA-F]{4}$"},
            CapabilityType.Heartrate, CapabilityType.FirmwareUpgrade,
            CapabilityType.FirmwareRevision),

    WAHOO_KICKR("^Wahoo KICKR$",
            CapabilityType.WheelRevs, CapabilityType.BikePower,
            CapabilityType.FirmwareUpgrade, CapabilityType.FirmwareRevision),

    WAHOO_RPM(
            new String[] {
                    "^Wahoo Cadence Pod$",
                    "^RPM$",
                    "^RPM [0-9a-fA-F]{4}$"},
            CapabilityType.CrankRevs,
            CapabilityType.FirmwareUpgrade, CapabilityType.FirmwareRevision),

    WAHOO_RFLKT("^RFLKT$",
            CapabilityType.Rflkt, CapabilityType.FirmwareUpgrade, CapabilityType.FirmwareRevision),

    WAHOO_RFLKT_PLUS("^RFLKT\\+$",
            CapabilityType.Rflkt, CapabilityType.FirmwareUpgrade, CapabilityType.FirmwareRevision),

    /**
     * A constant given no capability types gets an empty set, so hasCapability is false for every
     * type.
     */
    WAHOO_BALANCE("^Wahoo Scale.*"),

    MAGELLAN_ECHO(
            "^Echo$",
            CapabilityType.Rflkt),

    MAGELLAN_BOISE(
            "^Boise$",
            CapabilityType.Rflkt, CapabilityType.EchoFitUserSettings,
            CapabilityType.EchoFitAlarms),

    CASIO_STB1000("^CASIO STB-1000 $"),

    /**
     * Even without anchors this pattern only matches a name that is exactly this text.
     */
    STAGES_POWER(
            "stages_power_meter",
            CapabilityType.CrankRevs, CapabilityType.BikePower,
            CapabilityType.FirmwareUpgrade, CapabilityType.FirmwareRevision),

    CYCLEOPS_POWERCAL("^PowerCal$"),
    CYCLEOPS_POWERTAP("^powertap$"),
    KINETIC_IN_RIDE("^InRide by Wahoo$"),
    MIO_GLOBAL_ALPHA(
            new String[] {
                    "^ALPHA$",
                    "^MIO GLOBAL$"}),

    POLAR_RUN("^Polar RUN [0-9]{8}$",
            CapabilityType.Heartrate),

    BEETS_BLU(
            "^Beets BLU HRM1$",
            CapabilityType.Heartrate),

    CATEYE_HR("^CATEYE_HRM$",
            CapabilityType.Heartrate),

    CATEYE_CSC("^CATEYE_CSC$"),

    MI_COACH_HRM(
            "^miCoach HRM$",
            CapabilityType.Heartrate),

    POWER_BEAM_PRO_BT("^powerbeam$"),

    PEAR_HRM(new String[] {"^PEAR V1.7$", "^PEAR V3.0$"}),

    _4iiiiViiiiva("^Viiiiva[0-9A-F]{4}$"),

    SCOSCHE_SPEED_CADENCE(
            "^Scosche BlueSC",
            CapabilityType.CrankRevs, CapabilityType.WheelRevs),

    SCOSCHE_HRM("^Scosche HRM", CapabilityType.Heartrate),

    SLEEP_RATE_HR("^SleepRate BLE v1.2$",
            CapabilityType.Heartrate),

    SMART_EASE_HR("^Smart Ease HR Strap$",
            CapabilityType.Heartrate),

    SPREE_FITNESS_MONITOR("^Spree$"),

    NORDIC_DFU_MODE("^DFU$"),

    /**
     * The empty pattern is never tried, because fromName skips UNKNOWN and returns it only as the
     * fallback.
     */
    UNKNOWN(""),

    ;

    /**
     * values() returns a new array on every call, so the array is cached once for fromName's loop.
     */
    private static final ProductType[] VALUES = ProductType.values();

    private final Set<CapabilityType> mCapabilityTypes;

    private final String[] mRegex;

    /**
     * A single pattern is wrapped in a one-element array so fromName can loop over patterns the
     * same way for every constant.
     */
    private ProductType(String regex, CapabilityType... capabilityTypes) {
        mRegex = new String[] {regex};

        mCapabilityTypes = new HashSet<>(Arrays.asList(capabilityTypes));
    }

    private ProductType(String[] regex, CapabilityType... capabilityTypes) {
        mRegex = regex;

        mCapabilityTypes = new HashSet<>(Arrays.asList(capabilityTypes));
    }

    /**
     * Returns a new set each call so callers cannot change the constant's shared set.
     */
    public Collection<CapabilityType> getCapabilities() {
        return new HashSet<>(mCapabilityTypes);
    }

    public boolean hasCapability(CapabilityType capabilityType) {
        return mCapabilityTypes.contains(capabilityType);
    }

    /**
     * A null name skips the search and gives UNKNOWN; otherwise the first matching constant in
     * declaration order is returned.
     */
    public static ProductType fromName(String deviceName) {
        if (deviceName != null) {
            for (ProductType productType : VALUES) {
                if (productType == UNKNOWN) continue;

                for (String regex : productType.mRegex) {
                    if (deviceName.matches(regex)) return productType;
                }
            }
        }
        return UNKNOWN;
    }
}
