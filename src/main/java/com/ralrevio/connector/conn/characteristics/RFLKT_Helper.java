/*
 * Drives a BLE display over two control-point characteristics. The display control point carries
 * settings requests and state reports; the data transfer control point carries configuration
 * uploads and live element updates. processPacket feeds transfer responses into a five-state
 * machine (handleEvent and one handler per state). That machine uploads a DisplayConfiguration by
 * first offering its hash, and sends the full binary only when the device rejects the hash; other
 * packets refresh cached settings and button state. Most shared state sits in one MustLock object
 * and is accessed under its monitor, while each Button's press state is also changed from its own
 * poller. setValue marks changed text values in per-page queues, a second poller drains them into
 * small element-update packets, and listener callbacks are posted to mCallbackHandler rather than
 * called inline.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;
import android.os.Build;

import com.ralrevio.common.display.DisplayButtonPosition;
import com.ralrevio.common.display.DisplayConfiguration;
import com.ralrevio.common.display.DisplayElement;
import com.ralrevio.common.display.DisplayElementGroup;
import com.ralrevio.common.display.DisplayElementString;
import com.ralrevio.common.display.DisplayPage;
import com.ralrevio.common.display.DisplaySound;
import com.ralrevio.common.display.DisplayUpdateType;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Rflkt;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.data.BTLEDataStream;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dcp.DCP_DisplayStatePacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_AutoPageScrollPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_BacklightPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_ColorInvertedPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_ConfigVersionsPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayDateFormat;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayTimeFormat;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle;
import com.ralrevio.connector.packets.dcp.response.DCPR_DatePacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_PageIndexPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_PlaySoundPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_SleepOnDisconnectPacket;
import com.ralrevio.connector.packets.dtcp.DTCP_Packet;
import com.ralrevio.connector.packets.dtcp.response.DTCPR_ConfigHashPacket;
import com.ralrevio.connector.packets.dtcp.response.DTCPR_EndTransferPacket;
import com.ralrevio.connector.packets.dtcp.response.DTCPR_InitDataTransferPacket;
import com.ralrevio.connector.packets.general.DeviceNamePacket;
import com.ralrevio.connector.util.Convert;
import com.ralrevio.connector.util.log.GoogleAnalytics;
import com.ralrevio.connector.util.threading.Poller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Extends ControlPointHelper, which supplies executeWriteCommand, getCpObserver, getObserver and
 * mCallbackHandler; every write to the device goes through executeWriteCommand with the packet
 * type its response is expected to carry.
 */
public class RFLKT_Helper extends ControlPointHelper implements Rflkt {

    /**
     * Turns raw pressed and released reports for one button into SINGLE, DOUBLE and LONG press
     * events, using its own poller as the timer. A press starts the poller, and if it fires while
     * the button is still held the press is LONG. A release restarts it; a second press before it
     * fires gives DOUBLE, otherwise the firing gives SINGLE.
     */
    static class Button {
        final DisplayButtonPosition position;

        final RFLKT_Helper helper;

        final String logTag;
        /**
         * Changed both from processPacket, under the helper lock, and from the poller callback,
         * which takes no lock.
         */
        ButtonState state = ButtonState.RELEASED_READY;
        /**
         * Each firing settles whatever gesture the button is waiting on. A firing in
         * RELEASED_READY or PRESSED_COMPLETE only resets the state to RELEASED_READY and leaves
         * the poller running.
         */
        final Poller poller = new Poller(100) {
            @Override
            protected void onPoll() {
                switch (state) {
                case PRESSED:
                    state = ButtonState.PRESSED_COMPLETE;
                    L.iff(logTag, "poller - press complete");
                    helper.notifyButtonPressed(position, ButtonPressType.LONG);
                    poller.stop();
                    break;
                case RELEASED_WAITING_FOR_DOUBLE:
                    state = ButtonState.RELEASED_READY;
                    L.iff(logTag, "poller - single press complete");
                    helper.notifyButtonPressed(position, ButtonPressType.SINGLE);
                    poller.stop();
                    break;
                default:
                    L.iff(logTag, "poller - Unexpected state", state);
                    state = ButtonState.RELEASED_READY;
                    break;
                }
            }
        };

        Button(DisplayButtonPosition position, RFLKT_Helper helper) {
            this.position = position;
            this.helper = helper;
            this.logTag = "Button-" + position;
        }

        public DisplayButtonPosition getPosition() {
            return position;
        }

        /**
         * Called when a state report shows this button pressed while isPressed() was false. From
         * RELEASED_READY it arms the long-press timer. A press during RELEASED_WAITING_FOR_DOUBLE
         * completes a DOUBLE at once and stops the poller, so no SINGLE follows. Example: press,
         * release, press again before the poller fires yields one DOUBLE and nothing else.
         */
        void handlePress() {
            L.i(logTag, "press in", state);
            switch (state) {
            case RELEASED_READY:
                state = ButtonState.PRESSED;
                poller.start();
                break;
            case RELEASED_WAITING_FOR_DOUBLE:
                state = ButtonState.RELEASED_READY;
                helper.notifyButtonPressed(position, ButtonPressType.DOUBLE);
                poller.stop();
                break;
            default:
                break;
            }
        }

        /**
         * A release after a short hold waits, with the poller restarted, for a possible second
         * press. A release after a LONG press was already reported just returns to RELEASED_READY
         * without another event. Releases in any other state are ignored.
         */
        void handleRelease() {
            L.i(logTag, "release in", state);
            switch (state) {
            case PRESSED:
                state = ButtonState.RELEASED_WAITING_FOR_DOUBLE;
                poller.restart();
                break;
            case PRESSED_COMPLETE:
                state = ButtonState.RELEASED_READY;
                break;
            default:
                break;
            }
        }

        /**
         * RELEASED_WAITING_FOR_DOUBLE counts as released. processPacket therefore compares device
         * reports against physical contact, not against the gesture still pending.
         */
        boolean isPressed() {
            return state == ButtonState.PRESSED || state == ButtonState.PRESSED_COMPLETE;
        }

    }

    /**
     * PRESSED_COMPLETE means a LONG press has already been reported while the button is still
     * held; RELEASED_WAITING_FOR_DOUBLE means a short press ended and a SINGLE or DOUBLE is still
     * undecided.
     */
    static enum ButtonState {
        PRESSED, PRESSED_COMPLETE, RELEASED_READY, RELEASED_WAITING_FOR_DOUBLE
    }

    /**
     * Progress record for one upload: the binary config, its hash, a CRC16 of the data that is
     * sent in the end-transfer request, and offsets advanced by sendNextHashPacket and
     * encodeDataPacket. It exists only while a load runs; isLoading() and getLoadProgressPercent()
     * test it for null.
     */
    private static class LoadHelper {
        final byte[] data;

        final byte[] hash;

        final int dataCrc;

        final int totalBytesToLoad;

        int dataOffset = 0;

        int hashOffset = 0;

        /**
         * Written as a single byte per data packet, so on the wire it wraps: the (byte) cast turns
         * 256 back into 0.
         */
        int packetSequence = 0;

        /**
         * Counts every encoded byte of each data packet, including the two header bytes, so it can
         * exceed totalBytesToLoad; getLoadProgressPercent clamps the result to 100.
         */
        int totalBytesSent = 0;

        public LoadHelper(byte[] data, byte[] hash) {
            this.data = data;
            this.dataCrc = BTLEDataStream.computeCRC16(data);
            this.hash = hash;

            this.totalBytesToLoad = data.length + hash.length;
        }

        /**
         * Integer percent, rounded down. Example: 45 bytes sent of 200 gives 4500 / 200 = 22.
         */
        public int getLoadProgressPercent() {
            return Math.min(100, totalBytesSent * 100 / totalBytesToLoad);
        }
    }

    /**
     * Shared state of the helper; readers and writers synchronize on the one instance mMustLock.
     * Values reported by the device (backlight, date options, colour inversion, versions, sleep
     * flag) keep their Java defaults, 0, null or false, until the matching response arrives.
     */
    private static class MustLock {
        final EnumMap<DisplayButtonPosition, Button> buttons = new EnumMap<DisplayButtonPosition, Button>(
                DisplayButtonPosition.class);

        LoadHelper loadHelper;

        LoadConfigResult lastLoadConfigResult = null;

        /**
         * -1 means no page index has been reported yet. getPage returns null, and
         * checkSendElementUpdates falls back to page 0, while it is negative.
         */
        int pageIndex = -1;

        DisplayConfiguration displayConfiguration;

        /**
         * One queue per page of displayConfiguration, in getPages() order. The list position is
         * the page index that sendElementUpdates writes into each update packet.
         */
        List<PageQueue> pageQueues = new ArrayList<PageQueue>();

        State state = State.READY;

        int backlightPercent;

        DisplayDateFormat dateFormat;

        DisplayTimeFormat timeFormat;

        DisplayDayOfWeek startDayOfWeek;

        DisplayWatchFaceStyle watchfaceStyle;

        boolean colorInverted;

        /**
         * Null until the config-versions response arrives; preferredVersion then falls back to the
         * product type.
         */
        int[] configVersions;

        /**
         * Set only by initButtons from the product type; sendPlaySound refuses to send while it is
         * false.
         */
        boolean supportsSounds;

        boolean sleepOnDisconnect;
    }

    /**
     * Inputs to the load state machine. The *_rsp_rcvd events come from processPacket, timer_tick
     * from mStateMachinePoller, and the user_* events from loadConfig.
     */
    private static enum Event {
        config_hash_rsp_rcvd, data_packet_rsp_rcvd, end_transfer_rsp_rcvd, init_transfer_rsp_rcvd, timer_tick, user_delete_config, user_load_config
    }

    /**
     * Tracks which variable text values on one page still need sending. items holds every
     * updatable value once; queue holds the pending ones, with the least recently changed first.
     */
    private static class PageQueue {
        private final String logTag;

        private final Set<PageQueueItem> items = new HashSet<PageQueueItem>();

        private final Queue<PageQueueItem> queue = new LinkedList<PageQueueItem>();

        /**
         * Only a direct child keyed "value" of a top-level DisplayElementGroup, and only if it is
         * a non-constant DisplayElementString, becomes updatable. Its key is the group key plus
         * ".value", so a group keyed "speed" gives "speed.value". Elements outside groups and
         * deeper nesting are not scanned.
         */
        PageQueue(DisplayPage displayPage) {
            this.logTag = "PageQueue-" + displayPage.getPageIndex();

            for (DisplayElement pageElement : displayPage.getElements()) {
                if (pageElement instanceof DisplayElementGroup) {
                    DisplayElementGroup group = (DisplayElementGroup) pageElement;

                    for (DisplayElement groupElement : group.getElements()) {
                        if (groupElement.getKey().equals("value")) {
                            if (groupElement instanceof DisplayElementString) {
                                DisplayElementString stringElement = (DisplayElementString) groupElement;

                                if (!stringElement.isConstant()) {
                                    String updateKey = group.getKey() + ".value";
                                    PageQueueItem item = new PageQueueItem(updateKey, DisplayUpdateType.VALUE,
                                            stringElement);
                                    items.add(item);
                                }
                            }
                        }
                    }
                }
            }

            // Every updatable value starts out pending, so after a load each one is sent once with
            // whatever value its element already holds. HashSet iteration order is unspecified, so
            // the order of that first send is too.
            queue.addAll(items);
        }

        public boolean hasQueuedItems() {
            return queue.size() > 0;
        }

        public PageQueueItem peek() {
            return queue.peek();
        }

        public PageQueueItem pop() {
            PageQueueItem item = queue.remove();
            L.d(logTag, "pop", item.getUpdateKey());
            return item;
        }

        /**
         * Returns true only if some value actually changed. An unknown key, or a value equal to
         * the current one, returns false and queues nothing. A changed item moves to the back, so
         * a value changed twice before sending is still sent once, with its latest text.
         */
        boolean setValue(String updateKey, String value) {
            boolean found = false;
            for (PageQueueItem item : items) {
                if (item.matches(updateKey, DisplayUpdateType.VALUE)) {
                    if (item.setValue(value)) {
                        L.d(logTag, "setValue", updateKey, value);

                        // Remove then add to move to end of queue
                        queue.remove(item);
                        queue.add(item);
                        found = true;
                    }
                }
            }
            return found;
        }

    }

    /**
     * Equality and hashCode use updateKey and updateType only, not the element. Two groups with
     * the same key on one page therefore collapse into one item in PageQueue.items, and
     * HashSet.add keeps the first one added.
     */
    private static class PageQueueItem {
        private final String updateKey;

        private final DisplayUpdateType updateType;

        private final DisplayElementString element;

        public PageQueueItem(String updateKey, DisplayUpdateType updateType, DisplayElementString element) {
            this.updateKey = updateKey;
            this.updateType = updateType;
            this.element = element;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            PageQueueItem other = (PageQueueItem) obj;
            if (updateKey == null) {
                if (other.updateKey != null)
                    return false;
            } else if (!updateKey.equals(other.updateKey))
                return false;
            if (updateType != other.updateType)
                return false;
            return true;
        }

        /**
         * Encodes the element's current value for this update type through updateDataForProperty.
         * If that throws, the error is logged and null is returned.
         */
        public ByteArrayOutputStream getUpdateData() {
            ByteArrayOutputStream ret = null;

            try {
                ret = element.updateDataForProperty(updateType);
            } catch (Exception e) {
                L.e("getUpdateData", e.getMessage());
            }

            return ret;
        }

        public String getUpdateKey() {
            return updateKey;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((updateKey == null) ? 0 : updateKey.hashCode());
            result = prime * result + ((updateType == null) ? 0 : updateType.hashCode());
            return result;
        }

        public boolean matches(String updateKey, DisplayUpdateType updateType) {
            return this.updateKey.equals(updateKey) && this.updateType.equals(updateType);
        }

        /**
         * Compares with the element's current value first, so repeating a value neither changes
         * the element nor reports a change.
         */
        public boolean setValue(String value) {
            boolean changed = !element.getValue().equals(value);
            if (changed) {
                element.setValue(value);
            }
            return changed;
        }
    }

    /**
     * READY is idle. Each other state waits for one kind of transfer response and is timed by
     * mStateMachinePoller.
     */
    private enum State {
        READY, SENDING_DATA, SENDING_HASH, WAIT_END_TRANSFER_RSP, WAIT_INIT_TRANSFER_RSP
    }

    static final Logger L = new Logger("RFLKT_Helper");

    private static final String EXCLUSIVE_MODE_ID = "RFLKT_Helper";

    /**
     * Every transfer packet is at most 20 bytes. Data packets spend two of them on opcode and
     * sequence number, which leaves the 18 of WF_DT_MAX_PACKET_PAYLOAD; element updates spend
     * three and carry 17.
     */
    private static final int WF_DT_MAX_PACKET_SIZE = 20;

    private static final int WF_DT_MAX_PACKET_PAYLOAD = WF_DT_MAX_PACKET_SIZE - 2;

    /**
     * Per-state limits, compared with mStateMachinePoller.getPollCountMs() on each timer tick.
     */
    private static final long END_TRANSFER_TIMOUT_MS = 10000;

    private static final long HASH_PACKET_TIMOUT_MS = 10000;

    private static final long INIT_TRANSFER_TIMOUT_MS = 10000;

    private static final long DATA_PACKET_TIMOUT_MS = 10000;

    /**
     * Copy-on-write, so posted callbacks can iterate while listeners are added or removed from
     * other threads, and clearListeners cannot disturb an iteration in progress.
     */
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<Listener>();

    private final MustLock mMustLock = new MustLock();

    private final BTLECharacteristic dcpCh;

    private final BTLECharacteristic dtcpCh;

    private final Context mContext;

    @Override
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    /**
     * Used only for timeouts. setState restarts it on entering any non-READY state and stops it on
     * READY; every firing becomes a timer_tick event.
     */
    private final Poller mStateMachinePoller = new Poller(4000) {
        @Override
        protected void onPoll() {
            handleEvent(Event.timer_tick);
        }
    };

    /**
     * Runs while setValue has queued changes. Each poll sends at most one packet's worth of
     * updates, and the poller stops itself once checkSendElementUpdates finds nothing left.
     */
    private final Poller mUpdateElementPoller = new Poller(2000) {
        @Override
        protected void onPoll() {
            // Skipping the poll while an earlier element update is still in the write queue keeps
            // at most one such packet pending. Values set meanwhile then merge into the next
            // packet instead of piling up.
            if (getCpObserver().getBlteGatt().existsInQueue(Packet.Type.DTCP_ElementUpdatePacket)) {
                // Element updates from an earlier poll are still queued
                L.i("onPoll queue is busy");
            } else {
                boolean moreNeeded = checkSendElementUpdates();

                if (!moreNeeded) {
                    L.v("onPoll no more element updates. Stop polling");
                    mUpdateElementPoller.stop();
                }
            }
        }
    };

    /**
     * Rejects wrong or swapped characteristics with an AssertionError before storing anything.
     * Buttons are created from the observer's product type; if that type matches neither known
     * group, a later DeviceNamePacket gets another chance. setState(READY) changes nothing here,
     * because MustLock.state already starts as READY.
     */
    public RFLKT_Helper(Observer observer, BTLECharacteristic dcpCh, BTLECharacteristic dtcpCh, Context context) {
        super(observer, dcpCh);

        if (!dcpCh.isType(BTLECharacteristic.Type.DISPLAY_CONTROL_POINT)) {
            throw new AssertionError("Unexpected characteristic " + dcpCh.getType());
        } else if (!dtcpCh.isType(BTLECharacteristic.Type.DATA_TRANSFER_CONTROL_POINT)) {
            throw new AssertionError("Unexpected characteristic " + dtcpCh.getType());
        }

        this.dcpCh = dcpCh;
        this.dtcpCh = dtcpCh;
        this.mContext = context;

        initButtons(observer.getProductType());

        setState(State.READY);
    }

    /**
     * Only logs a warning. Element updates are sent by mUpdateElementPoller as values change, with
     * no bracketing calls needed; endUpdates below behaves the same way.
     */
    @Override
    @Deprecated
    public void beginUpdates() {
        L.w("beginUpdates - no need to call this anymore");
    }

    @Override
    @Deprecated
    public void endUpdates() {
        L.w("endUpdates - no need to call this anymore");
    }

    @Override
    public int getBacklightPercent() {
        synchronized (mMustLock) {
            return mMustLock.backlightPercent;
        }
    }

    /**
     * Returns a copy, so callers cannot alter the cached array. Null until the device has answered
     * sendGetConfigVersions.
     */
    @Override
    public int[] getConfigVersions() {
        synchronized (mMustLock) {
            if (mMustLock.configVersions == null) {
                return null;
            }
            return Arrays.copyOf(mMustLock.configVersions, mMustLock.configVersions.length);
        }
    }

    /**
     * Always null. The date is only pushed to the device by sendSetDate, and processPacket caches
     * nothing from date responses.
     */
    @Deprecated
    @Override
    public Calendar getDate() {
        return null;
    }

    @Override
    public DisplayDateFormat getDateFormat() {
        synchronized (mMustLock) {
            return mMustLock.dateFormat;
        }
    }

    @Override
    public DisplayConfiguration getDisplayConfiguration() {
        synchronized (mMustLock) {
            return mMustLock.displayConfiguration;
        }
    }

    /**
     * Null until the first upload finishes. It is written only in notifyLoadComplete when
     * goto_READY runs, so results that loadConfig returns directly, such as BUSY, CONFIG_ERROR or
     * the SUCCESS of a delete, are never recorded here.
     */
    @Override
    public LoadConfigResult getLastLoadConfigResult() {
        synchronized (mMustLock) {
            return mMustLock.lastLoadConfigResult;
        }
    }

    /**
     * -1 while no load is running; otherwise a value from 0 to 100.
     */
    @Override
    public int getLoadProgressPercent() {
        synchronized (mMustLock) {
            return mMustLock.loadHelper != null ? mMustLock.loadHelper.getLoadProgressPercent() : -1;
        }
    }

    /**
     * Null until a config is loaded and the device has also reported a page index.
     */
    @Override
    public DisplayPage getPage() {
        synchronized (mMustLock) {
            return (mMustLock.displayConfiguration != null && mMustLock.pageIndex >= 0) ? mMustLock.displayConfiguration
                    .getPage(mMustLock.pageIndex) : null;
        }
    }

    @Override
    public int getPageIndex() {
        synchronized (mMustLock) {
            return mMustLock.pageIndex;
        }
    }

    @Override
    public DisplayDayOfWeek getStartDayOfWeek() {
        synchronized (mMustLock) {
            return mMustLock.startDayOfWeek;
        }
    }

    @Override
    public DisplayTimeFormat getTimeFormat() {
        synchronized (mMustLock) {
            return mMustLock.timeFormat;
        }
    }

    @Override
    public DisplayWatchFaceStyle getWatchfaceStyle() {
        synchronized (mMustLock) {
            return mMustLock.watchfaceStyle;
        }
    }

    @Override
    public boolean isButtonPressed(DisplayButtonPosition buttonPosition) {
        synchronized (mMustLock) {
            Button button = mMustLock.buttons.get(buttonPosition);
            return button != null ? button.isPressed() : false;
        }
    }

    @Override
    public boolean isColorInverted() {
        synchronized (mMustLock) {
            return mMustLock.colorInverted;
        }
    }

    /**
     * True from the moment a load is accepted until goto_READY. That includes the hash-only phase,
     * which may end without any config data being sent.
     */
    @Override
    public boolean isLoading() {
        synchronized (mMustLock) {
            return mMustLock.loadHelper != null;
        }
    }

    @Override
    public boolean isSleepOnDisconnect() {
        synchronized (mMustLock) {
            return mMustLock.sleepOnDisconnect;
        }
    }

    /**
     * @param config the configuration to load, or null to delete the current one
     */
    @Override
    public LoadConfigResult loadConfig(DisplayConfiguration config) {
        // The returned result says only whether the request was accepted. For a load, SUCCESS
        // means the upload has started; its outcome arrives later through onLoadComplete or
        // onLoadFailed. While an upload is running, both load and delete return
        // LOAD_ALREADY_IN_PROGRESS.
        L.d("loadConfig", config != null ? "load" : "delete");
        return config != null ? handleEvent(Event.user_load_config, config) : handleEvent(Event.user_delete_config);
    }

    /**
     * Asks for the supported config versions straight away, so preferredVersion can use them at
     * the next load. It also sets the device clock to the current local time from
     * Calendar.getInstance().
     */
    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();

        registerCapability(Capability.CapabilityType.Rflkt);

        sendGetConfigVersions();

        sendSetDate(Calendar.getInstance());
    }

    /**
     * Works in two passes. Transfer responses go to the state machine first, and its handlers take
     * the lock themselves. Then, under the lock, display responses refresh the cached fields and
     * notify listeners. No packet type appears in both switches.
     */
    @Override
    public void processPacket(Packet packet) {
        switch (packet.getType()) {
        case DTCPR_ConfigHashPacket:
            DTCPR_ConfigHashPacket configHashPacket = (DTCPR_ConfigHashPacket) packet;

            handleEvent(Event.config_hash_rsp_rcvd, configHashPacket);
            break;
        case DTCPR_InitDataTransferPacket:
            DTCPR_InitDataTransferPacket initDataTransferPacket = (DTCPR_InitDataTransferPacket) packet;

            handleEvent(Event.init_transfer_rsp_rcvd, initDataTransferPacket);
            break;
        case DTCPR_EndTransferPacket:
            DTCPR_EndTransferPacket endTransferPacket = (DTCPR_EndTransferPacket) packet;

            handleEvent(Event.end_transfer_rsp_rcvd, endTransferPacket);
            break;
        // A per-packet acknowledgement. Its contents are not examined; it only prompts the next
        // data packet while in SENDING_DATA.
        case DTCP_PacketResponsePacket:

            handleEvent(Event.data_packet_rsp_rcvd);

            break;
        default:
            break;
        }

        synchronized (mMustLock) {
            switch (packet.getType()) {
            // initButtons does nothing once any buttons exist, so this matters only when the
            // product type known at construction was not recognized.
            case DeviceNamePacket:
                DeviceNamePacket deviceNamePacket = (DeviceNamePacket) packet;

                ProductType productType = ProductType.fromName(deviceNamePacket.getDeviceName());

                initButtons(productType);

                break;
            // Unsolicited state report. The page index notifies listeners only when it changes.
            // Each button whose reported contact differs from isPressed() is fed into its gesture
            // state machine and is also reported raw through notifyButtonStateChanged.
            case DCP_DisplayStatePacket:
                DCP_DisplayStatePacket displayStatePacket = (DCP_DisplayStatePacket) packet;

                int pageIndex = displayStatePacket.getPageIndex();

                if (mMustLock.pageIndex != pageIndex) {
                    mMustLock.pageIndex = pageIndex;
                    notifyPageIndexReceived(pageIndex);
                }

                // Only buttons created by initButtons are checked; for an unrecognized product the
                // map is empty and presses are ignored.
                for (Button button : mMustLock.buttons.values()) {
                    boolean isPressedNew = displayStatePacket.isButtonPressed(button.getPosition());
                    boolean isPressedOld = button.isPressed();

                    if (isPressedNew != isPressedOld) {
                        if (isPressedNew) {
                            button.handlePress();
                        } else {
                            button.handleRelease();
                        }
                        notifyButtonStateChanged(button.getPosition(), isPressedNew);
                    }
                }

                break;
            case DCPR_DateDisplayOptionsPacket:
                DCPR_DateDisplayOptionsPacket dateDisplayOptionsPacket = (DCPR_DateDisplayOptionsPacket) packet;

                // This and the following response cases share one pattern: a failed response
                // leaves the cached value unchanged, only logs, and notifies no listener.
                if (dateDisplayOptionsPacket.successfull()) {
                    DisplayDateFormat dateFormat = dateDisplayOptionsPacket.getDateFormat();
                    mMustLock.dateFormat = dateFormat;

                    DisplayTimeFormat timeFormat = dateDisplayOptionsPacket.getTimeFormat();
                    mMustLock.timeFormat = timeFormat;

                    DisplayDayOfWeek startDayOfWeek = dateDisplayOptionsPacket.getStartDayOfWeek();
                    mMustLock.startDayOfWeek = startDayOfWeek;

                    DisplayWatchFaceStyle watchfaceStyle = dateDisplayOptionsPacket.getWatchfaceStyle();
                    mMustLock.watchfaceStyle = watchfaceStyle;

                    notifyDisplayOptionsReceived(dateFormat, timeFormat, startDayOfWeek, watchfaceStyle);
                } else {
                    L.e("processPacket invalid packet", packet);
                }

                break;
            case DCPR_BacklightPacket:
                DCPR_BacklightPacket backlightPacket = (DCPR_BacklightPacket) packet;

                if (backlightPacket.successfull()) {
                    int backlightPercent = backlightPacket.getBacklightPercent();
                    mMustLock.backlightPercent = backlightPercent;
                    notifyBacklightPercentReceived(backlightPercent);
                } else {
                    L.e("processPacket invalid packet", packet);
                }

                break;
            case DCPR_PageIndexPacket:
                DCPR_PageIndexPacket pageIndexPacket = (DCPR_PageIndexPacket) packet;

                // Unlike the state report above, this notifies even when the index is unchanged.
                // It is also the reply that follows every successful load.
                if (pageIndexPacket.successfull()) {
                    pageIndex = pageIndexPacket.getPageIndex();
                    mMustLock.pageIndex = pageIndex;
                    notifyPageIndexReceived(pageIndex);
                } else {
                    L.e("processPacket invalid packet", packet);
                }

                break;
            case DCPR_ColorInvertedPacket:
                DCPR_ColorInvertedPacket invertedPacket = (DCPR_ColorInvertedPacket) packet;

                if (invertedPacket.successfull()) {
                    boolean colorInverted = invertedPacket.isInverted();
                    mMustLock.colorInverted = colorInverted;
                    notifyColorInvertedReceived(colorInverted);
                } else {
                    L.e("processPacket invalid packet", packet);
                }

                break;
            case DCPR_ConfigVersionsPacket:
                DCPR_ConfigVersionsPacket configVersionsPacket = (DCPR_ConfigVersionsPacket) packet;

                if (configVersionsPacket.successfull()) {
                    int[] configVersions = configVersionsPacket.getVersions();
                    mMustLock.configVersions = configVersions;
                    notifyConfigVersionsReceived(configVersions);
                } else {
                    L.e("processPacket invalid packet", packet);
                }

                break;
            case DCPR_AutoPageScrollPacket:
                DCPR_AutoPageScrollPacket autoPageScrollPacket = (DCPR_AutoPageScrollPacket) packet;

                if (autoPageScrollPacket.successfull()) {
                    // Nothing is cached; listeners only learn that the device accepted the
                    // setting.
                    notifyAutoPageScrollRecieved();
                } else {
                    L.e("processPacket invalid packet", packet);
                }

                break;
            case DCPR_SleepOnDisconnectPacket:
                DCPR_SleepOnDisconnectPacket sleepOnDisconnectPacket = (DCPR_SleepOnDisconnectPacket) packet;

                if (sleepOnDisconnectPacket.successfull()) {
                    boolean sleepOnDisconnect = sleepOnDisconnectPacket.isSleepOnDisconnect();
                    mMustLock.sleepOnDisconnect = sleepOnDisconnect;
                    notifySleepOnDisconnectReceived(sleepOnDisconnect);
                } else {
                    L.e("processPacket invalid packet", packet);
                }

                break;
            case DCPR_PlaySoundPacket:
                DCPR_PlaySoundPacket playSoundPacket = (DCPR_PlaySoundPacket) packet;

                // Only logged; no cached state changes and no listener is called.
                L.ie(playSoundPacket.successfull(), packet);

                break;
            default:
                break;
            }
        }

    }

    @Override
    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * Each send method writes one encoded request to the display control point. Replies come back
     * through processPacket and the matching listener callback.
     */
    @Override
    public void sendGetBacklightPercent() {
        L.d("sendGetBacklightPercent");
        byte[] data = DCPR_BacklightPacket.encodeGetRequest();
        executeWriteCommand(dcpCh, data, Packet.Type.DCPR_BacklightPacket);
    }

    @Override
    public void sendGetColorInverted() {
        L.d("sendGetColorInverted");
        byte[] data = DCPR_ColorInvertedPacket.encodeGetRequest();
        executeWriteCommand(dcpCh, data, Packet.Type.DCPR_ColorInvertedPacket);
    }

    /**
     * Also called from onDeviceConnected; the reply fills MustLock.configVersions and is passed on
     * to listeners.
     */
    public void sendGetConfigVersions() {
        L.d("sendGetConfigVersions");
        byte[] data = DCPR_ConfigVersionsPacket.encodeRequest();
        executeWriteCommand(dcpCh, data, Packet.Type.DCPR_ConfigVersionsPacket);
    }

    /**
     * processPacket has no case for the reply, so it changes no cached field and reaches no
     * listener.
     */
    @Override
    public void sendGetDate() {
        L.d("sendGetDate");
        byte[] data = DCPR_DatePacket.encodeGetRequest();
        executeWriteCommand(dcpCh, data, Packet.Type.DCPR_DatePacket);
    }

    @Override
    public void sendGetDisplayOptions() {
        L.d("sendGetDisplayOptions");
        byte[] data = DCPR_DateDisplayOptionsPacket.encodeGetRequest();
        executeWriteCommand(dcpCh, data, Packet.Type.DCPR_DateDisplayOptionsPacket);
    }

    @Override
    public void sendGetPageIndex() {
        L.d("sendGetPageIndex");
        byte[] data = DCPR_PageIndexPacket.encodeGetRequest();
        executeWriteCommand(dcpCh, data, Packet.Type.DCPR_PageIndexPacket);
    }

    /**
     * Returns false without sending when the product has no sound support, no config is loaded, or
     * the config has no sound under key. A true result means only that the request was queued.
     * repeat is always 0 here.
     */
    @Override
    public boolean sendPlaySound(String key) {
        synchronized (mMustLock) {
            if (!mMustLock.supportsSounds) {
                return false;
            }
        }

        L.d("sendPlaySound", key);

        boolean sent = false;

        // Read through the getter, which takes the lock again, after the supportsSounds check has
        // already released it.
        DisplayConfiguration cfg = getDisplayConfiguration();

        if (cfg != null) {
            DisplaySound sound = cfg.getDisplaySound(key);

            if (sound != null) {

                int binaryKey = sound.getBinaryKey();
                int sourceKey = sound.getSourceCode();
                int repeat = 0;

                byte[] data = DCPR_PlaySoundPacket.encodeRequest(binaryKey, sourceKey, repeat);
                executeWriteCommand(dcpCh, data, Packet.Type.DCPR_PlaySoundPacket);

                sent = true;
            } else {
                L.e("sendPlaySound DisplaySound not found", key);
            }
        } else {
            L.e("sendPlaySound DisplayConfiguration null");
        }

        return sent;
    }

    @Override
    public void sendSetAutoPageScrollDelay(int delayMs) {
        L.d("sendSetAutoPageScrollDelay", delayMs);

        // The delay must fit an unsigned 16-bit field, 0 to 65535. A value such as 70000 or -1
        // throws before anything is sent.
        if (delayMs < 0 || delayMs > 0xFFFF) {
            throw new IllegalArgumentException("delayMs must be between 0 and 0xFFFF");
        }

        byte[] data = DCPR_AutoPageScrollPacket.encodeRequest(delayMs);
        executeWriteCommand(dcpCh, data, Packet.Type.DCPR_AutoPageScrollPacket);
    }

    @Override
    public void sendSetBacklightPercent(int percent) {
        L.d("sendSetBacklightPercent", percent);
        byte[] data = DCPR_BacklightPacket.encodeSetRequest(percent);
        executeWriteCommand(dcpCh, data, Packet.Type.DCPR_BacklightPacket);
    }

    @Override
    public void sendSetColorInverted(boolean inverted) {
        L.d("sendSetColorInverted", inverted);
        byte[] data = DCPR_ColorInvertedPacket.encodeSetRequest(inverted);
        executeWriteCommand(dcpCh, data, Packet.Type.DCPR_ColorInvertedPacket);
    }

    @Override
    public void sendSetDate(Calendar date) {
        L.d("sendSetDate", date);
        byte[] data = DCPR_DatePacket.encodeSetRequest(date);
        executeWriteCommand(dcpCh, data, Packet.Type.DCPR_DatePacket);
    }

    @Override
    public void sendSetDisplayOptions(DisplayDateFormat dateFormat, DisplayTimeFormat timeFormat,
            DisplayDayOfWeek startDayOfWeek, DisplayWatchFaceStyle watchfaceStyle) {
        L.d("sendSetDisplayOptions", dateFormat, timeFormat, startDayOfWeek, watchfaceStyle);
        byte[] data = DCPR_DateDisplayOptionsPacket.encodeSetRequest(dateFormat, timeFormat, startDayOfWeek,
                watchfaceStyle);
        executeWriteCommand(dcpCh, data, Packet.Type.DCPR_DateDisplayOptionsPacket);
    }

    @Override
    public void sendSetPageIndex(int pageIndex) {
        L.d("sendSetPageIndex", pageIndex);
        byte[] data = DCPR_PageIndexPacket.encodeSetRequest(pageIndex);
        executeWriteCommand(dcpCh, data, Packet.Type.DCPR_PageIndexPacket);
    }

    @Override
    public void sendSetPageIndex(int pageIndex, int timeoutSeconds) {
        L.d("sendSetPageIndex", pageIndex, timeoutSeconds);
        byte[] data = DCPR_PageIndexPacket.encodeSetRequest(pageIndex, timeoutSeconds);
        executeWriteCommand(dcpCh, data, Packet.Type.DCPR_PageIndexPacket);
    }

    @Override
    public void sendSetSleepOnDisconnect(boolean sleepOnDisconnect) {
        L.d("sendSetSleepOnDisconnect", sleepOnDisconnect);
        byte[] data = DCPR_SleepOnDisconnectPacket.encodeRequest(sleepOnDisconnect);
        executeWriteCommand(dcpCh, data, Packet.Type.DCPR_SleepOnDisconnectPacket);
    }

    /**
     * @param updateKey the group key followed by ".value"
     * @param value at most 14 characters
     */
    @Override
    public boolean setValue(String updateKey, String value) {
        // Arguments are checked before taking the lock: a null key, a null value, or a value over
        // 14 characters throws IllegalArgumentException. A 14-character string passes; a
        // 15-character one fails.
        if (updateKey == null) {
            throw new IllegalArgumentException("setValue updateKey cannot be null");
        } else if (value == null) {
            throw new IllegalArgumentException("setValue value cannot be null");
        } else if (value.length() > 14) {
            throw new IllegalArgumentException(
                    "setValue value cannot be longer than 14 characters " + updateKey + " " + value);
        }

        L.v("setValue", updateKey, value, value.length());

        // A delete also sets displayConfiguration back to null, so setValue throws
        // IllegalStateException until the next loadConfig.
        synchronized (mMustLock) {
            if (mMustLock.displayConfiguration == null) {
                throw new IllegalStateException("Must call loadConfig() before setValue()");
            }

            boolean found = false;

            // Every page is checked because the same key can appear on several pages. The |=
            // operator keeps looping after the first match instead of short-circuiting.
            for (PageQueue pageQueue : mMustLock.pageQueues) {
                found |= pageQueue.setValue(updateKey, value);
            }

            // The poller starts only for a real change. isPolling() prevents restarting it while
            // it is already draining.
            if (found) {
                if (!mUpdateElementPoller.isPolling()) {
                    mUpdateElementPoller.start(true);
                }
            }

            return found;
        }
    }

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    /**
     * Builds at most one element-update packet, for a single page, and returns whether one was
     * sent; mUpdateElementPoller stops when this returns false. Items are chosen under the lock,
     * and the write happens after the lock is released.
     */
    private boolean checkSendElementUpdates() {
        List<ByteArrayOutputStream> elementDataList = new ArrayList<ByteArrayOutputStream>();
        int pageIndex;

        synchronized (mMustLock) {
            pageIndex = mMustLock.pageIndex;

            int pageCount = mMustLock.pageQueues.size();

            // An unknown index (-1), or a stale one such as 5 with only 3 queues, falls back to
            // page 0. With no queues at all the search loop does not run and nothing is sent.
            if (pageIndex < 0 || pageIndex >= pageCount) {
                L.i("pageIndex unknown using index 0");
                pageIndex = 0;
            }

            PageQueue pageQueue = null;
            int startPageIndex = pageIndex;

            // Searches outward from the current page, so its values go first. The order is start,
            // start+1, start-1, start+2, start-2 and so on, wrapping around the ends. Example with
            // 4 pages and start 1: pages 1, 2, 0, 3. The first page with pending items is the only
            // one used in this call.
            for (int i = 0; i < pageCount; i++) {
                PageQueue findPageQueue;

                findPageQueue = mMustLock.pageQueues.get(pageIndex);
                if (findPageQueue.hasQueuedItems()) {
                    pageQueue = findPageQueue;
                    break;
                }
                pageIndex = startPageIndex + i;
                if (pageIndex >= pageCount) {
                    pageIndex -= pageCount;
                }
                findPageQueue = mMustLock.pageQueues.get(pageIndex);
                if (findPageQueue.hasQueuedItems()) {
                    pageQueue = findPageQueue;
                    break;
                }

                pageIndex = startPageIndex - i;
                if (pageIndex < 0) {
                    pageIndex += pageCount;
                }
                findPageQueue = mMustLock.pageQueues.get(pageIndex);
                if (findPageQueue.hasQueuedItems()) {
                    pageQueue = findPageQueue;
                    break;
                }
            }

            if (pageQueue == null) {
                return false;
            }

            // 17 bytes of element data: the 20-byte packet minus the opcode, page index and count
            // bytes that sendElementUpdates writes in front.
            short bytesRemaining = WF_DT_MAX_PACKET_PAYLOAD - 1;

            // Items are taken from the front while they fit. Example: two pending items of 9 bytes
            // each; the first leaves 17 - 9 = 8 bytes, the second does not fit, so it stays at the
            // head for the next poll.
            while (pageQueue.hasQueuedItems()) {
                PageQueueItem item = pageQueue.peek();
                ByteArrayOutputStream updateData = item.getUpdateData();

                if (bytesRemaining >= updateData.size()) {
                    pageQueue.pop();
                    elementDataList.add(updateData);
                    bytesRemaining -= updateData.size();
                } else {
                    // A single item larger than an empty packet could never be sent, so this
                    // throws an AssertionError instead of leaving the item at the head of the
                    // queue forever.
                    if (bytesRemaining == WF_DT_MAX_PACKET_PAYLOAD - 1) {
                        throw new AssertionError("update data is too big and will never fit in a packet");
                    } else {
                        // Send is complete in next call if payload will not fit in packet with items already added
                        break;
                    }
                }
            }
        }

        // pageIndex now names the page whose queue was drained, which need not be the page on
        // screen.
        boolean sent = false;

        if (elementDataList.size() > 0) {
            L.v("updatePendingElements sending", elementDataList.size(), "items for page", pageIndex);
            sendElementUpdates(elementDataList, pageIndex);
            sent = true;
        } else {
            L.w("updatePendingElements nothing to send");
        }

        return sent;
    }

    /**
     * Fills cmdPacket with the next transfer packet and returns its type. Once all config data has
     * been sent it writes the end-transfer request, which carries the data CRC. Otherwise it
     * writes the opcode and a sequence byte, then any unsent hash bytes, then as much config data
     * as fits in 20 bytes.
     */
    private Packet.Type encodeDataPacket(ByteBuffer cmdPacket) {
        L.d("encodeDataPacket");
        Packet.Type ret;
        synchronized (mMustLock) {
            byte[] data = mMustLock.loadHelper.data;
            byte[] hash = mMustLock.loadHelper.hash;

            ByteBuffer payload = ByteBuffer.allocate(WF_DT_MAX_PACKET_SIZE);
            /*
             * bytesLeft is amount of data to be sent excluding headers and padding
             */
            int bytesLeft = data.length - mMustLock.loadHelper.dataOffset;
            // bytesLeft counts config data only. Hash bytes never hold off the switch to
            // end-transfer; they only travel ahead of the data.
            if (bytesLeft <= 0) {
                L.d("encodeDataPacket no bytes left");
                ret = Packet.Type.DTCPR_EndTransferPacket;

                byte[] packetData = DTCPR_EndTransferPacket.encodeRequest(mMustLock.loadHelper.dataCrc);

                for (int i = 0; i < packetData.length; i++) {
                    cmdPacket.put(packetData[i]);
                }
            } else {
                L.d("encodeDataPacket. bytesLeft=" + bytesLeft);
                ret = Packet.Type.DTCPR_DataPacket;
                // Both offsets are zero only for the first packet of a transfer, so numbering
                // restarts at 0 for each upload.
                if (mMustLock.loadHelper.dataOffset == 0 && mMustLock.loadHelper.hashOffset == 0) {
                    /*
                     * 1st packet so reset packet sequence
                     */
                    mMustLock.loadHelper.packetSequence = 0;
                }
                payload.put(DTCP_Packet.DTCP_OpCode.DATA_PACKET.getCode());
                payload.put((byte) mMustLock.loadHelper.packetSequence++);
                int packetPayloadLeft;
                // Example: with a 16-byte hash and 100 bytes of data, the first packet holds 2
                // header bytes, 16 hash bytes and 2 data bytes. The next five hold 18 data bytes
                // each and the last holds 8, then the following call produces the end-transfer
                // request.
                if (mMustLock.loadHelper.hashOffset < hash.length) {
                    L.d("encode hash packet");
                    /*
                     * The hash goes first, in the same data packets as the config data.
                     */
                    int hashBytesCount = Math.min(WF_DT_MAX_PACKET_PAYLOAD, hash.length - mMustLock.loadHelper.hashOffset);
                    for (int i = 0; i < hashBytesCount; i++) {
                        payload.put(hash[mMustLock.loadHelper.hashOffset + i]);
                    }
                    mMustLock.loadHelper.hashOffset += hashBytesCount;
                }
                // The payload buffer holds 20 bytes, so 18 remain after the header, minus any hash
                // bytes just written.
                packetPayloadLeft = payload.remaining();
                if (packetPayloadLeft > 0) {
                    int dataBytesCount = Math.min(packetPayloadLeft, bytesLeft);
                    for (int i = 0; i < dataBytesCount; i++) {
                        payload.put(data[mMustLock.loadHelper.dataOffset + i]);
                    }
                    mMustLock.loadHelper.dataOffset += dataBytesCount;
                }
            }

            // Only the first position() bytes are copied. In the end-transfer case nothing was
            // written to payload, so cmdPacket holds only the request bytes.
            if (payload.hasArray()) {
                int length = payload.position();
                for (int i = 0; i < length; i++) {
                    cmdPacket.put(payload.get(i));
                }
            }
        }
        return ret;
    }

    private void error(Event event) {
        L.e("Unexpected event", event, "in state", getState());
    }

    private State getState() {
        synchronized (mMustLock) {
            return mMustLock.state;
        }
    }

    /**
     * Ends an upload. It drops loadHelper, records and reports res, stops the timeout poller
     * through setState(READY), and releases the exclusive GATT access taken in handleEvent_READY.
     * It is called from the state handlers while they hold the lock.
     */
    private void goto_READY(LoadConfigResult res, String logMsg) {
        L.de(res.success(), "goto_READY", res, logMsg);

        synchronized (mMustLock) {
            mMustLock.loadHelper = null;
        }

        notifyLoadComplete(res);

        setState(State.READY);

        L.i("releaseExclusiveMode");
        getCpObserver().getBlteGatt().releaseExclusiveMode(EXCLUSIVE_MODE_ID);
    }

    /**
     * Reads the state once and dispatches to that state's handler; the state may change inside the
     * handler. A LoadConfigResult comes back only for user_load_config and user_delete_config, and
     * null for device and timer events. Timer ticks are left out of the log because they repeat on
     * every poll.
     */
    private LoadConfigResult handleEvent(Event event, Object... args) {
        LoadConfigResult result;

        State state = getState();

        if (event != Event.timer_tick) {
            L.v("handleEvent", event, "in", state);
        }

        switch (state) {
        case READY:
            result = handleEvent_READY(event, args);
            break;
        case SENDING_DATA:
            result = handleEvent_SENDING_DATA(event, args);
            break;
        case SENDING_HASH:
            result = handleEvent_SENDING_HASH(event, args);
            break;
        case WAIT_END_TRANSFER_RSP:
            result = handleEvent_WAIT_END_TRANSFER_RSP(event, args);
            break;
        case WAIT_INIT_TRANSFER_RSP:
            result = handleEvent_WAIT_INIT_TRANSFER_RSP(event, args);
            break;
        default:
            throw new AssertionError("Unexpected enum constant " + state);
        }

        return result;
    }

    /**
     * Idle state: any device response or tick arriving here is unexpected and is only logged.
     */
    private LoadConfigResult handleEvent_READY(Event event, Object[] args) {
        LoadConfigResult result = null;

        synchronized (mMustLock) {
            switch (event) {
            case config_hash_rsp_rcvd:
                error(event);
                break;
            case data_packet_rsp_rcvd:
                error(event);
                break;
            case end_transfer_rsp_rcvd:
                error(event);
                break;
            case init_transfer_rsp_rcvd:
                error(event);
                break;
            case timer_tick:
                error(event);
                break;
            // Clears the local config, the pending value queues and any load record at once, then
            // asks the device to delete. SUCCESS is returned without waiting for any reply.
            case user_delete_config:
                synchronized (mMustLock) {
                    mMustLock.displayConfiguration = null;
                    mMustLock.pageQueues.clear();
                    mMustLock.loadHelper = null;
                }

                executeWriteCommand(dtcpCh, DTCP_Packet.DTCP_OpCode.CONFIG_DELETE.getCode(),
                        Packet.Type.DTCP_DeleteConfigPacket);
                result = LoadConfigResult.SUCCESS;
                break;
            // The config and page queues are replaced before the upload starts, so setValue
            // accepts the new keys right away. They stay replaced even if the load then ends in
            // BUSY or CONFIG_ERROR.
            case user_load_config:
                mMustLock.displayConfiguration = (DisplayConfiguration) args[0];

                if (mMustLock.displayConfiguration == null) {
                    throw new AssertionError();
                } else {
                    mMustLock.pageQueues.clear();
                    for (DisplayPage displayPage : mMustLock.displayConfiguration.getPages()) {
                        mMustLock.pageQueues.add(new PageQueue(displayPage));
                    }

                    // Picks the binary format from the versions the device reported, or from the
                    // product type when those are missing or out of range.
                    int version = preferredVersion(mMustLock.configVersions, getObserver().getProductType());

                    // Convert the current config to a binary representation.
                    try {
                        byte[] data = mMustLock.displayConfiguration.binaryRepresentationForVersion(version);
                        byte[] hash = BTLEDataStream.computeHash(data);

                        mMustLock.loadHelper = new LoadHelper(data, hash);
                        // Exclusive access to both characteristics is taken before the first hash
                        // packet and held until goto_READY. If it is refused, the load returns
                        // BUSY and loadHelper is dropped, so isLoading() stays false.
                        boolean ok = getCpObserver().getBlteGatt().requestExclusiveMode(EXCLUSIVE_MODE_ID,
                                BTLECharacteristic.Type.DATA_TRANSFER_CONTROL_POINT,
                                BTLECharacteristic.Type.DISPLAY_CONTROL_POINT);
                        if (ok) {
                            L.i("requestExclusiveMode OK");
                            sendNextHashPacket();
                            setState(State.SENDING_HASH);
                            result = LoadConfigResult.SUCCESS;
                        } else {
                            L.e("requestExclusiveMode FAILED");
                            mMustLock.loadHelper = null;
                            result = LoadConfigResult.BUSY;
                        }
                    } catch (Exception e) {
                        // A failure while building the binary or the hash happens before exclusive
                        // mode is requested. The result is CONFIG_ERROR and the state stays READY.
                        L.e(e.getMessage());
                        e.printStackTrace();

                        result = LoadConfigResult.CONFIG_ERROR;
                    }
                }

                break;
            default:
                throw new AssertionError("Unexpected enum constant " + event);
            }
        }

        return result;
    }

    /**
     * Each packet acknowledgement sends the next chunk and restarts the timeout poller, so
     * DATA_PACKET_TIMOUT_MS applies to each packet rather than to the whole upload. When
     * sendNextDataPacket reports that it sent the end-transfer request instead, the state moves to
     * WAIT_END_TRANSFER_RSP.
     */
    private LoadConfigResult handleEvent_SENDING_DATA(Event event, Object[] args) {
        LoadConfigResult result = null;

        synchronized (mMustLock) {
            switch (event) {
            case config_hash_rsp_rcvd:
                error(event);
                break;
            case data_packet_rsp_rcvd:
                boolean dataPacketWasSent = sendNextDataPacket();
                if (dataPacketWasSent) {
                    mStateMachinePoller.restart();
                } else {
                    setState(State.WAIT_END_TRANSFER_RSP);
                }
                break;
            case end_transfer_rsp_rcvd:
                error(event);
                break;
            case init_transfer_rsp_rcvd:
                error(event);
                break;
            case timer_tick:
                // Counts from the poller's last restart. The progress line is logged only when the
                // count is an exact multiple of 5000.
                long stateTimeMs = mStateMachinePoller.getPollCountMs();
                if (stateTimeMs % 5000 == 0) {
                    L.i("Still ", getState());
                }
                if (stateTimeMs >= DATA_PACKET_TIMOUT_MS) {
                    goto_READY(LoadConfigResult.TIMEOUT, "data packet response timout");
                }
                break;
            case user_delete_config:
                result = LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;
                break;
            case user_load_config:
                result = LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;
                break;
            default:
                throw new AssertionError("Unexpected enum constant " + event);
            }
        }

        return result;
    }

    /**
     * The hash is offered 16 bytes per packet, and each part waits for a response. Success on the
     * last part means the device already holds this exact config, so the load ends successfully
     * with no data sent. Any failed part switches to a full transfer.
     */
    private LoadConfigResult handleEvent_SENDING_HASH(Event event, Object[] args) {
        LoadConfigResult result = null;

        synchronized (mMustLock) {
            switch (event) {
            case config_hash_rsp_rcvd:
                DTCPR_ConfigHashPacket configHashPacket = (DTCPR_ConfigHashPacket) args[0];

                if (configHashPacket.successful()) {
                    L.d("DTCPR_ConfigHashPacket OK");
                    // hashOffset equals hash.length only after sendNextHashPacket has sent the
                    // final 16-byte part. After the load succeeds, the page index is requested so
                    // that getPage matches the device.
                    if (mMustLock.loadHelper.hashOffset == mMustLock.loadHelper.hash.length) {
                        goto_READY(LoadConfigResult.SUCCESS, "Hash check match");
                        sendGetPageIndex();
                    } else {
                        sendNextHashPacket();
                    }
                } else {
                    L.d("DTCPR_ConfigHashPacket NOK");
                    /*
                     * Hash did not match, so transfer the full config.
                     */

                    mMustLock.loadHelper.dataOffset = 0;
                    // Resetting hashOffset makes encodeDataPacket send the whole hash again at the
                    // front of the data stream. With both offsets at zero, the packet sequence
                    // also restarts.
                    mMustLock.loadHelper.hashOffset = 0;

                    sendInitTransferRequest(mMustLock.loadHelper.data);
                    setState(State.WAIT_INIT_TRANSFER_RSP);
                }
                break;
            case data_packet_rsp_rcvd:
                error(event);
                break;
            case end_transfer_rsp_rcvd:
                error(event);
                break;
            case init_transfer_rsp_rcvd:
                error(event);
                break;
            case timer_tick:
                long stateTimeMs = mStateMachinePoller.getPollCountMs();
                if (stateTimeMs % 5000 == 0) {
                    L.i("Still ", getState());
                }
                // Hash parts do not change the state, so this timeout runs from entering
                // SENDING_HASH, not from the latest part.
                if (stateTimeMs >= HASH_PACKET_TIMOUT_MS) {
                    goto_READY(LoadConfigResult.TIMEOUT, "hash packet response timout");
                }
                break;
            case user_delete_config:
                result = LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;
                break;
            case user_load_config:
                result = LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;
                break;
            default:
                throw new AssertionError("Unexpected enum constant " + event);
            }
        }

        return result;
    }

    /**
     * Any end-transfer response completes the load with SUCCESS, and the page index is then
     * requested so that the cached index and getPage reflect the device.
     */
    private LoadConfigResult handleEvent_WAIT_END_TRANSFER_RSP(Event event, Object[] args) {
        LoadConfigResult result = null;

        synchronized (mMustLock) {
            switch (event) {
            case config_hash_rsp_rcvd:
                error(event);
                break;
            case data_packet_rsp_rcvd:
                error(event);
                break;
            case end_transfer_rsp_rcvd:
                goto_READY(LoadConfigResult.SUCCESS, "Transfer complete");
                sendGetPageIndex();
                break;
            case init_transfer_rsp_rcvd:
                error(event);
                break;
            case timer_tick:
                long stateTimeMs = mStateMachinePoller.getPollCountMs();
                if (stateTimeMs % 5000 == 0) {
                    L.i("Still ", getState());
                }
                if (stateTimeMs >= END_TRANSFER_TIMOUT_MS) {
                    goto_READY(LoadConfigResult.TIMEOUT, "end transfer response timout");
                }
                break;
            case user_delete_config:
                result = LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;
                break;
            case user_load_config:
                result = LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;
                break;
            default:
                throw new AssertionError("Unexpected enum constant " + event);
            }
        }

        return result;
    }

    /**
     * Waits for the device to accept the transfer size before any data packet is sent.
     */
    private LoadConfigResult handleEvent_WAIT_INIT_TRANSFER_RSP(Event event, Object[] args) {
        LoadConfigResult result = null;

        synchronized (mMustLock) {
            switch (event) {
            case config_hash_rsp_rcvd:
                error(event);
                break;
            case data_packet_rsp_rcvd:
                error(event);
                break;
            case end_transfer_rsp_rcvd:
                error(event);
                break;
            case init_transfer_rsp_rcvd:
                DTCPR_InitDataTransferPacket initDataTransferPacket = (DTCPR_InitDataTransferPacket) args[0];
                // On API level 18 and below the response's success flag is ignored and data is
                // sent anyway. Newer levels require success, or the load ends with DEVICE_ERROR.
                boolean android18orOlder = Build.VERSION.SDK_INT <= 18;
                if (android18orOlder || initDataTransferPacket.successful()) {
                    boolean dataPacketWasSent = sendNextDataPacket();
                    if (dataPacketWasSent) {
                        setState(State.SENDING_DATA);
                    } else {
                        // sendNextDataPacket sends the end-transfer request, and returns false,
                        // only when no config data remains. For the first packet that happens only
                        // with an empty binary, and that case throws here.
                        throw new AssertionError("Only data packet should have been sent");
                    }
                } else {
                    goto_READY(LoadConfigResult.DEVICE_ERROR, "DTCPR_InitDataTransferPacket FAILED");
                }
                break;
            case timer_tick:
                long stateTimeMs = mStateMachinePoller.getPollCountMs();
                if (stateTimeMs % 5000 == 0) {
                    L.i("Still ", getState());
                }
                if (stateTimeMs >= INIT_TRANSFER_TIMOUT_MS) {
                    goto_READY(LoadConfigResult.TIMEOUT, "init transfer response timout");
                }
                break;
            case user_delete_config:
                result = LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;
                break;
            case user_load_config:
                result = LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;
                break;
            default:
                throw new AssertionError("Unexpected enum constant " + event);
            }
        }

        return result;
    }

    private void ignore(Event event) {
        L.d("Ignoring event", event, "in state", getState());
    }

    /**
     * Creates buttons only while the map is empty, so the first recognized product type wins and
     * later calls do nothing. The first pair of product types gets the four corner buttons and no
     * sound. The second pair also gets SCREEN and sound support. Any other type leaves the map
     * empty and supportsSounds unchanged.
     */
    private void initButtons(ProductType productType) {
        synchronized (mMustLock) {
            if (mMustLock.buttons.size() == 0) {
                if (productType == ProductType.WAHOO_RFLKT || productType == ProductType.WAHOO_RFLKT_PLUS) {
                    L.i("initButtons", productType);
                    mMustLock.buttons.put(DisplayButtonPosition.NORTH_EAST, new Button(DisplayButtonPosition.NORTH_EAST,
                            this));
                    mMustLock.buttons.put(DisplayButtonPosition.NORTH_WEST, new Button(DisplayButtonPosition.NORTH_WEST,
                            this));
                    mMustLock.buttons.put(DisplayButtonPosition.SOUTH_EAST, new Button(DisplayButtonPosition.SOUTH_EAST,
                            this));
                    mMustLock.buttons.put(DisplayButtonPosition.SOUTH_WEST, new Button(DisplayButtonPosition.SOUTH_WEST,
                            this));

                    mMustLock.supportsSounds = false;
                } else if (productType == ProductType.MAGELLAN_ECHO || productType == ProductType.MAGELLAN_BOISE) {
                    L.i("initButtons", productType);
                    mMustLock.buttons.put(DisplayButtonPosition.NORTH_EAST, new Button(DisplayButtonPosition.NORTH_EAST,
                            this));
                    mMustLock.buttons.put(DisplayButtonPosition.NORTH_WEST, new Button(DisplayButtonPosition.NORTH_WEST,
                            this));
                    mMustLock.buttons.put(DisplayButtonPosition.SOUTH_EAST, new Button(DisplayButtonPosition.SOUTH_EAST,
                            this));
                    mMustLock.buttons.put(DisplayButtonPosition.SOUTH_WEST, new Button(DisplayButtonPosition.SOUTH_WEST,
                            this));
                    mMustLock.buttons.put(DisplayButtonPosition.SCREEN, new Button(DisplayButtonPosition.SCREEN, this));

                    mMustLock.supportsSounds = true;
                } else {
                    L.e("initButtons unexpected display device", productType);
                }
            }
        }
    }

    /**
     * Every notify method follows this shape: log, skip posting when no one listens, otherwise
     * post one Runnable to mCallbackHandler. That Runnable walks the listener set as it stands
     * when it runs, passing the values captured as final parameters.
     */
    private void notifyAutoPageScrollRecieved() {
        L.d("notifyAutoPageScrollRecieved");

        if (!mListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : mListeners) {
                        listener.onAutoPageScrollRecieved();
                    }

                }
            });
        }
    }

    private void notifyBacklightPercentReceived(final int backlightPercent) {
        L.d("notifyBacklightPercentReceived", backlightPercent);

        if (!mListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : mListeners) {
                        listener.onBacklightPercentReceived(backlightPercent);
                    }

                }
            });
        }
    }

    /**
     * Package-private so that Button can call it. It runs either on a button's poller thread or
     * inside processPacket.
     */
    final void notifyButtonPressed(final DisplayButtonPosition buttonPosition, final ButtonPressType buttonPressType) {
        L.d("notifyButtonPressed", buttonPosition, buttonPressType);

        if (!mListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : mListeners) {
                        listener.onButtonPressed(buttonPosition, buttonPressType);
                    }

                }
            });
        }
    }

    private void notifyButtonStateChanged(final DisplayButtonPosition buttonPosition, final boolean isPressed) {
        L.d("notifyButtonStateChanged", buttonPosition, isPressed);

        if (!mListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : mListeners) {
                        listener.onButtonStateChanged(buttonPosition, isPressed);
                    }

                }
            });
        }
    }

    private void notifyColorInvertedReceived(final boolean inverted) {
        L.d("notifyColorInvertedReceived", inverted);

        if (!mListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : mListeners) {
                        listener.onColorInvertedReceived(inverted);
                    }

                }
            });
        }
    }

    /**
     * Each listener gets its own copy, so a listener changing its array cannot affect other
     * listeners or the cached configVersions.
     */
    private void notifyConfigVersionsReceived(final int[] versions) {
        L.d("notifyConfigVersionsReceived", Arrays.toString(versions));

        if (!mListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : mListeners) {
                        listener.onConfigVersionsReceived(Arrays.copyOf(versions, versions.length));
                    }

                }
            });
        }
    }

    private void notifyDisplayOptionsReceived(final DisplayDateFormat dateFormat, final DisplayTimeFormat timeFormat,
            final DisplayDayOfWeek startDayOfWeek, final DisplayWatchFaceStyle watchfaceStyle) {
        L.d("notifyDisplayOptionsReceived", dateFormat, timeFormat, startDayOfWeek, watchfaceStyle);

        if (!mListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : mListeners) {
                        listener.onDisplayOptionsReceived(dateFormat, timeFormat, startDayOfWeek, watchfaceStyle);
                    }

                }
            });
        }
    }

    /**
     * Writes lastLoadConfigResult without taking the lock itself; it relies on goto_READY being
     * called from handlers that already hold it. The result is reported to analytics only when
     * listeners exist. The posted Runnable picks onLoadComplete or onLoadFailed from
     * result.success().
     */
    private void notifyLoadComplete(final LoadConfigResult result) {
        L.i("notifyLoadComplete", result);
        mMustLock.lastLoadConfigResult = result;

        if (!mListeners.isEmpty()) {
            GoogleAnalytics.rflktLoadResult(mContext, getObserver().getProductType(), result);

            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (result.success()) {
                        for (Listener listener : mListeners) {
                            listener.onLoadComplete();
                        }
                    } else {
                        for (Listener listener : mListeners) {
                            listener.onLoadFailed(result);
                        }
                    }
                }
            });
        }
    }

    /**
     * Values arrive already limited to 100 by sendNextDataPacket.
     */
    private void notifyLoadProgressChanged(final int percent) {
        L.i("notifyLoadProgressChanged", percent);

        if (!mListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : mListeners) {
                        listener.onLoadProgressChanged(percent);
                    }

                }
            });
        }
    }

    private void notifyPageIndexReceived(final int pageIndex) {
        L.d("notifyPageIndexReceived", pageIndex);

        if (!mListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : mListeners) {
                        listener.onPageIndexReceived(pageIndex);
                    }
                }
            });
        }
    }

    private void notifySleepOnDisconnectReceived(final boolean sleep) {
        L.d("notifySleepOnDisconnectReceived", sleep);

        if (!mListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : mListeners) {
                        listener.onSleepOnDisconnectReceived(sleep);
                    }

                }
            });
        }
    }

    /**
     * Uses the highest version the device reported. Example: [1, 2] gives 2. A null list gives -1
     * and an empty list gives Integer.MIN_VALUE; both then fall through to the product check
     * below.
     */
    private static int preferredVersion(int[] configVersions, ProductType productType) {
        int ret = -1;

        if (configVersions != null) {
            ret = Integer.MIN_VALUE;
            for (int version : configVersions) {
                if (version > ret) {
                    ret = version;
                }
            }
        }

        // Anything outside 1 to 3, such as a reported [4], is replaced by a value from the product
        // type: 3 for the second pair of product types, and 1 for the first pair or any
        // unrecognized type.
        if (ret < 1 || ret > 3) {
            L.i(
                    "preferredVersion supported config versions unknown or invalid. Using device name to determine version",
                    ret);

            if (productType == ProductType.WAHOO_RFLKT || productType == ProductType.WAHOO_RFLKT_PLUS) {
                ret = 1;
            } else if (productType == ProductType.MAGELLAN_ECHO || productType == ProductType.MAGELLAN_BOISE) {
                ret = 3;
            } else {
                ret = 1;
            }
        }

        return ret;
    }

    /**
     * Packet layout: opcode, page index byte, item count byte, then each item's encoded bytes in
     * queue order. checkSendElementUpdates keeps the item bytes within 17, so the whole packet
     * fits in 20.
     */
    private void sendElementUpdates(List<ByteArrayOutputStream> elementDataList, int pageIndex) {
        L.v("sendElementUpdates ", elementDataList.size(), pageIndex);

        /**
         * Max 1 byte for number of changes so make sure not more than 255 in list.
         */
        ByteArrayOutputStream updateData = new ByteArrayOutputStream();
        // Command code 1 byte
        updateData.write(DTCP_Packet.DTCP_OpCode.ELEMENTS_UPDATE.getCode());
        // PageIndex 1 byte
        updateData.write((byte) pageIndex);
        // Count 1 byte
        updateData.write((byte) elementDataList.size());

        // If writing an item fails, the error is logged and nothing is sent for this call.
        for (ByteArrayOutputStream elementData : elementDataList) {
            try {
                updateData.write(elementData.toByteArray());
            } catch (IOException e) {
                L.e("sendElementUpdates", e.getMessage());
                return;
            }
        }

        // The write is tagged DTCP_ElementUpdatePacket, the type mUpdateElementPoller looks for in
        // the queue before building the next update.
        byte[] data = updateData.toByteArray();
        /**
         * Send update packet
         */
        executeWriteCommand(dtcpCh, data, Packet.Type.DTCP_ElementUpdatePacket);
    }

    /**
     * Sends the init request built from the full config data. It always returns true; the reply
     * arrives as init_transfer_rsp_rcvd.
     */
    private boolean sendInitTransferRequest(byte[] data) {
        boolean ret;

        byte[] request = DTCPR_InitDataTransferPacket.encodeRequest(data);
        executeWriteCommand(dtcpCh, request, Packet.Type.DTCPR_InitDataTransferPacket);

        ret = true;

        return ret;
    }

    /**
     * Returns true after sending a data packet and false after sending the end-transfer request;
     * that is how SENDING_DATA knows to wait for the final response. The whole 20-byte array is
     * written, so a short final data packet is padded with the buffer's zero bytes.
     */
    private boolean sendNextDataPacket() {
        L.d("sendNextDataPacket");

        boolean dataPacketSent = true;

        ByteBuffer commandPacket = ByteBuffer.allocate(20);

        Packet.Type type = encodeDataPacket(commandPacket);

        L.d("sendNextDataPacket sending", type);

        switch (type) {
        case DTCPR_DataPacket:
            executeWriteCommand(dtcpCh, commandPacket.array(), type);

            int progressPercent;
            synchronized (mMustLock) {
                // position() counts only the bytes actually encoded, not the zero padding.
                // Example: a first packet of 2 header, 16 hash and 2 data bytes adds 20.
                mMustLock.loadHelper.totalBytesSent += commandPacket.position();
                progressPercent = mMustLock.loadHelper.getLoadProgressPercent();
            }

            progressPercent = progressPercent > 100 ? 100 : progressPercent;

            notifyLoadProgressChanged(progressPercent);

            break;
        case DTCPR_EndTransferPacket:
            dataPacketSent = false;
            executeWriteCommand(dtcpCh, commandPacket.array(), type);
            break;
        default:
            throw new AssertionError();
        }

        return dataPacketSent;
    }

    /**
     * Requires a loaded config and at least 16 unsent hash bytes. After the last part hashOffset
     * equals hash.length, which the SENDING_HASH handler uses to recognize the final response.
     */
    private void sendNextHashPacket() {
        L.d("sendNextHashPacket");

        synchronized (mMustLock) {
            if (mMustLock.displayConfiguration == null) {
                throw new AssertionError("sendNextHashPacket mMustLock.displayConfiguration == null");
            } else if (mMustLock.loadHelper.hashOffset == mMustLock.loadHelper.hash.length) {
                throw new AssertionError("sendNextHashPacket hash finished");
            }

            /*
             * Hash packet is 18 bytes: opcode; 0 for the first part, else 1; 16 bytes of hash data
             */
            ByteBuffer commandPacket = ByteBuffer.allocate(18);

            commandPacket.put(DTCP_Packet.DTCP_OpCode.CONFIG_HASH.getCode());
            commandPacket.put((byte) (mMustLock.loadHelper.hashOffset != 0 ? 1 : 0));

            for (int i = 0; i < 16; i++) {
                commandPacket.put(mMustLock.loadHelper.hash[mMustLock.loadHelper.hashOffset + i]);
            }
            mMustLock.loadHelper.hashOffset += 16;

            executeWriteCommand(dtcpCh, commandPacket.array(), Packet.Type.DTCPR_ConfigHashPacket);
        }

    }

    /**
     * Only a real change logs, updates the log prefix and touches mStateMachinePoller, so staying
     * in the same non-READY state does not reset its timeout. The state is swapped under the lock,
     * but the poller is driven outside it.
     */
    private void setState(State newState) {
        boolean changed = false;
        State oldState;

        synchronized (mMustLock) {
            oldState = mMustLock.state;
            if (mMustLock.state != newState) {
                changed = true;

                mMustLock.state = newState;
            }
        }

        if (changed) {
            L.i("setState", oldState, ">>", newState);
            L.setPrefix(newState.toString());

            if (newState == State.READY) {
                mStateMachinePoller.stop();
            } else {
                mStateMachinePoller.restart();
            }

        }
    }

    @SuppressWarnings("unused")
    private static void sendToLogCat(String logPrefix, byte[] bytes) {
        StringBuilder sb = new StringBuilder();

        long len = 0;

        for (byte b : bytes) {
            sb.append(Convert.byteToHexString(b)).append(" ");

            len += 1;
            if (len == 8) {
                L.i(logPrefix, sb.toString().trim());
                len = 0;
                sb = new StringBuilder();
            }
        }

        L.i(logPrefix, sb.toString().trim());
    }

}
