/*
 * Numbers the five configuration sections from 0 to 4, each kept as a byte and returned by
 * getCode.
 */
package com.ralrevio.common.display;

/**
 * Section of a display configuration.
 */
enum DisplaySection {

	WF_DISPLAY_SECTION_PAGES(0),
	WF_DISPLAY_SECTION_SOUNDS(1),
	WF_DISPLAY_SECTION_STRINGS(2),
	WF_DISPLAY_SECTION_BUTTONS(3),
	WF_DISPLAY_SECTION_BITMAPS(4),

	;

	private final byte code;

	private DisplaySection(int code) {
		this.code = (byte)code;
	}

	public byte getCode() {
		return code;
	}
}
