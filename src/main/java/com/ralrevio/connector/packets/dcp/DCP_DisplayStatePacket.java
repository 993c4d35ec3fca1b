/*
 * Decodes the device's display-state notification into a timestamp, a page index and a button bit
 * field, and tests single buttons against that field.
 */
package com.ralrevio.connector.packets.dcp;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.display.DisplayButtonPosition;
import com.ralrevio.connector.packets.Packet;

/**
 * Display State Packet (Opcode 0x01). Sent from the btle device to the phone to indicate the current display state.
 * 
 */
public class DCP_DisplayStatePacket extends DCP_Packet {

    private final int timestamp;
    private final int pageIndex;
    private final int buttonState;

    public DCP_DisplayStatePacket(byte[] pData) {
        super(Packet.Type.DCP_DisplayStatePacket);

        // pData needs at least five bytes, read in order: timestamp at 0–1, page index at 2,
        // button state at 3–4. Java evaluates the offset++ arguments left to right, so each pair
        // keeps its order.
        int offset = 0;
        timestamp = Decode.uint16(pData[offset++], pData[offset++]);
        pageIndex = Decode.uint8(pData[offset++]);
        buttonState = Decode.uint16(pData[offset++], pData[offset++]);
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getButtonState() {
        return buttonState;
    }

    public int getTimestamp() {
        return timestamp;
    }

    /**
     * @param position
     * @return true if the button is pressed down
     */
    public boolean isButtonPressed(DisplayButtonPosition position) {
        // A cleared bit counts as pressed: with mask 0x01 and buttonState 0x0002 this returns
        // true.
        return (buttonState & position.getMask()) == 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Each position is written as 1 if pressed and 0 if not, and trim drops the last space.
        for (DisplayButtonPosition pos : DisplayButtonPosition.VALUES) {
            sb.append(pos).append(":").append(isButtonPressed(pos) ? "1 " : "0 ");
        }
        return "DCP_DisplayStatePacket [pageIndex=" + pageIndex + ", buttonState=" + buttonState + ", timestamp=" + timestamp + ", " + sb.toString().trim() + "]";
    }
}
