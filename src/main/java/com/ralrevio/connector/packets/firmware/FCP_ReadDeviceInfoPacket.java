package com.ralrevio.connector.packets.firmware;

import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;

/**
 * <P>
 * this class defines the Read Device Information command packet for the blueflame firmware
 * protocol. The generic abstract decoder which constructs is a data element which holds the
 * decoded packet in a usable object which should be a singleton.
 * 
 *
 */
public class FCP_ReadDeviceInfoPacket extends FCP_Packet {

	//**********************************************************************
	// Additional Protocol Definitions
	//**********************************************************************

	/** belt is treated as the modeled element by default during bootloading */
	protected static final byte WF_WFCP_DEFAULT_WAHOO_BLUE_PLATFORM = 0x02;
	
	//**********************************************************************
	// Private Data & Members
	//**********************************************************************

	private final byte[] productId = new byte[2];
	private final byte vendorId;
	private final byte hardwareVersion;
	private final byte[] modelNumber = new byte[2];
	private final byte[] deviceCapabilities = new byte[2];
	private final byte[] bootloaderVersion = new byte[4];
	
	private final byte wahooBluePlatform;
	
	public FCP_ReadDeviceInfoPacket(final byte[] pData) {
		super(Packet.Type.FCP_ReadDeviceInfoPacket);
	
		// Layout: bytes 0-1 product id, 2 vendor id, 3 hardware version, 4-5 model number, 6-7
		// device capabilities, 8-11 bootloader version, then an optional byte 12 for the platform.
		// Fewer than 12 bytes throws ArrayIndexOutOfBoundsException.
		int ucOffset = 0;

		productId[0] = pData[ucOffset++];
		productId[1] = pData[ucOffset++];

		vendorId = pData[ucOffset++];
		
		hardwareVersion = pData[ucOffset++];
		
		modelNumber[0] = pData[ucOffset++];
		modelNumber[1] = pData[ucOffset++];

		deviceCapabilities[0] = pData[ucOffset++];
		deviceCapabilities[1] = pData[ucOffset++];

		bootloaderVersion[0] = pData[ucOffset++];
		bootloaderVersion[1] = pData[ucOffset++];
		bootloaderVersion[2] = pData[ucOffset++];
		bootloaderVersion[3] = pData[ucOffset++];
		
		/** if the firmware itself tells us its platform, then overwrite the default value */
		if (pData.length > ucOffset) {
			// Only the 13th byte is read and anything past it is ignored. A 12-byte payload gets
			// platform 0x02.
			wahooBluePlatform = pData[ucOffset++];
		} else {
			wahooBluePlatform = WF_WFCP_DEFAULT_WAHOO_BLUE_PLATFORM;
		}		
	}
			
	@Override
	public String toString() {
		return "FCP_ReadDeviceInfoPacket [productId=" + Arrays.toString(productId) + ", vendorId=" + vendorId + ", hardwareVersion="
				+ hardwareVersion + ", modelNumber=" + Arrays.toString(modelNumber) + ", deviceCapabilities=" + Arrays.toString(deviceCapabilities)
				+ ", bootloaderVersion=" + Arrays.toString(bootloaderVersion) + ", wahooBluePlatform=" + wahooBluePlatform
				+ "]";
	}
	
		
}
