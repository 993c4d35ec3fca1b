/*
 * Declares the capability for downloading recorded activities from a device, together with the
 * listener callbacks and the data types it delivers. A caller registers a Listener, calls
 * sendGetSummaryList, and receives progress percentages and then either the summary collection or
 * a failure result. Summaries from that list are the input type of sendGetActivity and
 * sendGetActivities, whose per-summary progress, activity or failure comes back through the
 * matching callbacks. The abort, current-summary, stop and erase requests each report a boolean
 * outcome through their own callback.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;

import java.util.Collection;
import java.util.List;

public interface ActivityDownload extends Capability {

    interface Listener {

        //
        // getSummaryList
        //
        void onGetSummaryListProgress(int progressPercent);

        void onGetSummaryList(Collection<ActivitySummary> activitySummaries);

        void onGetSummaryListFailed(ActivityDownloadResult result);

        //
        // getActivity
        //
        void onGetActivityProgress(ActivitySummary activitySummary, int progressPercent);

        void onGetActivity(ActivitySummary activitySummary, Activity activity);

        void onGetActivityFailed(ActivitySummary activitySummary, ActivityDownloadResult result);

        //
        // sendAbort
        //
        void onAbort(boolean success);

        //
        // sendGetCurrentSummary
        //
        void onGetCurrentSummary(boolean success, ActivitySummary activitySummary);

        //
        // sendStopCurrentActivity
        //
        void onStopCurrentActivity(boolean success, ActivitySummary activitySummary);

        //
        // sendEraseActivities
        //
        void onEraseActivities(boolean success);
    }

    /**
     * Status values used both as the immediate return of the summary and activity requests and as
     * the reason passed to the failure callbacks.
     */
    enum ActivityDownloadResult {
        ACTIVITY_DOWNLOAD_IN_PROGRESS,
        BUSY,
        CONNECTION_ERROR,
        DECODING_ERROR,
        DEVICE_ERROR,
        OUT_OF_SEQUENCE_ERROR,
        SUCCESS,
        SUMMARY_DOWNLOAD_IN_PROGRESS,
        TIMEOUT,
        UNEXPECTED_ACTIVITY,
        UNRECOGNIZED_FORMAT,
        USER_CANCELLED;

        /**
         * Only SUCCESS counts as success, so BUSY, TIMEOUT or USER_CANCELLED all return false.
         */
        public boolean success() {
            return this == ActivityDownload.ActivityDownloadResult.SUCCESS;
        }
    }

    /**
     * Describes one recorded activity; these are the objects the summary list delivers and the
     * activity requests take back.
     */
    interface ActivitySummary {

        ActivityType getActivityType();

        TimeInstant getStartTime();

        TimePeriod getDuration();

        int getMotionCount();

        Rate getAvgHeartrate();

        boolean isMotionAnalysisEnabled();
    }

    /**
     * A full download: the summary it was requested for plus its ordered list of samples.
     */
    interface Activity {
        ActivitySummary getActivitySummary();

        List<ActivitySample> getActivitySamples();
    }

    /**
     * One sample of a downloaded activity, with its time in milliseconds alongside cadence, heart
     * rate and a double-tap flag.
     */
    interface ActivitySample {
        long getTimeMs();

        int getCadenceRpm();

        int getHeartrateBpm();

        boolean hasDoubleTap();
    }

    void addListener(ActivityDownload.Listener listener);

    void removeListener(ActivityDownload.Listener listener);

    boolean isRunning();

    boolean sendAbort();

    ActivityDownload.ActivitySummary getCurrentSummary();

    int getActivityProgress();

    int getSummaryListProgress();

    /**
     * Returns a result at once, while the list itself arrives later through onGetSummaryList or
     * onGetSummaryListFailed.
     */
    ActivityDownload.ActivityDownloadResult sendGetSummaryList();

    /**
     * Takes several summaries in one call; each one is reported through the per-summary activity
     * callbacks.
     */
    ActivityDownload.ActivityDownloadResult sendGetActivities(Collection<ActivityDownload.ActivitySummary> activitySummaries);

    ActivityDownload.ActivityDownloadResult sendGetActivity(ActivityDownload.ActivitySummary activitySummary);

    boolean sendGetCurrentSummary();

    boolean sendStopCurrentActivity();

    boolean sendEraseActivities();
}
