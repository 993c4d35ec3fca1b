/*
 * Declares the Rflkt display capability. A DisplayConfiguration is loaded with loadConfig, whose
 * LoadConfigResult, progress percent and completion or failure also reach Listener objects, and
 * values are pushed by id with setValue. Page index, backlight, colour inversion, date and the
 * date and time display options each have a send-set method, a send-get method, a getter and a
 * Listener callback. Sleep-on-disconnect has a setter, getter and callback but no send-get. Button
 * input arrives through onButtonPressed with a ButtonPressType.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.display.DisplayButtonPosition;
import com.ralrevio.common.display.DisplayConfiguration;
import com.ralrevio.common.display.DisplayPage;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayDateFormat;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayTimeFormat;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle;

import java.util.Calendar;

/**
 * Control the Rflkt display.
 */
public interface Rflkt extends Capability {

    /**
     * Press kinds delivered with onButtonPressed.
     */
    enum ButtonPressType {
        SINGLE, DOUBLE, LONG;
    }

    /**
     * Outcome of loadConfig, also passed to onLoadFailed and returned by getLastLoadConfigResult.
     */
    enum LoadConfigResult {
        CONFIG_ERROR,
        DEVICE_ERROR,
        LOAD_ALREADY_IN_PROGRESS,
        SUCCESS,
        TIMEOUT,
        BUSY,
        ;

        /**
         * Only SUCCESS counts; BUSY, TIMEOUT and LOAD_ALREADY_IN_PROGRESS all return false.
         */
        public boolean success() {
            return this == SUCCESS;
        }
    }

    public static interface Listener {
        public void onLoadProgressChanged(int percent);

        public void onLoadComplete();

        public void onLoadFailed(LoadConfigResult result);

        /**
         * Deprecated; onButtonPressed also receives a DisplayButtonPosition and adds a
         * ButtonPressType.
         */
        @Deprecated
        public void onButtonStateChanged(DisplayButtonPosition position, boolean down);

        public void onPageIndexReceived(int index);

        public void onBacklightPercentReceived(int percent);

        public void onColorInvertedReceived(boolean inverted);

        public void onDateReceived(Calendar cal);

        public void onSleepOnDisconnectReceived(boolean enabled);

        public void onDisplayOptionsReceived(DisplayDateFormat dateFormat, DisplayTimeFormat timeFormat,
                DisplayDayOfWeek dayOfWeek, DisplayWatchFaceStyle watchfaceStyle);

        /**
         * Receives the same int array type that getConfigVersions returns.
         */
        public void onConfigVersionsReceived(int[] configVersions);

        public void onButtonPressed(DisplayButtonPosition button, ButtonPressType pressType);

        public void onAutoPageScrollRecieved();

    }

    int getPageIndex();

    int getBacklightPercent();

    Calendar getDate();

    DisplayDayOfWeek getStartDayOfWeek();

    DisplayDateFormat getDateFormat();

    DisplayTimeFormat getTimeFormat();

    DisplayWatchFaceStyle getWatchfaceStyle();

    boolean isColorInverted();

    boolean isSleepOnDisconnect();

    boolean isLoading();

    LoadConfigResult getLastLoadConfigResult();

    int getLoadProgressPercent();

    LoadConfigResult loadConfig(DisplayConfiguration config);

    /**
     * @return the configuration last passed to loadConfig, or null
     */
    DisplayConfiguration getDisplayConfiguration();

    DisplayPage getPage();

    boolean setValue(String valueId, String value);

    boolean isButtonPressed(DisplayButtonPosition button);

    int[] getConfigVersions();

    void beginUpdates();

    boolean sendPlaySound(String soundfile);

    void sendSetPageIndex(int index);

    void sendSetPageIndex(int index, int updateInterval);

    void sendSetBacklightPercent(int percent);

    void sendSetColorInverted(boolean invert);

    void sendSetDate(Calendar cal);

    void sendSetSleepOnDisconnect(boolean sleep);

    void sendSetDisplayOptions(DisplayDateFormat dateFormat, DisplayTimeFormat timeFormat, DisplayDayOfWeek dayOfWeek,
            DisplayWatchFaceStyle watchFaceStyle);

    void endUpdates();

    void sendGetPageIndex();

    void sendGetBacklightPercent();

    void sendGetColorInverted();

    void sendGetDisplayOptions();

    void sendGetDate();

    void sendSetAutoPageScrollDelay(int seconds);
    
    void addListener(Listener listener);

    void removeListener(Listener listener);

}
