/*
 * Walks the length-prefixed fields of a raw BLE advertising scan record, pulls a 16-bit service
 * code out of each 16-bit or 128-bit UUID field, and maps those codes to known service types. The
 * type byte of each field is resolved through the nested enum's lookup table, and fields of any
 * other or unlisted type are skipped. The collected services are then ranked to pick one sensor
 * type for the advertising device.
 */
package com.ralrevio.connector.util.btle;

import android.util.SparseArray;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.devices.btle.BTLEService;
import com.ralrevio.connector.util.Convert;

import java.util.Collection;
import java.util.HashSet;

@SuppressWarnings("unused")
public class BTLEScanRecord {
    
    private static final Logger L = new Logger(BTLEScanRecord.class);
    
    /**
     * Decoded from the Advertising data fields.
     */
    public enum AdvertisingDataType {
        FLAGS(0x01),
        INCOMPLETE_UUIDS_16(0x02),
        COMPLETE_UUIDS_16(0x03),
        INCOMPLETE_UUIDS_32(0x04),
        COMPLETE_UUIDS_32(0x05),
        INCOMPLETE_UUIDS_128(0x06),
        COMPLETE_UUIDS_128(0x07),
        SHORT_LOCAL_NAME(0x08),
        COMPLETE_LOCAL_NAME(0x09);
        
        /**
         * Maps each listed type code to its constant; it is filled once in the static block, so
         * fromCode returns null for any code not listed here.
         */
        private static final SparseArray<AdvertisingDataType> VALUES = new SparseArray<AdvertisingDataType>();
        
        private final byte mCode;
        
        static {
            for (AdvertisingDataType value: AdvertisingDataType.values()) {
                VALUES.put(value.getCode(), value);
            }
        }
        
        private AdvertisingDataType(int code) {
            // Every listed code is below 0x80, so it fits a byte and getCode widens it back to the
            // same positive int.
            mCode = (byte) code;
        }
        
        /**
         * @return {@code byte} code
         */
        public int getCode() {
            return mCode;
        }

        /**
         * @return {@link AdvertisingDataType}
         */
        public static AdvertisingDataType fromCode(int code) {
            return VALUES.get(code);
        }
    }
    
    /**
     * Returns an empty set if no field yields a known service; a HashSet means a service
     * advertised twice is kept once.
     */
    public static Collection<BTLEService.Type> getServicesFromScanRecord(byte[] scanRecord) {

        Collection<BTLEService.Type> services = new HashSet<BTLEService.Type>();
        
        int currentPos = 0;
        while (currentPos < scanRecord.length) {
            
            // The length byte counts the type byte plus the data, so after this step currentPos
            // points at the type byte.
            int length = scanRecord[currentPos++];
            // Java bytes are signed, so a length byte above 0x7F reads as negative and, like a
            // zero length, ends parsing here.
            if (length <= 0) break;
            // Stops at a field that claims more bytes than remain, so the reads below never run
            // past the array.
            if (length > scanRecord.length - currentPos) break;
            
            int advertisingCode = scanRecord[currentPos];
            AdvertisingDataType advertisingDataType = AdvertisingDataType.fromCode(advertisingCode);
            int serviceUUID = -1;
            
            if (advertisingDataType != null) {
                switch (advertisingDataType) {
                case FLAGS: // Ignored
                case SHORT_LOCAL_NAME: // Ignored
                case COMPLETE_LOCAL_NAME: // Ignored
                case INCOMPLETE_UUIDS_32: // Ignored
                case COMPLETE_UUIDS_32: // Ignored
                    break;
                    
                case INCOMPLETE_UUIDS_16: // Intentional fall-through
                case COMPLETE_UUIDS_16:
                    // The field spans currentPos to currentPos + length - 1, so length 3 is the
                    // least that covers index currentPos + 2. For example, bytes 03 03 0D 18 give
                    // length 3, type 0x03 and the code built from 0D and 18. Only the first UUID
                    // in the field is read.
                    if (length >= 3) {
                        serviceUUID = Convert.decode2Bytes(scanRecord[currentPos + 1],
                                scanRecord[currentPos + 2]);
                    }
                    break;
                    
                case INCOMPLETE_UUIDS_128: // Intentional fall-through
                case COMPLETE_UUIDS_128:
                    // Index currentPos + 14 lies inside the field only when length is at least 15;
                    // these are the 13th and 14th data bytes of the field.
                    if (length >= 15) {
                        serviceUUID = Convert.decode2Bytes(scanRecord[currentPos + 13],
                                scanRecord[currentPos + 14]);
                    }
                    break;
                    
                default:
                    // Every constant has a case above, so this branch is not reached with the
                    // current enum.
                    throw new AssertionError("Unrecognized enum constant " + advertisingDataType);
                }
            }
            
            // -1 marks a field that produced no code, either because its type was skipped or
            // because it was too short.
            if (serviceUUID == -1) {
                // Ignore
            } else {
                BTLEService.Type serviceType = BTLEService.Type.fromCode(serviceUUID);
                if (serviceType != null) {
                    services.add(serviceType);
                } else {
                    // Codes with no matching service type are logged and left out of the result.
                    L.e("getServicesFromScanRecord unrecognized service uuid", serviceUUID);
                }
            }

            // Move to the next object.
            currentPos += length;
        }
        
        return services;
    }
    
    /**
     * Checks the services in a fixed priority order, so a record that lists both heart rate and
     * cycling power yields HEARTRATE. A record with none of these five services yields NONE.
     */
    public static HardwareConnectorTypes.SensorType getSensorTypeFromScanRecord(byte[] scanRecord) {
        Collection<BTLEService.Type> services = getServicesFromScanRecord(scanRecord);
        
        if (services.contains(BTLEService.Type.HEARTRATE)) {
            return HardwareConnectorTypes.SensorType.HEARTRATE;
            
        } else if (services.contains(BTLEService.Type.CYC_SPEED_CADENCE)) {
            return HardwareConnectorTypes.SensorType.BIKE_SPEED_CADENCE;
            
        } else if (services.contains(BTLEService.Type.CYC_POWER_METER)) {
            return HardwareConnectorTypes.SensorType.BIKE_POWER;
            
        } else if (services.contains(BTLEService.Type.DISPLAY)) {
            return HardwareConnectorTypes.SensorType.DISPLAY;
            
        } else if (services.contains(BTLEService.Type.RUN_SPEED_CADENCE)) {
            return HardwareConnectorTypes.SensorType.FOOTPOD;
            
        } else {
            StringBuilder sb = new StringBuilder();
            for (BTLEService.Type type : services) {
                sb.append(type).append(" ");
            }
            
            return HardwareConnectorTypes.SensorType.NONE;
        }
    }
}
