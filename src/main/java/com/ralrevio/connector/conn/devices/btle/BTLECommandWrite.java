/*
 * Command that writes a byte payload to one characteristic, tagged with a packet type, created
 * through BTLECharacteristic.createWrite.
 */
package com.ralrevio.connector.conn.devices.btle;

class BTLECommandWrite extends BTLECommand {

    /**
     * Stored as passed, without copying, so any change the caller makes to the array afterwards
     * shows in getValue.
     */
    private final byte[] mValue;

    private final com.ralrevio.connector.packets.Packet.Type mPacketType;

    private final String mToString;

    public BTLECommandWrite(BTLECharacteristic characteristic,
                            byte[] data,
                            com.ralrevio.connector.packets.Packet.Type packetType) {
        super(characteristic);
        mValue = data;
        mPacketType = packetType;
        mToString = "BTLECommandWrite [" + characteristic + " " + packetType + "]";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        BTLECommandWrite other = (BTLECommandWrite) obj;
        // Equality adds only the packet type to the characteristic UUID and ignores the payload
        // bytes, so two writes of different data with the same packet type on one characteristic
        // are equal.
        if (mPacketType != other.mPacketType)
            return false;
        return true;
    }

    @Override
    public CommandType getCommandType() {
        return CommandType.WRITE;
    }

    public com.ralrevio.connector.packets.Packet.Type getPacketType() {
        return mPacketType;
    }

    public byte[] getValue() {
        return mValue;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // The hash also leaves the payload out, which keeps hashCode consistent with equals.
        result = prime * result + ((mPacketType == null) ? 0 : mPacketType.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return mToString;
    }
}
