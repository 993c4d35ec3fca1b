/*
 * Holds the manufacturer name text from a BLE characteristic, with characters at or below U+0020
 * trimmed from both ends.
 */
package com.ralrevio.connector.packets.device;

import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;

public class ManufacturerNamePacket extends Packet {
    
    private final String manufacturerName;

    public ManufacturerNamePacket(BTLECharacteristic characteristic) {
        super(Type.ManufacturerNamePacket);
        
        // Trimming also strips NUL padding, since NUL is below U+0020.
        this.manufacturerName = characteristic.getValueString().trim();
    }

    public String getManufacturerName() {
        return manufacturerName;
    }

    @Override
    public String toString() {
        return "ManufacturerNamePacket [manufacturerName=" + manufacturerName + "]";
    }

}
