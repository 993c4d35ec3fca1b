package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.connector.capabilities.ActivityDownload;

import java.util.Comparator;

/**
 *
 * Compares ActivitySummaries by their start time.
 * Sorting the ActivitySummaries with this Comparator puts the most recent one at the bottom of the collection.
 */
class StartTimeComparator implements Comparator<ActivityDownload.ActivitySummary> {

	final TXCP_Helper.SummaryHelper summaryHelper;

	StartTimeComparator(TXCP_Helper.SummaryHelper summaryHelper) {
		this.summaryHelper = summaryHelper;
	}

	/**
	 * Compares the start times of the two ActivitySummaries
	 *
	 * @param lhs the first ActivitySummary to compare.
	 * @param rhs the other ActivitySummary to compare.
	 * @return -1 if the first ActivitySummary has an earlier StartTime
	 * 		, 0 if the StartTimes are the same
	 * 		,1 if the first ActivitySummary has a later StartTime than the other
	 * @see java.util.Comparator#compare(Object, Object)
	 */
	@Override
	public int compare(ActivityDownload.ActivitySummary lhs, ActivityDownload.ActivitySummary rhs) {
		// Throws NullPointerException if either summary returns a null start time.
		Long l = lhs.getStartTime().asMillisecondsSinceRef();
		Long r = rhs.getStartTime().asMillisecondsSinceRef();

		// Long.compareTo avoids the overflow that subtracting the two millisecond values could
		// cause; ascending order places the latest start last.
		return l.compareTo(r);
	}

}
