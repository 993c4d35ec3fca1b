package com.ralrevio.connector.firmware;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.firmware.FCP_Packet;
import com.ralrevio.connector.util.io.FileReader;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Represents the firmware to be downloaded to a WFCP device, as a set of 1K blocks.
 * 
 * Block start packet is a 4 byte start address, in little endian order, ie LSB first.
 * 
 * Block end packet is a 2 byte length, in little endian order, ie LSB first.
 * 
 * Data packets are a 1 byte 0 based sequence number and up to 18 bytes of code...
 *  
 * 
 */
public class WBFirmware {
    
    private static final Logger L = new Logger(WBFirmware.class);
    
    /**
     * Descriptor class
     * 
     */
    public static class WBFirmwareVersionDescriptor {
        public boolean currentVersion;
        
        public String   firmwareName;
        public String   firmwareVendor; 
        public String   firmwareVersion; 
        public String   firmwareVersionComment;
        public long     firmwareFileCRC32;
        
        public WBFirmwareVersionDescriptor() {
            currentVersion  = false;
        }
    }
    
    // Constants
    static final int WF_WAHOO_BLUE_MAX_CODE_BLOCK_SIZE = 1024;
    
    private static final int WF_WAHOO_BLUE_MAX_CODE_BLOCKS = 32;    

    /**
     * One packet is an opcode byte, a sequence byte and up to 18 code bytes.
     */
    public static final int WF_WFCP_MAX_PACKET_SIZE = 20;
    
    // Firmware collection
    private ArrayList<WBCodeBlock> codeBlocks = new ArrayList<WBCodeBlock>(WF_WAHOO_BLUE_MAX_CODE_BLOCKS);
    
    // Firmware File Loader
    private char ucSequence;    
    /**
     * Stays null until the first '@' address line is parsed.
     */
    private WBCodeBlock currentCodeBlock = null;
    /**
     * While loading this counts the blocks added; after resetCodePointer it is the index of the
     * block being sent.
     */
    private int    blockIndex = 0;

    private boolean isEncrypted;

    private boolean bEndTransferSent;       
    
    private int    usChecksumA  = 0;
    private int    usChecksumB  = 0;
    private int    usChecksumIVT  = 0;
    private int    usSizeA  = 0;
    private int    usSizeB  = 0;
    private int    bootloadCommandVersion = 0;

    /**
     * Used instead of the plain A/B values when the bootload command version is below 2.
     */
    private int    usChecksumA_Full = 0;
    private int    usChecksumB_Full = 0;
    private int    usSizeA_Full = 0;
    private int    usSizeB_Full = 0;    
    
    /**
     * Constructor
     */
    public WBFirmware() {
    }

    /**
     * Construct the code blocks from the array list of text strings.
     *  
     * @param codeLines an ArrayList of strings, one for each line of code.
     * @return status = successfully loaded, or no text lines
     */
    boolean loadFromLineArray(final List<String> codeLines) {
        // An empty list fails. Blank lines are skipped, and the first line that fails to parse
        // stops loading, keeping the blocks already built.
        boolean result = codeLines.size() > 0;
        
        if (result) {
            for(String line : codeLines) {
                if (line.length() != 0) {
                    if (!parseLine(line)) {
                        result = false;
                        break;
                    }
                }
            }
        }
        
        return result;
    }
    
    /**
     * 
     * @return a percentage of block progress
     */
    public int blockPercent() {
        // Needs at least one block, otherwise the integer division throws ArithmeticException.
        // Example: blockIndex 3 of 8 blocks gives 37.
        return ((blockIndex * 100) / codeBlocks.size());
    }

    /**
     * 
     * @return the code size in bytes
     */
    public int codeSize() {
        int result = 0;
        
        for (WBCodeBlock codeBlock : codeBlocks) {
            int thisBlockSize = codeBlock.length();
            result += thisBlockSize;
        }
    
        return result;
    }
    
    /**
     * 
     * @return true if there is more data to send
     */
    public boolean hasDataToSend() {
        // Callers should check this before encodeDataPacket, which needs a current block.
        return codeBlocks.size() > 0 && !bEndTransferSent;
    }
    
    /**
     * @return The base (start) address of firmware
     */
    public long ulBaseAddress() {
        long result = 0;
        
        if (codeBlocks.size() > 0) {
            result = codeBlocks.get(0).getStartAddress();
        }
        
        return result;
    }
    
    /**
     * Add a block to the firmware.
     * 
     * @param ulAddress Start address of the block
     * @return the new block, which also becomes the current block
     */
    private WBCodeBlock addBlock(long ulAddress) {
        WBCodeBlock newBlock = new WBCodeBlock(ulAddress);
        codeBlocks.add(newBlock);
        blockIndex++;
        currentCodeBlock = newBlock;
        
        return currentCodeBlock;
    }
    
    /**
     * Add a single code byte to the last block.
     */
    private void addCodeByte(final byte ucByte) {
        // Requires an '@' address line before any code bytes, otherwise currentCodeBlock is null.
        // A full block rolls over into a new block 1024 bytes further on, so addresses stay
        // contiguous.
        if (currentCodeBlock.hasRemainingCapacity()) {
            currentCodeBlock.addByte(ucByte);
        } else {
            // Calculate the new address
            long ulAddress = currentCodeBlock.getStartAddress() + 1024;
            addBlock(ulAddress); // Add it to the list
            currentCodeBlock.addByte(ucByte); // Add the byte, we know it will fit.
        }
    }
        
    /**
     * Convert an address string into an address value
     * 
     * Format is somthing like @000000014000
     *   
     * @param addressLine The address string, e.g. @000000014000
     * @return the corresponding address value
     */
    private long parseAddress(final String addressLine) {
      // Everything after the leading '@' is read as hex: "@000000014000" gives 0x14000 (81920).
      // Non-hex text throws NumberFormatException, which parseLine does not catch.
      return Long.parseLong(addressLine.substring(1, addressLine.length()),16);
    }
    
    /**
     * Parse a checksum comment line. The value follows the code as two hex bytes,
     * LSB first, optionally followed by a two byte size, LSB first.
     * 
     * @return Success
     */
    private boolean parseChecksum(final String checksumLine) {
        boolean result = false;
        
        // Tokens are split on single spaces: token 1 is the code, tokens 2-3 the checksum and 4-5
        // the optional size. Example: "; a: 34 12 00 04" gives checksum 0x1234 and size 0x0400
        // (1024).
        final String[] checksumBytes = checksumLine.split(" ");
        
        if ((checksumBytes.length > 3) && (checksumBytes[2].length() == 2) && (checksumBytes[3].length() == 2)) {
            final char ucLSB = (char) Integer.parseInt(checksumBytes[2], 16);
            final char ucMSB = (char) (((char) Integer.parseInt(checksumBytes[3], 16)) << 8);
            final int usChecksum = ucLSB | ucMSB;     
                
            final String checksumCode = checksumBytes[1];
            if (checksumCode.equals("a:"))  {
                usChecksumA = usChecksum;
                // Optional size
                if ((checksumBytes.length > 5) && (checksumBytes[4].length() == 2) && (checksumBytes[5].length() == 2)) {
                    final char nucLSB = (char) Integer.parseInt(checksumBytes[4], 16);
                    final char nucMSB = (char) (((char) Integer.parseInt(checksumBytes[5], 16)) << 8);
                    usSizeA = nucLSB | nucMSB;     
                }
                result = true;
            } else if (checksumCode.equals("b:"))  {
                usChecksumB = usChecksum;
                // Optional size
                if ((checksumBytes.length > 5) && (checksumBytes[4].length() == 2) && (checksumBytes[5].length() == 2)) {
                    final char nucLSB = (char) Integer.parseInt(checksumBytes[4], 16);
                    final char nucMSB = (char) (((char) Integer.parseInt(checksumBytes[5], 16)) << 8);
                    usSizeB = nucLSB | nucMSB;     
                }
                result = true;
            } else if (checksumCode.equals("i:") || checksumCode.equals("v:"))  {
                // Both i: and v: set the IVT checksum.
                usChecksumIVT = usChecksum;
                result = true;
            } else if (checksumCode.equals("a_enc:"))  {
                // Encrypted lines only set the flag; their checksum bytes are not kept.
                isEncrypted = true;
                result = true;
            } else if (checksumCode.equals("b_enc:"))  {
                isEncrypted = true;
                result = true;
            } else if (checksumCode.equals("a_full:"))  {
                usChecksumA_Full = usChecksum;
                // Unlike a: and b:, the size tokens are read without a length check, so a full
                // line without them throws ArrayIndexOutOfBoundsException.
                final char nucLSB = (char) Integer.parseInt(checksumBytes[4], 16);
                final char nucMSB = (char) (((char) Integer.parseInt(checksumBytes[5], 16)) << 8);
                usSizeA_Full = nucLSB | nucMSB;     
                result = true;
            } else if (checksumCode.equals("b_full:"))  {
                usChecksumB_Full = usChecksum;
                final char nucLSB = (char) Integer.parseInt(checksumBytes[4], 16);
                final char nucMSB = (char) (((char) Integer.parseInt(checksumBytes[5], 16)) << 8);
                usSizeB_Full = nucLSB | nucMSB;     
                result = true;
            } else {
                result = false;
            }
        }
        
        return result;
    }
    
    /**
     * Parse a line full of code bytes broken down into 8 bit HEX blocks.
     *  
     * @param codeLine the code string
     * @return true if it worked.
     */
    private boolean parseCode(final String codeLine) {
        boolean result = false;

        final String[] hexBytes = codeLine.split(" ");
        
        // split never returns an empty array for a non-empty line, so this always succeeds; tokens
        // not exactly two characters long are skipped.
        if (hexBytes.length > 0) {
            result = true;
        } else {
            return result;
        }
        
        for (String hexString : hexBytes ) {
            
            if (hexString.length() == 2) {
                // A two-character token that is not hex throws NumberFormatException.
                final byte ucByte = (byte) Integer.parseInt(hexString, 16);
                addCodeByte(ucByte);
            }
        }
        
        return result;
    }
    
    /**
     * Parse a line from the file to determine what kind of data is on the line:
     * a block start address (@), a comment (;), the final line (q) or code bytes.
     * 
     * @return success
     */
    private boolean parseLine(final String line) {
        boolean result = line.length() > 0;
        if (!result) {
            return result;
        }
        
        final char firstChar = line.charAt(0);
        
        switch (firstChar) {
            case '@':  /*  New block start address  */
                final long ulAddress = parseAddress(line);
                currentCodeBlock = addBlock(ulAddress);
                result = currentCodeBlock.getStartAddress() == ulAddress;
                break;
            case ';':  /*  Comment */
                // Comment lines always succeed, even when their version or checksum fails to parse
                // or the checksum code is unknown.
                if (line.startsWith("; v:")) {
                    parseVersion(line);
                } else {
                    parseChecksum(line);
                }
                result = true;
                break;                
            // 'q' does not stop loading; later lines are still parsed.
            case 'q' :  /*  Final line */
                result = true;
                break;
            default:  
                result = parseCode(line);            
                break;
        }           
        return result;
    }
    
    /**
     * Parse the version line from the file
     * 
     * Expected form is: ; v: 2.11.0.0 ...
     * @return success
     */
    private boolean parseVersion(final String versionLine) {
        // Only checks for four dot-separated parts. Nothing is stored, and parseLine ignores the
        // result.
        boolean result = false;
        
        String[] sa = versionLine.split(" ");
        
        if (sa.length > 2) {
            String s = sa[2];
            String[] sb = s.split("\\.");
            result = sb.length > 3;
        }
        
        return result;
    }
    
    /**
     * Reset block code pointer.
     * @return Success
     */
    public boolean resetCodePointer() {
        // Must be called after loading and before the first encodeDataPacket. Loading leaves every
        // block's read position at its end, the current block at the last one and blockIndex at
        // the block count.
        boolean result = codeBlocks.size() > 0;
        
        if (result) {
            for (WBCodeBlock codeBlock : codeBlocks) {
                codeBlock.resetCodePointer();
            }
        
            currentCodeBlock = codeBlocks.get(0);   // Note: start of block
            blockIndex     = 0;
            ucSequence     = 0;
            bEndTransferSent = false;
        }

        return result;
    }
    
    /**
     * Encode a data packet into a buffer.
     * 
     * If the current block has not sent its start message then encode it.
     * If the current block has not sent its end message then encode it.
     *      else move to the next block and encode the start of it.
     *
     * @return OpCode... either START BLOCK, END BLOCK, DATA PACKET or END TRANSFER message.
     *  
     */
    public byte encodeDataPacket(ByteBuffer packetData) {
        // Each call encodes one packet: a block start, then data packets until the block is empty,
        // then the block end, then the next block. After the last block comes one end transfer
        // message, then nothing.
        byte retVal = FCP_Packet.FCP_OpCode.NULL.getCode();
        int bytesToCopy = 0;
        final byte[] aucBuffer = new byte[WF_WFCP_MAX_PACKET_SIZE]; // Create buffer for the packet
                
        // An empty block never sends a start packet, only an end packet with length 0.
        if (currentCodeBlock.hasRemainingBytes()) {         // Is there anything to send in the current block?
            if (!currentCodeBlock.isStartSent()) {          // Has the start message been sent? 
                L.v("encodeDataPacket block start", currentCodeBlock.getStartAddress());
                bytesToCopy =  currentCodeBlock.encodeStartPacket(aucBuffer); // Give the code block a buffer to encode into.
                ucSequence = 0; // Sequence numbers start from zero on each code block
                retVal = FCP_Packet.FCP_OpCode.DATA_BLOCK_START.getCode();
            } else { // The block has been sent, so now send data bytes...
                L.v("encodeDataPacket packet", (int)ucSequence);
                aucBuffer[0] = FCP_Packet.FCP_OpCode.DATA_PACKET.getCode();
                // The char sequence is cast to byte and wraps after 255; a 1024 byte block uses 0
                // to 56.
                aucBuffer[1] = (byte) ucSequence++;
                // Send out the data packet
                bytesToCopy = 2 + currentCodeBlock.copyBytes(WF_WFCP_MAX_PACKET_SIZE - 2, aucBuffer, 2);
                retVal = FCP_Packet.FCP_OpCode.DATA_PACKET.getCode();
            }    
        } else { // No more data
            if (!currentCodeBlock.isEndSent()) { // Has the block end been sent? 
                L.v("encodeDataPacket end of block", blockIndex, currentCodeBlock.length());
                bytesToCopy = currentCodeBlock.encodeEndPacket(aucBuffer);
                retVal = FCP_Packet.FCP_OpCode.DATA_BLOCK_END.getCode();
            } else { // Both got sent so move onto the start of the next block...
                if (blockIndex < codeBlocks.size() - 1) {
                    blockIndex++;
                    currentCodeBlock = codeBlocks.get(blockIndex);
                    ucSequence = 0; // Sequence numbers start from zero on each code block
                    L.v("encodeDataPacket new block", blockIndex, currentCodeBlock.getStartAddress());
                    bytesToCopy = currentCodeBlock.encodeStartPacket(aucBuffer);
                    ucSequence = 0; // Sequence numbers start from zero on each code block
                    retVal = FCP_Packet.FCP_OpCode.DATA_BLOCK_START.getCode();
                } else { // All blocks sent, so send the end transfer messages
                    if (!bEndTransferSent) {
                        L.v("encodeDataPacket end of transfer");
                        encodeEndOfTransferMessage(aucBuffer);
                        bEndTransferSent = true;
                        // Matches the 11 bytes that encodeEndOfTransferMessage writes.
                        bytesToCopy = 11;
                        retVal = FCP_Packet.FCP_OpCode.END_TRANSFER.getCode();
                    } else {
                        // do nothing because we have sent everything
                        L.v("encodeDataPacket nothing to load", codeBlocks.size(), blockIndex);
                    }
                }                
            }
            
        }

        // The whole 20 byte buffer is written, so packetData needs 20 bytes remaining, and bytes
        // past bytesToCopy are zeros. The position is then set to bytesToCopy as an absolute
        // index, which marks the packet length only when packetData started at 0.
        if (bytesToCopy > 0) {
            for (int i = 0; i < aucBuffer.length; i++) {
                packetData.put(aucBuffer[i]);
            }
        }

        ((Buffer) packetData).position(bytesToCopy);

        return retVal;
    }
    
    /**
     * Format the end of transfer message into a buffer.
     * 
     * After the opcode come checksum A, checksum B, checksum IVT, size A and size B,
     * each as two bytes, LSB first. Bootloader command versions below 2 use the
     * "full" checksums and sizes for A and B.
     *
     * @return Number of bytes encoded into the buffer.
     */
    private int encodeEndOfTransferMessage(byte[] buffer) {
        L.v("encodeEndOfTransferMessage" + bootloadCommandVersion + " csa: " + usChecksumA + ", csb: " + usChecksumB + ", civ: " + usChecksumIVT);
        // Opcode plus five 16-bit values, LSB first: 1 + 5 × 2 = 11 bytes.
        int bytesToCopy = 11;  
        
        buffer[0] = FCP_Packet.FCP_OpCode.END_TRANSFER.getCode();

        // The version stays 0 unless setBootloadCommandVersion is called, so the full values are
        // sent by default.
        if (bootloadCommandVersion >= 2) {              
            buffer[1] = (byte) usChecksumA;
            buffer[2] = (byte) (usChecksumA >> 8);
            buffer[3] = (byte) usChecksumB;
            buffer[4] = (byte) (usChecksumB >> 8);
            buffer[5] = (byte) usChecksumIVT;
            buffer[6] = (byte) (usChecksumIVT >> 8);
            buffer[7] = (byte) usSizeA;
            buffer[8] = (byte) (usSizeA >> 8);
            buffer[9] = (byte) usSizeB;
            buffer[10] = (byte) (usSizeB >> 8);
        } else {
            buffer[1] = (byte) usChecksumA_Full;
            buffer[2] = (byte) (usChecksumA_Full >> 8);
            buffer[3] = (byte) usChecksumB_Full;
            buffer[4] = (byte) (usChecksumB_Full >> 8);
            buffer[5] = (byte) usChecksumIVT;
            buffer[6] = (byte) (usChecksumIVT >> 8);
            buffer[7] = (byte) usSizeA_Full;
            buffer[8] = (byte) (usSizeA_Full >> 8);
            buffer[9] = (byte) usSizeB_Full;
            buffer[10] = (byte) (usSizeB_Full >> 8);
        }
    
        return bytesToCopy;    
    }

    public byte getEncryptedByte() {
        return (byte) (isEncrypted ? 1 : 0);
    }

    public boolean isEncrypted() {
        return isEncrypted;
    }

    public void setBootloadCommandVersion(byte bootloadCommandVersion) {
        L.d("setBootloadCommandVersion", bootloadCommandVersion);
        // The byte is signed, so values from 0x80 up become negative and select the full
        // checksums.
        this.bootloadCommandVersion = bootloadCommandVersion;
    }

    public static WBFirmware fromFile(File file) {
        WBFirmware firmware = null;

        try {
            List<String> lines = new ArrayList<String>();

            FileReader.ReadLinesResult result = FileReader.readLines(file, lines);

            if (result != FileReader.ReadLinesResult.SUCCESS) {
                L.e("fromFile reading file FAILED", file, result);
            } else {
                firmware = new WBFirmware();
                // The load result is not checked. A file that fails to parse partway still returns
                // a firmware holding the blocks loaded so far, and any exception yields null.
                firmware.loadFromLineArray(lines);            
            }
        } catch (Exception exception) {
            L.e("fromFile", exception.getMessage());
            exception.printStackTrace();
            firmware = null;
        }

        return firmware;
    }

}
