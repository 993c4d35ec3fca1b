/*
 * Declares a file-transfer capability. sendGetFileList and sendGetFile start downloads that are
 * reported through Listener callbacks for start, packet or byte totals, progress, completion and
 * failure. sendAbort cancels an operation named by AsynchronousOperationType, and sendDeleteFile
 * reports an EchoFitResult. FileInfo identifies a file by name, FileType and size, and is the
 * value passed back to fetch or delete it.
 */
package com.ralrevio.connector.capabilities;

import java.io.OutputStream;
import java.io.Serializable;
import java.util.Collection;

public interface EchoFitFileDownload extends Capability {
	
	public static class FileInfo implements Serializable {
		
		private final String mFileName;
		private final FileType mFileType;
		private final long mFileSize;
		
		public FileInfo(String fileName, FileType fileType, long fileSize) {
			mFileName = fileName;
			mFileType = fileType;
			mFileSize = fileSize;
		}
		
		public String getFileName() {
			return mFileName;
		}
		
		public FileType getFileType() {
			return mFileType;
		}
		
		public long getFileSize() {
			return mFileSize;
		}
		
		@Override
		public String toString() {
			return "FileInfo { fileName=" + mFileName + ", fileType=" + mFileType + ", fileSize=" + mFileSize + " }";
		}
	}
	
	public enum FileType {
		
		UNKNOWN(0),
		FIT(1),
		PASSIVE(2),
		SLEEP(3);
		
		/**
		 * Held as a byte; fromCode compares it after widening to int, so codes 0 to 3 match
		 * directly, for example fromCode(2) gives PASSIVE.
		 */
		private byte mCode;
		
		FileType(int code) {
			mCode = (byte) code;
		}
		
		public byte getCode() {
			return mCode;
		}
		
		public static FileType fromCode(int code) {
			for (FileType fileType: values())
				if (fileType.getCode() == code)
					return fileType;
			// Any code with no matching constant, such as 7, yields null, so callers must handle
			// null.
			return null;
		}
	}
	
	public enum AsynchronousOperationType {
		
		NONE(0),
		FILE_LIST_DOWNLOAD(1),
		FILE_DOWNLOAD(2);
		
		private final int mCode;
		
		AsynchronousOperationType(int code) {
			mCode = code;
		}
		
		public int getCode() {
			return mCode;
		}
		
		public static AsynchronousOperationType fromCode(int code) {
			for (AsynchronousOperationType asyncOpType: values())
				if (asyncOpType.getCode() == code)
					return asyncOpType;
			// Linear search over the three constants; an unknown code returns null.
			return null;
		}
	}
	
	public enum DownloadResult {
		SUCCESS,
		TIME_OUT,
		CHECKSUM_MISMATCH,
		USER_ABORT,
		FAILURE,
		PERMANENT_ERROR,
		;
		
		/**
		 * Only SUCCESS counts as success; every other value, including USER_ABORT, is a failure.
		 */
		public boolean success() {
			return this == SUCCESS;
		}
	}
	
	public static interface Listener {
		public void onGetFileList(Collection<FileInfo> fileInfoList);
		public void onGetFileListFailed(DownloadResult result);
		public void onGetFileListStarted(int nTotalPackets);
		public void onGetFileListProgress(int nCompletedPackets);
		public void onGetFileStarted(long nTotalBytes);
		public void onGetFileProgress(int nCompletedPackets);
		public void onGetFileComplete();
		public void onGetFileFailed(DownloadResult result);
		public void onAbort(AsynchronousOperationType operationType);
		public void onAbortFailed(EchoFitResult result);
		public void onDeleteFile(EchoFitResult result);
	}
	
	void addListener(Listener listener);
	void removeListener(Listener listener);
	
	boolean sendGetFileList();
	boolean sendGetFile(FileInfo fileInfo, OutputStream outputStream);
	boolean sendAbort();
	boolean sendDeleteFile(FileInfo fileInfo);
	
}
