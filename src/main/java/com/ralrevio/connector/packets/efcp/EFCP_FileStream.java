/*
 * Reassembles a downloaded file from part payloads that arrive as one byte stream laid out as a
 * header, the file body and a two-byte footer. The base stream class feeds each payload in order,
 * together with its stream offset. The header is buffered until it is complete and then checked by
 * version. Body bytes are added to a running CRC-16 and written straight to the caller's output
 * stream, and the trailing bytes are buffered as the footer. When the base class reports the end,
 * the checksum stored in the footer is compared with the computed one.
 */
package com.ralrevio.connector.packets.efcp;

import com.ralrevio.common.codecs.Crc16;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.EchoFitFileDownload;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 *	Handles a file download stream of EFCPE_FileDownloadPartPacket packets.
 */
public class EFCP_FileStream extends EFCP_Stream<EFCPR_BeginFileDownloadPacket, EFCPE_FileDownloadPartPacket> {
	
	private static final Logger L = new Logger("EFCP_FileStream");
	
	/**
	 * Receives only body bytes; header and footer bytes are never written to it, and it is not
	 * closed here.
	 */
	private final OutputStream mOutputStream;
	
	private final byte[] mHeader;
	private final byte[] mFooter;
	
	/**
	 * Stream offset where the footer begins, which is the header length plus the file size; it is
	 * zero when the download was rejected.
	 */
	private final long mStartOfFooter;
	
	private final Crc16 mCalculatedCRC = new Crc16();

	private int mExpectedCRC;
	
	private int mHeaderPos;
	private int mFooterPos;
	
	public EFCP_FileStream(EFCPR_BeginFileDownloadPacket beginFileDownloadResponse, OutputStream outputStream) {
		super(beginFileDownloadResponse);
		
		mOutputStream = outputStream;

		// A rejected begin response gets empty buffers, so later calls have nothing to fill.
		if (beginFileDownloadResponse.success()) {
			mHeader = new byte[getHeaderLength()];
			mFooter = new byte[getFooterLength()];
			mStartOfFooter = getExpectedLength() - mFooter.length;
		} else {
			mHeader = new byte[0];
			mFooter = new byte[0];
			mStartOfFooter = 0;
		}
		
		mHeaderPos = 0;
		mFooterPos = 0;
	}
	
	@Override
	protected long getExpectedLength() {
		return getHeaderLength() + mBeginResponse.getFileSize() + getFooterLength();
	}
	
	@Override
	protected boolean onNewData(byte[] data, long streamPos) {
		// Header bytes come first. A payload may finish the header and also carry body bytes after
		// it; those bytes are cut off and handled below, with the offset moved past the header
		// part.
		if (mHeader.length - mHeaderPos > 0) {
			int n = Math.min(mHeader.length - mHeaderPos, data.length);
			System.arraycopy(data, 0, mHeader, mHeaderPos, n);
			mHeaderPos += n;
			if (mHeaderPos == mHeader.length) {
				if (!processHeader())
					return false;
			}
			if (n == data.length)
				return true;
			data = Arrays.copyOfRange(data, n, data.length);
			streamPos += n;
		}

		// Counts the bytes in this payload that come before the footer. For example, if the footer
		// starts at offset 110, a 4-byte payload at offset 108 gives 2, so 2 bytes go to the body
		// and 2 to the footer.
		long localStartOfFooter = Math.max(0, mStartOfFooter - streamPos);
		
		if (data.length > localStartOfFooter) {
			L.e("streamPos=" + streamPos + ",mStartOfFooter=" + mStartOfFooter);
			// Rejects a payload that runs past the end of the footer.
			if (data.length - localStartOfFooter > mFooter.length)
				return false;
			System.arraycopy(data, (int)localStartOfFooter, mFooter, mFooterPos, (int)(data.length - localStartOfFooter));
			mFooterPos += data.length - localStartOfFooter;
			if (localStartOfFooter == 0)
				return true;
			data = Arrays.copyOfRange(data, 0, (int)localStartOfFooter);
		}
	
		// Only body bytes enter the checksum, in the same order they are written.
		mCalculatedCRC.addBytes(data);
		
		boolean result = false;
		try {
			mOutputStream.write(data);
			result = true;
		} catch (IOException e) {
			L.e("Error writing file stream bytes", e);
		}
		return result;
	}
	
	@Override
	protected boolean onFinished() {
		boolean result = false;
		// The header must be complete before the footer's checksum is checked. A mismatch fails
		// the download even though the body has already been written out.
		if (mHeaderPos < mHeader.length) {
			L.e("incomplete header: expected " + mHeader.length + ", got " + mHeaderPos);
		} else {
			int crc = mCalculatedCRC.finish();
			if (processFooter()) {
				if (crc != mExpectedCRC)
					L.e("Checksum mismatch: expected " + mExpectedCRC + ", got " + crc);
				else
					result = true;
			}
		}
		return result;
	}
	
	/**
	 * The header is the version byte plus the version-0 file info record. An unknown version
	 * yields a zero-length header, so no header bytes are expected.
	 */
	private int getHeaderLength() {
		switch (mBeginResponse.getFileListVersion()){
		case 0:
			return EFCP_FileInfoVersion0.getLength() + 1;
		default:
			L.e("Unsupported file list version", mBeginResponse.getFileListVersion());
			return 0;
		}
	}
	
	private int getFooterLength() {
		return 2;
	}
	
	/**
	 * The decoded file info is only checked for presence; it is not kept.
	 */
	private boolean processHeader() {
		final Decoder decoder = new Decoder(mHeader);
		
		EchoFitFileDownload.FileInfo fileInfo = null;
		
		final int fileListVersion = decoder.uint8();
		switch (fileListVersion) {
		case 0:
			fileInfo = EFCP_FileInfoVersion0.decode(decoder);
			break;
		default:
			L.e("Unsupported file list version", fileListVersion);
		}
		
		return fileInfo != null;
	}
	
	/**
	 * The expected CRC is set only when every footer byte has arrived.
	 */
	private boolean processFooter() {
		boolean result = false;
		if (mFooterPos != mFooter.length)
			L.e("Incomplete footer: expected " + mFooter.length + ", got " + mFooterPos);
		else {
			final Decoder decoder = new Decoder(mFooter);
			
			mExpectedCRC = decoder.uint16();
			
			result = true;
		}
		return result;
	}
	
}
