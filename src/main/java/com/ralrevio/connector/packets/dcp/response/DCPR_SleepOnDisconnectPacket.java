/*
 * Parses the SET_SLEEP_ON_DISCONNECT response and builds its request. On success the value at byte
 * 2 is decoded with Convert.decode1Byte; a failure stores 0. The request is the opcode followed by
 * 1 or 0.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.connector.util.Convert;

public class DCPR_SleepOnDisconnectPacket extends DCPR_Packet {

    /**
     * Holds 0 for a failed response, which isSleepOnDisconnect reports as false.
     */
    private final int sleepOnDisconnect;

    /**
     * DCP_OpCode.SET_SLEEP_ON_DISCONNECT, Value
     */
    public DCPR_SleepOnDisconnectPacket(byte[] data, DCPR_RspCode rspCode) {
        super(Type.DCPR_SleepOnDisconnectPacket, rspCode);
        
        int sssSLEEP_ON_DISCONNECT_OFFSET = 2;
        
        int i = sssSLEEP_ON_DISCONNECT_OFFSET;
        
        if (successfull()) {
            sleepOnDisconnect = Convert.decode1Byte(data[i++]);
        } else {
            sleepOnDisconnect = 0;
        }
    }

    public int getSleepOnDisconnect() {
        return sleepOnDisconnect;
    }
    
    /**
     * Only exactly 1 counts as on. Any other value, including the failure default 0, gives false.
     */
    public boolean isSleepOnDisconnect() {
        return sleepOnDisconnect == 1;
    }

    @Override
    public String toString() {
        return "DCPR_SleepOnDisconnectPacket [sleepOnDisconnect="
                + sleepOnDisconnect + ", getRspCode()=" + getRspCode() + "]";
    }

    /**
     * DCP_OpCode.SET_SLEEP_ON_DISCONNECT, Value
     * 
     */
    public static byte[] encodeRequest(boolean sleepOnDisconnect) {
        byte[] data = new byte[2];
        int i = 0;
        
        data[i++] = DCP_OpCode.SET_SLEEP_ON_DISCONNECT.getCode();
        // true is written as 1, matching the value isSleepOnDisconnect treats as on.
        data[i++] = (byte) (sleepOnDisconnect ? 1 : 0);
        
        return data;
    }

}
