/*
 * Base class for the states of the download state machine held by EFCP_Helper. Each subclass
 * implements handleEvent, usually by dispatching the event to an anonymous subclass of
 * ErrorEventVisitor that overrides only the events valid in that state. Any other event falls
 * through to a default that logs "Unexpected event" and changes nothing. Transitions go through
 * the helper's gotoState, and gotoReadyState creates a fresh State_Ready each time.
 */
package com.ralrevio.connector.conn.characteristics.efcp;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.EchoFitFileDownload;
import com.ralrevio.connector.packets.efcp.EFCPE_FileDownloadErrorPacket;
import com.ralrevio.connector.packets.efcp.EFCPE_FileDownloadPartPacket;
import com.ralrevio.connector.packets.efcp.EFCPE_FileListDownloadPartPacket;
import com.ralrevio.connector.packets.efcp.EFCPR_AbortOperationPacket;
import com.ralrevio.connector.packets.efcp.EFCPR_BeginFileDownloadPacket;
import com.ralrevio.connector.packets.efcp.EFCPR_BeginFileListDownloadPacket;

import java.io.OutputStream;

abstract class State {
	
	/**
	 * Shares the helper's logger so state errors appear in the same log.
	 */
	protected static final Logger L = EFCP_Helper.L;
	
	protected final EFCP_Helper mHelper;
	
	public State(EFCP_Helper helper) {
		mHelper = helper;
	}
	
	/**
	 * Called with each event while this state is current; subclasses decide whether the event
	 * moves the machine on.
	 */
	public abstract void handleEvent(Event event); 
	
	protected final void error(Event event) {
		// The message relies on the toString of the event and of the state; for classes that do
		// not override it, this is the class name plus a hash.
		L.e("Unexpected event " + event + " in state " + this);
	}
	
	protected final void gotoState(State s) {
		mHelper.gotoState(s);
	}
	
	/**
	 * Each return to Ready builds a new instance, so no data carries over from the state being
	 * left.
	 */
	protected void gotoReadyState() {
		gotoState(new State_Ready(mHelper));
	}
	
	/**
	 * Default event visitor, treats all events as errors.
	 *
	 * @param <R> visitor return type
	 */
	protected class ErrorEventVisitor<R> implements Event.Visitor<R> {
		/**
		 * The whole event is kept so the error log names the event rather than only the unwrapped
		 * payload.
		 */
		private final Event mEvent;
		
		public ErrorEventVisitor(Event event) {
			mEvent = event;
		}

		@Override
		public R visitEvtFileListPart(EFCPE_FileListDownloadPartPacket packet) {
			error(mEvent);
			// Every default returns null for any R; callers in this package use Void and ignore
			// the result.
			return null;
		}

		@Override
		public R visitEvtFilePart(EFCPE_FileDownloadPartPacket packet) {
			error(mEvent);
			return null;
		}

		@Override
		public R visitEvtFileError(EFCPE_FileDownloadErrorPacket packet) {
			error(mEvent);
			return null;
		}

		@Override
		public R visitRspAbortOperation(EFCPR_AbortOperationPacket packet) {
			error(mEvent);
			return null;
		}

		@Override
		public R visitRspBeginFileDownload(EFCPR_BeginFileDownloadPacket packet) {
			error(mEvent);
			return null;
		}

		@Override
		public R visitRspBeginFileListDownload(EFCPR_BeginFileListDownloadPacket packet) {
			error(mEvent);
			return null;
		}

		@Override
		public R visitUsrGetFileList() {
			error(mEvent);
			return null;
		}

		@Override
		public R visitUsrGetFile(EchoFitFileDownload.FileInfo fileInfo, OutputStream outputStream) {
			error(mEvent);
			return null;
		}
	}
}
