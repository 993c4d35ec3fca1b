/*
 * Drives an activity-tracking device over one control-point characteristic. User calls become
 * request packets written through executeWriteCommand, and the device's replies come back through
 * processPacket. One-shot commands (erase, calibration, activity type, stop, current summary)
 * write a request and pass the matching reply on to listeners. The two multi-packet transfers, the
 * summary list and activity downloads, run through a small state machine whose state, helpers and
 * cached values sit in one MustLock object guarded by its monitor, with a Poller feeding timer
 * ticks for timeouts. A transfer starts from READY, waits for a header reply, collects numbered
 * body parts until a part without data ends it, and returns to READY on success or on any failure.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityCalibration;
import com.ralrevio.connector.capabilities.ActivityControl;
import com.ralrevio.connector.capabilities.ActivityDownload;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.txcp.TXCPE_ActivityPartPacket;
import com.ralrevio.connector.packets.txcp.TXCPE_SummariesPartPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_AbortOperationPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_EraseActivitiesPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_GetActivityCalibrationPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_GetActivityPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_GetActivityTypePacket;
import com.ralrevio.connector.packets.txcp.TXCPR_GetCurrentSummaryPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_GetDeviceTimePacket;
import com.ralrevio.connector.packets.txcp.TXCPR_GetSummariesPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_ResetActivityCalibrationPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_SetActivityCalibrationPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_SetActivityTypePacket;
import com.ralrevio.connector.packets.txcp.TXCPR_SetDeviceTimePacket;
import com.ralrevio.connector.packets.txcp.TXCPR_StopActivityPacket;
import com.ralrevio.connector.packets.txcp.TXCP_Activity;
import com.ralrevio.connector.packets.txcp.TXCP_Summary;
import com.ralrevio.connector.util.Convert;
import com.ralrevio.connector.util.Features;
import com.ralrevio.connector.util.threading.Poller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * One object serves three capability interfaces; each capability keeps its own listener set, so a
 * notify only reaches listeners of the capability it belongs to.
 */
public class TXCP_Helper extends ControlPointHelper implements ActivityDownload, ActivityControl, ActivityCalibration {
	
	//
	//	User Requests
	// 
	
	@Override
	public boolean sendAbort() {
		L.i("sendAbort");
		
		// Routed through the state machine rather than written directly, so an abort during a
		// transfer also fails that transfer and returns to READY. Every user_abort branch returns
		// SUCCESS, so the result is never null here and true does not report whether the abort
		// packet was written.
		ActivityDownloadResult result = handleEvent(Event.user_abort);
		return result.success();
	}
	
	@Override
	public boolean sendEraseActivities() {
		L.i("sendEraseActivities");
		
		// Written directly without consulting the state machine, so it is sent even while a
		// transfer runs; the device's reply arrives later in processPacket and reaches listeners
		// as onEraseActivities.
		byte data = TXCPR_EraseActivitiesPacket.encodeRequest();
		return executeWriteCommand(data, Packet.Type.TXCPR_EraseActivitiesPacket).success();
	}
	
	@Override
	public ActivityDownloadResult sendGetActivity(ActivitySummary summary) {
		L.i("sendGetActivity", summary);
		
		// Wraps the single summary so one and many summaries share the user_get_activity path,
		// where handleEvent_READY reads args[0] as a List.
		List<ActivitySummary> summaries = new ArrayList<ActivitySummary>();
		summaries.add(summary);
		return handleEvent(Event.user_get_activity, summaries);
	}
	
	@Override
	public ActivityDownloadResult sendGetActivities(Collection<ActivitySummary> summaries) {
		L.i("sendGetActivity", summaries);
		
		// Copies into an ArrayList because handleEvent_READY casts args[0] to List; a Set or other
		// Collection passed as it is would fail that cast.
		List<ActivitySummary> summariesCopy = new ArrayList<ActivitySummary>();
		summariesCopy.addAll(summaries);
		return handleEvent(Event.user_get_activity, summariesCopy);
	}

	@Override
	public boolean sendGetActivityCalibrationData(ActivityType activityType, int part) {
		L.i("sendGetActivityCalibrationData", activityType, part);
		
		// The returned boolean comes from the write command's result; the device's answer with
		// type, part and data arrives later through processPacket.
		byte[] data = TXCPR_GetActivityCalibrationPacket.encodeRequest(activityType, part);
		return executeWriteCommand(data, Packet.Type.TXCPR_GetActivityCalibrationPacket).success();
	}
	
	@Override
	public boolean sendGetActivityType() {
		L.i("sendGetActivityType");
		
		// The reply, handled in processPacket, refreshes the cached activityType that
		// getActivityType() returns.
		byte data = TXCPR_GetActivityTypePacket.encodeRequest();
		return executeWriteCommand(data, Packet.Type.TXCPR_GetActivityTypePacket).success();
	}
	
	@Override
	public boolean sendGetCurrentSummary() {
		L.i("sendGetCurrentSummary");
		
		// The device's answer is forwarded to download listeners as onGetCurrentSummary.
		byte data = TXCPR_GetCurrentSummaryPacket.encodeRequest();
		return executeWriteCommand(data, Packet.Type.TXCPR_GetCurrentSummaryPacket).success();
	}
	
	@Override
	public ActivityDownloadResult sendGetSummaryList() {
		L.i("sendGetActivitySummaryList");
		
		// A summary list transfer only starts from READY; in any waiting state the call returns an
		// IN_PROGRESS result instead.
		return handleEvent(Event.user_get_summaries);
	}
	
	@Override
	public boolean sendResetActivityCalibrationData(ActivityType activityType) {
		L.i("sendResetActivityCalibrationData", activityType);
		
		// The reply reports success and the type that was reset, forwarded as
		// onResetActivityCalibration.
		byte[] data = TXCPR_ResetActivityCalibrationPacket.encodeRequest(activityType);
		return executeWriteCommand(data, Packet.Type.TXCPR_ResetActivityCalibrationPacket).success();
	}
	
	@Override
	public boolean sendSetActivityCalibrationData(ActivityType activityType, int part, byte[] calibrationData) {
		L.i("sendSetActivityCalibrationData", activityType, part, Arrays.toString(calibrationData));
		
		// The reply echoes type and part, which reach calibration listeners as
		// onSetActivityCalibration.
		byte[] data = TXCPR_SetActivityCalibrationPacket.encodeRequest(activityType, part, calibrationData);
		return executeWriteCommand(data, Packet.Type.TXCPR_SetActivityCalibrationPacket).success();
	}
	
	@Override
	public boolean sendSetActivityType(ActivityType activityType) {
		L.i("sendSetActivityType", activityType);
		
		// A successful reply replaces the cached activity type with the one the device reports.
		byte[] data = TXCPR_SetActivityTypePacket.encodeRequest(activityType);
		return executeWriteCommand(data, Packet.Type.TXCPR_SetActivityTypePacket).success();
	}
	
	@Override
	public boolean sendStopCurrentActivity() {
		L.i("sendStopCurrentActivity");
		
		// The reply carries the stopped activity's summary, passed on as onStopCurrentActivity.
		byte data = TXCPR_StopActivityPacket.encodeRequest();
		return executeWriteCommand(data, Packet.Type.TXCPR_StopActivityPacket).success();
	}
	
	//
	//	Data Received
	// 
	
	@Override
	public void processPacket(Packet packet) {
		// Replies to one-shot requests are unpacked and forwarded to listeners here; headers and
		// parts of the two multi-packet transfers become state-machine events, and the results
		// handleEvent returns for them are dropped.
		final Packet.Type type = packet.getType();
		
		switch (type) {
		case TXCPR_AbortOperationPacket: {
			TXCPR_AbortOperationPacket abortOperation = (TXCPR_AbortOperationPacket) packet;
			notifyAbort(abortOperation.success());
			break;
		}
		case TXCPR_EraseActivitiesPacket: {
			TXCPR_EraseActivitiesPacket eraseActivities = (TXCPR_EraseActivitiesPacket) packet;
			notifyEraseActivities(eraseActivities.success());
			break;
		}
		case TXCPR_GetActivityCalibrationPacket: {
			TXCPR_GetActivityCalibrationPacket getActivityCalibration = (TXCPR_GetActivityCalibrationPacket) packet;
			notifyGetActivityCalibration(
					getActivityCalibration.success(),
					getActivityCalibration.getActivityType(),
					getActivityCalibration.getPart(),
					getActivityCalibration.getData()
					);
			break;
		}
		case TXCPR_GetActivityPacket: {
			// The activity header is checked only in WAIT_ACTIVITY_HEADER; in any other state it
			// is logged as an unexpected event.
			handleEvent(Event.req_rsp_activity_header, packet);
			break;
		}
		case TXCPR_GetActivityTypePacket: {
			TXCPR_GetActivityTypePacket getActivityType = (TXCPR_GetActivityTypePacket) packet;
			
			if (getActivityType.success()) {
				// Caches the device-reported type so getActivityType() can answer without another
				// request; a failed reply leaves the earlier cached value as it was.
				mMustLock.activityType = getActivityType.getActivityType();
				notifyActivityType(true, true, mMustLock.activityType);
			} else {
				notifyActivityType(false, true, null);
			}
			
			break;
		}
		case TXCPR_GetCurrentSummaryPacket: {
			TXCPR_GetCurrentSummaryPacket getCurrentSummary = (TXCPR_GetCurrentSummaryPacket) packet;
			notifyGetCurrentSummary(getCurrentSummary.success(), getCurrentSummary.getSummary());
			break;
		}
		case TXCPR_GetSummariesPacket: {
			// Only WAIT_SUMMARY_HEADER acts on the summary header; elsewhere it is logged as
			// unexpected.
			handleEvent(Event.req_rsp_summary_header, packet);
			break;
		}
		case TXCPR_ResetActivityCalibrationPacket: {
			TXCPR_ResetActivityCalibrationPacket resetActivityCalibration = (TXCPR_ResetActivityCalibrationPacket) packet;
			notifyResetActivityCalibration(
					resetActivityCalibration.success(),
					resetActivityCalibration.getActivityType());
			break;
		}
		case TXCPR_SetActivityCalibrationPacket: {
			TXCPR_SetActivityCalibrationPacket setActivityCalibration = (TXCPR_SetActivityCalibrationPacket) packet;
			notifySetActivityCalibration(
					setActivityCalibration.success(),
					setActivityCalibration.getActivityType(),
					setActivityCalibration.getPart()
					);
			break;
		}
		case TXCPR_SetActivityTypePacket: {
			TXCPR_SetActivityTypePacket getActivityType = (TXCPR_SetActivityTypePacket) packet;
			
			if (getActivityType.success()) {
				// A successful set reply carries the type the device now uses and replaces the
				// cached one just as a get reply does.
				mMustLock.activityType = getActivityType.getActivityType();
				notifyActivityType(true, false, mMustLock.activityType);
			} else {
				notifyActivityType(false, false, null);
			}
			
			break;
		}
		case TXCPR_SetDeviceTimePacket: {
			TXCPR_SetDeviceTimePacket setDeviceTime = (TXCPR_SetDeviceTimePacket) packet;
			// Device time is set on every connection; its reply is only logged and never reaches
			// listeners.
			L.ie(setDeviceTime.success(), setDeviceTime);
			break;
		}
		case TXCPR_StopActivityPacket: {
			TXCPR_StopActivityPacket stopActivity = (TXCPR_StopActivityPacket) packet;
			notifyStopCurrentActivity(stopActivity.success(), stopActivity.getSummary());
			break;
		}
		case TXCPE_ActivityPartPacket: {
			TXCPE_ActivityPartPacket getActivityPart = (TXCPE_ActivityPartPacket) packet;
			// A part with null data is the end marker of the transfer; every other part carries a
			// sequence number that the state machine checks.
			Integer sequenceNumber = getActivityPart.getSequenceNumber();
			byte[] data = getActivityPart.getData();
			
			if (data != null) {
				handleEvent(Event.req_rsp_activity_body, sequenceNumber, data);
			} else {
				handleEvent(Event.req_rsp_activity_complete);
			}
			break;
		}
		case TXCPE_SummariesPartPacket: {
			TXCPE_SummariesPartPacket getSummaryPart = (TXCPE_SummariesPartPacket) packet;
			Integer sequenceNumber = getSummaryPart.getSequenceNumber();
			byte[] data = getSummaryPart.getData();
			
			if (data != null) {
				handleEvent(Event.req_rsp_summary_body, sequenceNumber, data);
			} else {
				handleEvent(Event.req_rsp_summary_complete);
			}
			break;
		}
		default:
			// Types whose names don't start with TXCP are passed over silently; only a TXCP type
			// without a case here is logged as an error.
			if (type.name().startsWith("TXCP")) {
				L.e("unhandled packet", type);
			}
			break;
		}
	}
	
	//
	// Impl
	// 
	
	private static final Logger L = new Logger(TXCP_Helper.class);
	
	/**
	 * Each timeout is compared with mPoller.getPollCountMs() in its state's timer_tick branch;
	 * body handlers restart the poller on each part, the same call setState makes on entering a
	 * waiting state, so body timeouts count from the latest part.
	 */
	private static final int TIMEOUT_WAIT_SUMMARY_HEADER_MS = 20000;
	private static final int TIMEOUT_WAIT_SUMMARY_BODY_MS = 20000;
	/**
	 * Timeout for WAIT_ACTIVITY_HEADER.
	 */
	private static final long TIMEOUT_WAIT_HEADER_BODY_MS = 20000;
	private static final long TIMEOUT_WAIT_ACTIVITY_BODY_MS = 20000;
	
	/**
	 * Single instance whose monitor guards the state and all data in it; every state handler and
	 * public getter synchronizes on it.
	 */
	private final MustLock mMustLock = new MustLock();
	
	/**
	 * Each poll becomes a timer_tick event; setState restarts the poller on entering a waiting
	 * state and stops it on return to READY, where ticks are ignored anyway.
	 */
	private final Poller mPoller = new Poller(1000) {
		@Override
		protected void onPoll() {
			handleEvent(Event.timer_tick); 
		}
	};
	
	//
	// States and Events
	// 
	
	private enum State {
		/**
		 * READY is idle; each of the other four awaits one kind of packet, and these four are
		 * exactly the states in which isRunning() reports true.
		 */
		READY, 
		WAIT_SUMMARY_HEADER, WAIT_SUMMARY_BODY,
		WAIT_ACTIVITY_HEADER, WAIT_ACTIVITY_BODY, 
	}
	
	/**
	 * user_* come from public calls, req_rsp_* from processPacket, device_disconnected from
	 * onDeviceNotConnected and timer_tick from the poller. Each per-state handler lists all
	 * eleven; a constant missing from a handler's switch would fall through to its AssertionError.
	 */
	private enum Event {
		user_get_summaries, user_get_activity, user_abort,
		req_rsp_summary_header, req_rsp_summary_body, req_rsp_summary_complete,
		req_rsp_activity_header, req_rsp_activity_body, req_rsp_activity_complete,
		device_disconnected,
		timer_tick
	}
	
	/**
	 * Collects one activity's body parts in arrival order; created when the request is written,
	 * replaced for the next activity of a batch, and dropped by setState on READY.
	 */
	private static class ActivityHelper {
		/**
		 * Set from the header's size in WAIT_ACTIVITY_HEADER; stays 0 before that, which
		 * progress() reports as 0.
		 */
		private long totalBytes;
		
		private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		
		private final ActivitySummary summary;

		/**
		 * Starts at 0, so the first body part must carry sequence 0; it wraps from 255 back to 0.
		 */
		private int nextExpectedSequenceNumber;

		public ActivityHelper(ActivitySummary summary) {
			this.summary = summary;
		}
		
		public void write(byte[] data) {
			try {
				buffer.write(data);
			} catch (IOException e) {
				// ByteArrayOutputStream only declares this IOException through
				// OutputStream.write(byte[]) and never throws it, so this branch marks a case that
				// cannot occur.
				throw new AssertionError(e.getMessage());
			}
		}
		
		/** 0 until the header has given the size. */
		public int progress() {
			// Example: 512 bytes buffered of a 2048-byte total gives 512 * 100 / 2048 = 25.
			return totalBytes == 0 ? 0 : (int) (buffer.size() * 100 / totalBytes);
		}
		
		public Activity build() {
			// Decodes the whole buffer against the requested summary in one go; the caller treats
			// a null result as DECODING_ERROR.
			return TXCP_Activity.decode(summary, buffer.toByteArray());
		}
	}
	
	/**
	 * Same buffering as ActivityHelper for the summary list, but progress counts written parts
	 * against the summary count from the header rather than bytes.
	 */
	static class SummaryHelper {
		
		private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		
		/**
		 * Summary count announced by the header; used only as the progress denominator.
		 */
		private final int totalToGet;
		
		private int writeCount;
		
		/**
		 * Expected sequence number of the next body part, starting at 0 and masked to one byte by
		 * the caller.
		 */
		public int nextExpectedSequenceNumber;

		public SummaryHelper(int totalToGet) {
			this.totalToGet  = totalToGet;
		}
		
		public void write(byte[] data) {
			try {
				buffer.write(data);
			} catch (IOException e) {
				throw new AssertionError(e.getMessage());
			}
			// Counted per write call, so one body part adds one whatever its length.
			writeCount++; 
		}
		
		public int progress() {
			// Example: a header count of 8 with 2 parts written gives 2 * 100 / 8 = 25; a count of
			// 0 reports 0 instead of dividing by zero.
			int percentage = totalToGet == 0 ? 0 : writeCount * 100 / totalToGet;
			return percentage;
		}
		
		/**
		 * Splits the buffer into fixed 14-byte records, decodes each, keeps the ones that decode
		 * and sorts them by start time.
		 */
		private List<ActivitySummary> build() {
			byte[] bufferBytes = buffer.toByteArray();
			
			final int sum = bufferBytes.length;
			
			L.i("build", sum);
			
			// Each encoded summary is 14 bytes
			if ((sum % 14) != 0) {
				L.e("build invalid number of bytes", sum);
			}
			
			List<ActivitySummary> summaryList = new ArrayList<ActivitySummary>();
			
			final int count = buffer.size() / 14;
			
			for (int i = 0; i < count; ++i) {
				int startIndex = i * 14;
				int endIndex = startIndex + 14;
				byte[] data = Arrays.copyOfRange(bufferBytes, startIndex, endIndex);
				
				TXCP_Summary summary = TXCP_Summary.decode(data);
				
				// A record that fails to decode is logged as hex and skipped, so the list can be
				// shorter than the record count.
				if (summary != null) {
					L.i("build", summary);
					summaryList.add(summary);
				} else {
					L.e("build failed to decode", Convert.bytesToHexString(data));
				}
			}
			
			// Orders oldest first by start time, the same order a multi-activity download later
			// uses through its TreeMap.
			Collections.sort(summaryList, new Comparator<ActivitySummary>() {
				@Override
				public int compare(ActivitySummary lhs, ActivitySummary rhs) {
					TimeInstant timeLhs = lhs.getStartTime();
					TimeInstant timeRhs = rhs.getStartTime();
					return timeLhs.compareTo(timeRhs);
				}
			}); 
			
			return summaryList;
		}
		
	}
	
	/**
	 * Plain holder for all mutable state-machine data, read and written only under its own
	 * monitor; setState clears summaries and both helpers on return to READY.
	 */
	private static class MustLock {
		State state = State.READY;
		
		/**
		 * Last type reported by a successful get or set reply; null until one arrives.
		 */
		ActivityType activityType;
		
		ActivitySummary currentSummary;
		
		/**
		 * Pending activity downloads keyed by start time; as a TreeMap it yields the earliest
		 * start first, and entries are removed as each activity completes.
		 */
		Map<TimeInstant, ActivitySummary> summaries;
		
		SummaryHelper summaryHelper;
		
		ActivityHelper activityHelper;
	}
	
	/**
	 * Copy-on-write sets let listeners be added or removed from any thread while a posted callback
	 * iterates a snapshot; adding the same listener twice has no effect.
	 */
	final CopyOnWriteArraySet<ActivityCalibration.Listener> mActivityCalibrationListeners = new CopyOnWriteArraySet<ActivityCalibration.Listener>();
	final CopyOnWriteArraySet<ActivityControl.Listener> mActivityControlListeners = new CopyOnWriteArraySet<ActivityControl.Listener>();
	final CopyOnWriteArraySet<ActivityDownload.Listener> mActivityDownloadListeners = new CopyOnWriteArraySet<ActivityDownload.Listener>();
	
	@Override
	protected void clearListeners() {
		// Empties all three sets, so no later notify posts anything until listeners are added
		// again.
		mActivityDownloadListeners.clear();
		mActivityControlListeners.clear();
		mActivityCalibrationListeners.clear();
	}
	
	//
	// DeviceConnected
	// 
	
	@Override
	protected void onDeviceNotConnected() {
		// Calls super first, then feeds a disconnect to the state machine: a running transfer
		// fails with CONNECTION_ERROR, while in READY the event is only logged.
		super.onDeviceNotConnected();
		
		handleEvent(Event.device_disconnected);
	}
	
	@Override
	public void onDeviceConnected() {
		// On each connection, capabilities are registered according to the feature flags and the
		// device clock is set to the current time.
		super.onDeviceConnected();

		// Download and control are registered only when the download feature flag is on.
		if (Features.isEnabled(Features.Type.CAPABILITY_ACTIVITY_DOWNLOAD)) {
			registerCapability(Capability.CapabilityType.ActivityDownload);
			registerCapability(Capability.CapabilityType.ActivityControl);
		}
		
		if (Features.isEnabled(Features.Type.CAPABILITY_ACTIVITY_CALIBRATION)) {
			registerCapability(Capability.CapabilityType.ActivityCalibration);
		}
		
		sendSetDeviceTime(TimeInstant.now());
	}

	/**
	 * Holds no state beyond the field initialisers; the observer and characteristic go to
	 * ControlPointHelper.
	 */
	public TXCP_Helper(ControlPointHelper.Observer observer, BTLECharacteristic characteristic) {
		super(observer, characteristic);
	}
	
	@Override
	public void addListener(ActivityCalibration.Listener listener) {
		mActivityCalibrationListeners.add(listener);
	}
	
	@Override
	public void addListener(ActivityControl.Listener listener) {
		mActivityControlListeners.add(listener);
	}
	
	@Override
	public void addListener(ActivityDownload.Listener listener) {
		mActivityDownloadListeners.add(listener);
	}
	
	@Override
	public int getActivityProgress() {
		synchronized (mMustLock) {
			// -1 means no activity helper exists, as in READY; otherwise the helper's byte-based
			// percentage.
			return (mMustLock.activityHelper != null) ? mMustLock.activityHelper.progress() : -1;
		}
	}
	
	@Override
	public ActivityType getActivityType() {
		synchronized (mMustLock) {
			return mMustLock.activityType;
		}
	}
	
	@Override
	public ActivitySummary getCurrentSummary() {
		synchronized (mMustLock) {
			return mMustLock.currentSummary;
		}
	}
	
	@Override
	public int getSummaryListProgress() {
		synchronized (mMustLock) {
			// -1 means no summary helper exists; otherwise the percentage of parts received
			// against the header's count.
			return (mMustLock.summaryHelper != null) ? mMustLock.summaryHelper.progress() : -1;
		}
	}
	
	@Override
	public boolean isRunning() {
		synchronized (mMustLock) {
			// True in every waiting state, since each belongs to a transfer in progress.
			switch (mMustLock.state) {
			case READY:
				return false;
			case WAIT_ACTIVITY_BODY:
			case WAIT_ACTIVITY_HEADER:
			case WAIT_SUMMARY_BODY:
			case WAIT_SUMMARY_HEADER:
				return true;
			}
			// Reached only if a State constant were added without a case here.
			throw new AssertionError("Unexpected enum constant " + mMustLock.state);
		}
	}
	
	@Override
	public void removeListener(ActivityCalibration.Listener listener) {
		mActivityCalibrationListeners.remove(listener);
	}
	
	@Override
	public void removeListener(ActivityControl.Listener listener) {
		mActivityControlListeners.remove(listener);
	}
	
	@Override
	public void removeListener(ActivityDownload.Listener listener) {
		mActivityDownloadListeners.remove(listener);
	}

	//
	// State machine
	// 
	
	private void error(final Event event) {
		// Used for events that should not arrive in the current state; ignore() covers expected
		// ones at debug level.
		L.e("Unexpected event", event,  "in state", getState());
	}
	
	private void ignore(final Event event) {
		L.d("Ignoring event", event, "in state", getState());
	}
	
	private boolean requestExclusiveMode(boolean assertOnFail) {
		return true;
	}
	
	private boolean releaseExclusiveMode(boolean assertOnFail) {
		return true;
	}
	
	/**
	 * Synchronized so callers outside the handlers also see the latest state.
	 */
	private State getState() {
		synchronized (mMustLock) {
			return mMustLock.state;
		}
	}
	
	/**
	 * Returns the previous state. Side effects run only on a real change: entering READY stops the
	 * poller and drops both helpers and the pending summaries, while entering any waiting state
	 * restarts the poller so its count starts over for that state's timeout. Handlers therefore
	 * read the helper's summary before goto_READY, as every failure branch does through its notify
	 * argument.
	 */
	private State setState(State state) {
		synchronized (mMustLock) {
			final State oldState = mMustLock.state;
			if (mMustLock.state != state) {
				mMustLock.state = state;
				L.i("setState", oldState, ">>", state);
				// Prefixes later log lines with the new state's name.
				L.setPrefix(state.toString());
				if (state == State.READY) {
					mPoller.stop();
					mMustLock.activityHelper = null;
					mMustLock.summaryHelper = null;
					mMustLock.summaries = null;
				} else {
					mPoller.restart();
				}
			}
			return oldState;
		}
	}
	
	/**
	 * Common exit for every end of a transfer, successful or not; the message only goes to the
	 * log.
	 */
	private void goto_READY(String logMsgs) {
		L.d("goto_READY", logMsgs);
		setState(State.READY);
		releaseExclusiveMode(true);
	}
	
	/**
	 * Reads the state under the lock, then dispatches to that state's handler, which takes the
	 * lock again for the whole transition; Java monitors are reentrant, so handlers may call
	 * getState and setState inside it. Timer and disconnect events always return null; user events
	 * always get a result.
	 */
	private ActivityDownloadResult handleEvent(final Event event, final Object ... args) {
		final State state = getState();
		// Ticks are left out of the verbose log, which would otherwise get a line per poll.
		if (event != Event.timer_tick) L.v("handleEvent", event, "in", state);
		switch (state) {
		case READY:						return handleEvent_READY(event, args);
		case WAIT_ACTIVITY_BODY:		return handleEvent_WAIT_ACTIVITY_BODY(event, args);
		case WAIT_ACTIVITY_HEADER:		return handleEvent_WAIT_ACTIVITY_HEADER(event, args);
		case WAIT_SUMMARY_BODY:			return handleEvent_WAIT_SUMMARY_BODY(event, args);
		case WAIT_SUMMARY_HEADER:		return handleEvent_WAIT_SUMMARY_HEADER(event, args);	
		}
		throw new AssertionError("Unexpected enum constant " + state);
	}
	
	private ActivityDownloadResult handleEvent_READY(Event event, Object[] args) {
		final MustLock mustLock = mMustLock;
		synchronized (mustLock) {
			switch (event) {
			case device_disconnected:
				ignore(event);
				// Nothing is running, so a disconnect needs no cleanup.
				return null;
			case timer_tick:
				// ignored
				return null;
			case user_abort:
				// Sends an abort even when idle and reports SUCCESS whatever the write returned.
				sendAbortPacket();
				return ActivityDownloadResult.SUCCESS;
			case user_get_activity:
				{
					// An empty list is a programming error and throws AssertionError rather than
					// returning a result.
					List<ActivitySummary> summaries = (List<ActivitySummary>) args[0];
					if (summaries.isEmpty()) {
						throw new AssertionError("Empty summaries");
					}
					// Keyed by start time, so activities are fetched oldest first; two summaries
					// with equal start times collapse into one entry, the later in the list
					// winning. Example: summaries starting at t=5 and t=2 are fetched t=2 first.
					mMustLock.summaries = new TreeMap<TimeInstant, ActivitySummary>();
					for (ActivitySummary s : summaries) {
						mMustLock.summaries.put(s.getStartTime(), s);
					}
					
					ActivitySummary summary = mMustLock.summaries.values().iterator().next();
					// The helper and state are set only once the request is written; if the write
					// fails the state stays READY and the caller gets CONNECTION_ERROR.
					boolean ok = sendGetActivityPacket(summary); 
					if (ok) {
						mMustLock.activityHelper = new ActivityHelper(summary);
						setState(State.WAIT_ACTIVITY_HEADER);
						return ActivityDownloadResult.SUCCESS;
					} else {
						L.e("sendGetActivityPacket FAILED");
						return ActivityDownloadResult.CONNECTION_ERROR;
					}
				}
			case user_get_summaries:
				{
					boolean exclusiveOk = requestExclusiveMode(false);
					if (exclusiveOk) {
						// Progress 0 is announced as soon as the request is written, before any
						// reply; the header later raises it to 1.
						sendFetchActivitySessionListPacket();
						notifyGetSummaryListProgress(0);
						setState(State.WAIT_SUMMARY_HEADER);
						return ActivityDownloadResult.SUCCESS;
					} else {
						return ActivityDownloadResult.BUSY;
					}
				}
			// An end marker with no transfer running is only logged at debug level, unlike the
			// other device events here, which are logged as errors.
			case req_rsp_summary_complete:
				ignore(event);
				return null;
			case req_rsp_summary_header:
			case req_rsp_summary_body:
			case req_rsp_activity_header:
			case req_rsp_activity_body:
			case req_rsp_activity_complete:
				error(event);
				return null;
			}
			throw new AssertionError("Unexpected enum constant " + event);
		}
	}
	
	private ActivityDownloadResult handleEvent_WAIT_SUMMARY_HEADER(Event event, Object[] args) {
		final MustLock mustLock = mMustLock;
		synchronized (mustLock) {
			switch (event) {
			case device_disconnected:
				error(event);
				// No abort packet is written on a disconnect, unlike the timeout and user paths.
				notifyGetSummaryListFailed(ActivityDownloadResult.CONNECTION_ERROR);
				goto_READY(ActivityDownloadResult.CONNECTION_ERROR.name());
				return null;
			case timer_tick:
				{
					final long stateTimeMs = mPoller.getPollCountMs();
					// Logs a "Still" line whenever the poll count lands on a multiple of 5000,
					// then gives up once the count reaches 20000.
					if ((stateTimeMs % 5000) == 0) L.i("Still", getState());
					if (stateTimeMs >= TIMEOUT_WAIT_SUMMARY_HEADER_MS) {
						sendAbortPacket();
						notifyGetSummaryListFailed(ActivityDownloadResult.TIMEOUT);
						goto_READY(ActivityDownloadResult.TIMEOUT.name());
					}
				}
				return null;
			case user_abort:
				sendAbortPacket();
				notifyGetSummaryListFailed(ActivityDownloadResult.USER_CANCELLED);
				goto_READY(ActivityDownloadResult.USER_CANCELLED.name());
				return ActivityDownloadResult.SUCCESS;
			case user_get_summaries:
				// A second request during the list download is refused with a result rather than
				// queued.
				return ActivityDownloadResult.SUMMARY_DOWNLOAD_IN_PROGRESS;
			case user_get_activity:
				return ActivityDownloadResult.SUMMARY_DOWNLOAD_IN_PROGRESS;
			case req_rsp_summary_header:
				{
					TXCPR_GetSummariesPacket getSummaries = (TXCPR_GetSummariesPacket) args[0];
					// Only a format of 0 or below is accepted; any format above 0 aborts with
					// UNRECOGNIZED_FORMAT and the format number in the log.
					int format = getSummaries.getFormat();
					if (format > 0) {
						sendAbortPacket();
						notifyGetSummaryListFailed(ActivityDownloadResult.UNRECOGNIZED_FORMAT);
						goto_READY(ActivityDownloadResult.UNRECOGNIZED_FORMAT.name() + " " + format);
					} else {
						// The header's summary count becomes the denominator of progress();
						// progress moves to 1 so listeners see that the header arrived.
						mMustLock.summaryHelper = new SummaryHelper(getSummaries.getSummaryCount());
						notifyGetSummaryListProgress(1);
						setState(State.WAIT_SUMMARY_BODY);
					}
				}
				return null;
			case req_rsp_summary_complete:
				// An end marker arriving before the header is reported as DEVICE_ERROR.
				error(event);
				notifyGetSummaryListFailed(ActivityDownloadResult.DEVICE_ERROR);
				goto_READY(ActivityDownloadResult.DEVICE_ERROR.name());
				return null;
			case req_rsp_activity_header:
			case req_rsp_activity_body:
			case req_rsp_summary_body:
			case req_rsp_activity_complete:
				error(event);
				return null;
			}
			throw new AssertionError("Unexpected enum constant " + event);
		}
	}
	
	private ActivityDownloadResult handleEvent_WAIT_SUMMARY_BODY(Event event, Object[] args) {
		final MustLock mustLock = mMustLock;
		synchronized (mustLock) {
			switch (event) {
			case device_disconnected:
				error(event);
				notifyGetSummaryListFailed(ActivityDownloadResult.CONNECTION_ERROR);
				goto_READY(ActivityDownloadResult.CONNECTION_ERROR.name());
				return null;
			case timer_tick:
				{
					final long stateTimeMs = mPoller.getPollCountMs();
					if ((stateTimeMs % 5000) == 0) L.i("Still", getState());
					if (stateTimeMs >= TIMEOUT_WAIT_SUMMARY_BODY_MS) {
						sendAbortPacket();
						notifyGetSummaryListFailed(ActivityDownloadResult.TIMEOUT);
						goto_READY(ActivityDownloadResult.TIMEOUT.name());
					}
				}
				return null;
			case user_abort:
				sendAbortPacket();
				notifyGetSummaryListFailed(ActivityDownloadResult.USER_CANCELLED);
				goto_READY(ActivityDownloadResult.USER_CANCELLED.name());
				return ActivityDownloadResult.SUCCESS;
			case user_get_summaries:
				return ActivityDownloadResult.SUMMARY_DOWNLOAD_IN_PROGRESS;
			case user_get_activity:
				return ActivityDownloadResult.SUMMARY_DOWNLOAD_IN_PROGRESS;
			case req_rsp_summary_body:
				{
					// args holds the sequence number and data that processPacket took from the
					// part packet.
					final Integer sequenceNumber = (Integer) args[0];
					final byte[] data = (byte[]) args[1];
					
					// A gap or repeat in the sequence aborts the whole list, and nothing already
					// buffered is delivered.
					final boolean sequenceOk = mMustLock.summaryHelper.nextExpectedSequenceNumber == sequenceNumber;
					L.ve(sequenceOk, "sequence", sequenceNumber, mMustLock.summaryHelper.nextExpectedSequenceNumber);
					if (!sequenceOk) {
						sendAbortPacket();
						notifyGetSummaryListFailed(ActivityDownloadResult.OUT_OF_SEQUENCE_ERROR);
						goto_READY(ActivityDownloadResult.OUT_OF_SEQUENCE_ERROR.name());
						return null;
					}

					// Sequence numbers are one byte: 255 + 1 = 256, masked to 0, so the part after
					// 255 must carry 0.
					mMustLock.summaryHelper.nextExpectedSequenceNumber++;
					mMustLock.summaryHelper.nextExpectedSequenceNumber &= 0xFF;
					
					mMustLock.summaryHelper.write(data);
					// Restarting on each part resets the body timeout, so a long list only times
					// out after a silence, not after its total length.
					mPoller.restart();
					notifyGetSummaryListProgress(mMustLock.summaryHelper.progress());
				}
				return null;
			case req_rsp_summary_complete:
				{
					// Progress 100 and the list reach listeners before goto_READY drops the
					// helper.
					List<ActivitySummary> summaries = mMustLock.summaryHelper.build();
					if (summaries != null) {
						notifyGetSummaryListProgress(100);
						notifyGetSummaryList(summaries);
						goto_READY(ActivityDownloadResult.SUCCESS.name());
					} else {
						notifyGetSummaryListFailed(ActivityDownloadResult.DECODING_ERROR);
						goto_READY(ActivityDownloadResult.DECODING_ERROR.name());
					}
					return null;
				}
			case req_rsp_summary_header:
			case req_rsp_activity_header:
			case req_rsp_activity_body:
			case req_rsp_activity_complete:
				error(event);
				return null;
			}
			throw new AssertionError("Unexpected enum constant " + event);
		}
	}
	
	private ActivityDownloadResult handleEvent_WAIT_ACTIVITY_HEADER(Event event, Object[] args) {
		final MustLock mustLock = mMustLock;
		synchronized (mustLock) {
			switch (event) {
			case device_disconnected:
				error(event);
				// activityHelper is non-null here because it is created before this state is
				// entered; its summary is read before goto_READY clears it.
				notifyGetActivityFailed(mMustLock.activityHelper.summary, ActivityDownloadResult.CONNECTION_ERROR);
				goto_READY(ActivityDownloadResult.CONNECTION_ERROR.name());
				return null;
			case timer_tick:
				{
					final long stateTimeMs = mPoller.getPollCountMs();
					if ((stateTimeMs % 5000) == 0) L.i("Still", getState());
					if (stateTimeMs >= TIMEOUT_WAIT_HEADER_BODY_MS) {
						sendAbortPacket();
						notifyGetActivityFailed(mMustLock.activityHelper.summary, ActivityDownloadResult.TIMEOUT);
						goto_READY(ActivityDownloadResult.TIMEOUT.name());
					}
				}
				return null;
			case user_abort:
				sendAbortPacket();
				notifyGetActivityFailed(mMustLock.activityHelper.summary, ActivityDownloadResult.USER_CANCELLED);
				goto_READY(ActivityDownloadResult.USER_CANCELLED.name());
				return ActivityDownloadResult.SUCCESS;
			case user_get_summaries:
				// Further activities are not queued during a download; several can only be fetched
				// together by passing them all to sendGetActivities.
				return ActivityDownloadResult.ACTIVITY_DOWNLOAD_IN_PROGRESS;
			case user_get_activity:
				return ActivityDownloadResult.ACTIVITY_DOWNLOAD_IN_PROGRESS;
			case req_rsp_activity_header:
				{
					TXCPR_GetActivityPacket getActivityAck = (TXCPR_GetActivityPacket) args[0];
					int format = getActivityAck.getFormat();
					if (format > 0) {
						sendAbortPacket();
						notifyGetActivityFailed(mMustLock.activityHelper.summary, ActivityDownloadResult.UNRECOGNIZED_FORMAT);
						goto_READY(ActivityDownloadResult.UNRECOGNIZED_FORMAT.name() + " " + format);
					} else {
						// The header must name the requested activity: its start time must equal
						// the requested summary's, otherwise the download ends with
						// UNEXPECTED_ACTIVITY and both times logged.
						TimeInstant expected = mMustLock.activityHelper.summary.getStartTime();
						TimeInstant actual   = getActivityAck.getStartTime();
						if (!actual.equals(expected)) {
							sendAbortPacket();
							notifyGetActivityFailed(mMustLock.activityHelper.summary, ActivityDownloadResult.UNEXPECTED_ACTIVITY);
							goto_READY(ActivityDownloadResult.UNEXPECTED_ACTIVITY.name() + " expected " + expected + " actual " + actual);
						} else {
							// The declared size becomes the denominator of
							// ActivityHelper.progress().
							mMustLock.activityHelper.totalBytes = getActivityAck.getSize();
							setState(State.WAIT_ACTIVITY_BODY);
						}
					}
				}
				return null;
			case req_rsp_summary_header:
			case req_rsp_summary_body:
			case req_rsp_summary_complete:
			case req_rsp_activity_body:
			case req_rsp_activity_complete:
				error(event);
				return null;
			}
			throw new AssertionError("Unexpected enum constant " + event);
		}
	}
	
	private ActivityDownloadResult handleEvent_WAIT_ACTIVITY_BODY(Event event, Object[] args) {
		final MustLock mustLock = mMustLock;
		synchronized (mustLock) {
			switch (event) {
			case device_disconnected:
				error(event);
				notifyGetActivityFailed(mMustLock.activityHelper.summary, ActivityDownloadResult.CONNECTION_ERROR);
				goto_READY(ActivityDownloadResult.CONNECTION_ERROR.name());
				return null;
			case timer_tick:
				{
					final long stateTimeMs = mPoller.getPollCountMs();
					if ((stateTimeMs % 5000) == 0) L.i("Still", getState());
					if (stateTimeMs >= TIMEOUT_WAIT_ACTIVITY_BODY_MS) {
						sendAbortPacket();
						notifyGetActivityFailed(mMustLock.activityHelper.summary, ActivityDownloadResult.TIMEOUT);
						goto_READY(ActivityDownloadResult.TIMEOUT.name());
					}
				}
				return null;
			case user_get_summaries:
				return ActivityDownloadResult.ACTIVITY_DOWNLOAD_IN_PROGRESS;
			case user_get_activity:
				return ActivityDownloadResult.ACTIVITY_DOWNLOAD_IN_PROGRESS;
			case user_abort:
				sendAbortPacket();
				notifyGetActivityFailed(mMustLock.activityHelper.summary, ActivityDownloadResult.USER_CANCELLED);
				goto_READY(ActivityDownloadResult.USER_CANCELLED.name());
				return ActivityDownloadResult.SUCCESS;
			case req_rsp_activity_body:
				{
					final Integer sequenceNumber = (Integer) args[0];
					final byte[] data = (byte[]) args[1];
					
					// Same one-byte sequence rule as the summary list; a mismatch fails the
					// current activity and, since READY clears the pending map, the rest of the
					// batch too.
					final boolean sequenceOk = mMustLock.activityHelper.nextExpectedSequenceNumber == sequenceNumber;
					L.ve(sequenceOk, "sequence", sequenceNumber, mMustLock.activityHelper.nextExpectedSequenceNumber);
					if (!sequenceOk) {
						sendAbortPacket();
						notifyGetActivityFailed(mMustLock.activityHelper.summary, ActivityDownloadResult.OUT_OF_SEQUENCE_ERROR);
						goto_READY(ActivityDownloadResult.OUT_OF_SEQUENCE_ERROR.name());
						return null;
					}
					
					mMustLock.activityHelper.nextExpectedSequenceNumber++;
					mMustLock.activityHelper.nextExpectedSequenceNumber &= 0xff;
					
					mMustLock.activityHelper.write(data);

					// Restarting on each part makes the body timeout measure silence since the
					// last part.
					mPoller.restart();
					notifyGetActivityProgress(mMustLock.activityHelper.summary, mMustLock.activityHelper.progress());
				}
				return null;
			case req_rsp_activity_complete:
				{
					// The whole buffer is decoded only once the end marker arrives.
					Activity activity = mMustLock.activityHelper.build();
					if (activity != null) {
						notifyGetActivityProgress(mMustLock.activityHelper.summary, 100);
						// Each activity is delivered as soon as it decodes, before the next one is
						// requested.
						notifyDownloadActivity(mMustLock.activityHelper.summary, activity);
						
						// Removes the finished entry by the decoded activity's own start time;
						// whether the map is then empty decides if the batch goes on.
						final ActivitySummary completed = mMustLock.summaries.remove(activity.getActivitySummary().getStartTime());
						if (completed == null) {
							L.e("summary not found in summaries", mMustLock.activityHelper.summary);
						}
						
						// An empty map ends the batch with SUCCESS. Otherwise the earliest
						// remaining start is requested and a fresh helper replaces this one, so
						// sequence numbers and progress start over for each activity, and the move
						// back to WAIT_ACTIVITY_HEADER restarts the poller.
						if (mMustLock.summaries.isEmpty()) {
							goto_READY(ActivityDownloadResult.SUCCESS.name());
						} else {
							ActivitySummary summary = mMustLock.summaries.values().iterator().next();
							boolean ok =  sendGetActivityPacket(summary); 
							if (ok) {
								mMustLock.activityHelper = new ActivityHelper(summary);
								setState(State.WAIT_ACTIVITY_HEADER);
								return ActivityDownloadResult.SUCCESS;
							} else {
								L.e("sendGetActivityPacket FAILED");
								return ActivityDownloadResult.CONNECTION_ERROR;
							}
						}
					} else {
						// A failed decode names only this activity in the failure but ends the
						// whole batch, since READY clears the pending summaries.
						notifyGetActivityFailed(mMustLock.activityHelper.summary, ActivityDownloadResult.DECODING_ERROR);
						goto_READY(ActivityDownloadResult.DECODING_ERROR.name());
					}
					return null;
				}
			case req_rsp_summary_header:
			case req_rsp_summary_body:
			case req_rsp_summary_complete:
			case req_rsp_activity_header:
				error(event);
				return null;
			}
			throw new AssertionError("Unexpected enum constant " + event);
		}
	}
	
	//
	// Notifies
	// 
	
	private void notifyAbort(final boolean success) {
		// Each notify logs on the calling thread, skips posting when its listener set is empty,
		// and otherwise posts one Runnable to mCallbackHandler that calls every listener in the
		// set; arguments are final so the Runnable can capture them.
		L.d("notifyAbort");
		if (!mActivityDownloadListeners.isEmpty()) {
			mCallbackHandler.post(new Runnable() {				// notifyAbort
				@Override public void run() {
					for (ActivityDownload.Listener listener : mActivityDownloadListeners) {
						listener.onAbort(success);
					}
				}
			});
		}
	}
	
	private void notifyEraseActivities(final boolean success) {
		L.d("notifyEraseActivities");
		if (!mActivityDownloadListeners.isEmpty()) {
			mCallbackHandler.post(new Runnable() {				// notifyEraseActivities
				@Override public void run() {
					for (ActivityDownload.Listener listener : mActivityDownloadListeners) {
						listener.onEraseActivities(success);
					}
				}
			});
		}
	}
	
	private void notifyGetActivityCalibration(final boolean success, final ActivityType activityType, final int part, final byte[] calibrationData) {
		// Calibration results go only to calibration listeners, with the data array passed on as
		// received.
		L.i("notifyGetActivityCalibration", success, activityType, part, Arrays.toString(calibrationData));
		if (!mActivityCalibrationListeners.isEmpty()) {
			mCallbackHandler.post(new Runnable() {				// notifyGetActivityCalibration
				@Override public void run() {
					for (ActivityCalibration.Listener listener : mActivityCalibrationListeners) {
						listener.onGetActivityCalibration(success, activityType, part, calibrationData);
					}
				}
			});
		}
	}
	
	private void notifyGetActivityFailed(final ActivitySummary summary, final ActivityDownloadResult result) {
		// Logged at error level; the summary identifies which activity of a batch failed.
		L.e("notifyGetActivityFailed", result);
		if (!mActivityDownloadListeners.isEmpty()) {
			mCallbackHandler.post(new Runnable() {				// notifyGetActivityFailed
				@Override public void run() {
					for (ActivityDownload.Listener listener : mActivityDownloadListeners) {
						listener.onGetActivityFailed(summary, result);
					}
				}
			});
		}
	}
	
	private void notifyGetActivityProgress(final ActivitySummary summary, final int percent) {
		// Percent comes from ActivityHelper.progress(), or is 100 once an activity has decoded.
		L.d("notifyGetActivityProgress", percent);
		if (!mActivityDownloadListeners.isEmpty()) {
			mCallbackHandler.post(new Runnable() {				// notifyGetActivityProgress
				@Override public void run() {
					for (ActivityDownload.Listener listener : mActivityDownloadListeners) {
						listener.onGetActivityProgress(summary, percent);
					}
				}
			});
		}
	}

	private void notifyDownloadActivity(final ActivitySummary summary, final Activity activity) {
		// Delivered to every download listener as onGetActivity together with the requested
		// summary.
		L.d("notifyDownloadActivity", activity);
		if (!mActivityDownloadListeners.isEmpty()) {
			mCallbackHandler.post(new Runnable() {				// notifyDownloadActivity
				@Override public void run() {
					for (ActivityDownload.Listener listener : mActivityDownloadListeners) {
						listener.onGetActivity(summary, activity);
					}
				}
			});
		}
	}
	
	private void notifyActivityType(final boolean success, final boolean get, final ActivityType activityType) {
		// get selects onGetActivityType for replies to a get and onSetActivityType for replies to
		// a set; on failure the type passed on is null.
		L.d("notifyActivityType", success, activityType);
		if (!mActivityControlListeners.isEmpty()) {
			mCallbackHandler.post(new Runnable() {				// notifyActivityType
				@Override public void run() {
					for (ActivityControl.Listener listener : mActivityControlListeners) {
						if (get) {
							listener.onGetActivityType(success, activityType);
						} else {
							listener.onSetActivityType(success, activityType);
						}
					}
				}
			});
		}
	}
	
	private void notifyGetSummaryListFailed(final ActivityDownloadResult result) {
		// Used for every summary-list failure path, each followed by a return to READY.
		L.e("notifyGetSummaryListFailed", result);
		if (!mActivityDownloadListeners.isEmpty()) {
			mCallbackHandler.post(new Runnable() {				// notifyGetSummaryListFailed
				@Override public void run() {
					for (ActivityDownload.Listener listener : mActivityDownloadListeners) {
						listener.onGetSummaryListFailed(result);
					}
				}
			});
		}
	}
	
	private void notifyGetSummaryListProgress(final int percent) {
		// Called with 0 on request, 1 on header, the part-based percentage per part and 100 on
		// completion.
		L.d("notifyGetSummaryListProgress", percent);
		if (!mActivityDownloadListeners.isEmpty()) {
			mCallbackHandler.post(new Runnable() {				// notifyGetSummaryListProgress
				@Override public void run() {
					for (ActivityDownload.Listener listener : mActivityDownloadListeners) {
						listener.onGetSummaryListProgress(percent);
					}
				}
			});
		}
	}
	
	private void notifyGetSummaryList(final List<ActivitySummary> summaries) {
		// The same list object goes to every listener.
		L.d("notifyGetSummaryList", summaries.size());
		if (!mActivityDownloadListeners.isEmpty()) {
			mCallbackHandler.post(new Runnable() {				// notifyGetSummaryList
				@Override public void run() {
					for (ActivityDownload.Listener listener : mActivityDownloadListeners) {
						listener.onGetSummaryList(summaries);
					}
				}
			});
		}
	}
	
	private void notifyGetCurrentSummary(final boolean success, final ActivitySummary summary) {
		// Forwarded as received, with the success flag and the summary from the reply.
		L.e("notifyGetCurrentSummary", success, summary);
		if (!mActivityDownloadListeners.isEmpty()) {
			mCallbackHandler.post(new Runnable() {				// notifyGetCurrentSummary
				@Override public void run() {
					for (ActivityDownload.Listener listener : mActivityDownloadListeners) {
						listener.onGetCurrentSummary(success, summary);
					}
				}
			});
		}
	}
	
	private void notifyResetActivityCalibration(final boolean success, final ActivityType activityType) {
		// Only calibration listeners receive this, with the reset type.
		L.i("notifyResetActivityCalibration", success, activityType);
		if (!mActivityCalibrationListeners.isEmpty()) {
			mCallbackHandler.post(new Runnable() {				// notifyResetActivityCalibration
				@Override public void run() {
					for (ActivityCalibration.Listener listener : mActivityCalibrationListeners) {
						listener.onResetActivityCalibration(success, activityType);
					}
				}
			});
		}
	}
	
	private void notifySetActivityCalibration(final boolean success, final ActivityType activityType, final int part) {
		// Only calibration listeners receive this, with the type and part the device echoed.
		L.i("notifySetActivityCalibration", success, activityType, part);
		if (!mActivityCalibrationListeners.isEmpty()) {
			mCallbackHandler.post(new Runnable() {				// notifySetActivityCalibration
				@Override public void run() {
					for (ActivityCalibration.Listener listener : mActivityCalibrationListeners) {
						listener.onSetActivityCalibration(success, activityType, part);
					}
				}
			});
		}
	}
	
	private void notifyStopCurrentActivity(final boolean success, final ActivitySummary summary) {
		// Download listeners receive this with the summary the stop reply carried.
		L.e("notifyStopCurrentActivity", success, summary);
		if (!mActivityDownloadListeners.isEmpty()) {
			mCallbackHandler.post(new Runnable() {				// notifyStopCurrentActivity
				@Override public void run() {
					for (ActivityDownload.Listener listener : mActivityDownloadListeners) {
						listener.onStopCurrentActivity(success, summary);
					}
				}
			});
		}
	}
	
	//
	//	Sending
	// 
	
	private boolean sendAbortPacket() {
		// Used on every timeout, user abort and rejected header; those callers ignore its return
		// value.
		L.i("sendAbortPacket");
		
		byte data = TXCPR_AbortOperationPacket.encodeRequest();
		return executeWriteCommand(data, Packet.Type.TXCPR_AbortOperationPacket).success();
	}
	
	private void sendFetchActivitySessionListPacket() {
		// Unlike the other senders this returns nothing; a request that never brings a header is
		// ended by the header timeout.
		L.i("sendFetchActivitySessionListPacket");
		
		byte data = TXCPR_GetSummariesPacket.encodeRequest();
		executeWriteCommand(data, Packet.Type.TXCPR_GetSummariesPacket);
	}
	
	private boolean sendGetDeviceTime() {
		L.i("sendGetDeviceTime");
		
		byte data = TXCPR_GetDeviceTimePacket.encodeRequest();
		return executeWriteCommand(data, Packet.Type.TXCPR_GetDeviceTimePacket).success();
	}
	
	private boolean sendSetDeviceTime(TimeInstant time) {
		// Called on every connection with the current time; the device's reply is only logged in
		// processPacket.
		L.i("sendSetDeviceTime", time);
		
		byte[] data = TXCPR_SetDeviceTimePacket.encodeRequest(time);
		return executeWriteCommand(data, Packet.Type.TXCPR_SetDeviceTimePacket).success();
	}
	
	private boolean sendGetActivityPacket(ActivitySummary summary) {
		// Returns whether the write succeeded; both callers create the helper and change state
		// only when it did.
		L.i("sendGetActivityPacket", summary);
		
		byte[] data = TXCPR_GetActivityPacket.encodeRequest(summary);
		return executeWriteCommand(data, Packet.Type.TXCPR_GetActivityPacket).success();
	}
}
