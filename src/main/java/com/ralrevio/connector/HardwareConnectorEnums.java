package com.ralrevio.connector;

/**
 * Set of enumerated types used by the {@link HardwareConnector} system.
 * 
 */
public class HardwareConnectorEnums {

    /**
     * Code which references a specific network connectivity state
     *
     */
    public enum HardwareConnectorState {
        
        /**
         * The required network hardware is available and enabled.
         */
        HARDWARE_READY,
        
        /**
         * The required network hardware is not supported on this hardware/operating system combination. The
         * {@link HardwareConnector} will never be able to connect via that network
         */
        HARDWARE_NOT_SUPPORTED,

        /**
         * The required network hardware is supported and available, but is not currently enabled. The
         * {@link HardwareConnector} will not attempt to connect via that network until a {@link #HARDWARE_READY}
         * state is returned
         */
        HARDWARE_NOT_ENABLED;

        /**
         * @return true if the connector is ready
         */
        public boolean ready() {
            // HARDWARE_NOT_SUPPORTED and HARDWARE_NOT_ENABLED both return false, so this alone
            // cannot tell whether enabling the network would help. Compare against the constants
            // when that matters.
            return this == HARDWARE_READY;
        }

    }
    
    /**
     * Errors that can occur on a sensor connection
     *
     */
    public enum SensorConnectionError {

        BTLE_CONFIGURE_CHARACTERISTICS_ERROR,
        BTLE_READ_CHARACTERISTICS_ERROR,
        
        BTLE_WRITE_DESCRIPTOR_ERROR,
        BTLE_DISCOVER_SERVICES_FAILURE,
        
        BTLE_CONNECT_GATT_TIMEOUT,
        BTLE_DISCOVER_SERVICES_TIMEOUT,
        
        BTLE_CONNECTION_LOST,
        BTLE_CONNECT_GATT_FAILURE,
        BTLE_CONNECT_GATT_EXCEPTION,
        BTLE_UNEXPECTED_DISCONNECT,
        BTLE_CONNECT_GATT_ENCRYPTED_NO_MITM,
        BTLE_CONNECT_GATT_UNKNOWN_ERROR,

        BTLE_DISABLED,
        BTLE_DESCRIPTOR_SET_VALUE_ERROR,
        BTLE_SET_CHARACTERISTIC_NOTIFICATION_ERROR,
        BTLE_CHARACTERISTIC_SET_VALUE_ERROR,
        BTLE_INTERUPTED,
        BTLE_UNEXPECTED_DFU_DEVICE

    }

    /**
     * The state of a sensor connection
     *
     */
    public enum SensorConnectionState {

        /**
         * The sensor is not connected
         */
        DISCONNECTED,
        
        /**
         * The sensor is in the process of connecting
         */
        CONNECTING,
        
        /**
         * The sensor is connected
         */
        CONNECTED,
        
        /**
         * The sensor is in the process of disconnecting
         */
        DISCONNECTING

    }
}
