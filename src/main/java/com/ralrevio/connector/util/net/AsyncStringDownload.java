/*
 * Downloads a URL fully into memory and hands the body to its Observer as a String. One
 * AsyncDownload writing into a ByteArrayOutputStream is created in the constructor. Because of
 * that, only the first begin starts a transfer; later calls return DOWNLOAD_IN_PROGRESS. Progress,
 * failure and completion are posted again through this object's Handler. Cancellation is only
 * logged, never reported to the observer.
 */
package com.ralrevio.connector.util.net;

import android.content.Context;
import android.os.Handler;

import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;

public class AsyncStringDownload {

	private static final Logger L = new Logger(AsyncStringDownload.class);

	public interface Observer {

		void onDownloadProgressChanged(AsyncStringDownload download, int progressPercent);

		void onDownloadFailed(AsyncStringDownload download, AsyncDownload.AsyncDownloadError error);

		void onDownloadComplete(AsyncStringDownload download, String content);

	}

	private final AsyncDownload mDownload;
	private final Observer mObserver;
	private final Handler mCallbackHandler = new Handler();

	private final AsyncDownload.Observer mDownloadObserver = new AsyncDownload.Observer() {

		@Override
		public void onDownloadProgressChanged(AsyncDownload download, final int progressPercent) {
			L.d("<< onDownloadProgressChanged", progressPercent);
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					mObserver.onDownloadProgressChanged(AsyncStringDownload.this, progressPercent);
				}
			});
		}

		@Override
		public void onDownloadFailed(AsyncDownload download, final AsyncDownload.AsyncDownloadError error) {
			L.e("<< onDownloadFailed", error);
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					mObserver.onDownloadFailed(AsyncStringDownload.this, error);
				}
			});
		}

		@Override
		public void onDownloadComplete(AsyncDownload download) {
			L.d("<< onDownloadComplete");

			final String content;

			// The cast holds because the constructor always gives AsyncDownload a
			// ByteArrayOutputStream.
			ByteArrayOutputStream byteArrayOutputStream = (ByteArrayOutputStream) download.getOutputStream();

			// Decodes the bytes with the platform default charset. This runs on AsyncDownload's
			// callback thread, before the result is posted to the observer.
			content = new String(byteArrayOutputStream.toByteArray());

			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					mObserver.onDownloadComplete(AsyncStringDownload.this, content);
				}
			});
		}

		@Override
		public void onDownloadCancelComplete(AsyncDownload download) {
			L.d("<< onDownloadCancelComplete");
		}

	};

	public AsyncStringDownload(String url, Context context, Observer observer) {
		mObserver = observer;
		// Field initializers run before the constructor body, so mDownloadObserver is already set
		// when it is passed here.
		mDownload = new AsyncDownload(url, new ByteArrayOutputStream(), context, mDownloadObserver);
	}

	public AsyncDownload.AsyncStartDownloadResult begin() {
		L.d("begin");
		return mDownload.begin();
	}

	public void cancel() {
		L.d("cancel");
		mDownload.cancel();
	}

}
