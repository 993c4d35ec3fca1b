/*
 * Names the two firmware sides plus UNKNOWN.
 */
package com.ralrevio.connector.firmware;

public enum FirmwareLocation {
    A_SIDE,
    B_SIDE,
    UNKNOWN;
   
    /**
     * Swaps the two sides and keeps UNKNOWN; the final throw only satisfies the compiler.
     */
    public FirmwareLocation opposite() {
        switch (this) {
        case A_SIDE:
            return B_SIDE;
        case B_SIDE:
            return A_SIDE;
        case UNKNOWN:
            return UNKNOWN;
        }
        throw new AssertionError("Unexpected enum constant " + this);
    }
    
}
