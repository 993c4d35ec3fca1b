/*
 * Handles one file download, entered from Ready with the caller's output stream. The
 * begin-download response must come first: it creates mFileStream, which writes into that output
 * stream, and every later part packet is fed to that stream. A part packet that arrives before
 * that response is logged as unexpected. Stream status drives the outcome: progress is reported,
 * completion or error goes back to Ready, and errors also send an abort. A device file-error
 * packet or a successful abort response also returns to Ready.
 */
package com.ralrevio.connector.conn.characteristics.efcp;

import com.ralrevio.connector.capabilities.EchoFitFileDownload;
import com.ralrevio.connector.packets.efcp.EFCPE_FileDownloadErrorPacket;
import com.ralrevio.connector.packets.efcp.EFCPE_FileDownloadPartPacket;
import com.ralrevio.connector.packets.efcp.EFCPR_AbortOperationPacket;
import com.ralrevio.connector.packets.efcp.EFCPR_BeginFileDownloadPacket;
import com.ralrevio.connector.packets.efcp.EFCP_FileStream;
import com.ralrevio.connector.packets.efcp.EFCP_Stream;

import java.io.OutputStream;

class State_DownloadingFile extends State_Downloading {

	private final OutputStream mOutputStream;
	
	/**
	 * Null until the begin-download response arrives; it is the guard that separates early part
	 * packets from valid ones.
	 */
	private EFCP_Stream<EFCPR_BeginFileDownloadPacket,EFCPE_FileDownloadPartPacket> mFileStream;
	
	public State_DownloadingFile(EFCP_Helper helper,OutputStream outputStream) {
		super(helper);
		mOutputStream = outputStream;
	}

	@Override
	public void handleEvent(final Event event) {
		event.accept(new ErrorEventVisitor<Void>(event) {
			
			@Override
			public Void visitEvtFilePart(EFCPE_FileDownloadPartPacket packet) {
				if (mFileStream == null) {
					error(event);
				} else {
					// The stream validates and consumes the packet, then reports INCOMPLETE with a
					// percentage, COMPLETE, or ERROR.
					EFCP_Stream.Status status = mFileStream.processPacket(packet);
					status.accept(new EFCP_Stream.Status.Visitor<Void>() {

						@Override
						public Void visitINCOMPLETE(int percent_complete) {
							mHelper.notifyFileDownloadProgress(percent_complete);
							return null;
						}

						@Override
						public Void visitCOMPLETE() {
							mHelper.notifyFileDownloadComplete();
							gotoReadyState();
							return null;
						}

						@Override
						public Void visitERROR(EFCP_Stream.Error error) {
							mHelper.notifyFileDownloadFailed(streamErrorToDownloadResult(error));
							// Order matters: listeners learn of the failure first, then the device
							// is told to stop, and only then does the state return to Ready.
							abortDownload();
							gotoReadyState();
							return null;
						}
					});
				}
				return null;
			}
			
			@Override
			public Void visitEvtFileError(EFCPE_FileDownloadErrorPacket packet) {
				// The device reported the error itself, so the result is PERMANENT_ERROR and no
				// abort is sent.
				mHelper.notifyFileDownloadFailed(EchoFitFileDownload.DownloadResult.PERMANENT_ERROR);
				gotoReadyState();
				return null;
			}
			
			@Override
			public Void visitRspAbortOperation(EFCPR_AbortOperationPacket packet) {
				// A failed abort leaves this state current.
				if (packet.success()) {
					gotoReadyState();
				}
				return null;
			}
			
			@Override
			public Void visitRspBeginFileDownload(EFCPR_BeginFileDownloadPacket packet) {
				// Replaces any stream from an earlier begin response.
				mFileStream = new EFCP_FileStream(packet,mOutputStream);
				mFileStream.getStatus().accept(new EFCP_Stream.Status.Visitor<Void>() {

					@Override
					public Void visitINCOMPLETE(int percent) {
						return null;
					}
					
					@Override
					public Void visitCOMPLETE() {
						return null;
					}

					@Override
					public Void visitERROR(EFCP_Stream.Error error) {
						// A stream that is already in error on creation returns to Ready without
						// sending a failure notification or an abort.
						gotoReadyState();
						return null;
					}});;
				return null;
			}
			
		});
	}

}
