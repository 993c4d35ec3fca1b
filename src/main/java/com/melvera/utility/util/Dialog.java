/*
 * Shows short toasts that report missing Bluetooth or Bluetooth LE support.
 */
package com.melvera.utility.util;

import android.content.Context;
import android.widget.Toast;

public class Dialog
{
    public static void showBtNotSupportedError(Context context)
    {
        Toast.makeText(context, "BT not supported", Toast.LENGTH_SHORT).show();
    }
    
    public static void showBtleNotSupportedError(Context context)
    {
        Toast.makeText(context, "BTLE not supported", Toast.LENGTH_SHORT).show();
    }
    
}
