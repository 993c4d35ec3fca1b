/*
 * Wraps an Android GATT characteristic with a recognised Type, a snapshot of its value and its
 * supported descriptors, and builds the read, write, indicate and notify commands that act on it.
 * The static create method looks up the Type from four hex digits of the UUID and returns null
 * when the characteristic is not in the table. The private constructor then copies the current
 * value into a Decoder and wraps each raw descriptor through BTLEDescriptor.create. The value
 * accessors share that one Decoder, and the command factories pass this object into the command
 * classes, whose equality builds on this class's UUID-based equality.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.Convert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

public class BTLECharacteristic {

    private static final Logger L = new Logger("BTLECharacteristic");

    /**
     * These are the ones we know / support / care about.
     */
    public static enum Type {

        // @formatter:off
        
        // Generic Access Profile GATT service 
        GENERAL_DEVICE_NAME(                                0x2A00), 
        GENERAL_APPEARANCE(                                 0x2A01),
        GENERAL_PERIPHERAL_PRIVACY_FLAG(                    0x2A02),
        GENERAL_RECONNECTION_ADDRESS(                       0x2A03), 
        GENERAL_PERIPHERAL_PREF_CONN_PARAMS(                0x2A04),
        
        // Generic Attributes GATT service
        GENERIC_SERVICE_CHANGED(                            0x2A05),
        
        // Device Information
        DEVICE_SYSTEM_ID(                                   0x2A23), 
        DEVICE_MODEL_NUMBER(                                0x2A24),
        DEVICE_SERIAL_NUMBER(                               0x2A25),
        DEVICE_FIRMWARE_REV(                                0x2A26),
        DEVICE_HARDWARE_REV(                                0x2A27),
        DEVICE_SOFTWARE_REV(                                0x2A28),
        DEVICE_MANUFACTURER_NAME(                           0x2A29), 
        DEVICE_REGULATORY_CERT_DATA_LIST(                   0x2A2A),
        DEVICE_PNP_ID(                                      0x2A50),
        
        // Battery
        BATTERY_LEVEL(                                      0x2A19), 
        BATTERY_POWER_STATE(                                0x2A1A),
        BATTERY_LEVEL_STATE(										  0x2A1B),

        // Heartrate
        HEARTRATE_MEASUREMENT(								      0x2A37),
        HEARTRATE_BODY_SENSOR_LOCATION(						   0x2A38),

        // LinkLoss
        LINKLOSS_ALERT_LEVEL(                               0x2A06),
        TX_POWER_LEVEL(                                     0x2A07),
       
        // Thermometer
        THERMOMETER_MEASUREMENT(							      0x2A1C),
        THERMOMETER_TYPE(									         0x2A1D),
        THERMOMETER_INTERMEDIATE_TEMP(					         0x2A1E),
        THERMOMETER_MEASUREMENT_INTERVAL(				      0x2A21),
        
        // BloodPressure
        BLOOD_PRESSURE_MEASUREMENT(						      0x2A35),
        BLOOD_PRESSURE_FEATURE(                             0x2A49),
        BLOOD_PRESSURE_INTERMEDIATE_CUFF_PRESSURE(		      0x2A36),
        
        // Glucose
        BLOOD_GLUCOSE_MEASUREMENT(							      0x2A18), 
        BLOOD_GLUCOSE_MEASUREMENT_CONTEXT(					      0x2A34),
        BLOOD_GLUCOSE_FEATURE(                              0x2A51),
        BLOOD_GLUCOSE_RECORD_ACCESS_CONTROL_POINT(	         0x2A52),
        
        // Cycling Speed N Cadence
        CYC_SPEED_CADENCE_MEASUREMENT(					      0x2A5B),
        CYC_SPEED_CADENCE_FEATURE(							      0x2A5C),
        CYC_SPEED_CADENCE_SENSOR_LOCATION(					   0x2A5D),
        CYC_SPEED_CADENCE_CONTROL_POINT(					      0x2A55),
        CYC_SPEED_CADENCE_WAHOO_CONTROL_POINT(		         0xEB8B),
        
        // Cycling Power Meter
        CYC_POWER_METER_MEASUREMENT_DEPRECATED(           0x2B00),
        CYC_POWER_METER_MEASUREMENT(                        0x2A63),
        CYC_POWER_METER_CONTROL_POINT(                      0x2A66),
        CYC_POWER_METER_WAHOO_CONTROL_POINT(		         0xE005),
        
        // Environmental Sensing
        ENVIRONMENTAL_PRESSURE(                             0x1902),
        ENVIRONMENTAL_TEMPERATURE (                         0x1903),

        // Running Speed & Cadence
        RUN_SPEED_CADENCE_MEASUREMENT(                      0x2A53),
        RUN_SPEED_CADENCE_FEATURE(                          0x2A54),
        RUN_SPEED_CADENCE_WAHOO_TREADMILL_CONTROL_POINT(    0xE008),
        
        // System
        FIRMWARE_CONTROL_POINT(		   								0xE002),
        FIRMWARE_DEBUG(		   											0xE004),
        WAHOO_CONNECTION_CONTROL_POINT(           				0xE009),
        
        // Display 
        DISPLAY_CONTROL_POINT(                                0xE006),
        DISPLAY_WAHOO_SERIAL_TRANSFER_CONTROL_POINT(       0xE00A),
        DISPLAY_WAHOO_ENVIRONMENTAL(     			            0xE00B),      
        
        // DataTransfer 
        DATA_TRANSFER_CONTROL_POINT(                       0xE007), 
        
        // ScaleMeasurement 
        SCALE_MEASUREMENT(                                 0x2B01), 
        SCALE_CONTROL_POINT(                                0xE003),
        
        // TICKR Control Point Legacy
        TICKRX_CONTROL_POINT_LEGACY(		   		            0xE00C), 
        
        // TICKR Control Point
        TICKRX_CONTROL_POINT(		   		                  0xE011), 
        
        // TICKR motion analysis
        TICKRX_MOTION_ANALYSIS(                            0xE00D), 

        // TICKR motion analysis cumulative
        TICKRX_MOTION_ANALYSIS_CUMULATIVE(                 0xE00E), 
        
        // Motion analysis measurement
        MOTION_ANALYSIS_MEASUREMENT(                       0xE010), 
        
        NORDIC_DFU_CONTROL_POINT(                           "00001531-1212-efde-1523-785feabcd123"), 
        NORDIC_DFU_PACKET(                                  "00001532-1212-efde-1523-785feabcd123"),

        ECHOFIT_CONTROL_POINT(                              "8C8D1011-2E3E-11E4-8C21-0800200C9A66"),
        
        // Alerts
        SUPPORTED_NEW_ALERT_CATEGORY(								   0x2A47),
       
        SUPPORTED_UNREAD_ALERT_CATEGORY(							   0x2A48),
        
        NEW_ALERT(														   0x2A46),

        ALERT_NOTIFICATION_CONTROL_POINT(							   0x2A44),
        
        // Current Time Service
        CURRENT_TIME(                       			0x2A2B),
        LOCAL_TIME_INFORMATION(        			   0x2A0F);

        // @formatter:on

        private final int mCode;

        /**
         * Lookup from 16-bit code to constant, filled once by the static block below after every
         * constant exists; fromCode and fromUuid read only this table.
         */
        private static final SparseArray<Type> VALUES = new SparseArray<Type>();

        static {
            // If two constants ever share a code, put keeps the later one in declaration order, so
            // fromCode can only return that one.
            for (Type t : Type.values())
                VALUES.put(t.getCode(), t);
        }

        private Type(int code) {
            this.mCode = code;
        }

        /**
         * Constants given a full UUID string are reduced by getUuidCode to the same four hex
         * digits used for every other lookup, so only those digits, not the rest of the UUID, tell
         * them apart from the numeric entries.
         */
        private Type(String uuidStr) {
            UUID uuid = UUID.fromString(uuidStr);
            this.mCode = getUuidCode(uuid);
        }

        public int getCode() {
            return mCode;
        }

        /**
         * Returns null for a code with no constant, which create treats as an unsupported
         * characteristic.
         */
        public static Type fromCode(int code) {
            return VALUES.get(code);
        }

        /**
         * Uses only characters 4 to 7 of the UUID's string form, so two UUIDs that differ only
         * elsewhere map to the same constant.
         */
        public static Type fromUuid(UUID uuid) {
            int code = getUuidCode(uuid);
            return fromCode(code);
        }
    }

    /**
     * Platform object this wraps; getUuid and supportsRead read through it on each call rather
     * than caching.
     */
    private final BluetoothGattCharacteristic mRawCharacteristic;

    private final Type mType;

    /**
     * Holds a private copy of the value taken at construction, so later changes to the raw
     * characteristic's value are not seen here; every value accessor shares this one instance.
     */
    private final Decoder mDecoder;

    /**
     * Read-only, and holds only the descriptors that BTLEDescriptor.create recognised.
     */
    private final Collection<BTLEDescriptor> mDescriptors;

    public boolean containsDescriptor(BTLEDescriptor.Type type) {
        return getDescriptor(type) != null;
    }

    public BTLECommandRead createRead() {
        return new BTLECommandRead(this);
    }

    /**
     * @return null if the required BTLEDescriptor (client config descriptor) is not found.
     */
    public BTLECommand createSetIndicate(boolean enable) {
        BTLECommand command = null;

        // Indications are configured through the client characteristic configuration descriptor,
        // so without it no command can be built and callers must handle the null result.
        BTLEDescriptor descriptor = getDescriptor(BTLEDescriptor.Type.CLIENT_CHARACTERISTIC_CONFIGURATION);
        if (descriptor != null) {
            command = new BTLECommandSetIndic(this, descriptor, enable);
        } else {
            L.e("queueSetIndicate client config descriptor nor found");
        }
        return command;
    }

    /**
     * @return null if the required BTLEDescriptor (client config descriptor) is not found.
     */
    public BTLECommand createSetNotification(boolean enable) {
        BTLECommand command = null;

        // Same descriptor lookup as createSetIndicate; only the command class and the enable value
        // it writes differ.
        BTLEDescriptor descriptor = getDescriptor(BTLEDescriptor.Type.CLIENT_CHARACTERISTIC_CONFIGURATION);
        if (descriptor != null) {
            command = new BTLECommandSetNotif(this, descriptor, enable);
        } else {
            L.e("createSetNotification client config descriptor nor found");
        }
        return command;
    }

    /**
     * The data array is passed on as given, and BTLECommandWrite keeps that reference.
     */
    public BTLECommand createWrite(byte[] data, Packet.Type packetType) {
        return new BTLECommandWrite(this, data, packetType);
    }

    /**
     * Equality and hashCode use only the UUID, so two wrappers of the same characteristic compare
     * equal even if their values or descriptor sets differ; BTLECommand's equality builds on this.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BTLECharacteristic other = (BTLECharacteristic) obj;
        if (getUuid() == null) {
            if (other.getUuid() != null)
                return false;
        } else if (!getUuid().equals(other.getUuid()))
            return false;
        return true;
    }

    public byte[] getCommandResponseBytes() {
        return mDecoder.copyCmdRsp();
    }

    public BTLEDescriptor getDescriptor(BTLEDescriptor.Type type) {
        // Linear scan that returns the first descriptor of the given type, or null when none
        // matches; containsDescriptor, supportsNotification and both set-command factories rely on
        // it.
        for (BTLEDescriptor descriptor : mDescriptors) {
            if (descriptor.isType(type))
                return descriptor;
        }
        return null;
    }

    public Collection<BTLEDescriptor> getDescriptors() {
        return mDescriptors;
    }

    /**
     * Calls first() on the shared decoder without resetting it, unlike decode, getValueUint8 and
     * getValueUint16.
     */
    public byte getOpCode() {
        return mDecoder.first();
    }

    public BluetoothGattCharacteristic getRawCharacteristic1() {
        return mRawCharacteristic;
    }

    public Type getType() {
        return mType;
    }

    public UUID getUuid() {
        return mRawCharacteristic.getUuid();
    }

    /**
     * Reset the decoder and return it. The decoder data will be the same as {@link #getValue()}.
     */
    public Decoder decode() {
        // The returned object is the shared decoder, so a later reset through getValueUint8,
        // getValueUint16 or another decode call also affects what this caller holds.
        mDecoder.reset();
        return mDecoder;
    }

    /**
     * @return the characteristic binary value
     */
    public byte[] getValue() {
        return mDecoder.data();
    }

    public String getValueHumanReadable() {
        // Hex text of the same bytes that getValue returns, produced by Convert.bytesToHexString.
        return Convert.bytesToHexString(mDecoder.data());
    }

    /**
     * Convert binary value to String (just call {@link Decoder#utf8()}).
     * 
     * @return the string value of the {@link BluetoothGattCharacteristic}
     */
    public String getValueString() {
        return mDecoder.utf8();
    }

    /**
     * Reset the decoder and then call {@link Decoder#uint16()}. The whole decoder data is the {@link #getValue()}.
     * 
     * @return the uint16 value of the {@link BluetoothGattCharacteristic}, the value must be the whole binary value.
     */
    public int getValueUint16() {
        // Resetting first makes repeated calls independent of earlier reads made on the shared
        // decoder.
        mDecoder.reset();
        return mDecoder.uint16();
    }

    /**
     * Reset the decoder and then call {@link Decoder#uint8()}. The whole decoder data is the {@link #getValue()}.
     * 
     * @return the uint8 value of the {@link BluetoothGattCharacteristic}, the value must be the whole binary value.
     */
    public int getValueUint8() {
        mDecoder.reset();
        return mDecoder.uint8();
    }

    @Override
    public int hashCode() {
        // Hashes the UUID alone, matching equals.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((getUuid() == null) ? 0 : getUuid().hashCode());
        return result;
    }

    public boolean isType(Type type) {
        // mType is never null, because create builds instances only for a Type it found.
        return getType().equals(type);
    }

    public boolean supportsNotification() {
        // Checks only that the configuration descriptor exists, not the characteristic's NOTIFY or
        // INDICATE property bits.
        BTLEDescriptor clientConfigDescriptor = getDescriptor(BTLEDescriptor.Type.CLIENT_CHARACTERISTIC_CONFIGURATION);
        return clientConfigDescriptor != null;
    }

    public boolean supportsRead() {
        // Tests the READ bit of the platform property mask; any nonzero result means the bit is
        // set.
        return (mRawCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0;
    }

    @Override
    public String toString() {
        // Gives the enum constant name only; the command classes embed this text in their own
        // toString strings.
        return mType.toString();
    }

    private BTLECharacteristic(BluetoothGattCharacteristic rawCharacteristic, Type type) {
        mRawCharacteristic = rawCharacteristic;
        mType = type;
        // Copying the array keeps later writes into the raw characteristic's array from altering
        // this snapshot; a null or empty value gives an empty decoder rather than a null one.
        byte[] value = rawCharacteristic.getValue();
        if (value != null && value.length > 0) {
            mDecoder = new Decoder(Arrays.copyOf(value, value.length));
        } else {
            mDecoder = new Decoder(new byte[0]);
        }
        Collection<BTLEDescriptor> tmp = new ArrayList<BTLEDescriptor>();
        // Unrecognised descriptors are logged and dropped, so getDescriptors may return fewer
        // entries than the raw characteristic has.
        for (BluetoothGattDescriptor desc : mRawCharacteristic.getDescriptors()) {
            BTLEDescriptor descriptor = BTLEDescriptor.create(desc);
            if (descriptor != null) {
                tmp.add(descriptor);
            } else {
                L.w("construct Unsupported descriptor " + desc.getUuid());
            }
        }
        // Wrapped read-only so callers of getDescriptors cannot change the set after construction.
        mDescriptors = Collections.unmodifiableCollection(tmp);
    }

    /**
     * @return the characteristic if supported, null if not supported.
     */
    public static BTLECharacteristic create(BluetoothGattCharacteristic rawCharacteristic) {
        BTLECharacteristic characteristic = null;
        try {
            // A UUID with no Type gives null without an exception, and any exception during lookup
            // or construction is printed and also gives null, so callers see one outcome for both
            // cases.
            Type type = Type.fromUuid(rawCharacteristic.getUuid());
            if (type != null) {
                characteristic = new BTLECharacteristic(rawCharacteristic, type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return characteristic;
    }

    private static final int getUuidCode(UUID uuid) {
        String uuidStr = uuid.toString();
        // Takes characters 4 to 7 of the lowercase hex string form, the four digits after the
        // leading four; for example, a UUID whose string starts 0000abcd- yields "abcd", which
        // parses as 0xABCD = 43981.
        String uuidCode = uuidStr.substring(4, 8);
        return Integer.parseInt(uuidCode, 16);
    }
}
