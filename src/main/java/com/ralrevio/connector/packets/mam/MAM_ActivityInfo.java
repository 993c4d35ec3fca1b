/*
 * Base for the activity-specific part of a MAM packet, holding only the activity type that
 * subclasses pass in.
 */
package com.ralrevio.connector.packets.mam;

import com.ralrevio.connector.capabilities.ActivityType;

public abstract class MAM_ActivityInfo {
    
    private final ActivityType mActivityType;

    protected MAM_ActivityInfo(ActivityType activityType) {
        mActivityType = activityType;
    }
    
    public ActivityType getActivityType() {
        return mActivityType;
    }

}
