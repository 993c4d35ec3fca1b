/*
 * Holds a feature's title string resource id and its list of options.
 */
package com.melvera.echoutility;

import java.util.ArrayList;

public class Feature {

	public int mTitleResId;
	
	public ArrayList<Option> mOptionList = new ArrayList<Option>();
}
