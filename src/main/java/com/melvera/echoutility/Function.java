/*
 * Pairs an icon image resource id with a title string resource id.
 */
package com.melvera.echoutility;

public class Function {
	public int mIconResId;
	public int mTitleResId;
}
