/*
 * Downloads one URL into a caller-supplied OutputStream on an AsyncTask. It reports progress,
 * failure, completion or cancellation to an Observer through a Handler bound to the thread that
 * built the object. begin parses the URL and starts the task at most once per instance; cancel
 * asks the running task to stop. A partial wake lock is held from onPreExecute until onPostExecute
 * or onCancelled. The stream is closed by doInBackground's finally block, or by onCancelled if the
 * task was cancelled before it ran.
 */
package com.ralrevio.connector.util.net;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;

import com.ralrevio.common.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class AsyncDownload {

	private static final Logger L = new Logger(AsyncDownload.class);

	/**
	 * Only SUCCESS means a task was started. This class itself returns SUCCESS,
	 * DOWNLOAD_IN_PROGRESS or INVALID_URL_ERROR, never FILE_ERROR.
	 */
	public enum AsyncStartDownloadResult {
		SUCCESS,
		DOWNLOAD_IN_PROGRESS,
		FILE_ERROR,
		INVALID_URL_ERROR,
		;

		public boolean success() {
			return this == SUCCESS;
		}
	}

	/**
	 * SERVER_ERROR means a response other than 200. CONNECTION_ERROR means an IOException during
	 * connect, read or write.
	 */
	public enum AsyncDownloadError {
		SERVER_ERROR,
		CONNECTION_ERROR,
		;
	}

	public interface Observer {

		void onDownloadProgressChanged(AsyncDownload download, int progressPercent);

		void onDownloadFailed(AsyncDownload download, AsyncDownloadError error);

		void onDownloadComplete(AsyncDownload download);

		void onDownloadCancelComplete(AsyncDownload download);

	}

	private final String mUrl;
	private final OutputStream mOutputStream;
	private final Observer mObserver;
	/**
	 * A Handler built this way uses the constructing thread's Looper, so that thread needs one.
	 * Every observer callback runs there.
	 */
	private final Handler mCallbackHandler = new Handler();

	private final PowerManager.WakeLock mWakeLock;

	/**
	 * Synchronizes the started flag so concurrent begin calls execute the AsyncTask only once;
	 * execute throws if called twice.
	 */
	private final MustLock mMustLock = new MustLock();

	private final AsyncTask<URL, Void, Void> mTask = new AsyncTask<URL, Void, Void>() {

		private static final int BUFFER_SIZE = 4096;

		// Set once doInBackground runs; otherwise onCancelled does the cleanup.
		private volatile boolean mRan;

		@Override
		protected Void doInBackground(URL... params) {
			L.d("doInBackground");
			mRan = true;

			HttpURLConnection connection = null;
			InputStream input = null;
			OutputStream output = mOutputStream;

			try {
				URL url = params[0];
				connection = (HttpURLConnection) url.openConnection();
				connection.connect();

				// Cancellation is checked between the blocking steps. Cancelled jumps to finally
				// without posting any failure.
				if (isCancelled()) throw new Cancelled();

				// expect HTTP 200 OK, so we don't mistakenly save error report
				// instead of the file
				final int rspCode = connection.getResponseCode();

				if (isCancelled()) throw new Cancelled();

				// On a non-200 response nothing is written, and the stream is still closed in
				// finally.
				if (rspCode != HttpURLConnection.HTTP_OK) {
					final String rspMsg = connection.getResponseMessage();
					L.e("doInBackground invalid response code", rspCode, rspMsg, url);
					mCallbackHandler.post(new Runnable() {
						@Override
						public void run() {
							mObserver.onDownloadFailed(AsyncDownload.this, AsyncDownloadError.SERVER_ERROR);
						}
					});

				} else {
					notifyProgress(0);

					// this will be useful to display download percentage
					// might be -1: server did not report the length
					final int fileLength = connection.getContentLength();

					// download the file
					input = connection.getInputStream();
					byte data[] = new byte[BUFFER_SIZE];
					long total = 0;
					int count;
					while ((count = input.read(data)) != -1) {

						if (isCancelled()) throw new Cancelled();

						total += count;

						// Example: total 2048 of fileLength 8192 gives 2048*100/8192 = 25. total
						// is a long so total*100 cannot overflow. No progress is sent when the
						// length is unknown (-1) or zero.
						if (fileLength > 0) notifyProgress((int) (total * 100 / fileLength));

						output.write(data, 0, count);
					}

					if (isCancelled()) throw new Cancelled();

					L.d("doInBackground download complete");
					mCallbackHandler.post(new Runnable() {
						@Override
						public void run() {
							mObserver.onDownloadComplete(AsyncDownload.this);
						}
					});
				}
			} catch (IOException e) {
				L.e("doInBackground", e.getMessage());
				e.printStackTrace();
				// This also covers write failures on the output stream, which are reported as
				// CONNECTION_ERROR.
				mCallbackHandler.post(new Runnable() {
					@Override
					public void run() {
						mObserver.onDownloadFailed(AsyncDownload.this, AsyncDownloadError.CONNECTION_ERROR);
					}
				});
			} catch (Cancelled e) {
				L.w("doInBackground download cancelled");
			} finally {
				// Runs on every path, whether success, server error, IOException or cancel, so the
				// stream handed in is always closed once doInBackground has run.
				L.d("doInBackground closing");
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
						L.e("doInBackground close input error", e.getMessage());
						e.printStackTrace();
					}
				}
				try {
					if (output != null) output.close();
				} catch (IOException e) {
					L.e("doInBackground close output error", e.getMessage());
					e.printStackTrace();
				}

				if (connection != null) connection.disconnect();
			}

			// If cancel lands after the last isCancelled check, onDownloadComplete has already
			// been posted, and this posts onDownloadCancelComplete after it.
			if (isCancelled()) {
				mCallbackHandler.post(new Runnable() {
					@Override
					public void run() {
						mObserver.onDownloadCancelComplete(AsyncDownload.this);
					}
				});
			}
			return null;
		}

		// Each read can post a report, so the observer may receive the same percentage many times.
		private void notifyProgress(final int progressPercent) {
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					mObserver.onDownloadProgressChanged(AsyncDownload.this, progressPercent);
				}
			});
		}

		@Override
		protected void onPreExecute() {
			L.d("onPreExecute");
			super.onPreExecute();

			// take CPU lock to prevent CPU from going off if the user
			// presses the power button during download
			mWakeLock.acquire();
			// The first 0% report. After a 200 response, doInBackground posts another 0% report.
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					mObserver.onDownloadProgressChanged(AsyncDownload.this, 0);
				}
			});
		}

		@Override
		protected void onPostExecute(Void result) {
			L.d("onPostExecute");
			// Balances the acquire in onPreExecute.
			mWakeLock.release();
		}

		// onPostExecute is not called for a cancelled task
		@Override
		protected void onCancelled() {
			// The isHeld check avoids releasing a lock that is not held, which throws.
			if (mWakeLock.isHeld()) mWakeLock.release();
			// When doInBackground never ran, its finally block neither closed the stream nor
			// posted a cancel notification, so both happen here.
			if (!mRan) {
				try {
					if (mOutputStream != null) mOutputStream.close();
				} catch (IOException e) {
					L.e("onCancelled close output error", e.getMessage());
					e.printStackTrace();
				}
				mCallbackHandler.post(new Runnable() {
					@Override
					public void run() {
						mObserver.onDownloadCancelComplete(AsyncDownload.this);
					}
				});
			}
		}

	};

	/**
	 * Used only to jump from the transfer loop to finally while skipping the failure callbacks.
	 */
	private static class Cancelled extends Exception {
		private static final long serialVersionUID = 1;
	}

	private final class MustLock {
		boolean started;
	};

	public AsyncDownload(String url, OutputStream os, Context context, Observer observer) {
		mUrl = url;
		mOutputStream = os;
		mObserver = observer;

		PowerManager wm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// The context is used only to get PowerManager. The lock tag is the runtime class name.
		mWakeLock = wm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
	}

	/**
	 * A second call returns DOWNLOAD_IN_PROGRESS even after the first task has finished, so each
	 * instance downloads at most once. A bad URL returns before the flag is set, leaving the
	 * stream open.
	 */
	public AsyncStartDownloadResult begin() {
		URL url;
		try {
			url = new URL(mUrl);
		} catch (MalformedURLException e) {
			L.e("begin", e.getMessage());
			e.printStackTrace();
			return AsyncStartDownloadResult.INVALID_URL_ERROR;
		}

		AsyncStartDownloadResult result;

		synchronized (mMustLock) {
			if (!mMustLock.started) {
				L.d("begin starting download", mUrl);
				mTask.execute(url);
				mMustLock.started = true;
				result = AsyncStartDownloadResult.SUCCESS;
			} else {
				L.e("begin already started");
				result = AsyncStartDownloadResult.DOWNLOAD_IN_PROGRESS;
			}
		}

		return result;
	}

	public void cancel() {
		L.d("cancel");
		// true also interrupts the worker thread. The transfer itself stops at the next
		// isCancelled check.
		mTask.cancel(true);
	}

	public OutputStream getOutputStream() {
		return mOutputStream;
	}

	public String getUrl() {
		return mUrl;
	}

}
