/*
 * Holds the model number text from a BLE characteristic. The string is trimmed at both ends and
 * otherwise unchanged.
 */
package com.ralrevio.connector.packets.device;

import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;

public class ModelNumberPacket extends Packet {
    
    private final String modelNumber;

    public ModelNumberPacket(BTLECharacteristic characteristic) {
        super(Type.ModelNumberPacket);
        
        // Characters up to U+0020, including NUL, are cut from both ends.
        this.modelNumber = characteristic.getValueString().trim();
    }

    public String getModelNumber() {
        return modelNumber;
    }

    @Override
    public String toString() {
        return "ModelNumberPacket [modelNumber=" + modelNumber + "]";
    }

}
