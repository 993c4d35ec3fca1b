package com.ralrevio.connector.packets.general;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * The Appearance characteristic is a 16-bit integer that defines the external appearance of the device. So that a device's icon can be presented to the end-user.
 * Some examples of GAP Appearance values can be seen below:

     0 Unknown
     64 Generic Phone
     128 Generic Computer
     192 Generic Watch
         193 Sports Watch
     256 Generic Clock
     320 Generic Display
     384 Generic Remote Control
     448 Generic Eye-glasses
     512 Generic Tag
     576 Generic Keyring
     640 Generic Media Player
     704 Generic Barcode Scanner
     768 Generic Thermometer
         769 Thermometer: Ear
     832 Generic Heart Rate Sensor
         833 Heart Rate Belt
     896 Generic Blood Pressure
         897 Blood Pressure: Arm
         898 Blood Pressure: Wrist
     960 Human Interface Device (HID)
         961 Keyboard
         962 Mouse
         963 Joy Stick
         964 Gamepad
         965 Digitizer Tablet
         966 Card Reader
         967 Digital Pen
         968 Barcode Scanner
        3136 Pulse Oximeter
        3137 Fingertip
        3138 Wrist Worn
        3200 Weight Scale
        5184 Outdoor Sports Activity
        5185 Location Display Device
        5186 Location Navigation Display Device
        5187 Location Pod
        5188 Location Navigation Pod
 */


public class AppearencePacket extends Packet {
    
    /**
     * Null when the received code has no matching constant.
     */
    private final AppearenceType appearence;
    
    public AppearencePacket(Decoder decoder) {
        super(Type.AppearencePacket);
        // Reads one unsigned 16-bit value. A code outside the enum is not rejected here.
        int appearanceCode = decoder.uint16();
        appearence = AppearenceType.fromCode(appearanceCode);
    }
    
    public AppearenceType getAppearance() {
        return appearence;
    }
    
    @Override 
    public String toString() {
        return "AppearencePacket [appearance=" + appearence + "]";
    } 

    /**
     * BTLE Appearence Characteristic Codes
     */
    
    public static enum AppearenceType {
        /**
         * Codes group as category × 64 plus a subtype in the low six bits. For example, CYC_SPEED
         * 1154 = 18 × 64 + 2, and its generic is GEN_CYC 1152.
         */
        UNKNOWN(0), 
        GEN_PHONE(64), 
        GEN_COMPUTER(128), 
        GEN_WATCH(192), 
        WAT_SPORTS(193), 
        GEN_CLOCK(256), 
        GEN_DISP(320), 
        GEN_REMOTE(384), 
        GEN_EYEGLASS(448), 
        GEN_TAG(512), 
        GEN_KEYRING(576), 
        GEN_MEDIA(640), 
        GEN_BARCODE(704), 
        GEN_THERMOMETER(768), 
        THERMO_EAR(769), 
        GEN_HRM(832), 
        HRM_BELT(833), 
        GEN_BLOOD_PRESSURE(896), 
        BLOOD_PRESSUE_ARM(897), 
        BLOOD_PRESSURE_WRITST(898), 
        HID(960), 
        KEYBOARD(961), 
        MOUSE(962), 
        JOYSTICK(963), 
        GAMEPAD(964), 
        DIGITIZER_TABLET(965), 
        CARD_READER(966), 
        DIGITAL_PEN(967), 
        BARCODE_SCANNER(968), 
        GEN_GLUCOSE_METER(1024),

        // RSC - 0x0440 (1088)
        GEN_RUN_WALK(1088),             // 0x0440
        RUN_WALK_INSHOE(1089),          // 0x0441
        RUN_WALK_ON_SHOE(1090),         // 0x0442
        RUN_WALK_ONHIP(1091),           // 0x0443

        // CSC - 0x0480 (1152)
        GEN_CYC(1152),                  // 0x0480
        CYC_COMPUTER(1153),             // 0x0481
        CYC_SPEED(1154),                // 0x0482
        CYC_CADENCE(1155),              // 0x0483
        CYC_POWER(1156),                // 0x0484
        CYC_SPEED_CADENCE(1157),        // 0x0485

        GEN_PULSE_OXIMETER(3136),
        FINGERTIP(3137),
        WRIST_WORN(3138),
        GEN_WEIGHT_SCALE(3200),
        GEN_OUTDOOR_SPORTS(5184),
        LOCATION_DISP_DEVICE(5185),
        LOCATION_NAVIGATION_DISP_DEVICE(5186),
        LOCATION_POD(5187),
        LOCATION_NAVIGATION_POD(5188);
        
        private final int mCode;
        
        AppearenceType(int code) {mCode = code;} 
        
        public int getCode() {return mCode;}

        /**
         * Code-to-constant lookup, filled once when the enum class initializes. Each code must be
         * unique, or a later constant replaces an earlier one in the map.
         */
        private static final SparseArray<AppearenceType> VALUES = new SparseArray<AppearenceType>();
        static {
            for (AppearenceType value : values()) 
                VALUES.put(value.getCode(), value);
        }
        
        /**
         * Returns null for any code not listed, such as 1025, because SparseArray.get yields null
         * when the key is absent.
         */
        public static AppearenceType fromCode(int code) {
            return VALUES.get(code);
        }
    }
}
