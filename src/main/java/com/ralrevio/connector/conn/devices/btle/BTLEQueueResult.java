/*
 * Reports how a command-queue request ended. success() is true for both OK and REPLACED, so
 * callers can test one flag instead of comparing constants.
 */
package com.ralrevio.connector.conn.devices.btle;

/**
 * The outcome of queueing a BTLE command.
 */
public enum BTLEQueueResult {

	/** The command was added to the queue. */
	QUEUE_COMMAND_OK(true),

	/** An equal command was already queued; the new one took its place. */
	QUEUE_COMMAND_REPLACED(true),

	/** The queue is disabled, so the command was dropped. */
	QUEUE_DISABLED(false);

	/**
	 * Fixed per constant at construction and never changed afterwards.
	 */
	private final boolean mSuccess;

	BTLEQueueResult(boolean success) {
		mSuccess = success;
	}

	/**
	 * @return true if the command is in the queue
	 */
	public boolean success() {
		return mSuccess;
	}
}
