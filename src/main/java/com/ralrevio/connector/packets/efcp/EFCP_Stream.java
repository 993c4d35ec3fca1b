/*
 * Tracks a multi-packet download that starts from a begin response and then receives numbered part
 * packets. processPacket checks each part's sequence number and passes its data to the subclass
 * with the running byte offset. It then turns the outcome into a new status, and a part with no
 * data marks the end and triggers the final check. Status and Error are closed visitor
 * hierarchies, and once the status is ERROR or COMPLETE it no longer changes.
 */
package com.ralrevio.connector.packets.efcp;

import com.ralrevio.common.log.Logger;

/**
 * Generic handler for a stream of packets.
 *
 * @param <BeginPacketType> the associated Begin packet type
 * @param <PartPacketType> the packet part associated with downloading the data
 */
public abstract class EFCP_Stream<BeginPacketType extends EFCPR_Packet, PartPacketType extends EFCPE_DownloadPartPacket> {
	
	private static final Logger L = new Logger("EFCP_Stream");
	
	public EFCP_Stream(BeginPacketType beginResponse) {
		mBeginResponse = beginResponse;
		
		// getExpectedLength is called from this constructor, so a subclass override runs before
		// the subclass's own fields are set. It may rely only on mBeginResponse, which is assigned
		// above.
		if (beginResponse.success()) {
			mExpectedBytes = getExpectedLength();
			mDownloadedBytes = 0;
			mStatus = new Status.INCOMPLETE(0);
		} else {
			mExpectedBytes = 0;
			mStatus = new Status.ERROR(new Error.REJECTED(beginResponse.getRspCode()));
		}
	}
	
	public Status getStatus() {
		return mStatus;
	}
	
	public Status processPacket(final PartPacketType packet) {
		mStatus = mStatus.accept(new Status.Visitor<Status>() {

			@Override
			public Status visitINCOMPLETE(int progress) {
				Status result;
				
				// Sequence numbers start at 0 and wrap after 255, like a one-byte counter; any gap
				// or repeat ends the stream with an error.
				if (packet.getSequenceNumber() != mNextSequenceNumber) {
					L.e("Expected sequence number " + mNextSequenceNumber + ", got " + packet.getSequenceNumber());
					result = new Status.ERROR(Error.INVALID_SEQUUENCE);
				} else {
					mNextSequenceNumber = (mNextSequenceNumber + 1) % 256;
					
					// A null payload is the end marker. It completes the stream only if exactly
					// the expected number of bytes arrived and onFinished accepts them.
					final byte[] data = packet.getData();
					if (data != null) {
						// The offset passed is the byte count before this packet, so the subclass
						// sees absolute stream positions.
						if (!onNewData(data, mDownloadedBytes))
							result = new Status.ERROR(Error.INVALID_DATA);
						else {
							mDownloadedBytes += data.length;
							// Progress is rounded to a whole percent; for example, 50 of 120 bytes
							// gives 41.67 plus 0.5, which is 42.
							result = new Status.INCOMPLETE((mExpectedBytes == 0) ? 0 : (int) ((double) mDownloadedBytes / mExpectedBytes * 100.0 + 0.5));
						}
					} else if (mDownloadedBytes == mExpectedBytes)
						result = onFinished() ? new Status.COMPLETE() : new Status.ERROR(Error.INVALID_DATA);
					else {
						L.e("Expected " + mExpectedBytes + ", got " + mDownloadedBytes);
						result = new Status.ERROR(Error.INVALID_DATA);
					}
				}
				return result;
			}
			
			@Override
			public Status visitERROR(Error error) {
				// Terminal states ignore any further packets.
				return mStatus;
			}
			
			@Override
			public Status visitCOMPLETE() {
				return mStatus;
			}
		});
		
		return mStatus;
	}
	
	protected abstract long getExpectedLength();
	
	protected abstract boolean onNewData(byte[] data, long streamPos);
	
	protected abstract boolean onFinished();
	
	protected final BeginPacketType mBeginResponse;
	
	protected Status mStatus;
	
	/**
	 * Starts at 0 by default.
	 */
	private int mNextSequenceNumber;
	
	private final long mExpectedBytes;
	/**
	 * Stays 0 when the begin response was rejected.
	 */
	private long mDownloadedBytes;
	
	public static abstract class Status {
		public static final class INCOMPLETE extends Status {
			public final int progress;
			
			public INCOMPLETE(int progress) {
				this.progress = progress;
			}
			
			@Override
			public <R> R accept(Visitor<R> visitor) {
				return visitor.visitINCOMPLETE(progress);
			}
		}
		public static final class ERROR extends Status {
			public final Error error;
			public ERROR(Error error) {
				this.error = error;
			}
			
			@Override
			public <R> R accept(Visitor<R> visitor) {
				return visitor.visitERROR(error);
			}
		}
		public static final class COMPLETE extends Status {
			@Override
			public <R> R accept(Visitor<R> visitor) {
				return visitor.visitCOMPLETE();
			}
		}
		
		/**
		 * The private constructor limits Status to the three nested kinds.
		 */
		private Status() {}
		
		public abstract <R> R accept(Visitor<R> visitor);
		public interface Visitor<R> {
			R visitINCOMPLETE(int progress);
			R visitERROR(Error error);
			R visitCOMPLETE();
		}
	}
	
	public static abstract class Error {
		public static final class REJECTED extends Error {
			/**
			 * The response code carried by the rejected begin response.
			 */
			private final EFCPR_Packet.EFCP_RspCode mRspCode;
			public REJECTED(EFCPR_Packet.EFCP_RspCode rspCode) {
				mRspCode = rspCode;
			}
			
			@Override
			public <R> R accept(Visitor<R> visitor) {
				return visitor.visitREJECTED(mRspCode);
			}
		}
		public static final class INVALID_DATA extends Error {
			@Override
			public <R> R accept(Visitor<R> visitor) {
				return visitor.visitINVALID_DATA();
			}
		}
		public static final class INVALID_SEQUUENCE extends Error {
			@Override
			public <R> R accept(Visitor<R> visitor) {
				return visitor.visitINVALID_SEQUENCE();
			}
		}
		public static final class NO_ERROR extends Error {
			@Override
			public <R> R accept(Visitor<R> visitor) {
				return visitor.visitNO_ERROR();
			}
		}
		
		private Error() {}
		
		/**
		 * Shared instances for the errors that carry no data; REJECTED is created for each
		 * response code.
		 */
		public static final NO_ERROR NO_ERROR = new NO_ERROR();
		public static final INVALID_SEQUUENCE INVALID_SEQUUENCE = new INVALID_SEQUUENCE();
		public static final INVALID_DATA INVALID_DATA = new INVALID_DATA();
		
		public abstract <R> R accept(Visitor<R> visitor);
		public interface Visitor<R> {
			R visitREJECTED(EFCPR_Packet.EFCP_RspCode rspCode);
			R visitINVALID_DATA();
			R visitINVALID_SEQUENCE();
			R visitNO_ERROR();
		}
		
	}
}
