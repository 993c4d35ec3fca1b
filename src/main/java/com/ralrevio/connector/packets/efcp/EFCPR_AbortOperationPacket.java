/*
 * Decodes the device's reply to an abort request and builds that request as a single opcode byte.
 */
package com.ralrevio.connector.packets.efcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.EchoFitFileDownload;
import com.ralrevio.connector.packets.Packet;

/**
 * EFCP Abort Operation response.
 */
public class EFCPR_AbortOperationPacket extends EFCPR_Packet {
	
	private final EchoFitFileDownload.AsynchronousOperationType mOperationType;
	
	public EFCPR_AbortOperationPacket(EFCPR_Packet.EFCP_RspCode rspCode, Decoder value) {
		super(Packet.Type.EFCPR_AbortOperationPacket, rspCode);
		
		// Only a Success response carries a body; any other code leaves the operation type null
		// without reading from the decoder.
		if (rspCode != EFCPR_Packet.EFCP_RspCode.Success) {
			this.mOperationType = null;
		} else {
			// The single body byte is turned into an operation type through fromCode.
			this.mOperationType = EchoFitFileDownload.AsynchronousOperationType.fromCode(value.uint8());	
		}
	}
	
	public EchoFitFileDownload.AsynchronousOperationType getOperationType() {
		return mOperationType;
	}

	@Override
	public String toString() {
		return "EFCPR_AbortOperationPacket [operationType=" + mOperationType + ", rspCode=" + getRspCode() + "]";
	}
	
	/**
     * Encode for sending to the peripheral.
     * Abort on-going operation.
     *
     * @return the op code byte
     */
	public static byte encodeRequest() {
		// The request has no parameters, so the opcode alone is the whole message.
		return EFCP_OpCode.AbortOperation.getCode();
	}

}
