package com.ralrevio.connector.packets.efcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * EFCP Begin File List Download response.
 */
public class EFCPR_BeginFileListDownloadPacket extends EFCPR_Packet {
    
    /** The file list version. */
    private final int mFileListVersion;
    
    /** The file count. */
    private final int mFileCount;
    
    /**
     * Instantiates a new EFCP begin file list download packet.
     *
     * @param rspCode the rsp code
     * @param value the value
     */
    public EFCPR_BeginFileListDownloadPacket(EFCPR_Packet.EFCP_RspCode rspCode, Decoder value) {
        super(Packet.Type.EFCPR_BeginFileListDownloadPacket, rspCode);

        // On failure nothing is read, and both fields are -1, which the unsigned reads never
        // return.
        if (rspCode != EFCPR_Packet.EFCP_RspCode.Success) {
            this.mFileListVersion = -1;
            this.mFileCount = -1;
        } else {
            // The version byte precedes the 16-bit file count, which ranges 0..65535.
            this.mFileListVersion = value.uint8();
            this.mFileCount = value.uint16();
        }
    }
    
    /**
     * Gets the file list version.
     *
     * @return the fileListVersion or -1
     */
    public int getFileListVersion() {
        return mFileListVersion;
    }

    /**
     * Gets the file count.
     *
     * @return the fileCount  or -1
     */
    public int getFileCount() {
        return mFileCount;
    }

    @Override
	public String toString() {
		return "EFCPR_BeginFileListDownloadPacket [fileListVersion=" + mFileListVersion + ", fileCount=" + mFileCount
				+ ", getRspCode()=" + getRspCode() + "]";
	}

    /**
     * Encode for sending to the peripheral.
     * Request the file list
     *
     * @return the op code byte
     */
    public static byte encodeRequest() {
        // The request is the single op-code byte with no arguments.
        return EFCP_OpCode.BeginFileListDownload.getCode();
    }
}
