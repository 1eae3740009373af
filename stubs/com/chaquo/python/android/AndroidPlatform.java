/*
 * Stand-in for Chaquopy's com.chaquo.python.android.AndroidPlatform: Jython needs no platform
 * set-up, so it only carries the context.
 */
package com.chaquo.python.android;

import android.content.Context;

public class AndroidPlatform {
    public AndroidPlatform(Context context) {
    }
}
