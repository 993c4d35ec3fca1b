/*
 * Stands in for a device on the ANT network by answering every GenericDevice query with a fixed
 * value: always disconnected, unspecified subtype, zero RSSI and no data. Only getName reads any
 * state, taking the name from the ANTConnectionParams passed to the constructor.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;

import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.HardwareConnectorTypes.SensorSubType;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.devices.GenericDevice;
import com.ralrevio.connector.data.SensorData;

/**
 * An ANT device. The ANT stack supports no radio, so the device never connects, has no data and
 * no address, and disconnecting does nothing.
 */
public class ANTDevice extends GenericDevice {

    public ANTDevice(Context context, ANTConnectionParams antConnectionParams, GenericDevice.Observer observer) {
        super(context, antConnectionParams, observer);
    }

    @Override
    public String getName() {
        // Delegates to the connection params, which give "ANT " followed by the sensor type.
        return getConnectionParams().getName();
    }

    @Override
    public String getAddress() {
        return null;
    }

    @Override
    public String getDeviceManufacturer() {
        return null;
    }

    @Override
    public SensorConnectionState getConnectionState() {
        return SensorConnectionState.DISCONNECTED;
    }

    @Override
    public SensorSubType getSensorSubType() {
        return SensorSubType.UNSPECIFIED;
    }

    @Override
    public int getRssi() {
        return 0;
    }

    @Override
    public boolean hasData() {
        return false;
    }

    @Override
    public SensorData getData() {
        return null;
    }

    @Override
    public void disconnect() {
    }
}
