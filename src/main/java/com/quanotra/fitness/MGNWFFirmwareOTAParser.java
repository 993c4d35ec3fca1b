/*
 * Turns a firmware image written as text into a list of blocks, each split into packets of at most
 * 18 bytes, then hands them out one command frame at a time. In the text, each block opens with
 * '@' and a hex address line, followed by whitespace-separated hex bytes, and the image ends at
 * 'q'. Each constructor loads the whole image into res_data and starts a background thread that
 * parses it into mBin, reporting progress and success through the Delegate. Only a successful
 * parse sets mTempBinIterator, so getNext returns null until then; after that, each call advances
 * a state machine over the shared cursor fields. terminate stops a running parse, waits on the
 * static mIsClearingBin flag, frees the parsed data and resets the cursor.
 */
package com.quanotra.fitness;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.LinkedList;

public class MGNWFFirmwareOTAParser {

	/**
	 * Largest payload of one packet; a block's bytes are cut into chunks of this size, and only
	 * the last chunk may be shorter.
	 */
	private final static int DT_PACKET_MAXSIZE = 18;
	private final static int CONST100 = 100;
	/**
	 * Every block start address is sent as this many bytes, least significant first.
	 */
	private final static int ADDRESS_SIZE = 4;

	
	/**
	 * getNext moves through these states in the order 0, 1, 2 (repeated per packet), 3, back to 1
	 * for each further block, then 8, 9, 16.
	 */
	private final static byte STATE_TRANSFER_START = 0;
	private final static byte STATE_BLOCK_START = 1;
	private final static byte STATE_BLOCK_PACKET = 2;
	private final static byte STATE_BLOCK_END = 3;
	private final static byte STATE_TRANSFER_END = 8;
	private final static byte STATE_FINAL_REBOOT = 9;
	private final static byte STATE_END = 16;

	private final static String TAG = "OTAParser";

	private Delegate mDelegate = null;

	private Thread mBuildBinThrd = null;
	private Bin mBin = null;
	
	/**
	 * Starts true and is cleared only when a build thread ends; terminate waits for that and then
	 * sets it back to true.
	 */
	private static boolean mIsClearingBin = true;

	/**
	 * Polled by buildBin after each block; when it is seen, it is reset to false and the build
	 * aborts.
	 */
	private boolean mIsTerminated = false;
	/**
	 * The fields from here to mTempNextState form the cursor that getNext advances; resetTemp
	 * restores their start values.
	 */
	private Iterator<Block> mTempBinIterator = null;
	private Block mTempBlock = null;
	private int mTempPacketIndex = 0;
	private int mTempBlockAmount = 0;
	private byte mTempNextState = STATE_TRANSFER_START;
	/**
	 * Stays -1 if the image could not be read.
	 */
	private int data_size = -1;
	private byte[] res_data = null;

	public interface Delegate {
		void onOTAParseParsing(int progress);

		void onOTAParseFinished(boolean isSuccess, int status);

		void onOTAParseStart();

		void onOTASending(int progress);
	}

	/**
	 * Reads the raw resource in one read sized by available(); if that throws before the array is
	 * allocated, res_data stays null and the build thread only clears mIsClearingBin.
	 */
	public MGNWFFirmwareOTAParser(Context context, int resId, Delegate delegate) {
		mDelegate = delegate;
		InputStream is = context.getResources().openRawResource(resId);
		try {
			data_size = is.available();
			res_data = new byte[data_size];
			is.read(res_data);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		startBuildBinThrd();
	}
	
	/**
	 * Copies the stream in 4096-byte chunks until end of stream, so the image size need not be
	 * known in advance; the stream is closed only when reading succeeds.
	 */
	public MGNWFFirmwareOTAParser(InputStream is, Delegate delegate) {
		mDelegate = delegate;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) != -1) {
				bos.write(buf, 0, n);
			}
			res_data = bos.toByteArray();
			data_size = res_data.length;
			is.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		startBuildBinThrd();
	}
	
	public MGNWFFirmwareOTAParser(String file_path, Delegate delegate) {
		mDelegate = delegate;
		try {
			FileInputStream fin = new FileInputStream(file_path);
			data_size = fin.available();
			res_data = new byte[data_size];
			fin.read(res_data);
			fin.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		startBuildBinThrd();
	}
	
	/**
	 * indexKey is where a match starts and indexNext is just past it, so a following search can
	 * begin there.
	 */
	private class FindResult {
		int indexKey;
		int indexNext;

		FindResult(int key, int next) {
			indexKey = key;
			indexNext = next;
		}
	}

	/**
	 * Returns null rather than -1 when keyStr is absent, so callers must check for null.
	 */
	private FindResult findStr(String dataStr, String keyStr, int start) {
		FindResult r = null;
		int indexKey = dataStr.indexOf(keyStr, start);
		if (indexKey != -1) {
			int indexNext = indexKey + keyStr.length();
			r = new FindResult(indexKey, indexNext);
		}
		return r;
	}

	/**
	 * Left-pads with zeros to 8 hex digits, then parses little-endian: "4400" becomes "00004400"
	 * and then the bytes 00 44 00 00.
	 */
	private static byte[] hex2ByteAddress(String strHexAdd) {
		final int strSizeNeed = 8;
		if (strHexAdd.length() != strSizeNeed) {
			int lack = strSizeNeed - strHexAdd.length();
			for (int i = 0; i < lack; i++) {
				strHexAdd = "0" + strHexAdd;
			}
		}
		byte[] eAdddess = hex2Byte(strHexAdd, true);
		return eAdddess;
	}

	// Parses a hex string into bytes, reversing the byte order when isLittleEndian is set; null on bad input
	private static byte[] hex2Byte(String strHex, boolean isLittleEndian) {

		byte[] bytes = new byte[strHex.length() / 2];
		int len = bytes.length;
		int leStart = len - 1;
		int i = 0;
		try {
			for (i = 0; i < len; i++) {
				if (isLittleEndian) {
					bytes[leStart - i] = (byte) Integer.parseInt(
							strHex.substring(2 * i, 2 * i + 2), 16);
				} else {
					bytes[i] = (byte) Integer.parseInt(
							strHex.substring(2 * i, 2 * i + 2), 16);
				}
			}
		} catch (NumberFormatException e) {
			Log.d(TAG, "parse error on string = " + strHex.substring(2 * i, 2 * i + 2));
			e.printStackTrace();
			bytes = null;
		} 
		return bytes;
	}

	/**
	 * Holds the image as a String decoded with the platform default charset, plus the blocks
	 * parsed from it in file order.
	 */
	private class Bin {
		LinkedList<Block> mListBlock = null;
		String mStrData = null;

		Bin(byte[] data) {
			mStrData = new String(data);
			mListBlock = new LinkedList<Block>();
		}

		/**
		 * Frees each block's packets and drops the list and the string; the null check makes a
		 * second call do nothing.
		 */
		private void clearBin() {
			if (mListBlock != null) {
				Block bTemp = null;
				Iterator<Block> it = mListBlock.iterator();
				while (it.hasNext()) {
					bTemp = it.next(); 
					bTemp.clearBlock();
				}
				mListBlock = null;
				mStrData = null;
			}
		}

		/**
		 * Returns the offset just past the next '@', where that block's address text begins, or -1
		 * when no block remains.
		 */
		private int headOfNextBlock(int start) {
			FindResult result = findStr(mStrData, "@", start);

			return result == null ? -1 : result.indexNext;
		}

		/**
		 * Offset just past the first 'q'; buildBin uses it as the total for progress.
		 */
		private int tailOfBin(int start) {
			FindResult result = findStr(mStrData, "q", start);

			return result == null ? -1 : result.indexNext;
		}

		/**
		 * Walks the '@' markers from the front, and each Block parses from just after its marker
		 * with the next sequence number. A block that fails to parse, or a terminate request seen
		 * after a block, makes it return false. Progress is the marker offset as a percentage of
		 * the 'q' offset: a block at offset 101 with 'q' ending at 202 reports 50.
		 */
		private boolean buildBin() {
			int start = 0;
			int totalSize = tailOfBin(start);
			int sequence = 0;
			while ((start = headOfNextBlock(start)) != -1) {
				Block b1 = new Block(mStrData);
				if (b1.buildBlock(start, sequence)) {
					mListBlock.add(b1);
					sequence++;
				} else {
					Log.d(TAG, "buildBin fail");
					return false;
				}
				if(mIsTerminated) {
					mIsTerminated = false;
					return false;
				}
				mDelegate.onOTAParseParsing(start * CONST100 / totalSize);
			}
			// Setting the iterator is what lets getNext start producing frames.
			mTempBinIterator = mBin.mListBlock.iterator();
			mDelegate.onOTAParseParsing(CONST100);
			mDelegate.onOTAParseFinished(true, 0);
			mIsClearingBin = false;
			return true;
		}

	}

	private class Block {
		int mSequence = 0;
		String mStrData = null;

		int mSizeBlockInt = -1;
		byte[] mBytesAddress = new byte[ADDRESS_SIZE];
		byte[] mSizeBlockByte = new byte[2];
		Packet[] mArrayPackets = null;

		Block(String data) {
			mStrData = data;
		}

		private void clearBlock() {
			int len = mArrayPackets.length;
			mStrData = null;
			mBytesAddress = null;
			mSizeBlockByte = null;
			for (int i = 0; i < len; i++) {
				mArrayPackets[i].clearPacket();
			}
			mArrayPackets = null;
		}

		/**
		 * Returns the low byte first: 300 becomes {0x2C, 0x01}.
		 */
		private byte[] short2Byte(short size) {
			ByteBuffer sizeBB = ByteBuffer.allocate(2);
			sizeBB.order(ByteOrder.LITTLE_ENDIAN);
			byte[] eSize = sizeBB.putShort(size).array();
			return eSize;
		}

		/**
		 * The rest of the line at start is the address; the data runs from the next line up to the
		 * following '@', or up to 'q' for the last block. mStrData is dropped on return, so a
		 * Block can be built only once.
		 */
		private boolean buildBlock(int start, int sequence) {
			Log.d(TAG, "buildBlock() strData size = " + mStrData.length());
			if (mStrData == null)
				return false;

			FindResult rAddressPast1 = findStr(mStrData, "\n", start);
			String addressStrData = mStrData.substring(start,
					rAddressPast1.indexKey).trim();

			mBytesAddress = null;
			mBytesAddress = hex2ByteAddress(addressStrData);
			if (mBytesAddress == null) {
				Log.d(TAG, "buildBlock() fail ! address is null");
				mStrData = null;
				return false;
			}

			// Because start is already past this block's own '@', this finds the next block's
			// marker.
			FindResult rBlockEnd = findStr(mStrData, "@", start);
			if (rBlockEnd == null) {
				rBlockEnd = findStr(mStrData, "q", start);
				if (rBlockEnd == null) {
					Log.d(TAG, "buildBlock() fail ! Block End is null");
					mStrData = null;
					return false;
				}
			}

			String strBlock = mStrData.substring(rAddressPast1.indexNext,
					rBlockEnd.indexKey);

			// Splitting on runs of non-word characters and joining the tokens strips all
			// whitespace; the token count is kept as the expected byte count.
			String re = "(\\W+)";
			String[] arrayHexStr = strBlock.split(re);
			mSizeBlockInt = arrayHexStr.length;
			String strBytes = arrayHexStr[0];
			for (int i = 1; i < mSizeBlockInt; i++) {
				strBytes += arrayHexStr[i];
			}

			byte[] dataBytes = hex2Byte(strBytes, false);
			int lenDataBytes = dataBytes == null ? -1 : dataBytes.length;
			// "01 02 03" gives 3 tokens and 3 bytes and passes, while "0102 03" gives 2 tokens but
			// 3 bytes and fails.
			if (lenDataBytes != mSizeBlockInt) {
				Log.d(TAG, "buildBlock() fail ! parse Un Match");
				mStrData = null;
				return false;
			}

			// The block size is sent as a 16-bit little-endian value.
			mSizeBlockByte = short2Byte((short) mSizeBlockInt);
			// Rounds the packet count up: 40 bytes give 2 full packets plus one of 4, so 3 packets
			// of 18, 18 and 4 bytes.
			int amountPacket = mSizeBlockInt / DT_PACKET_MAXSIZE;
			int amountRemainPacket = mSizeBlockInt % DT_PACKET_MAXSIZE;
			if (amountRemainPacket > 0)
				amountPacket++;
			mArrayPackets = new Packet[amountPacket];
			Packet pTemp;
			int pSize;
			for (int i = 0; i < amountPacket; i++) {
				pTemp = new Packet(i);
				pTemp.mSequence = i;
				if (i == amountPacket - 1 && amountRemainPacket > 0) {
					pTemp.mBytesData = new byte[amountRemainPacket];
				} else {
					pTemp.mBytesData = new byte[DT_PACKET_MAXSIZE];
				}
				pSize = pTemp.getPacketSize();
				System.arraycopy(dataBytes, i * DT_PACKET_MAXSIZE,
						pTemp.mBytesData, 0, pSize);
				mArrayPackets[i] = pTemp;
			}
			mSequence = sequence;
			mStrData = null;
			return true;
		}
	}

	private class Packet {
		int mSequence = 0;
		byte[] mBytesData = null;

		Packet(int sequence) {
			mSequence = sequence;
		}

		private int getPacketSize() {
			return mBytesData.length;
		}

		private void clearPacket() {
			mBytesData = null;
		}
	}

	/**
	 * sendResult holds the frame to transmit; data is set only for packet frames and refers to the
	 * packet whose bytes were copied.
	 */
	public class OTAResult {
		Packet data = null;
		public byte[] sendResult = null;
	}

	/**
	 * Joins any earlier build thread first; from the constructors none exists yet, so a new thread
	 * is always started.
	 */
	private void startBuildBinThrd() {
		Log.d(MGNWFFirmwareOTAParser.TAG, "startBuildBinThrd()");
		stopBuildBinThrd();
		if (mBuildBinThrd == null) {
			mBuildBinThrd = new Thread() {
				@Override
				public void run() {
					try {
						if (res_data != null) {
							mBin = new Bin(res_data);
							if (!mBin.buildBin()) {
								mBin.clearBin();
								Log.d(MGNWFFirmwareOTAParser.TAG, "StartBuilBinTrd isClear = "+ mIsClearingBin);
								mIsClearingBin = false;
								Log.d(MGNWFFirmwareOTAParser.TAG, "StartBuilBinTrd isClear = "+ mIsClearingBin);
							}
						}
					} finally {
						// Clearing the flag in finally lets terminate stop spinning even if
						// parsing throws.
						mIsClearingBin = false;
					}
				}

			};
			mBuildBinThrd.start();
		} else {
			Log.d(MGNWFFirmwareOTAParser.TAG,
					"startBuildBinThrd() Thread not null !");
		}
	}

	private void stopBuildBinThrd() {
		if (mBuildBinThrd != null) {
			try {
				mBuildBinThrd.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mBuildBinThrd = null;
		}
	}

	/**
	 * The first byte of each frame identifies its kind. First comes 3 with the first block's
	 * address and a trailing 1; then, per block, 4 with the address, one 5 per packet with its
	 * index and data, and 6 with the block size. After the last block come 7 with ten zero bytes
	 * and 8 with one zero byte. Returns null before a successful parse and after the last frame.
	 */
	public OTAResult getNext() {
		OTAResult result = new OTAResult();
		Packet data = null;
		
		if (mTempBinIterator == null) {
			return null;
		}
		switch (mTempNextState) {
		case STATE_TRANSFER_START:
			// Only the first block is taken here; each later block is taken when the previous
			// block ends.
			mTempBlock = mTempBinIterator.next();
			mTempNextState = STATE_BLOCK_START;
			mTempBlockAmount = mBin.mListBlock.size();
			result.sendResult = new byte[1 + ADDRESS_SIZE + 1];
			result.sendResult[0] = 3;
			System.arraycopy(mTempBlock.mBytesAddress, 0, result.sendResult, 1,
					ADDRESS_SIZE);
			result.sendResult[5] = 1;
			return result;
		case STATE_BLOCK_START:
			mTempPacketIndex = 0;
			mTempNextState = STATE_BLOCK_PACKET;
			result.sendResult = new byte[1 + ADDRESS_SIZE];
			result.sendResult[0] = 4;
			System.arraycopy(mTempBlock.mBytesAddress, 0, result.sendResult, 1,
					ADDRESS_SIZE);
			
			return result;
		case STATE_BLOCK_PACKET:
			if (mTempBlock != null) {
				data = mTempBlock.mArrayPackets[mTempPacketIndex++];
				result.data = data;
				if (data.mBytesData != null) {
					int len = data.mBytesData.length;
					result.sendResult = new byte[1 + 1 + len];
					result.sendResult[0] = 5;
					result.sendResult[1] = (byte) data.mSequence;
					System.arraycopy(data.mBytesData, 0, result.sendResult, 2,
							len);
				}
				if (mTempPacketIndex < mTempBlock.mArrayPackets.length) {
					mTempNextState = STATE_BLOCK_PACKET;
				} else {
					mTempNextState = STATE_BLOCK_END;
				}
				return result;
			} else {
				return null;
			}

		case STATE_BLOCK_END:
			result.sendResult = new byte[1 + 2];
			result.sendResult[0] = 6;
			System.arraycopy(mTempBlock.mSizeBlockByte, 0, result.sendResult, 1,
					2);
			// Progress uses the finished block's zero-based sequence: ending block 1 of 4 reports
			// 25, and ending the first block reports 0.
			mDelegate.onOTASending((mTempBlock.mSequence * 100)
					/ (mTempBlockAmount));
			if (mTempBinIterator.hasNext()) {
				mTempBlock = null;
				mTempBlock = mTempBinIterator.next();
				mTempNextState = STATE_BLOCK_START;
			} else {
				mTempNextState = STATE_TRANSFER_END;
			}
			return result;

		case STATE_TRANSFER_END: {
			result.sendResult = new byte[1 + 10];
			byte[] temp = new byte[10];
			result.sendResult[0] = 7;
			System.arraycopy(temp, 0, result.sendResult, 1, temp.length);
			mTempNextState = STATE_FINAL_REBOOT;
			mDelegate.onOTASending(100);
			return result;
		}

		case STATE_FINAL_REBOOT:
			mTempNextState = STATE_END;
			result.sendResult = new byte[1 + 1];
			result.sendResult[0] = 8;
			result.sendResult[1] = 0;
			// Dropping the iterator makes every later call return null at once.
			mTempBinIterator = null;
			return result;
		default:
			break;
		}
		return null;
	}

	/**
	 * Sets the flag that buildBin polls after each block, then spins until the build thread clears
	 * mIsClearingBin when it ends. The flag is static, so it is shared by every
	 * instance.
	 */
	public void terminate() {
		mIsTerminated = true;
		
		// Busy-waits without sleeping until the build thread has ended.
		while(mIsClearingBin) {
			Log.d(MGNWFFirmwareOTAParser.TAG, "isClearingBin !");
		}
		
		if (mBin != null) {
			mBin.clearBin();
		}
		// Restores the static flag for the next parser instance, whose build thread will clear it
		// again.
		mIsClearingBin = true;
		mDelegate = null;
		resetTemp();
		stopBuildBinThrd();
	}

	/**
	 * Returns getNext to its starting state with nothing to iterate.
	 */
	private void resetTemp() {
		mTempBinIterator = null;
		mTempBlock = null;
		mTempPacketIndex = 0;
		mTempBlockAmount = 0;
		mTempNextState = STATE_TRANSFER_START;
	}
}
