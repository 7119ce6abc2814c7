/*
 * Measures wall-clock time: StartTime sets the mark, and getElapseTime logs the milliseconds since
 * then under the tag DebugTool.
 */
package com.alnora.hbqhd.happytour.utils;

import android.util.Log;

public class DebugTool {
    private static long startTime = System.currentTimeMillis();

    public static void StartTime() {
        startTime = System.currentTimeMillis();
    }

    public static void getElapseTime(String tag) {
        Log.d("DebugTool", tag + " elapsed " + (System.currentTimeMillis() - startTime) + " ms");
    }
}
