package com.ralrevio.connector.packets.efcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.EchoFitFileDownload;
import com.ralrevio.connector.packets.Packet;

/**
 *
 * Delete File.
 */
public class EFCPR_DeleteFilePacket extends EFCPR_Packet {
    
    public EFCPR_DeleteFilePacket(EFCP_RspCode rspCode, Decoder value) {
        // This response carries only its code, and the decoder is not read.
        super(Packet.Type.EFCPR_DeleteFilePacket, rspCode);
    }
    
    /**
     * Encode for sending to the peripheral.
     *
     * @param fileName       the file name
     * @param fileType the file type
     * @return the byte[]
     */
    public static byte[] encodeRequest(String fileName, EchoFitFileDownload.FileType fileType) {

        // This uses the same layout as the begin-file-download request: op code, fixed-width name,
        // file type, which is the name length plus 2 bytes.
        byte[] data = new byte[1 + EFCP_FileName.getLength() + 1];

        data[0] = EFCP_OpCode.DeleteFile.getCode();

        System.arraycopy(EFCP_FileName.encode(fileName), 0, data, 1, EFCP_FileName.getLength());

        data[1 + EFCP_FileName.getLength()] = fileType.getCode();

        return data;
    }

    @Override
    public String toString() {
        return "EFCPR_DeleteFilePacket [getRspCode()=" + getRspCode() + "]";
    }
}
