package com.ralrevio.connector.packets.firmware.response;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.firmware.FCP_Packet;

import java.util.Arrays;

/**
 * firmware response object holding the info returned from a previous call to
 * sendInitTransferRequest, including whether encryption is supported.
 * 
 * 
 */
public class FCPR_InitDataTansferPacket extends FCPR_Packet {
    private static final Logger L = new Logger(FCPR_InitDataTansferPacket.class);

    // check for encryption support
    private final boolean supportsEncryption;
    private final boolean supportsEncryptionKnown;

    // bootloader command version, if reported by the firmware
    private final boolean bootloaderCommandVersionKnown;
    private final byte bootloaderCommandVersion;

    /**
     * the bootloader response packet to check if encryption is supported
     * 
     * @param pData The complete packet
     */
    public FCPR_InitDataTansferPacket(byte pData[]) {

        super(Packet.Type.FCPR_InitDataTansferPacket, pData);

        /** byte 3 indicates whether encryption is supported */
        if (pData.length > 2) {
            // The byte at offset 2 is compared as a signed byte, so 0x01-0x7F mean supported,
            // while 0x00 and 0x80-0xFF (negative) mean not supported.
            this.supportsEncryption = (pData[WF_WFCP_RESPONSE_ENCRYPT_SUPPORT_OFFSET] > 0);
            this.supportsEncryptionKnown = true;
        }
        else {
            L.e("construct failed to decode supportsEncryption");
            // With two bytes or fewer, encryption is assumed supported. Callers must check
            // isSupportsEncryptionKnown to tell this default from a reported value.
            this.supportsEncryption = true;
            this.supportsEncryptionKnown = false;
        }

        if (pData.length > 3) {
            this.bootloaderCommandVersionKnown = true;
            // Needs at least four bytes; extra bytes are ignored.
            this.bootloaderCommandVersion = pData[WF_WFCP_RESPONSE_BL_CMD_VERSION_OFFSET];
        }
        else {

            L.e("construct failed to decode bootloaderCommandVersion");
            this.bootloaderCommandVersionKnown = false;
            // 0 is only a placeholder here; isBootloaderCommandVersionKnown tells it apart from a
            // reported 0.
            this.bootloaderCommandVersion = 0;
        }
    }

    public boolean isSupportsEncryption() {
        return supportsEncryption;
    }

    public byte getBootloaderCommandVersion() {
        return bootloaderCommandVersion;
    }

    public boolean isSupportsEncryptionKnown() {
        return supportsEncryptionKnown;
    }

    public boolean isBootloaderCommandVersionKnown() {
        return bootloaderCommandVersionKnown;
    }

    @Override
    public String toString() {
        return "FCPR_InitDataTansferPacket [supportsEncryption=" + supportsEncryption + ", supportsEncryptionKnown="
                + supportsEncryptionKnown + ", bootloaderCommandVersionKnown=" + bootloaderCommandVersionKnown
                + ", bootloaderCommandVersion=" + bootloaderCommandVersion + ", getRspCode()=" + getRspCode() + "]";
    }

    //
    // ENCODE PACKET REQUEST
    //
    /**
     * Encodes the init data transfer request: op code, 4-byte little-endian base
     * address and encryption byte, followed by the device info (product id, vendor
     * id, hardware version, model number, device capabilities) when a successful
     * read device info response is given.
     */
    public static byte[] encodeRequest(long ulBaseAddress, byte encryption, FCPR_ReadDeviceInfoPacket deviceInfoPkt) {

        int ucCmdSize;
        byte[] aucBuffer;
        byte[] aucBufferFixed;

        // 20 bytes is more than the longest request, which is 6 + 8 = 14 bytes.
        aucBuffer = new byte[WF_WFCP_MAX_PACKET_SIZE];
        ucCmdSize = 0;

        aucBuffer[ucCmdSize++] = FCP_OpCode.INIT_DATA_TRANSFER.getCode();
        // The base address is written little-endian and cut to 32 bits, e.g. 0x00012345 gives 45
        // 23 01 00.
        aucBuffer[ucCmdSize++] = (byte) ulBaseAddress;
        aucBuffer[ucCmdSize++] = (byte) (ulBaseAddress >> 8);
        aucBuffer[ucCmdSize++] = (byte) (ulBaseAddress >> 16);
        aucBuffer[ucCmdSize++] = (byte) (ulBaseAddress >> 24);
        aucBuffer[ucCmdSize++] = encryption;

        // Without a successful device info response, the request ends after the encryption byte.
        if ((deviceInfoPkt != null) && deviceInfoPkt.successfull()) {

            L.i("sendInitTransferRequest add device info", deviceInfoPkt);

            aucBuffer[ucCmdSize++] = deviceInfoPkt.getProductId(0);
            aucBuffer[ucCmdSize++] = deviceInfoPkt.getProductId(1);

            aucBuffer[ucCmdSize++] = deviceInfoPkt.getVendorId();

            aucBuffer[ucCmdSize++] = deviceInfoPkt.getHardwareVersion();

            aucBuffer[ucCmdSize++] = deviceInfoPkt.getModelNumber(0);
            aucBuffer[ucCmdSize++] = deviceInfoPkt.getModelNumber(1);

            aucBuffer[ucCmdSize++] = deviceInfoPkt.getDeviceCapabilities(0);
            aucBuffer[ucCmdSize++] = deviceInfoPkt.getDeviceCapabilities(1);
        }

        // Trims the result to the bytes written: 6 without device info, 14 with it.
        aucBufferFixed = Arrays.copyOfRange(aucBuffer, 0, ucCmdSize);

        return aucBufferFixed;
    }
}
