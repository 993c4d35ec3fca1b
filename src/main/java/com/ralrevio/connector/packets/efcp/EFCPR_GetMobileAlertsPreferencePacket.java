package com.ralrevio.connector.packets.efcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.EchoFitUserSettings;
import com.ralrevio.connector.packets.Packet;

import java.util.EnumSet;

/**
 * Get mobile alerts preference response.
 */
public class EFCPR_GetMobileAlertsPreferencePacket extends EFCPR_Packet {
    
    private static final String TAG = EFCPR_GetMobileAlertsPreferencePacket.class.getSimpleName();
    private static final Logger L = new Logger(TAG);
    
    /** The supported preferences. */
    private EnumSet<EchoFitUserSettings.MobileAlertsPreference> mSupportedPreferences;
    
    /** The preference. */
    private final EchoFitUserSettings.MobileAlertsPreference mPreference;
        
    /**
     * Instantiates a new efcpr get mobile alerts preference packet.
     *
     * @param rspCode the rsp code
     * @param value the value
     */
    public EFCPR_GetMobileAlertsPreferencePacket(EFCPR_Packet.EFCP_RspCode rspCode, Decoder value) {
        super(Packet.Type.EFCPR_GetMobileAlertsPreferencePacket, rspCode);

        // The success payload is the highest supported preference code, then the current
        // preference code.
        if (rspCode == EFCPR_Packet.EFCP_RspCode.Success) {
            
            int maxPreference = value.uint8();

            mSupportedPreferences = EnumSet.noneOf(EchoFitUserSettings.MobileAlertsPreference.class);
            
            // The bound is inclusive, so a maxPreference of 2 tests codes 0, 1 and 2. Codes that
            // fromCode does not know are logged and left out of the set.
            for (int preferenceCode = 0; preferenceCode <= maxPreference; preferenceCode++) {
                
                EchoFitUserSettings.MobileAlertsPreference mobileAlertsPreference = EchoFitUserSettings.MobileAlertsPreference.fromCode(preferenceCode);
                
                if (mobileAlertsPreference == null) {
                    L.e("device supports mobile alerts preference we don't: " + preferenceCode);
                    
                } else {
                    mSupportedPreferences.add(mobileAlertsPreference);
                }
            }
            
            
            // The current preference is read after the supported-range byte and is not checked
            // against the supported set.
            int preferenceCode = value.uint8();

            mPreference = EchoFitUserSettings.MobileAlertsPreference.fromCode(preferenceCode);
            
        } else {
            // A failure response leaves both the supported set and the preference null.
            mSupportedPreferences = null;
            mPreference = null;
            
        }
    }

    /**
     * Gets the supported {@link com.ralrevio.connector.capabilities.EchoFitUserSettings.MobileAlertsPreference}s.
     *
     * @return the supported mobile alerts preferences
     */
    public EnumSet<EchoFitUserSettings.MobileAlertsPreference> getSupportedMobileAlertsPreferences() {
        return mSupportedPreferences;
    }

    /**
     * Gets the mobile alerts preference.
     *
     * @return the preference
     */
    public EchoFitUserSettings.MobileAlertsPreference getMobileAlertsPreference() {
        return mPreference;
    }

    @Override
    public String toString() {
        return "EFCPR_GetMobileAlertsPreferencePacket [supportedPreferences=" + mSupportedPreferences + ", preference=" + mPreference + ", getRspCode()=" + getRspCode() + "]";
    }
    
    /**
     * Encode for sending to the peripheral.
     * Request mobile notifications preference
     *
     * @return the op code byte
     */
    public static byte encodeRequest() {
        return EFCP_OpCode.GetMobileAlertsPreference.getCode();
    }
}
