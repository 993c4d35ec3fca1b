/*
 * Builds heart-rate, crank/wheel and power packets from int extras of intents whose action is one
 * of three fixed action strings. populateFilter registers those actions. createPacketFromIntent
 * dispatches on the received action to one builder. Each builder reads named extras, stamps the
 * packet with the current wall-clock time, and sets only the optional fields whose extras are
 * present.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.content.Intent;
import android.content.IntentFilter;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.CPMMW_Packet;
import com.ralrevio.connector.packets.CSCM_Packet;
import com.ralrevio.connector.packets.HRM_Packet;
import com.ralrevio.connector.packets.Packet;

public class TestPacketMaker {

    private static final Logger L = new Logger(TestPacketMaker.class);

    static public CPMMW_Packet create_CPMM_WahooPacket(Intent intent_in) {
        int instant_power_Watts = intent_in.getIntExtra("instantPowerWatts", -1);
        int leftPedalPower_Percent = intent_in.getIntExtra("leftPedalPowerPercent", -1);
        // A missing extra gives -1 * 32 = -32, which stays negative and is skipped below; an extra
        // of 5 Nm becomes 160.
        int accumulatedTorque_1_32Nm = (intent_in.getIntExtra("accumTorqueNm", -1)) * 32; // extra is in Nm, packet takes 1/32 Nm units
        int wheelRevs = intent_in.getIntExtra("wheelRevs", -1);
        int wheelRevsTicks_1_1024Sec = intent_in.getIntExtra("wheelRevsTime1024", -1);
        int crankRevs = intent_in.getIntExtra("crankRevs", -1);
        int crankRevsTicks_1_1024Sec = intent_in.getIntExtra("crankRevsTime1024", -1);

        // Instant power is passed unconditionally, so a missing extra yields -1 watts.
        CPMMW_Packet p = new CPMMW_Packet(System.currentTimeMillis(), instant_power_Watts);
        if (leftPedalPower_Percent >= 0) {
            p.setPedalPowerBalance(leftPedalPower_Percent);
        }
        if (accumulatedTorque_1_32Nm >= 0) {
            p.setAccumulatedTorque(accumulatedTorque_1_32Nm);
        }
        // Only the count is checked; a missing time extra is passed along as -1.
        if (crankRevs >= 0) {
            p.setCrankRevs(crankRevs, crankRevsTicks_1_1024Sec);
        }
        if (wheelRevs >= 0) {
            p.setWheelRevs(wheelRevs, wheelRevsTicks_1_1024Sec);
        }
        return p;
    }

    static public CSCM_Packet create_CSCM_Packet(Intent intent_in) {
        int crankRevs = intent_in.getIntExtra("crankRevs", -1);
        int crankRevsTicks_1_1024Sec = intent_in.getIntExtra("crankRevsTime1024", -1);
        int wheelRevs = intent_in.getIntExtra("wheelRevs", -1);
        int wheelRevsTicks_1_1024Sec = intent_in.getIntExtra("wheelRevsTime1024", -1);

        CSCM_Packet p = new CSCM_Packet(System.currentTimeMillis());
        // A -1 default marks an absent count and leaves the packet's wheel data unset.
        if (wheelRevs >= 0) {
            p.setWheelRevs(wheelRevs, wheelRevsTicks_1_1024Sec);
        }
        if (crankRevs >= 0) {
            p.setCrankRevs(crankRevs, crankRevsTicks_1_1024Sec);
        }

        return p;
    }

    static public HRM_Packet create_HRM_Packet(Intent intent_in) {

        // Unlike the other builders, a missing bpm defaults to 0 rather than -1.
        int bpm = intent_in.getIntExtra("bpm", 0);
        return new HRM_Packet(bpm, System.currentTimeMillis());
    }

    /**
     * Builds a test packet matching the intent's action, or null if the action is not a test action.
     */
    public static Packet createPacketFromIntent(Intent intent_in) {
        Packet rval = null;

        // The intent must carry an action, since equals is called on it. An unmatched action
        // leaves rval null.
        String intent_name = intent_in.getAction();
        if (intent_name.equals(BTLE_TEST_HRM_PACKET)) {
            rval = create_HRM_Packet(intent_in);
        } else if (intent_name.equals(BTLE_TEST_CSCM_PACKET)) {
            rval = create_CSCM_Packet(intent_in);
        } else if (intent_name.equals(BTLE_TEST_CPMMW_PACKET)) {
            rval = create_CPMM_WahooPacket(intent_in);
        }
        return rval;
    }

    /**
     * Adds exactly the three actions that createPacketFromIntent recognises.
     */
    public static void populateFilter(IntentFilter filter) {
        filter.addAction(BTLE_TEST_HRM_PACKET);
        filter.addAction(BTLE_TEST_CSCM_PACKET);
        filter.addAction(BTLE_TEST_CPMMW_PACKET);
    }

    static final String BTLE_TEST_HRM_PACKET = "BTLE_TEST_HRM_PACKET";
    static final String BTLE_TEST_CSCM_PACKET = "BTLE_TEST_CSCM_PACKET";
    static final String BTLE_TEST_CPMMW_PACKET = "BTLE_TEST_CPMMW_PACKET";

}
