package com.melvera.echoutility;

/**
 * Row data for InfoListItemAdapter.
 */
public class Information {
	
    /**
     * Passed to setText(int), so this must be a string resource id.
     */
    public int mCaptionResId;
    
    // Content text shown beside the caption; may be null.
    public String mContext;
}
