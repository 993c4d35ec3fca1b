/*
 * Holds the hardware revision string read from a BLE characteristic. Whitespace at both ends is
 * trimmed; the rest is kept as sent.
 */
package com.ralrevio.connector.packets.device;

import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;

/**
 * DIS Hardware revision.
 */
public class HardwareRevisionPacket extends Packet {
    
    private final String hardwareRevision;

    public HardwareRevisionPacket(BTLECharacteristic characteristic) {
        super(Type.HardwareRevisionPacket);
        
        // trim drops every character up to U+0020 at both ends, so NUL padding goes too.
        this.hardwareRevision = characteristic.getValueString().trim();
    }

    public String getHardwareRevision() {
        return hardwareRevision;
    }

    @Override
    public String toString() {
        return "HardwareRevisionPacket [hardwareRevision=" + hardwareRevision + "]";
    }
    
}
