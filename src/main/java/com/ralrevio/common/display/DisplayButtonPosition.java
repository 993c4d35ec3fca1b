package com.ralrevio.common.display;

/**
 * Masks are distinct single bits, so positions can be OR-ed together. FRONT's zero mask matches no
 * bit.
 */
public enum DisplayButtonPosition {

    NORTH_WEST(0x02),   // north-west button
    NORTH_EAST(0x01),   // north-east button
    SOUTH_WEST(0x08),   // south-west button
    SOUTH_EAST(0x04),   // south-east button
    SCREEN(0x10),       // screen button
    FRONT(0x00)         // front button
    ;
    
    public static final DisplayButtonPosition[] VALUES = values();
    
    private final int mMask;

    private DisplayButtonPosition(int mask) {
        mMask = mask;
    }
    
    public int getMask() {
    	return mMask;
    }
}
