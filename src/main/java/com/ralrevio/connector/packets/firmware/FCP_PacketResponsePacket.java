package com.ralrevio.connector.packets.firmware;

import com.ralrevio.connector.packets.Packet;

/** 
 * <P>
 * In the blueflame protocol this was the WAHOO CONTROL POINT Packet Response packet 
 * 
 * In the BOLT protocol is was the WFCP Packet Response packet.
 * 
 * 
 *
 */
public class FCP_PacketResponsePacket extends FCP_Packet {

	/** our response sequence is the first character */
	protected final static byte WF_WFCP_RESPONSE_SEQUENCE_OFFSET = 0;
	
	//**********************************************************************
	// Private Data & Members
	//**********************************************************************

	private final byte sequence;
		
	/** construct our packet message */
	public FCP_PacketResponsePacket(final byte[] pData) {
		super(Packet.Type.FCP_PacketResponsePacket);
		
		// pData must hold at least one byte; an empty array throws ArrayIndexOutOfBoundsException.
		// Any later bytes are ignored.
		sequence = pData[WF_WFCP_RESPONSE_SEQUENCE_OFFSET + 0];
		// Nothing more to decode for this packet
	}

	public byte getSequence() {
		return sequence;
	}

	@Override
	public String toString() {
		return "FCP_PacketResponsePacket [sequence=" + sequence + "]";
	}
	
}
