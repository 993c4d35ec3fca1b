/*
 * Downloads a URL into a file by wrapping AsyncDownload around a buffered FileOutputStream. It
 * forwards progress, failure and completion to its own Observer through a Handler on the
 * constructing thread. The file is deleted when the download fails or is cancelled. Cancellation
 * is not reported to this class's observer. Each begin recreates the file and creates a new
 * AsyncDownload, which is kept in a guarded field so cancel can reach the latest one.
 */
package com.ralrevio.connector.util.net;

import android.content.Context;
import android.os.Handler;

import com.ralrevio.common.log.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AsyncFileDownload {

	private static final Logger L = new Logger(AsyncFileDownload.class);

	public interface Observer {

		void onDownloadProgressChanged(AsyncFileDownload download, int progressPercent);

		void onDownloadFailed(AsyncFileDownload download, AsyncDownload.AsyncDownloadError error);

		void onDownloadComplete(AsyncFileDownload download, File file);

	}

	private final String mUrl;
	private final File mFile;
	private final Context mContext;
	private final Observer mObserver;
	private final Handler mCallbackHandler = new Handler();

	/**
	 * Holds the latest AsyncDownload. Access is synchronized so cancel on another thread sees the
	 * value begin stored.
	 */
	private final static class MustLock {
		AsyncDownload download;
	};

	private final MustLock mMustLock = new MustLock();

	private final AsyncDownload.Observer mDownloadObserver = new AsyncDownload.Observer() {

		@Override
		public void onDownloadProgressChanged(AsyncDownload download, final int progressPercent) {
			L.d("<< onDownloadProgressChanged", progressPercent);
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					mObserver.onDownloadProgressChanged(AsyncFileDownload.this, progressPercent);
				}
			});
		}

		@Override
		public void onDownloadFailed(AsyncDownload download, final AsyncDownload.AsyncDownloadError error) {
			L.d("<< onDownloadFailed", error);
			// The file is removed before the observer hears of the failure, so no partial file is
			// left for it.
			mFile.delete();
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					mObserver.onDownloadFailed(AsyncFileDownload.this, error);
				}
			});
		}

		@Override
		public void onDownloadComplete(AsyncDownload download) {
			L.d("<< onDownloadComplete");
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					// By this point AsyncDownload has closed the buffered stream, so its contents
					// have been flushed to mFile.
					mObserver.onDownloadComplete(AsyncFileDownload.this, mFile);
				}
			});
		}

		@Override
		public void onDownloadCancelComplete(AsyncDownload download) {
			L.d("<< onDownloadCancelComplete");
			// Partial data is discarded silently; the observer gets no callback for a cancel.
			mFile.delete();
		}

	};

	public AsyncFileDownload(String url, File file, Context context, Observer observer) {
		mUrl = url;
		mFile = file;
		mContext = context;
		mObserver = observer;
	}

	/**
	 * Deletes any existing file, then creates an empty one along with any missing parent
	 * directories. If creation throws, the method returns FILE_ERROR before opening a stream.
	 */
	public AsyncDownload.AsyncStartDownloadResult begin() {
		if (mFile.exists()) {
			L.d("begin deleting", mFile);
			mFile.delete();
		}

		try {
			mFile.getParentFile().mkdirs();
			mFile.createNewFile();
		} catch (IOException e) {
			L.e("begin create file FAILED", e.getMessage());
			e.printStackTrace();

			return AsyncDownload.AsyncStartDownloadResult.FILE_ERROR;
		}

		AsyncDownload.AsyncStartDownloadResult result;

		try {
			final BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(mFile));

			final AsyncDownload download = new AsyncDownload(mUrl, os, mContext, mDownloadObserver);

			synchronized (mMustLock) {
				// Stored before begin so that a cancel arriving during start-up still reaches this
				// download.
				mMustLock.download = download;
			}

			// Passes through AsyncDownload's result, for example INVALID_URL_ERROR for a malformed
			// URL.
			result = download.begin();

		} catch (FileNotFoundException e) {
			L.e("begin open output stream FAILED", e.getMessage());
			e.printStackTrace();
			result = AsyncDownload.AsyncStartDownloadResult.FILE_ERROR;
		}

		return result;
	}

	public void cancel() {
		L.d("cancel");

		final AsyncDownload download;

		synchronized (mMustLock) {
			download = mMustLock.download;
		}

		if (download != null) {
			download.cancel();
		}
	}

}
