/*
 * Handles download of the device's file list, entered from Ready on a user request. A begin-list
 * response creates mListStream, and each list-part packet then goes to it. Part packets that
 * arrive before that response are logged as unexpected. Progress, completion and errors are
 * reported through the helper, and completion hands over the assembled file list. Unlike the file
 * download, a file-error packet is not accepted here.
 */
package com.ralrevio.connector.conn.characteristics.efcp;

import com.ralrevio.connector.packets.efcp.EFCPE_FileListDownloadPartPacket;
import com.ralrevio.connector.packets.efcp.EFCPR_AbortOperationPacket;
import com.ralrevio.connector.packets.efcp.EFCPR_BeginFileListDownloadPacket;
import com.ralrevio.connector.packets.efcp.EFCP_FileListStream;
import com.ralrevio.connector.packets.efcp.EFCP_Stream;

class State_DownloadingFileList extends State_Downloading {

	/**
	 * Null until the begin-list response arrives; it also assembles the list that is returned on
	 * completion.
	 */
	private EFCP_FileListStream mListStream;
	
	public State_DownloadingFileList(EFCP_Helper helper) {
		super(helper);
	}

	@Override
	public void handleEvent(final Event event) {
		event.accept(new ErrorEventVisitor<Void>(event) {

			@Override
			public Void visitEvtFileListPart(EFCPE_FileListDownloadPartPacket packet) {
				if (mListStream == null) {
					error(event);
				} else {
					EFCP_Stream.Status status = mListStream.processPacket(packet);
					status.accept(new EFCP_Stream.Status.Visitor<Void>() {

						@Override
						public Void visitINCOMPLETE(int percent_complete) {
							mHelper.notifyFileListDownloadProgress(percent_complete);
							return null;
						}

						@Override
						public Void visitCOMPLETE() {
							// The list is read from the stream before the state is left, because
							// this state and its stream are dropped after gotoReadyState.
							mHelper.notifyFileListDownloadComplete(mListStream.getFileList());
							gotoReadyState();
							return null;
						}

						@Override
						public Void visitERROR(EFCP_Stream.Error error) {
							mHelper.notifyFileListDownloadFailed(streamErrorToDownloadResult(error));
							// Failure is reported before the abort is sent and the state returns
							// to Ready, as in the file download.
							abortDownload();
							gotoReadyState();
							return null;
						}
					});
				}
				return null;
			}
			
			@Override
			public Void visitRspAbortOperation(EFCPR_AbortOperationPacket packet) {
				if (packet.success()) {
					// Only a successful abort returns to Ready; a failed one keeps waiting for
					// packets.
					gotoReadyState();
				}
				return null;
			}

			@Override
			public Void visitRspBeginFileListDownload(EFCPR_BeginFileListDownloadPacket packet) {
				mListStream = new EFCP_FileListStream(packet);
				mListStream.getStatus().accept(new EFCP_Stream.Status.Visitor<Void>() {
					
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
						// An error on creation goes straight back to Ready with no failure
						// notification.
						gotoReadyState();
						return null;
					}
				});;
				return null;
			}
			
		});
	}

}
