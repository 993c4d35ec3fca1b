package com.ralrevio.connector.firmware;

import com.ralrevio.connector.packets.firmware.FCP_Packet;

import java.util.ArrayList;

/**
 * 
 * Represents a 1K block of code
 *
 * Block start packet is a 4 byte start address, in little endian order, ie LSB first.
 * 
 * Block end packet is a 2 byte length, in little endian order, ie LSB first.
 * 
 * Data packets are a 1 byte 0 based sequence number and up to 18 bytes of code...
 *  
 * In a data block, then first packet is a block start, final packet is a block end.
 * All other packets are data packets, with sequence going from 0 to n.
 * 
 */
class WBCodeBlock {
    
    private final ArrayList<Byte> code = new ArrayList<Byte>(WBFirmware.WF_WAHOO_BLUE_MAX_CODE_BLOCK_SIZE);
    /**
     * Read position into code. addByte advances it with every append, so a freshly loaded block
     * reports no remaining bytes until resetCodePointer sets it back to 0.
     */
    private int codeIndex = 0;
    private final long ulStartAddress; // Start address
    
    private boolean bStartSent;        // Start message sent
    private boolean bEndSent;          // End message sent
    
    /**
     * Constructor
     * 
     * @param ulAddress start address of the block
     */
    WBCodeBlock(long ulAddress) {
        ulStartAddress = ulAddress;
    }
    
    boolean hasRemainingBytes() {
        final int remainingBytes = remainingBytes();
        return remainingBytes > 0;
    }
    
    private int remainingBytes() {
        int result = 0;
        // An empty block always has 0 remaining, so it skips its start and data packets and goes
        // straight to its end packet.
        if (code.size() > 0) {
            result = code.size() - codeIndex;
        }
        return result;
    }

    private int remainingCapacity() {
        final int result = WBFirmware.WF_WAHOO_BLUE_MAX_CODE_BLOCK_SIZE - length();
        return result;
    }

    boolean hasRemainingCapacity() {
        final int capacity = remainingCapacity();
        return capacity > 0;
    }
    
    int length() {
        return code.size();
    }

    /**
     * 
     * @param ucByte The byte that is to be added to the block
     * @return Success
     */
    boolean addByte(final byte ucByte) {
        boolean result = hasRemainingCapacity();

        if (result) {
            code.add(ucByte);
            codeIndex++;
        }   

        return result;
    }
    
    /**
     * 
     * @return The number of bytes actually copied.
     */
    int copyBytes(final int ucCount, final byte[] data, final int copyToStartIndex) {
        // Copies min(ucCount, remaining) bytes and advances the read position; data must have room
        // for ucCount bytes from copyToStartIndex. At 18 bytes per packet a full 1024 byte block
        // takes 57 data packets: 56 of 18 and one of 16.
        final int bytesRemaining = remainingBytes();
        
        // How many can we copy
        int result;
        if (bytesRemaining > ucCount) {
            result = ucCount;
        } else {
            result = bytesRemaining;
        }

        if (result > 0) {
            // Copy the data
            for (int i = 0; i < result; i++) {
                data[copyToStartIndex + i] = code.get(codeIndex++);
            }
        }
        
        return result;
    }
    
    /**
     * Format the start of block message into a buffer.
     * 
     * @return Number of bytes used in the buffer.
     */
    int encodeStartPacket(byte[] pucBuffer) {
        // Opcode plus the low 32 bits of the address, LSB first: 0x14000 is encoded as 00 40 01
        // 00.
        int result = 5;
        
        pucBuffer[0] = FCP_Packet.FCP_OpCode.DATA_BLOCK_START.getCode();
        pucBuffer[1] = (byte) ulStartAddress;
        pucBuffer[2] = (byte) (ulStartAddress >> 8);
        pucBuffer[3] = (byte) (ulStartAddress >> 16);
        pucBuffer[4] = (byte) (ulStartAddress >> 24);
        
        bStartSent = true;
        
        return result;
    }
    
    /**
     * Format the end of block message into a buffer.
     *  
     * @return Number of bytes used in the buffer.
     */
    int encodeEndPacket(byte[] buffer) {
        int result = 3;
        
        int size = length();

        buffer[0] = FCP_Packet.FCP_OpCode.DATA_BLOCK_END.getCode();
        // Only the low 16 bits of the length are sent; a full block of 1024 goes out as 00 04.
        buffer[1] = (byte) size;
        buffer[2] = (byte) (size >> 8);
        
        bEndSent = true;
        
        return result;    
    }
    
    /**
     * Reset block code pointer.
     */
    void resetCodePointer() {
        // Clearing both flags makes the block send its start, data and end again from the first
        // byte.
        codeIndex      = 0;
        bStartSent     = false;
        bEndSent       = false;
    }
    
    /**
     * Whether the block end message has been sent.
     *  
     * @return true = end message has been sent (block has been successfully loaded)
     */
    boolean isEndSent() {
        return bEndSent;
    }
    
    /**
     * Whether the block start message has been sent.
     * 
     * @return true = start message has been sent.
     */
    boolean isStartSent() {
        return bStartSent;
    }
    
    /**
     * @return the start address of the block.
     */
    long getStartAddress() {
        return ulStartAddress;
    }
};
