package com.ralrevio.connector.packets.device;

import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.firmware.FirmwareLocation;
import com.ralrevio.connector.packets.Packet;

import java.util.Locale;

/**
 * DIS Firmware revision.
 */
public class FirmwareRevisionPacket extends Packet {
    
    private final String firmwareRevision;

    public FirmwareRevisionPacket(BTLECharacteristic characteristic) {
        super(Type.FirmwareRevisionPacket);
        
        // Trims, then strips leading zeros: " 003.2.a " becomes "3.2.a", "0.5" becomes ".5" and
        // "000" becomes "".
        this.firmwareRevision = characteristic.getValueString().trim().replaceFirst("^0*", "");
    }

    /**
     * The DIS Firmware revision string returned by the device, trimmed and with leading zeros
     * removed. This may contain letters and numbers. May also contain trailing .A or .B etc.
     * 
     * @return firmwareRevision
     * @see {@link #getFirmwareRevisionNumber()}
     */
    public String getFirmwareRevisionRawString() {
        return firmwareRevision;
    }

    @Override
    public String toString() {
        return "FirmwareRevisionPacket [firmwareRevision=" + firmwareRevision + "]";
    }

    /**
     * @return the firmware revision without a trailing .a/.b side suffix
     */
    public String getFirmwareRevisionNumber() {
        // ".a" and ".b" are removed in either case, so "1.2.A" becomes "1.2". A leading dot
        // left by the constructor gets its zero back: ".5.a" becomes "0.5".
        return firmwareRevision.replaceAll("(?i)\\.a$", "").replaceAll("(?i)\\.b$", "").replaceAll("^\\.", "0.");
    }
    
    public FirmwareLocation getCurrentFirmwareLocation() {
        // Like getFirmwareRevisionNumber, this check ignores case. Locale.US keeps the
        // lowercasing independent of the device locale.
        return (firmwareRevision.toLowerCase(Locale.US).endsWith(".a") 
                ? FirmwareLocation.A_SIDE
                : (firmwareRevision.toLowerCase(Locale.US).endsWith(".b") 
                        ? FirmwareLocation.B_SIDE
                        : FirmwareLocation.UNKNOWN));
    }
}
