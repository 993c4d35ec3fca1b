package com.ralrevio.common.display;

/** do not change order or number of type of these items!!! */
public enum DisplayUpdateType {
	
	VALUE(0), 
	FRAME(1), 
	ALIGN(2), 
	FONT(3), 
	FORMAT(4), 
	MASK(5), 
	SCROLL(6), 
	DELAY(7), 
	ENABLED(8),
	HIDDEN(9),
	VALUE_UINT8(10),
	VALUE_DECIMAL8(11);
	
	private final byte code;

	private DisplayUpdateType(int code) {
		this.code = (byte)code;
	}
	
	/**
	 * Widens the stored byte; codes 0 to 11 fit, so the constructor value comes back unchanged.
	 */
	public int getCode() {
		return code;
	}
}
