/*
 * Builds a read-device-info request and parses its response into product, vendor, hardware, model,
 * capability and bootloader fields. encodeRequest produces the three outgoing bytes. The
 * constructor hands the reply to FCPR_Packet and, only when successfull() is true, copies the
 * fields out by position. A failed reply leaves every field zero, and the getters return the
 * stored bytes unchanged.
 */
package com.ralrevio.connector.packets.firmware.response;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.firmware.FCP_Packet;

import java.util.Arrays;

public class FCPR_ReadDeviceInfoPacket extends FCPR_Packet {

    /**
     * Sent little-endian after the opcode by encodeRequest: the low byte 0xEE goes first, then the
     * high byte 0xFC.
     */
    private static final int WF_WFCP_PASSCODE = 64750 ;     //  0xfcee

    /**
     * Platform value used when a successful reply ends before the optional fifteenth byte.
     */
    private final static byte WF_WFCP_DEFAULT_WAHOO_BLUE_PLATFORM = 2;  

    private final byte[] productId = new byte[2];
    private final byte vendorId;
    private final byte hardwareVersion;
    private final byte[] modelNumber = new byte[2];
    private final byte[] deviceCapabilities = new byte[2];
    private final byte[] bootloaderVersion = new byte[4];
    private final byte wahooBluePlatform;

    public FCPR_ReadDeviceInfoPacket(byte[] data) {
        super(Packet.Type.FCPR_ReadDeviceInfoPacket, data);

        if (successfull()) {

            // Fields start at offset 2. A successful reply must hold at least 14 bytes (offsets 2
            // through 13), or the reads below throw ArrayIndexOutOfBoundsException.
            int idx = 2;
            productId[0] = data[idx++];
            productId[1] = data[idx++];
            vendorId = data[idx++];
            hardwareVersion = data[idx++];
            modelNumber[0] = data[idx++];   
            modelNumber[1] = data[idx++];   
            deviceCapabilities[0] = data[idx++];   
            deviceCapabilities[1] = data[idx++];   
            bootloaderVersion[0] = data[idx++];
            bootloaderVersion[1] = data[idx++];
            bootloaderVersion[2] = data[idx++];
            bootloaderVersion[3] = data[idx++];
            if (data.length > idx) {
                wahooBluePlatform = data[idx++];    // Read platform type from packet if available
            } else {
                wahooBluePlatform = WF_WFCP_DEFAULT_WAHOO_BLUE_PLATFORM;    // not present in packet - use default
            }
        } else {
            // Final fields must be assigned on every path, so a failed reply sets all of them to
            // zero. This includes the platform, which here is 0 rather than the default 2.
            productId[0] = 0x00;
            productId[1] = 0x00;
            vendorId = 0x00;
            hardwareVersion = 0x00;
            modelNumber[0] = 0x00;
            modelNumber[1] = 0x00;
            deviceCapabilities[0] = 0x00;   
            deviceCapabilities[1] = 0x00;
            bootloaderVersion[0] = 0x00;
            bootloaderVersion[1] = 0x00;
            bootloaderVersion[2] = 0x00;
            bootloaderVersion[3] = 0x00;
            wahooBluePlatform = 0x00;
        }
    }

    @Override
    public String toString() {
        return "FCPR_ReadDeviceInfoPacket [productId=" + Arrays.toString(productId) + ", vendorId=" + vendorId + ", hardwareVersion=" + hardwareVersion +
                ", modelNumber=" + Arrays.toString(modelNumber) + ", deviceCapabilities=" + Arrays.toString(deviceCapabilities) +
                ", bootloaderVersion=" + Arrays.toString(bootloaderVersion) + ", wahooBluePlatform=" + wahooBluePlatform +
                ", successfull()=" + successfull() + "]";
    }
    
    /**
     * Example: the result is the READ_DEVICE_INFO opcode followed by 0xEE and 0xFC.
     */
    public static byte[] encodeRequest() {
        byte[] txdata = new byte[3];
        txdata[0] = FCP_Packet.FCP_OpCode.READ_DEVICE_INFO.getCode();
        txdata[1] = (byte) (WF_WFCP_PASSCODE & 0xff);
        txdata[2] = (byte) (WF_WFCP_PASSCODE>>8 & 0xff);
        return txdata;
    }
    
    /**
     * idx must be 0 or 1, and other values throw ArrayIndexOutOfBoundsException. The same holds
     * for getModelNumber and getDeviceCapabilities, while getBootloaderVersion accepts 0 to 3.
     */
    public byte getProductId(int idx) {
        return productId[idx];
    }   

    public byte getVendorId() {
        return vendorId;
    }

    public byte getHardwareVersion() {
        return hardwareVersion;
    }
    
    public byte getModelNumber(int idx) {
        return modelNumber[idx];
    }
    
    public byte getDeviceCapabilities(int idx) {
        return deviceCapabilities[idx];
    }

    public byte getBootloaderVersion(int idx) {
        return bootloaderVersion[idx];
    }
    
    public byte getWahooBluePlatform() {
        return wahooBluePlatform;
    }
}
