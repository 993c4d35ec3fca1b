/*
 * Stores the raw system ID bytes from a BLE characteristic. Copies are made both on construction
 * and on each get.
 */
package com.ralrevio.connector.packets.device;

import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;

public class SystemIdPacket extends Packet {
    
    private final byte[] systemId;

    public SystemIdPacket(BTLECharacteristic characteristic) {
        super(Type.SystemIdPacket);

        final byte[] tmp = characteristic.getValue();
        // Later changes to the characteristic's array don't reach this packet.
        this.systemId = Arrays.copyOf(tmp, tmp.length);
    }

    public byte[] getSystemId() {
        // Returns a fresh copy each call, so callers can't alter the stored bytes.
        return Arrays.copyOf(systemId, systemId.length);
    }

    @Override
    public String toString() {
        // Bytes print as signed decimals, so 0xFF shows as -1.
        return "SystemIdPacket [systemId=" + Arrays.toString(systemId) + "]";
    }

}
