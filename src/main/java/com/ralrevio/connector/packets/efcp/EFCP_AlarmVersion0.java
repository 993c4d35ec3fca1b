/*
 * Packs one alarm into three bytes and unpacks it again. The first byte holds the hour in its low
 * five bits and the enabled flag in bit 7, and the second holds the minute in its low six bits.
 * The third byte has one bit per weekday, from Monday at bit 0 to Sunday at bit 6, with the repeat
 * flag in bit 7. encode writes into a caller-supplied array at an offset, and decode reads the
 * same three bytes back from a Decoder.
 */
package com.ralrevio.connector.packets.efcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.EchoFitAlarms;

import java.util.EnumSet;

class EFCP_AlarmVersion0 {
    @SuppressWarnings("unused")
    private static final String TAG = "EFCP_AlarmVersion0";

    @SuppressWarnings("unused")
    private static final Logger L = new Logger(TAG);

    public static final int VERSION_CODE = 0;

    /**
     * Fixed record size that callers use to size buffers and to step from one record to the next.
     */
    public static int getLength() {
        return 3;
    }

    private static byte bool2bit(int pos, boolean bool) {
        // Yields 0 or a single set bit; for example, pos 7 with true gives 0x80.
        return (byte) ((bool ? 1 : 0) << pos);
    }

    public static void encode(EchoFitAlarms.Alarm alarm, byte[] bytes, int offset) {
        // The 0x1F mask keeps the hour within 0-31 so it never touches bit 7; hour 7 with the
        // alarm enabled gives 0x07 | 0x80 = 0x87.
        bytes[offset + 0] = (byte) ((alarm.getHour() & 0x1F) | bool2bit(7, alarm.isEnabled()));
        // The 0x3F mask keeps the value within 0-63; minute 30 gives 0x1E.
        bytes[offset + 1] = (byte) (alarm.getMinute() & 0x3F);
        // Monday and Friday with repeat on give 0x01 | 0x10 | 0x80 = 0x91.
        bytes[offset + 2] = (byte) (bool2bit(0, alarm.getRepeatDays().contains(EchoFitAlarms.DayOfWeek.MONDAY)) |
                bool2bit(1, alarm.getRepeatDays().contains(EchoFitAlarms.DayOfWeek.TUESDAY)) |
                bool2bit(2, alarm.getRepeatDays().contains(EchoFitAlarms.DayOfWeek.WEDNESDAY)) |
                bool2bit(3, alarm.getRepeatDays().contains(EchoFitAlarms.DayOfWeek.THURSDAY)) |
                bool2bit(4, alarm.getRepeatDays().contains(EchoFitAlarms.DayOfWeek.FRIDAY)) |
                bool2bit(5, alarm.getRepeatDays().contains(EchoFitAlarms.DayOfWeek.SATURDAY)) |
                bool2bit(6, alarm.getRepeatDays().contains(EchoFitAlarms.DayOfWeek.SUNDAY)) |
                bool2bit(7, alarm.isRepeatEnabled()));
    }

    private static boolean bit2bool(int pos, int bits) {
        return (bits & (1 << pos)) != 0;
    }

    public static EchoFitAlarms.Alarm decode(Decoder p) {
        int alarmEnabledAndTime = p.uint8();
        // Mirrors encode: 0x87 decodes to hour 7 with enabled true.
        int hour = alarmEnabledAndTime & 0x1F;
        boolean enabled = bit2bool(7, alarmEnabledAndTime);

        // Bits 6 and 7 of the minute byte are discarded.
        int minute = p.uint8() & 0x3F;

        int days = p.uint8();
        // The set starts empty and gains only the days whose bits are set; a zero byte gives no
        // days and repeat false.
        EnumSet<EchoFitAlarms.DayOfWeek> daysSet = EnumSet.noneOf(EchoFitAlarms.DayOfWeek.class);
        if (bit2bool(0, days)) daysSet.add(EchoFitAlarms.DayOfWeek.MONDAY);
        if (bit2bool(1, days)) daysSet.add(EchoFitAlarms.DayOfWeek.TUESDAY);
        if (bit2bool(2, days)) daysSet.add(EchoFitAlarms.DayOfWeek.WEDNESDAY);
        if (bit2bool(3, days)) daysSet.add(EchoFitAlarms.DayOfWeek.THURSDAY);
        if (bit2bool(4, days)) daysSet.add(EchoFitAlarms.DayOfWeek.FRIDAY);
        if (bit2bool(5, days)) daysSet.add(EchoFitAlarms.DayOfWeek.SATURDAY);
        if (bit2bool(6, days)) daysSet.add(EchoFitAlarms.DayOfWeek.SUNDAY);
        boolean repeat = bit2bool(7, days);

        return new EchoFitAlarms.Alarm(hour, minute, daysSet, repeat, enabled);
    }

}
