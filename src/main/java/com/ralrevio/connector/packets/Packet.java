/*
 * Packet is the base of every packet: each instance holds an immutable type tag and a reception
 * timestamp that subclasses supply through a protected constructor. The static create method turns
 * a received BTLECharacteristic into a concrete packet. It switches on the characteristic's type
 * and either builds a subclass directly or hands off to a per-family factory that picks the exact
 * packet. Unlisted characteristic types, and any exception thrown while building, end in a null
 * result rather than an exception, so callers of create must check for null.
 */
package com.ralrevio.connector.packets;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.batt.BatteryLevelPacket;
import com.ralrevio.connector.packets.batt.LevelStatePacket;
import com.ralrevio.connector.packets.batt.PowerStatePacket;
import com.ralrevio.connector.packets.cpmcps.CPMCPS_Packet;
import com.ralrevio.connector.packets.cpmcpw.CPMCPW_Packet;
import com.ralrevio.connector.packets.dcp.DCP_Packet;
import com.ralrevio.connector.packets.device.FirmwareRevisionPacket;
import com.ralrevio.connector.packets.device.HardwareRevisionPacket;
import com.ralrevio.connector.packets.device.ManufacturerNamePacket;
import com.ralrevio.connector.packets.device.ModelNumberPacket;
import com.ralrevio.connector.packets.device.SerialNumberPacket;
import com.ralrevio.connector.packets.device.SoftwareRevisionPacket;
import com.ralrevio.connector.packets.device.SystemIdPacket;
import com.ralrevio.connector.packets.dfu.DFUCP_Packet;
import com.ralrevio.connector.packets.dtcp.DTCP_Packet;
import com.ralrevio.connector.packets.efcp.EFCP_Packet;
import com.ralrevio.connector.packets.firmware.FCP_Packet;
import com.ralrevio.connector.packets.general.AppearencePacket;
import com.ralrevio.connector.packets.general.DeviceNamePacket;
import com.ralrevio.connector.packets.mam.MAM_Packet;
import com.ralrevio.connector.packets.txcp.TXCP_Packet;
import com.ralrevio.connector.packets.txmac.TXMAC_Packet;
import com.ralrevio.connector.packets.wccp.WCCP_Packet;

/**
 * Base class of all packets, carrying the packet's type and its reception time.
 */
public abstract class Packet {

    /**
     * Logger used by create to report unsupported characteristic types and failed packet
     * construction.
     */
    private static final Logger L = new Logger("Packet");

    /**
     * Defines the unique value associated with the packet type.
     */
    public static enum Type {
        /**
         * Each constant is a distinct value compared by identity in isType, even where names look
         * alike. CPMCPW_SetGradePacket and CPMCPWR_SetGradePacket are separate constants, and so
         * are CPMCPWR_ReadAccelerometerPacket and CPMCPWR_ReadAcceleromoterPacket. A subclass must
         * therefore pass exactly the constant its readers test for.
         */
        AppearencePacket,
        BatteryLevelPacket,
        CPMM_StandardPacket,
        CPMM_WahooPacket,
        CSCM_Packet,
        DataTransferControlPointPacket,
        DeviceNamePacket,
        DFUCP_ReceiptNotificationPacket,
        DFUCP_RequestProductIdPacket,
        DFUCPR_InitDfuParamsPacket,
        DFUCPR_RecieveFirmwareImagePacket,
        DFUCPR_ReportReceivedSizePacket,
        DFUCPR_StartDfuPacket,
        DFUCPR_ValidateFirmwarePacket,
        DisplayControlPointPacket,
        FCP_PacketResponsePacket,
        FCP_ReadDeviceInfoPacket,
        FCP_SelfTestInfoPacket,
        FCPR_BootloadVersionPacket,
        FCPR_DisableDebugPacket,
        FCPR_DisableJTAGPacket,
        FCPR_EnableDebugPacket,
        FCPR_EnableJTAGPacket,
        FCPR_EndTransferPacket,
        FCPR_GoToNordicDfuModePacket,
        FCPR_InitDataTansferPacket,
        FCPR_ReadDeviceInfoPacket,
        FCPR_SelfTestCommandPacket,
        FirmwareControlPointPacket,
        FirmwareRevisionPacket,
        HardwareRevisionPacket,
        HRM_Packet,
        LevelStatePacket,
        ManufacturerNamePacket,
        ModelNumberPacket,
        PowerStatePacket,
        SerialNumberPacket,
        SoftwareRevisionPacket,
        SystemIdPacket,
        FD_Packet,
        CPMCPW_SpindownResultPacket,
        CPMCPWR_AssignDeviceInfoPacket,
        CPMCPWR_FactoryCalibratePacket,
        CPMCPWR_InitSpindownPacket,
        CPMCPWR_ReadAccelerometerPacket,
        CPMCPWR_ReadModePacket,
        CPMCPWR_ReadTemperaturePacket,
        CPMCPWR_SetErgModePacket,
        CPMCPWR_SetGradePacket,
        CPMCPWR_SetResistanceModePacket,
        CPMCPWR_SetRollingResistancePacket,
        CPMCPWR_SetSimModePacket,
        CPMCPWR_SetSlopePacket,
        CPMCPWR_SetStandardModePacket,
        CPMCPWR_SetTempSlopePacket,
        CPMCPWR_SetWheelCircumferencePacket,
        CPMCPWR_SetWindResistancePacket,
        CPMCPWR_SetWindSpeedPacket,
        CPMCPWR_TestOpPacket,
        WeightScaleControlPointPacket,
        CPMCPW_SetGradePacket,
        CPMCPW_SetRollingResistancePacket,
        DCP_DisplayStatePacket,
        DCPR_BacklightPacket,
        DCPR_DateDisplayOptionsPacket,
        DCPR_DatePacket,
        DCPR_PageIndexPacket,
        DCPR_ColorInvertedPacket,
        DCPR_ConfigVersionsPacket,
        DCPR_AutoPageScrollPacket,
        DCPR_SleepOnDisconnectPacket,
        DCPR_PlaySoundPacket,
        DTCPR_ConfigHashPacket,
        DTCPR_InitDataTransferPacket,
        DTCPR_EndTransferPacket,
        DTCP_PacketResponsePacket,
        CPMCPWR_EnableAntRadioPacket,
        CPMCPWR_ReadCalibrationPacket,
        CPMCPWR_ReadDeviceInfoPacket,
        CPMCPSR_StartSensorOffsetPacket,
        CPMCPSR_SetCrankLengthPacket,
        CPMCPSR_GetCrankLengthPacket,
        CPMCPWR_ReadDeviceCapabilitiesPacket,
        RSCM_Packet,
        WCCPR_ConnectionInitPacket,
        WCCPR_ConnectionAppNamePacket,
        WCCPR_ConnectionAppUuidPacket,
        WCCPR_ConnectionConfirmPacket,
        WCCPR_ConnectionDeviceNamePacket,
        WCCP_ConnectionConfirmPacket,
        TXMAC_Packet,
        MAM_Packet,
        CPMCPWR_ReadAcceleromoterPacket,
        FCP_RebootPacket,
        FCP_DataPacket,
        /**
         * Two constants share this line but are separate enum values, just like those on their own
         * lines.
         */
        DFUCP_ExitDfuPacket, DFUCP_ActivateAndResetPacket,
        DFU_DataPacket,
        FCP_GoToNordicModePacket, DTCP_DeleteConfigPacket,
        DTCP_ElementUpdatePacket,
        DTCPR_DataPacket,
        TXCPR_AbortOperationPacket,
        TXCPR_GetDumpPacket,
        TXCPR_EraseActivitiesPacket,
        TXCPR_GetActivityPacket,
        TXCPR_GetSummariesPacket,
        TXCPR_StopActivityPacket,
        TXCPR_GetActivityCalibrationPacket,
        TXCPR_GetActivityTypePacket,
        TXCPR_GetAppConfigPacket,
        TXCPR_GetCurrentSummaryPacket,
        TXCPR_GetDeviceTimePacket,
        TXCPR_VibratePacket,
        TXCPR_ResetActivityCalibrationPacket,
        TXCPR_ResetAppConfigPacket,
        TXCPR_SetActivityCalibrationPacket,
        TXCPR_SetActivityTypePacket,
        TXCPR_SetAppConfigPacket,
        TXCPR_SetDeviceTimePacket,
        TXCPE_ActivityPartPacket,
        TXCPE_SummariesPartPacket,
        TXCPE_DumpPartPacket,
        TXCPE_ActivityStartEndPacket,
        TXCPE_ActivityStorageChangedPacket,
        EFCPR_GetUserProfilePacket,
        EFCPR_SetUserProfilePacket,
        EFCPR_GetGoalsPacket,
        EFCPR_SetGoalsPacket,
        EFCPR_GetMobileAlertsPreferencePacket,
        EFCPR_SetMobileAlertsPreferencePacket,
        EFCPR_GetAlarmsPacket,
        EFCPR_SetAlarmsPacket,
        EFCPR_AbortOperationPacket,
        EFCPE_SetNotification,
        EFCPR_BeginFileListDownloadPacket,
        EFCPR_BeginFileDownloadPacket,
        EFCPR_DeleteFilePacket,
        EFCPR_GetDistanceMeasurementSystemPacket,
        EFCPR_SetDistanceMeasurementSystemPacket,
        EFCPE_FileListDownloadPartPacket,
        EFCPE_FileDownloadPartPacket,
        EFCPE_FileDownloadErrorPacket,
    };

    /**
     * Assigned once in the constructor and never checked for null. A subclass passing null makes
     * getType return null, and isType(null) then returns true.
     */
    private final Type mType;
    /**
     * Milliseconds since some reference point. For packets built through the one-argument
     * constructor, the reference is the Unix epoch. Callers of the two-argument constructor choose
     * their own reference, so timestamps from different sources may not be comparable.
     */
    private final long mReceptionTimeMsSinceRef;

    /**
     * Instantiates a new packet with the given type and reception time.
     * 
     * @param receptionTimeMsSinceRef when to packet was received
     * @param type the packet type
     * 
     */
    protected Packet(Type type, long receptionTimeMsSinceRef) {
        mType = type;
        mReceptionTimeMsSinceRef = receptionTimeMsSinceRef;
    }

    /**
     * Instantiates the packet with the current time as reception time.
     * 
     * @param type the packet type
     * 
     */
    protected Packet(Type type) {
        // Stamps the wall-clock time at which the object is constructed, not the time the bytes
        // arrived. A packet built inside create this way carries the moment create ran.
        this(type, System.currentTimeMillis());
    }

    /**
     * Gets the reception time in milliseconds since reference time.
     * 
     * @return the reception time in milliseconds since reference time
     */
    public long getReceptionTimeMsSinceRef() {
        // Returns the stored value unchanged, with no conversion between time references.
        return mReceptionTimeMsSinceRef;
    }

    /**
     * Gets the packet's type.
     * 
     * @return the packet's type.
     */
    public Type getType() {
        return mType;
    }

    /**
     * Checks if is the packets {@link Type} equal to the given value.
     * 
     * @param type the type to test with
     * @return true, if is of the given type
     */
    public boolean isType(Type type) {
        // Reference comparison is exact for enum constants. It never throws, even for a null
        // argument, which simply returns false unless mType is itself null.
        return this.getType() == type;
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Static functions
    //
    // ////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Creates a custom packet from a BTLECharacteristic.
     * 
     * @param inCharacteristic the BTLECharacteristic from which the packet should be created
     * @return the packet, or null if the type is not supported or creation failed
     */
    public static Packet create(BTLECharacteristic inCharacteristic) {
        // Starts as null so that the default branch and the catch block both end with a null
        // result.
        Packet packet = null;

        try {
            // The raw bytes are read before the switch but passed on only by the heart-rate,
            // cycling speed/cadence and running speed/cadence cases. Every other case passes the
            // characteristic itself or its decoded form.
            byte[] value = inCharacteristic.getValue();
            // If getType returned null, the enum switch below would throw NullPointerException.
            // The catch block would log it, and create would return null.
            BTLECharacteristic.Type characteristicType = inCharacteristic.getType();

            // Cases build packets in three ways: from the characteristic itself, from
            // inCharacteristic.decode(), or from the raw byte array. A new case must use whichever
            // input its packet's constructor or factory accepts.
            switch (characteristicType) {

            case GENERAL_DEVICE_NAME:
                packet = new DeviceNamePacket(inCharacteristic);
                break;

            case GENERAL_APPEARANCE:
                // Appearance, battery level, level state, TICKRX control point, TICKRX cumulative
                // motion analysis, motion analysis and ECHOFIT control point packets are all given
                // the decoded form rather than the characteristic.
                packet = new AppearencePacket(inCharacteristic.decode());
                break;

            case DEVICE_SYSTEM_ID:
                packet = new SystemIdPacket(inCharacteristic);
                break;

            case DEVICE_MODEL_NUMBER:
                packet = new ModelNumberPacket(inCharacteristic);
                break;

            case DEVICE_SERIAL_NUMBER:
                packet = new SerialNumberPacket(inCharacteristic);
                break;

            case DEVICE_FIRMWARE_REV:
                packet = new FirmwareRevisionPacket(inCharacteristic);
                break;

            case DEVICE_HARDWARE_REV:
                packet = new HardwareRevisionPacket(inCharacteristic);
                break;

            case DEVICE_SOFTWARE_REV:
                packet = new SoftwareRevisionPacket(inCharacteristic);
                break;

            case DEVICE_MANUFACTURER_NAME:
                packet = new ManufacturerNamePacket(inCharacteristic);
                break;

            case BATTERY_LEVEL:
                packet = new BatteryLevelPacket(inCharacteristic.decode());
                break;

            case BATTERY_POWER_STATE:
                packet = new PowerStatePacket(inCharacteristic);
                break;

            case BATTERY_LEVEL_STATE:
                packet = new LevelStatePacket(inCharacteristic.decode());
                break;

            case HEARTRATE_MEASUREMENT:
                packet = new HRM_Packet(value);
                break;

            case CYC_SPEED_CADENCE_MEASUREMENT:
                packet = new CSCM_Packet(value);
                break;

            case CYC_POWER_METER_MEASUREMENT:
                // Control-point and measurement families hand off to their own factory. That
                // factory chooses the concrete packet, and its result is returned as is, null
                // included.
                packet = CPMM_Packet.create_2(inCharacteristic);
                break;

            case CYC_POWER_METER_CONTROL_POINT:
                packet = CPMCPS_Packet.create_2(inCharacteristic);
                break;

            case CYC_POWER_METER_WAHOO_CONTROL_POINT:
                packet = CPMCPW_Packet.create_2(inCharacteristic);
                break;

            case RUN_SPEED_CADENCE_MEASUREMENT:
                packet = new RSCM_Packet(value);
                break;

            case FIRMWARE_CONTROL_POINT:
                packet = FCP_Packet.create_2(inCharacteristic);
                break;

            case FIRMWARE_DEBUG:
                packet = new FD_Packet(inCharacteristic);
                break;

            case WAHOO_CONNECTION_CONTROL_POINT:
                // The Wahoo connection control point factory is called through create rather than
                // create_2, and it takes the characteristic. The TICKRX and ECHOFIT factories also
                // use create but take the decoded form.
                packet = WCCP_Packet.create(inCharacteristic);
                break;

            case DISPLAY_CONTROL_POINT:
                packet = DCP_Packet.create_2(inCharacteristic);
                break;

            case DATA_TRANSFER_CONTROL_POINT:
                packet = DTCP_Packet.create_2(inCharacteristic);
                break;

            case SCALE_CONTROL_POINT:
                // The weight scale control point packet is built directly from the characteristic,
                // not through a family factory.
                packet = new WeightScaleControlPointPacket(inCharacteristic);
                break;

            case TICKRX_CONTROL_POINT:
                packet = TXCP_Packet.create(inCharacteristic.decode());
                break;

            case TICKRX_MOTION_ANALYSIS_CUMULATIVE:
                packet = new TXMAC_Packet(inCharacteristic.decode());
                break;

            case MOTION_ANALYSIS_MEASUREMENT:
                packet = new MAM_Packet(inCharacteristic.decode());
                break;

            case NORDIC_DFU_CONTROL_POINT:
                packet = DFUCP_Packet.create_2(inCharacteristic);
                break;

            case ECHOFIT_CONTROL_POINT:
                packet = EFCP_Packet.create(inCharacteristic.decode());
                break;

            default:
                // Logs the unmatched characteristic type so that unsupported characteristics show
                // up in the log instead of failing silently.
                L.e("create packet not supported", characteristicType);
                packet = null;
                break;

            }
        } catch (Exception ex) {
            // Catches any Exception raised by decoding or construction, such as a too-short byte
            // array in a subclass constructor. The message may be null. Subclasses of Error are
            // not caught and still propagate to the caller.
            L.e("create", ex.getMessage());
            ex.printStackTrace();
            // Ensures a failed construction always reports null, whatever the switch reached
            // before the exception.
            packet = null;
        }

        // Single exit point. The result is either the built packet or null for an unsupported
        // type, a null factory result, or a caught exception.
        return packet;
    }

}
