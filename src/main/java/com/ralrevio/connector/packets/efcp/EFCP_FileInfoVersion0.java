/*
 * Decodes one file list entry: a 16-byte padded name, then a one-byte file type, then a four-byte
 * size. That makes 21 bytes in all, which is what getLength reports.
 */
package com.ralrevio.connector.packets.efcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.EchoFitFileDownload;

public class EFCP_FileInfoVersion0 {

    public static int getLength() {
        return EFCP_FileName.getLength() + 5;
    }

    public static EchoFitFileDownload.FileInfo decode(Decoder decoder) {
        EFCP_FileName fileName = new EFCP_FileName(decoder);
        // The read order must match the layout that getLength counts; the type byte goes through
        // FileType.fromCode.
        int fileType = decoder.uint8();
        long fileSize = decoder.uint32();
        return new EchoFitFileDownload.FileInfo(fileName.getFileName(), EchoFitFileDownload.FileType.fromCode(fileType), fileSize);
    }

}
