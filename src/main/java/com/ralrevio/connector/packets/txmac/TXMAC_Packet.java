package com.ralrevio.connector.packets.txmac;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * TX_MAC packet
 */
public class TXMAC_Packet extends Packet {

    private final int ma_x;
    private final int ma_y;
    private final int ma_z;
    private final int motionCount;
    private final int motionCountUpdateTime1024;
    private final boolean hasTapCount;
    private final int tapCount;
    /**
     * Not final because setGctMs and setVerticalOsc can add these fields after construction.
     */
    private boolean hasGct;
    private int gctMs;
    private boolean hasVerticalOsc;
    private int verticalOsc;

    /**
     * @param timeMs                    connector ref, see {@link com.ralrevio.connector.packets.Packet}
     * @param ma_x                      accelerometer data, x axis
     * @param ma_y                      accelerometer data, y axis
     * @param ma_z                      accelerometer data, z axis
     * @param motionCount               motion update event counter
     * @param motionCountUpdateTime1024 the time at which the motionCount was last updated, in 1/1024 second units
     */
    public TXMAC_Packet(long timeMs, int ma_x, int ma_y, int ma_z, int motionCount, int motionCountUpdateTime1024) {
        super(Type.TXMAC_Packet, timeMs);

        this.ma_x = ma_x;
        this.ma_y = ma_y;
        this.ma_z = ma_z;
        this.motionCount = motionCount;
        this.motionCountUpdateTime1024 = motionCountUpdateTime1024;

        // This constructor never carries a tap count. Gct and vertical oscillation stay absent
        // until their setters are called.
        this.hasTapCount = false;
        this.tapCount = 0;
    }

    /**
     * Parse a packet from binary data
     *
     * @param decoder binary data decoder, see {@link Decoder}
     */
    public TXMAC_Packet(Decoder decoder) {
        super(Type.TXMAC_Packet);

        // Wire order is flags, update time (uint16), motion count (uint8), then x, y, z (uint24
        // each), then the optional fields. The fixed part is 1+2+1+9 = 13 bytes, and with all
        // three flag bits set it is 13+1+2+2 = 18 bytes.
        final int flags = decoder.uint8();
        this.motionCountUpdateTime1024 = decoder.uint16();
        this.motionCount = decoder.uint8();
        this.ma_x = decoder.uint24();
        this.ma_y = decoder.uint24();
        this.ma_z = decoder.uint24();
        // The optional fields are read in bit order (0x01 tap count, 0x02 gct, 0x04 vertical
        // oscillation), so these three blocks must stay in this order. An absent field reads as 0.
        this.hasTapCount = ((flags & 0x01) > 0);
        if (hasTapCount) {
            this.tapCount = decoder.uint8();
        } else {
            this.tapCount = 0;
        }
        this.hasGct = ((flags & 0x02) > 0);
        if (hasGct) {
            this.gctMs = decoder.uint16();
        } else {
            this.gctMs = 0;
        }
        this.hasVerticalOsc = ((flags & 0x04) > 0);
        if (hasVerticalOsc) {
            this.verticalOsc = decoder.uint16();
        } else {
            this.verticalOsc = 0;
        }
    }

    /**
     * Update the gct.
     *
     * @param gctMs Ground Contact Time in milliseconds.
     * @return this, for call chaining.
     */
    public TXMAC_Packet setGctMs(int gctMs) {
        // Setting the value also marks it present, so hasGct() is true even when gctMs is 0.
        this.gctMs = gctMs;
        this.hasGct = true;
        return this;
    }

    public TXMAC_Packet setVerticalOsc(int verticalOsc){
        this.verticalOsc = verticalOsc;
        this.hasVerticalOsc = true;
        return this;
    }

    /**
     * @return unsigned 16, Ground Contact Time in milliseconds.
     */
    public int getGctMs() {
        return gctMs;
    }

    /**
     * @return unsigned 24, accelerometer data, x axis
     */
    public int getMa_x() {
        return ma_x;
    }

    /**
     * @return unsigned 24, accelerometer data, y axis
     */
    public int getMa_y() {
        return ma_y;
    }

    /**
     * @return unsigned 24, accelerometer data, z axis
     */
    public int getMa_z() {
        return ma_z;
    }

    /**
     * @return unsigned 8
     */
    public int getMotionCount() {
        return motionCount;
    }

    /**
     * @return unsigned 16, the time at which the motionCount was last updated, in 1/1024 second units
     */
    public int getMotionCountUpdateTime1024() {
        return motionCountUpdateTime1024;
    }

    public int getTapCount() {
        return tapCount;
    }

    /**
     * @return unsigned 16
     */
    public int getVerticalOsc() {
        return verticalOsc;
    }

    public boolean hasGct() {
        return hasGct;
    }

    public boolean hasTapCount() {
        return hasTapCount;
    }

    public boolean hasVerticalOsc() {
        return hasVerticalOsc;
    }

    @Override
    public String toString() {
        return "TXMAC_Packet [gctMs=" + gctMs
                + ", hasGct=" + hasGct
                + ", hasTapCount=" + hasTapCount
                + ", hasVerticalOsc=" + hasVerticalOsc
                + ", ma_x=" + ma_x
                + ", ma_y=" + ma_y
                + ", ma_z=" + ma_z
                + ", motionCount=" + motionCount
                + ", motionCountUpdateTime1024=" + motionCountUpdateTime1024
                + ", tapCount=" + tapCount
                + ", verticalOsc=" + verticalOsc
                + "]";
    }

}
