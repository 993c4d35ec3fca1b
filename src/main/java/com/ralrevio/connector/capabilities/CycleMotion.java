package com.ralrevio.connector.capabilities;

import android.util.SparseArray;

/**
 * Cycle motion refers to the motion of the bicycle in real world (or indoor) activities.
 */
public interface CycleMotion extends Capability {

    /** Rider position enumeration. */
    public enum RiderPosition {
        NOT_AVAILABLE(0), UNKNOWN(1), SITTING(2), STANDING(3), INVALID(255);

        /**
         * Maps each wire code to its constant. The map is built once, when the enum class
         * initialises.
         */
        private static final SparseArray<RiderPosition> VALUES;

        static {
            VALUES = new SparseArray<RiderPosition>();
            // Enum constants are created before this static block runs, so values() already holds
            // every constant here.
            for (RiderPosition type : values()) {
                VALUES.put(type.getCode(), type);
            }
        }

        private final byte code;

        RiderPosition(int code) {
            this.code = (byte) code;
        }

        private int getCode() {
            return code & 0xFF;
        }

        /**
         * Returns null for any code that is not in the table, for example 7.
         */
        public static RiderPosition fromCode(int code) {
            RiderPosition riderPosition = VALUES.get(code);
            return riderPosition == null ? null : riderPosition;
        }
    }

    /** Type of cycle motion. */
    public enum CycleMotionType {
        /** Activity is indoor. */
        INDOOR,
        /** Activity is outdoor. */
        OUTDOOR,
    }
}
