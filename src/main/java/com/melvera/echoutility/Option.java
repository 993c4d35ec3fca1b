/*
 * Holds a list option's caption resource and whether it is checked; it starts unchecked.
 */
package com.melvera.echoutility;

public class Option {
    public int mCaptionResId;
    public boolean mChecked = false;
}
