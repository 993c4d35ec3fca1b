package com.ralrevio.connector.packets.efcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.EchoFitUserSettings;
import com.ralrevio.connector.packets.Packet;

/**
 * EFCP Get Distance Measurement System response.
 */
public class EFCPR_GetDistanceMeasurementSystemPacket extends EFCPR_Packet {
    
    private static final String TAG = EFCPR_GetDistanceMeasurementSystemPacket.class.getSimpleName();
    private static final Logger L = new Logger(TAG);
    
    /** The system. */
    private final EchoFitUserSettings.DistanceMeasurementSystem mSystem;
        
    /**
     * Instantiates a new efcpr get distance measurement system packet.
     *
     * @param rspCode the rsp code
     * @param value the value
     */
    public EFCPR_GetDistanceMeasurementSystemPacket(EFCPR_Packet.EFCP_RspCode rspCode, Decoder value) {
        super(Packet.Type.EFCPR_GetDistanceMeasurementSystemPacket, rspCode);

        // A failure response is not read, and the system is null.
        if (rspCode != EFCPR_Packet.EFCP_RspCode.Success) {
            this.mSystem = null;
            
        } else {
            
            // A successful payload is a single distance-system code byte.
            int systemCode = value.uint8();

            mSystem = EchoFitUserSettings.DistanceMeasurementSystem.fromCode(systemCode);
        }
    }

    /**
     * Gets the distance measurement system.
     *
     * @return the distance measurement system or null
     */
    public EchoFitUserSettings.DistanceMeasurementSystem getDistanceMeasurementSystem() {
        return mSystem;
    }
    
    @Override
    public String toString() {
        return "EFCPR_GetDistanceMeasurementSystemPacket [system=" + mSystem + ", getRspCode()=" + getRspCode() + "]";
    }

    /**
     * Encode for sending to the peripheral.
     * Request distance measurement system
     *
     * @return the op code byte
     */
    public static byte encodeRequest() {
        // The request is the single op-code byte with no arguments.
        return EFCP_OpCode.GetDistanceMeasurementSystem.getCode();
    }
}
