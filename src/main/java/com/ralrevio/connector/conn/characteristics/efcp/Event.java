/*
 * Defines the closed set of events that drive the download state machine, dispatched by double
 * dispatch through Visitor. Each nested subclass wraps one payload: a device packet (list part,
 * file part, file error, abort response, begin-download responses) or a user request (get file
 * list, get file with its info and output stream). A state calls event.accept(visitor), and the
 * event calls the one visit method that matches its own type, handing over the unwrapped payload.
 * accept returns whatever that visit method returns. As a result, states never need instanceof
 * checks or casts.
 */
package com.ralrevio.connector.conn.characteristics.efcp;

import com.ralrevio.connector.capabilities.EchoFitFileDownload;
import com.ralrevio.connector.packets.efcp.EFCPE_FileDownloadErrorPacket;
import com.ralrevio.connector.packets.efcp.EFCPE_FileDownloadPartPacket;
import com.ralrevio.connector.packets.efcp.EFCPE_FileListDownloadPartPacket;
import com.ralrevio.connector.packets.efcp.EFCPR_AbortOperationPacket;
import com.ralrevio.connector.packets.efcp.EFCPR_BeginFileDownloadPacket;
import com.ralrevio.connector.packets.efcp.EFCPR_BeginFileListDownloadPacket;

import java.io.OutputStream;

/**
 * FSM event
 */
abstract class Event {

	/**
	 * One method per event subclass. Adding an event means adding a method here and in every
	 * implementation, including the error visitor that states extend.
	 */
	public static interface Visitor<R> {
		// Packets received from the Echofit
		public R visitEvtFileListPart(EFCPE_FileListDownloadPartPacket rsp);
		public R visitEvtFilePart(EFCPE_FileDownloadPartPacket evt);
		public R visitEvtFileError(EFCPE_FileDownloadErrorPacket rsp);
		public R visitRspAbortOperation(EFCPR_AbortOperationPacket rsp);
		public R visitRspBeginFileDownload(EFCPR_BeginFileDownloadPacket rsp);
		public R visitRspBeginFileListDownload(EFCPR_BeginFileListDownloadPacket rsp);
		
		// User actions
		public R visitUsrGetFileList();;
		public R visitUsrGetFile(EchoFitFileDownload.FileInfo fileInfo, OutputStream outputStream);;
	}
	
	/**
	 * Because the constructor is private, the nested classes below are the only possible
	 * subclasses, so Visitor covers every event.
	 */
	private Event() {}
	
	/**
	 * Implementations forward their stored payload to the matching visit method and return its
	 * result unchanged.
	 */
	public abstract <R> R accept(Visitor<R> visitor);
	
	// ======================================================================================
	
	public static final class Event_EvtFileListPart extends Event {
		/**
		 * Payload is fixed at construction and only read when the event is dispatched.
		 */
		private final EFCPE_FileListDownloadPartPacket mPacket;
		
		public Event_EvtFileListPart(EFCPE_FileListDownloadPartPacket packet) {
			super();
			mPacket = packet;
		}

		@Override
		public <R> R accept(Visitor<R> visitor) {
			// Packet events pass only the packet on; the event object itself stays with the state
			// that dispatched it.
			return visitor.visitEvtFileListPart(mPacket);
		}
	}
	
	public static final class Event_EvtFilePart extends Event {
		private final EFCPE_FileDownloadPartPacket mPacket;
		
		public Event_EvtFilePart(EFCPE_FileDownloadPartPacket packet) {
			super();
			mPacket = packet;
		}

		@Override
		public <R> R accept(Visitor<R> visitor) {
			return visitor.visitEvtFilePart(mPacket);
		}
	}
	
	public static final class Event_EvtFileError extends Event {
		private final EFCPE_FileDownloadErrorPacket mPacket;
		
		public Event_EvtFileError(EFCPE_FileDownloadErrorPacket packet) {
			super();
			mPacket = packet;
		}

		@Override
		public <R> R accept(Visitor<R> visitor) {
			return visitor.visitEvtFileError(mPacket);
		}
	}
	
	public static final class Event_RspAbortOperation extends Event {
		private final EFCPR_AbortOperationPacket mPacket;
		
		public Event_RspAbortOperation(EFCPR_AbortOperationPacket packet) {
			super();
			mPacket = packet;
		}

		@Override
		public <R> R accept(Visitor<R> visitor) {
			return visitor.visitRspAbortOperation(mPacket);
		}
	}
	
	public static final class Event_RspBeginFileDownload extends Event {
		private final EFCPR_BeginFileDownloadPacket mPacket;
		
		public Event_RspBeginFileDownload(EFCPR_BeginFileDownloadPacket packet) {
			super();
			mPacket = packet;
		}

		@Override
		public <R> R accept(Visitor<R> visitor) {
			return visitor.visitRspBeginFileDownload(mPacket);
		}
	}
	
	public static final class Event_RspBeginFileListDownload extends Event {
		private final EFCPR_BeginFileListDownloadPacket mPacket;
		
		public Event_RspBeginFileListDownload(EFCPR_BeginFileListDownloadPacket packet) {
			super();
			mPacket = packet;
		}

		@Override
		public <R> R accept(Visitor<R> visitor) {
			return visitor.visitRspBeginFileListDownload(mPacket);
		}
	}
	
	// ======================================================================================
	
	public static final class Event_UsrGetFileList extends Event {

		/**
		 * Carries no payload; the request itself is the whole event.
		 */
		public Event_UsrGetFileList() {
			super();
		}

		@Override
		public <R> R accept(Visitor<R> visitor) {
			return visitor.visitUsrGetFileList();
		}
	}
	
	public static final class Event_UsrGetFile extends Event {
		/**
		 * Description of the file the user asked for, handed unchanged to visitUsrGetFile.
		 */
		private final EchoFitFileDownload.FileInfo mFileInfo;
		/**
		 * Destination stream supplied by the caller; the download state writes received data into
		 * it.
		 */
		private final OutputStream mOutputStream;

		public Event_UsrGetFile(EchoFitFileDownload.FileInfo fileInfo, OutputStream outputStream) {
			super();
			mFileInfo = fileInfo;
			mOutputStream = outputStream;
		}

		@Override
		public <R> R accept(Visitor<R> visitor) {
			// Passes both fields as separate arguments, so visitors never see the event wrapper.
			return visitor.visitUsrGetFile(mFileInfo, mOutputStream);
		}
	}
}
