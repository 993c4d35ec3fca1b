/*
 * Holds the logic shared by the file and file-list download states: turning a stream error into a
 * public download result, and asking the device to abort.
 */
package com.ralrevio.connector.conn.characteristics.efcp;

import com.ralrevio.connector.capabilities.EchoFitFileDownload;
import com.ralrevio.connector.packets.efcp.EFCPR_Packet;
import com.ralrevio.connector.packets.efcp.EFCP_Stream;

abstract class State_Downloading extends State {

	public State_Downloading(EFCP_Helper helper) {
		super(helper);
	}
	
	/**
	 * Mapping: NO_ERROR gives SUCCESS, REJECTED gives FAILURE whatever its response code, and
	 * INVALID_SEQUENCE and INVALID_DATA both give CHECKSUM_MISMATCH.
	 */
	protected EchoFitFileDownload.DownloadResult streamErrorToDownloadResult(EFCP_Stream.Error error) {
		return error.accept(new EFCP_Stream.Error.Visitor<EchoFitFileDownload.DownloadResult>() {

			@Override
			public EchoFitFileDownload.DownloadResult visitNO_ERROR() {
				return EchoFitFileDownload.DownloadResult.SUCCESS;
			}

			@Override
			public EchoFitFileDownload.DownloadResult visitREJECTED(EFCPR_Packet.EFCP_RspCode rspCode) {
				return EchoFitFileDownload.DownloadResult.FAILURE;
			}

			@Override
			public EchoFitFileDownload.DownloadResult visitINVALID_SEQUENCE() {
				return EchoFitFileDownload.DownloadResult.CHECKSUM_MISMATCH;
			}

			@Override
			public EchoFitFileDownload.DownloadResult visitINVALID_DATA() {
				return EchoFitFileDownload.DownloadResult.CHECKSUM_MISMATCH;
			}
		});
	}
	
	/**
	 * Only sends the abort packet and does not change state; callers move to Ready themselves.
	 */
	protected void abortDownload() {
		mHelper.sendAbortOperationPacket();
	}
}
