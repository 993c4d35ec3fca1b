/*
 * Decodes the reply that FCPR_Packet.create builds for a GET_BOOTLOAD_VERSION response. The
 * superclass reads the response code from byte 1. On success, bytes 2 to 5 fill the four version
 * fields; otherwise all four stay zero.
 */
package com.ralrevio.connector.packets.firmware.response;

import com.ralrevio.connector.packets.Packet;

public class FCPR_BootloadVersionPacket extends FCPR_Packet {

	private byte ti_bsl_api;
	private byte memory_map;
	private byte command;
	private byte boot_loader;
	
    public FCPR_BootloadVersionPacket(byte[] pData) {
    	
    	super(Packet.Type.FCPR_BootloadVersionPacket, pData);
    	
    	// On success, pData must hold at least six bytes, or the reads below throw
    	// ArrayIndexOutOfBoundsException.
    	if (successfull()) {
    		ti_bsl_api = pData[2];
    		memory_map = pData[3];
    		command = pData[4];
    		boot_loader = pData[5];
    	}
    	else {
    		ti_bsl_api = 0;
    		memory_map = 0;
    		command = 0;
    		boot_loader = 0;
    	}
	}

	@Override
	public String toString() {
		return "FCPR_BootloadVersionPacket [ti_bsl_api=" + ti_bsl_api
				+ ", memory_map=" + memory_map + ", command=" + command
				+ ", boot_loader=" + boot_loader + ", successfull()="
				+ successfull() + "]";
	}

}
