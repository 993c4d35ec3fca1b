/*
 * Idle state: accepts only the two user requests, each moving to a new download state, and logs
 * any device packet as unexpected.
 */
package com.ralrevio.connector.conn.characteristics.efcp;

import com.ralrevio.connector.capabilities.EchoFitFileDownload;

import java.io.OutputStream;

class State_Ready extends State {

	public State_Ready(EFCP_Helper helper) {
		super(helper);
	}

	@Override
	public void handleEvent(final Event event) {
		event.accept(new ErrorEventVisitor<Void>(event) {

			@Override
			public Void visitUsrGetFileList() {
				gotoState(new State_DownloadingFileList(mHelper));
				return null;
			}

			@Override
			public Void visitUsrGetFile(EchoFitFileDownload.FileInfo fileInfo,OutputStream outputStream) {
				// Only the output stream is handed to the new state.
				gotoState(new State_DownloadingFile(mHelper,outputStream));
				return null;
			}
			
		});
	}

}
