/*
 * Collects the bytes of a file list download and turns them into file entries. On success the
 * begin response fixes the sizes: a buffer of fileCount times the entry length and a list with
 * room for fileCount entries. Otherwise both stay null. onNewData appends each chunk to the
 * buffer, and onFinished decodes the whole buffer entry by entry. getFileList returns the list
 * only while the stream status is COMPLETE.
 */
package com.ralrevio.connector.packets.efcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.EchoFitFileDownload;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class EFCP_FileListStream extends EFCP_Stream<EFCPR_BeginFileListDownloadPacket, EFCPE_FileListDownloadPartPacket> {
    private static final Logger L = new Logger("EFCP_FileListStream");

    private final ByteArrayOutputStream mOutputStream;
    private final Collection<EchoFitFileDownload.FileInfo> mFileList;

    public EFCP_FileListStream(EFCPR_BeginFileListDownloadPacket beginFileListDownloadResponse) {
        super(beginFileListDownloadResponse);

        if (beginFileListDownloadResponse.success()) {
            // The long expected length becomes the initial capacity; for version 0 with 10 files
            // it is 10 * 21 = 210 bytes, and the buffer still grows if more arrives.
            mOutputStream = new ByteArrayOutputStream((int)getExpectedLength());
            // This sets capacity only; the list starts empty and onFinished fills it.
            mFileList = new ArrayList<EchoFitFileDownload.FileInfo>(mBeginResponse.getFileCount());
        } else {
            mOutputStream = null;
            mFileList = null;
        }
    }

    /**
     * @return the file list, or null if the stream is incomplete or an error occurred
     */
    public Collection<EchoFitFileDownload.FileInfo> getFileList() {
        // INCOMPLETE and ERROR both give null, so null means no usable list, not an empty one.
        return mStatus.accept(new Status.Visitor<Collection<EchoFitFileDownload.FileInfo>>() {
            @Override
            public Collection<EchoFitFileDownload.FileInfo> visitINCOMPLETE(int percentCompleted) {
                return null;
            }

            @Override
            public Collection<EchoFitFileDownload.FileInfo> visitCOMPLETE() {
                return mFileList;
            }

            @Override
            public Collection<EchoFitFileDownload.FileInfo> visitERROR(EFCP_Stream.Error error) {
                return null;
            }
        });
    }

    @Override
    protected long getExpectedLength() {
        long fileListLength;
        // Only version 0 has a known entry layout; any other version logs an error and reports
        // length 0.
        switch (mBeginResponse.getFileListVersion()) {
            case 0:
                int fileInfoLength = EFCP_FileInfoVersion0.getLength();
                fileListLength = mBeginResponse.getFileCount() * fileInfoLength;
                break;
            default:
                L.e("Unsupported file list version", mBeginResponse.getFileListVersion());
                fileListLength = 0;
                break;
        }
        return fileListLength;
    }

    @Override
    protected boolean onNewData(byte[] data, long streamPos) {
        boolean success = true;
        try {
            // Appends each chunk in arrival order; streamPos is not used, so the chunks must
            // arrive in sequence.
            mOutputStream.write(data);
        } catch (IOException e) {
            // A failed write is reported to the caller as false rather than thrown.
            L.e("Error storing file list stream bytes", e);
            success = false;
        }
        return success;
    }

    @Override
    protected boolean onFinished() {
        byte[] bytes = mOutputStream.toByteArray();

        Decoder decoder = new Decoder(bytes);

        boolean success = true;
        // Decodes entries until the buffer is used up; 42 bytes of version 0 data give two 21-byte
        // entries.
        while (decoder.remaining() > 0) {
            EchoFitFileDownload.FileInfo info;
            switch (mBeginResponse.getFileListVersion()) {
                case 0:
                    info = EFCP_FileInfoVersion0.decode(decoder);
                    break;
                default:
                    L.e("Unsupported file list version", mBeginResponse.getFileListVersion());
                    info = null;
                    break;
            }
            // With an unsupported version, decoding stops at the first entry when there is data;
            // onFinished then returns false and the list stays empty.
            if (info == null) {
                success = false;
                break;
            }
            mFileList.add(info);
        }

        return success;
    }
}
