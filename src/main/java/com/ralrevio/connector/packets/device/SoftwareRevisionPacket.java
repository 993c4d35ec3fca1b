/*
 * Holds the software revision text from a BLE characteristic, with characters at or below U+0020
 * trimmed from both ends.
 */
package com.ralrevio.connector.packets.device;

import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;

public class SoftwareRevisionPacket extends Packet {
    
    private final String softwareRevision;

    public SoftwareRevisionPacket(BTLECharacteristic characteristic) {
        super(Type.SoftwareRevisionPacket);
        
        // Unlike the firmware revision, leading zeros are kept here.
        this.softwareRevision = characteristic.getValueString().trim();
    }

    public String getSoftwareRevision() {
        return softwareRevision;
    }

    @Override
    public String toString() {
        return "SoftwareRevisionPacket [softwareRevision=" + softwareRevision + "]";
    }

}
