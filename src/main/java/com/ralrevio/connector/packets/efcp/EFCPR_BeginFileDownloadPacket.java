package com.ralrevio.connector.packets.efcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.EchoFitFileDownload;
import com.ralrevio.connector.packets.Packet;

/**
 * EFCP Begin File Download response.
 */
public class EFCPR_BeginFileDownloadPacket extends EFCPR_Packet {
    
    /** The file size. */
    private final long mFileSize;
    
    /** The fileList version. */
    private final int mFileListVersion;
    
    /**
     * Instantiates a new EFCP begin filedownload packet.
     *
     * @param rspCode the rsp code
     * @param value the value
     */
    public EFCPR_BeginFileDownloadPacket(EFCPR_Packet.EFCP_RspCode rspCode, Decoder value) {
        super(Packet.Type.EFCPR_BeginFileDownloadPacket, rspCode);
        
        // Failure responses are not read. Both fields are set to -1, a value the unsigned reads
        // never produce, to mark them absent.
        if (rspCode != EFCPR_Packet.EFCP_RspCode.Success) {
            this.mFileSize = -1;
            this.mFileListVersion = -1;
        } else {
            // The success payload is a 32-bit file size followed by a one-byte list version. The
            // size is held in a long because a uint32 can exceed the int range.
            this.mFileSize = value.uint32();
            this.mFileListVersion = value.uint8();
        }
    }

    /**
     * Gets the file size.
     *
     * @return the fileSize  or -1
     */
    public long getFileSize() {
        return mFileSize;
    }
    
    /**
     * Gets the file list version.
     *
     * @return the fileListVersion or -1
     */
    public int getFileListVersion() {
        return mFileListVersion;
    }

    @Override
	public String toString() {
		return "EFCPR_BeginFileDownloadPacket [fileSize=" + mFileSize + ", fileListVersion=" + mFileListVersion
				+ ", getRspCode()=" + getRspCode() + "]";
	}

    /**
     * Encode for sending to the peripheral.
     * Request the download of a file
     *
     * @param fileName       the file name
     * @param fileType the file type
     * @return the byte[]
     */
    public static byte[] encodeRequest(String fileName, EchoFitFileDownload.FileType fileType) {

        // The layout is an op-code byte, then EFCP_FileName.getLength() name bytes, then the
        // file-type byte, so the array is the name length plus 2.
        byte[] data = new byte[1 + EFCP_FileName.getLength() + 1];

        data[0] = EFCP_OpCode.BeginFileDownload.getCode();

        // Exactly getLength() bytes are copied, so the encoded name must be at least that long.
        System.arraycopy(EFCP_FileName.encode(fileName), 0, data, 1, EFCP_FileName.getLength());

        data[1 + EFCP_FileName.getLength()] = fileType.getCode();

        return data;
    }


}
