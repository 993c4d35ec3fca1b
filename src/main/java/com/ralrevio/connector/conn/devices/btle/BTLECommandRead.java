/*
 * Read command for one characteristic; its toString text is built once at construction, and two
 * reads of the same characteristic UUID compare equal.
 */
package com.ralrevio.connector.conn.devices.btle;

public class BTLECommandRead extends BTLECommand {

    private final String mToString;

    public BTLECommandRead(BTLECharacteristic characteristic) {
        super(characteristic);
        mToString = "BTLECommandRead [" + characteristic + "]";
    }

    @Override
    public CommandType getCommandType() {
        return CommandType.READ;
    }

    @Override
    public String toString() {
        return mToString;
    }
}
