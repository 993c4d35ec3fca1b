/*
 * Lists the sources a display object's value can come from, each paired with the one-byte code
 * that getCode returns.
 */
package com.ralrevio.common.display;

/**
 * Where a display object's value comes from.
 */
public enum DisplayDataSource {

	/**
	 * Codes are fixed per constant, so reordering constants keeps each source's code.
	 */
	WF_DISPLAY_DATA_SOURCE_DEFAULT(0x00),
	WF_DISPLAY_DATA_SOURCE_SYSTEM(0x01),
	WF_DISPLAY_DATA_SOURCE_GLOBAL(0x02),
	WF_DISPLAY_DATA_SOURCE_INVALID(0xFF),

	;

	private final byte code;

	private DisplayDataSource(int code) {
		// The cast keeps the low eight bits, so 0xFF is stored as the Java byte -1, and INVALID's
		// getCode returns -1.
		this.code = (byte)code;
	}

	public byte getCode() {
		return code;
	}
}
