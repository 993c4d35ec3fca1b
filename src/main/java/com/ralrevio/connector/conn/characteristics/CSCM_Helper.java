/*
 * Handles CSCM packets by adding no logic of its own; every packet goes straight to the
 * CrankWheelRevsHelper parent.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

/**
 * Handles CSCM packets.
 */
public class CSCM_Helper extends CrankWheelRevsHelper {

	private static final Logger L = new Logger(CSCM_Helper.class);
	
	public CSCM_Helper(Observer observer) {
		super(observer);
	}
	
	@Override
	public void processPacket(Packet packet) {
		super.processPacket(packet);
	}
}
